// Stand-in for androidx.core's FileProvider, which no registry here serves: only getUriForFile,
// giving the content:// Uri of a file under the provider's authority. The host game declares the real provider.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * ファイルを content:// の Uri で公開するプロバイダーの代替。
 */
public class FileProvider {
    /** @return authority の下でファイルを指す content:// の Uri */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}

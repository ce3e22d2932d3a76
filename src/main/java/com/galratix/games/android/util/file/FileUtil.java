/*
 * Grants read and execute permission on a file to every user, not just the owner.
 */
package com.galratix.games.android.util.file;

import java.io.File;

/**
 * ファイルのユーティリティ。
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * ファイルを全員が読み取り・実行できるようにする。
     *
     * @return 成功すれば true
     */
    public static boolean setPermissionToExecute(File file) {
        // Short-circuits: if setReadable fails, execute permission is not attempted.
        return file.setReadable(true, false) && file.setExecutable(true, false);
    }
}

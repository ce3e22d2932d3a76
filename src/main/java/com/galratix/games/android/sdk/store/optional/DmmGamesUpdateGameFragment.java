/*
 * Shows a game-update screen. It fetches update details for the configured app id and fills in the
 * title, version, size, date and icon. It also shows a fixed footer banner and up to five
 * server-chosen banners, and lets the user download the game apk and pass it to the system
 * installer. Two single-thread executors run the update-info and banner API calls, and each
 * handler blocks on its future off the UI thread, then moves to the UI thread before touching
 * views. The update-info result in updateDetailData feeds the file name, the download request and
 * the observer, so downloading needs that call to have succeeded first. Failures are sent as usage
 * errors and shown in dialogs that can retry, keep the screen, or finish the host activity.
 */
package com.galratix.games.android.sdk.store.optional;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galratix.games.android.app.PackageUtil;
import com.galratix.games.android.download.DownloadClient;
import com.galratix.games.android.download.DownloadRequest;
import com.galratix.games.android.download.DownloadRequestListener;
import com.galratix.games.android.download.DownloadTask;
import com.galratix.games.android.file.DownloadObserver;
import com.galratix.games.android.net.NetworkUtil;
import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;
import com.galratix.games.android.sdk.store.optional.cache.ImageCache;
import com.galratix.games.android.sdk.store.optional.collections.FlexibleBannerOrderComparator;
import com.galratix.games.android.sdk.store.optional.error.OptionalStoreUpdateError;
import com.galratix.games.android.sdk.store.optional.internal.R;
import com.galratix.games.android.util.concurrent.ThreadUtil;
import com.galratix.games.android.util.file.FileUtil;
import com.galratix.games.android.util.view.SimpleAlertDialog;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.galratix.games.api.sdk.FreeBannerModel;
import com.galratix.games.api.sdk.GetFreeBannerApi;
import com.galratix.games.api.sdk.GetUpdateInfo;
import com.galratix.games.api.sdk.UpdateInfoModel;
import com.galratix.games.log.Log;
import com.galratix.games.log.usage.ErrorKind;
import com.galratix.games.log.usage.EventKind;
import com.galratix.games.log.usage.UsageLogSender;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;
import com.galratix.games.util.StringUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * ゲーム更新画面の表示を行う {@link Fragment} です。<br>
 * ゲーム更新画面は、ゲームの更新内容の確認やインストールするために ゲーム本体のapkファイルをダウンロードする画面となります。<br>
 * <br>
 * {@link Activity} 単体で本 {@link Fragment} を利用してください。
 */
public class DmmGamesUpdateGameFragment extends Fragment {

    /**
     * Sub-folder added to the app cache directory; because it starts and ends with a slash,
     * getDownloadDir returns a path that ends in a separator.
     */
    private static final String DOWNLOAD_DIR = "/apk/";

    /**
     * View ids of the banner slots in display order; updateFlexibleBannerView puts the i-th sorted
     * banner in slot i, so the length of this array caps how many banners appear.
     */
    private static final int[] FLEXIBLE_BANNER_LAYOUT_IDS = new int[] {
            R.id.flexible_banner_1, R.id.flexible_banner_2,
            R.id.flexible_banner_3, R.id.flexible_banner_4, R.id.flexible_banner_5
    };

    /**
     * Shared download client; getDownloadId looks up its tasks by app id, and downloadApk and the
     * cancel button add and cancel tasks through it.
     */
    private DownloadClient downloadClient;
    /**
     * Created once in startObserver and kept when the view is rebuilt; it ties each active
     * download id to a ProgressBar until removeMonitorFile is called for that id.
     */
    private DownloadObserver downloadObserver;

    /**
     * One executor per API, so a slow update-info call does not hold up the banner call; both are
     * shut down and nulled in onDestroy.
     */
    private ExecutorService apiDetailExecutorService;
    private ExecutorService bannerExecutorService;

    /**
     * Written by handleUpdateInfoApi on the executor thread and read on the UI thread; while it is
     * null, getFileName and createDownloadRequest return null.
     */
    private UpdateInfoModel.Body updateDetailData;

    /**
     * Loads the icon, the fixed banner and the banner-slot images through requestQueue, backed by
     * the in-memory cache.
     */
    private ImageLoader imageLoader;

    private RequestQueue requestQueue;

    /**
     * Bitmap cache sized by getCache; init keeps an existing one and only builds a new one when
     * this is null.
     */
    private ImageLoader.ImageCache cache;

    /**
     * Banners from the last successful banner call, already sorted, kept here so
     * updateFlexibleBannerView can read them after moving to the UI thread.
     */
    private List<FreeBannerModel.Banner> banners;

    /**
     * コンストラクタ
     */
    public DmmGamesUpdateGameFragment() {
    }

    /**
     * Because the instance is retained, onCreate and init run once across configuration changes,
     * while onCreateView can run again on the same instance; the usage event is therefore sent
     * once per instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UsageLogSender.sendEvent(EventKind.OPTIONAL_UPDATE_PAGE, "");

        // Keeps this instance, with its executors, request queue, observer and loaded data, alive
        // when the activity is recreated.
        setRetainInstance(true);
        init();
    }

    /**
     * 初期化を行う
     */
    private void init() {
        downloadClient = DownloadClient.getInstance();
        // Reuses a cache that already exists instead of replacing it.
        if (cache == null) {
            cache = getCache();
        }

        // The queue is built on the application context rather than the activity; start() begins
        // its dispatch threads, and onDestroy stops them.
        requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
        requestQueue.start();

        imageLoader = new ImageLoader(requestQueue, cache);

        // Tasks on each single-thread executor run one after another in the order they were
        // submitted.
        apiDetailExecutorService = Executors.newSingleThreadExecutor();
        bannerExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves the fragment without a view; later getView() calls return null and
        // every view-updating helper returns early.
        if (inflater == null) {
            return null;
        }

        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        // Missing SDK settings show the not-initialized dialog, which uses the default
        // closeFragment of true, and no view is built.
        if (sdk == null || sdk.getSettings() == null) {
            // error
            UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE,
                    OptionalStoreUpdateError.SDK_NOT_INITIALIZED_AT_FRAGMENT.getErrorCode());

            showErrorDialog(OptionalStoreUpdateError.SDK_NOT_INITIALIZED_AT_FRAGMENT);
            return null;
        }

        final String bannerUrl;
        // Adult and general modes use different footer image URLs and description strings.
        if (sdk.isAdult()) {
            bannerUrl = getString(R.string.update_footer_banner_url_adult);
        } else {
            bannerUrl = getString(R.string.update_footer_banner_url_general);
        }

        View updateView = inflater.inflate(R.layout.fragment_update, container, false);

        NetworkImageView iconImage = updateView.findViewById(R.id.update_app_icon);
        iconImage.setDefaultImageResId(R.drawable.icon_loading);

        NetworkImageView fixedBanner = updateView.findViewById(R.id.update_fixed_banner);
        fixedBanner.setDefaultImageResId(R.drawable.banner_loading);
        // The listener shows the loading drawable both while loading and on error; setImageUrl
        // then binds the view to the same URL through imageLoader.
        ImageLoader.ImageListener fixedBannerListener = ImageLoader.getImageListener(fixedBanner, R.drawable.banner_loading, R.drawable.banner_loading);
        imageLoader.get(bannerUrl, fixedBannerListener);
        fixedBanner.setImageUrl(bannerUrl, imageLoader);
        fixedBanner.setClickable(true);
        fixedBanner.setOnClickListener(fixedBannerClick);

        TextView bannerDescription = updateView.findViewById(R.id.update_fixed_banner_description);
        bannerDescription.setText(sdk.isAdult() ? R.string.update_footer_description_adult : R.string.update_footer_description_general);

        // Both API calls run each time a view is created, so a recreated view fetches fresh data;
        // the helpers that apply results do nothing while getView() is null.
        requestGetUpdateInfo();

        requestFlexibleBannerInfo();

        return updateView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops tracking this app's active download, found by app id, before the file watch ends;
        // an id of 0 means no task exists, and nothing is removed.
        if (downloadObserver != null) {
            int downloadId = getDownloadId();
            if (downloadId != 0) {
                downloadObserver.removeMonitorFile(downloadId);
            }
            downloadObserver.stopWatching();
        }

        imageLoader = null;
        requestQueue.stop();
        cache = null;

        // shutdown() rejects new tasks but lets tasks already submitted run, so a handler still
        // waiting in future.get() can finish after this point.
        if (apiDetailExecutorService != null) {
            apiDetailExecutorService.shutdown();
            apiDetailExecutorService = null;
        }
        if (bannerExecutorService != null) {
            bannerExecutorService.shutdown();
            bannerExecutorService = null;
        }
    }

    /**
     * 固定バナーのクリックリスナー
     */
    private final View.OnClickListener fixedBannerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The app id falls back to "unknown" when the SDK or its settings are missing, and the
            // general URL is used unless the SDK reports adult mode.
            final DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
            String appId = "unknown";
            if (sdk != null && sdk.getSettings() != null) {
                appId = sdk.getSettings().getAppId();
            }

            final String bannerUrl;
            if (sdk != null && sdk.isAdult()) {
                // The app id fills the format argument of the string resource to build the link.
                bannerUrl = getString(R.string.update_footer_banner_transition_url_adult, appId);
            } else {
                bannerUrl = getString(R.string.update_footer_banner_transition_url_general, appId);
            }

            UsageLogSender.sendEvent(
                    EventKind.OPTIONAL_UPDATE_FIXED_BANNER_CLICK,
                    bannerUrl
            );

            // FLAG_ACTIVITY_NEW_TASK starts the viewer for the URL as a separate task.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(bannerUrl));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(browserIntent);
        }
    };

    /**
     * アップデートボタンのクリックリスナー
     */
    private final View.OnClickListener onUpdateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Attached to the button only when PackageUtil allows an update, in
            // updateAppDetailView.
            downloadApk();
        }
    };

    /**
     * ゲーム情報(アップデート情報を含む)を取得する。
     */
    private void requestGetUpdateInfo() {
        // The same SDK and app-id checks as onCreateView are repeated here because the
        // network-error retry dialog calls this method again on its own.
        final DmmGamesStoreSdk sdkInstance = DmmGamesStoreSdk.getInstance();
        if (sdkInstance == null || sdkInstance.getSettings() == null) {
            // error
            UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE,
                    OptionalStoreUpdateError.SDK_NOT_INITIALIZED_AT_FRAGMENT.getErrorCode());

            showErrorDialog(OptionalStoreUpdateError.SDK_NOT_INITIALIZED_AT_FRAGMENT);
            return;
        }

        String appId = sdkInstance.getSettings().getAppId();

        if (appId == null) {
            UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.SETTING_IS_NULL.getErrorCode());

            showErrorDialog(OptionalStoreUpdateError.SETTING_IS_NULL);
            return;
        }

        // The handler goes on the same single-thread executor, so it runs off the UI thread and
        // blocks in future.get() until the response is ready.
        final Future<GetUpdateInfo.Response> future = new GetUpdateInfo.Request(appId).execute(apiDetailExecutorService);
        apiDetailExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                handleUpdateInfoApi(future);
            }
        });
    }

    /**
     * アップデート情報APIのレスポンスを処理する。
     *
     * @param future {@link GetUpdateInfo}のレスポンス
     */
    private void handleUpdateInfoApi(Future<GetUpdateInfo.Response> future) {
        // Checks run in this order: null future, transport error, API error, non-2xx status, null
        // model, null body. Each failure sends a usage error and shows a dialog, and only a body
        // that passes every check is stored.
        if (future == null) {
            UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.APK_DETAIL_FUTURE_NULL.getErrorCode());

            showErrorDialog(OptionalStoreUpdateError.APK_DETAIL_FUTURE_NULL);
            return;
        }

        try {
            final GetUpdateInfo.Response response = future.get();
            if (response.getNetworkError() != null) {
                UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.APK_DETAIL_NETWORK_ERROR.getErrorCode());

                // Only the transport error gets a retry callback; it calls requestGetUpdateInfo,
                // which starts a new request and handler pair.
                showErrorDialog(OptionalStoreUpdateError.APK_DETAIL_NETWORK_ERROR, new SimpleAlertDialog.OnCloseCallback() {
                    @Override
                    public void onClose() {
                        requestGetUpdateInfo();
                    }
                });

                response.getNetworkError().printStackTrace(Log.err());
                return;
            } else if (response.getError() != null) {
                UsageLogSender.sendError(
                        ErrorKind.OPTIONAL_UPDATE,
                        OptionalStoreUpdateError.APK_DETAIL_ERROR_API.getErrorCode(),
                        response.getHttpStatus(),
                        response.getRawBody()
                );

                showErrorDialog(OptionalStoreUpdateError.APK_DETAIL_ERROR_API);

                response.getError().printStackTrace(Log.err());
                return;
            } else if (response.getHttpStatus() / 100 != 2) {
                // エラー
                UsageLogSender.sendError(
                        ErrorKind.OPTIONAL_UPDATE,
                        OptionalStoreUpdateError.APK_DETAIL_HTTP_STATUS.getErrorCode(),
                        response.getHttpStatus(),
                        response.getRawBody()
                );

                // Integer division keeps only the hundreds digit: 200 and 204 give 2 and pass,
                // while 304 gives 3 and 404 gives 4; these are reported with the status added to
                // the message.
                showErrorDialog(OptionalStoreUpdateError.APK_DETAIL_HTTP_STATUS, response.getHttpStatus());

                return;
            }

            UpdateInfoModel updateDetailModel = response.get();
            if (updateDetailModel == null) {
                UsageLogSender.sendError(
                        ErrorKind.OPTIONAL_UPDATE,
                        OptionalStoreUpdateError.APK_DETAIL_MODEL_NULL.getErrorCode(),
                        response.getHttpStatus(),
                        response.getRawBody()
                );

                showErrorDialog(OptionalStoreUpdateError.APK_DETAIL_MODEL_NULL);
                return;
            }

            final UpdateInfoModel.Body body = updateDetailModel.getBody();
            if (body == null) {
                UsageLogSender.sendError(
                        ErrorKind.OPTIONAL_UPDATE,
                        OptionalStoreUpdateError.APK_DETAIL_BODY_NULL.getErrorCode(),
                        response.getHttpStatus(),
                        response.getRawBody()
                );

                showErrorDialog(OptionalStoreUpdateError.APK_DETAIL_BODY_NULL);
                return;
            }

            // 成功
            updateDetailData = body;
            // The field is set before updateAppDetailView reads it; that method re-posts itself to
            // the UI thread, because this line runs on the executor thread.
            updateAppDetailView();
            return;
        } catch (Throwable t) {
            // Any Throwable from future.get() or from the checks above, such as an interruption,
            // an execution failure or a null response, ends here as the generic exception error.
            UsageLogSender.sendError(
                    ErrorKind.OPTIONAL_UPDATE,
                    OptionalStoreUpdateError.APK_DETAIL_EXCEPTION.getErrorCode()
            );

            showErrorDialog(OptionalStoreUpdateError.APK_DETAIL_EXCEPTION);

            t.printStackTrace(Log.err());
        }

    }

    /**
     * アップデート情報を画面に反映する
     */
    private void updateAppDetailView() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Off the UI thread, the method posts itself to the UI thread and returns; the posted call
        // passes this check and does the work.
        if (!ThreadUtil.isUIThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAppDetailView();
                }
            });
            return;
        }

        final View updateView = getView();

        if (updateView == null) {
            return;
        }

        ((TextView) updateView.findViewById(R.id.update_app_title)).setText(updateDetailData.getAppTitle());
        ((TextView) updateView.findViewById(R.id.update_app_version)).setText(updateDetailData.getAppVersionName());

        final String fileSize = getString(R.string.update_app_size_value_format, updateDetailData.getFileSize());
        ((TextView) updateView.findViewById(R.id.update_app_size)).setText(fileSize);

        ((TextView) updateView.findViewById(R.id.update_app_date)).setText(updateDetailData.getUpdateDate());

        // The icon is loaded from the package URL of the update info and replaces the loading
        // image set in onCreateView.
        String iconUrl = updateDetailData.getPackageUrl();
        NetworkImageView iconImage = updateView.findViewById(R.id.update_app_icon);
        ImageLoader.ImageListener iconImageListener = ImageLoader.getImageListener(iconImage, R.drawable.icon_loading, R.drawable.icon_loading);
        imageLoader.get(iconUrl, iconImageListener);
        iconImage.setDefaultImageResId(R.drawable.icon_loading);
        iconImage.setImageUrl(iconUrl, imageLoader);


        // ダウンロードオブザーバー開始
        startObserver();

        // アップデートボタン
        boolean isAbleToUpdate = PackageUtil.isAbleToUpdate(activity.getApplicationContext(), updateDetailData.getAppVersionCodeInt(), updateDetailData.getPackageName());
        // PackageUtil decides, from the API's version code and package name, whether an update can
        // be installed; if not, the button is greyed out and gets no click listener.
        if (!isAbleToUpdate) {
            setUpdateButton(false);
            return;
        }
        // The listener is set only after startObserver has been called above, and downloadApk
        // depends on downloadObserver existing.
        setUpdateButton(true);
        updateView.findViewById(R.id.update_app_button).setOnClickListener(onUpdateClick);
    }

    /**
     * ゲームapkダウンロード監視を開始する。
     */
    private void startObserver() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // View の再生成時は開始済みの監視とダウンロード中のファイルを残す
        if (downloadObserver != null) {
            return;
        }

        // The path is null only when the fragment has no activity.
        String downloadDirPath = getDownloadDir();
        if (downloadDirPath == null) {
            return;
        }

        File downloadDir = new File(downloadDirPath);

        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        try {
            // Leftover files from earlier downloads are deleted before watching starts; a failure
            // is only logged, so the observer is still created.
            downloadClient.cleanDownloadDirectory(downloadDirPath);
        } catch (Exception e) {
            e.printStackTrace(Log.err());
        }

        // The observer is keyed by the API's app id and watches the cache download folder.
        downloadObserver = new DownloadObserver(updateDetailData.getAppId(), downloadDirPath);
        downloadObserver.startWatching();
    }

    /**
     * アップデートボタンの見た目を変更する。
     *
     * @param isNeedUpdate 変更する場合はtrue ゲームが起動できる状態ならfalse
     */
    private void setUpdateButton(final boolean isNeedUpdate) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!ThreadUtil.isUIThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUpdateButton(isNeedUpdate);
                }
            });
            return;
        }

        View updateView = getView();

        if (updateView == null) {
            return;
        }

        // true gives the update label, the active background and a clickable button; false gives
        // the disabled label and background and turns clicks off.
        final int updateMessageId = isNeedUpdate ? R.string.update_button_text : R.string.update_disable_button_text;
        final int updateBackgroundId = isNeedUpdate ? R.drawable.button_update_app : R.drawable.disable_button_update_app;

        View buttonBackground = updateView.findViewById(R.id.update_app_button);
        if (buttonBackground != null) {
            buttonBackground.setBackgroundResource(updateBackgroundId);
            buttonBackground.setClickable(isNeedUpdate);
        }

        TextView buttonText = updateView.findViewById(R.id.update_app_button_text);
        if (buttonText != null) {
            buttonText.setText(updateMessageId);
        }
    }

    /**
     * apkのダウンロードを実行する。
     */
    private void downloadApk() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // When offline, the dialog keeps the screen open (closeFragment is false), and its retry
        // runs downloadApk again from the start.
        if (!NetworkUtil.isOnline(activity.getApplicationContext())) {
            // オフライン
            showErrorDialog(OptionalStoreUpdateError.APK_DOWNLOAD_DISCONNECTED, false, new SimpleAlertDialog.OnCloseCallback() {
                @Override
                public void onClose() {
                    downloadApk();
                }
            });
            return;
        }

        DownloadRequest request = createDownloadRequest();
        // A returned id of 0 means the client took no task, which is reported as the task-limit
        // error.
        int downloadId = downloadClient.addDownloadRequest(activity.getApplicationContext(), request);
        if (downloadId == 0) {
            UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.APK_DOWNLOAD_TASK_MAX.getErrorCode());

            showErrorDialog(OptionalStoreUpdateError.APK_DOWNLOAD_TASK_MAX);
            return;
        }

        // The cancel button is wired to this id before the progress area replaces the update
        // button.
        setDownloadCancelButtonClickEvent(downloadId);
        setProgressAreaVisible(true);

        final View updateView = getView();
        if (updateView == null) {
            return;
        }

        ProgressBar progressBar = updateView.findViewById(R.id.update_progress);

        // Links the new download id to the on-screen progress bar; the success, failure and cancel
        // paths each remove it again.
        downloadObserver.addMonitorFile(downloadId, progressBar);
    }

    /**
     * ゲームapkダウンロード中に、進捗が表示されている場所を表示する or 非表示にする。
     *
     * @param visible trueなら表示、そうでなければ非表示にする
     */
    private void setProgressAreaVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!ThreadUtil.isUIThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressAreaVisible(visible);
                }
            });
            return;
        }

        // The two areas always take opposite states: true shows progress and hides the button
        // area, and false does the reverse.
        int progressVisible = (visible) ? View.VISIBLE : View.GONE;
        int buttonVisible = (visible) ? View.GONE : View.VISIBLE;

        View updateView = getView();

        if (updateView == null) {
            return;
        }

        View updateButton = updateView.findViewById(R.id.update_button_area);
        if (updateButton != null) {
            updateButton.setVisibility(buttonVisible);
        }
        View progressArea = updateView.findViewById(R.id.update_progress_area);
        if (progressArea != null) {
            progressArea.setVisibility(progressVisible);
        }
    }

    /**
     * ダウンロードのキャンセルボタンクリックを設定する。
     *
     * @param id ダウンロード中のアプリケーションのID
     */
    private void setDownloadCancelButtonClickEvent(final int id) {
        final View updateView = getView();

        if (updateView == null) {
            return;
        }

        View cancelButton = updateView.findViewById(R.id.update_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Monitoring for the id stops first, then the client cancels the task, then
                    // the update button comes back.
                    downloadObserver.removeMonitorFile(id);
                    downloadClient.cancel(id);
                    setProgressAreaVisible(false);
                }
            });
        }
    }

    /**
     * フレキシブルバナー情報の取得を行う。
     */
    private void requestFlexibleBannerInfo() {
        // Banners are optional, so a missing SDK, settings or app id skips the call with no dialog
        // and no usage error.
        DmmGamesStoreSdk sdk = DmmGamesStoreSdk.getInstance();
        if (sdk == null || sdk.getSettings() == null) {
            return;
        }

        String appId = sdk.getSettings().getAppId();
        if (appId == null) {
            return;
        }

        // Same pattern as requestGetUpdateInfo but on bannerExecutorService; the request also
        // passes the adult flag.
        final Future<GetFreeBannerApi.Response> future = new GetFreeBannerApi.Request(appId, sdk.isAdult()).execute(bannerExecutorService);
        bannerExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                handleFlexibleBannerResult(future);
            }
        });
    }

    /**
     * フレキシブルバナー情報をキャッシュして表示する。
     *
     * @param future APIからのレスポンス
     */
    private void handleFlexibleBannerResult(Future<GetFreeBannerApi.Response> future) {
        // Banner failures are only sent as usage errors; no dialog appears, and the slots keep
        // their layout state.
        if (future == null) {
            UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.FLEXIBLE_BANNER_FUTURE_NULL.getErrorCode());
            return;
        }

        try {
            final GetFreeBannerApi.Response response = future.get();
            if (response.getNetworkError() != null) {
                UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.FLEXIBLE_BANNER_NETWORK_ERROR.getErrorCode());
                return;
            } else if (response.getError() != null) {
                UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.FLEXIBLE_BANNER_ERROR_API.getErrorCode());
                return;
            } else if (response.getHttpStatus() / 100 != 2) {
                // エラー
                UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.FLEXIBLE_BANNER_HTTP_STATUS.getErrorCode());
                return;
            }

            final FreeBannerModel bannerModel = response.get();
            if (bannerModel == null) {
                UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.FLEXIBLE_BANNER_MODEL_NULL.getErrorCode());
                return;
            }

            final List<FreeBannerModel.Banner> banners = bannerModel.getBanners();
            if (banners == null) {
                UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.FLEXIBLE_BANNER_LIST_NULL.getErrorCode());
                return;
            }

            // 指定された順番通りにバナーが表示されるようにソートしておく。
            Collections.sort(banners, new FlexibleBannerOrderComparator());

            // The list is sorted in place with FlexibleBannerOrderComparator before it is stored,
            // so slot order follows that comparator.
            this.banners = banners;

            updateFlexibleBannerView();
        } catch (ExecutionException e) {
            e.printStackTrace(Log.err());
        } catch (InterruptedException e) {
            e.printStackTrace(Log.err());
        }
    }

    /**
     * フレキシブルバナーの情報を画面に適用する。
     */
    private void updateFlexibleBannerView() {
        // A null or empty list returns before any view is touched, so the slots keep whatever
        // visibility the layout gives them.
        if (banners == null || banners.size() == 0) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!ThreadUtil.isUIThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFlexibleBannerView();
                }
            });
            return;
        }

        View updateView = getView();
        if (updateView == null) {
            return;
        }

        NetworkImageView imageView;
        FreeBannerModel.Banner banner;
        // Example: with 3 banners, slots 1–3 show banners 0–2 and slots 4 and 5 become GONE; with
        // 7 banners, only the first five are shown.
        for (int i = 0; i < FLEXIBLE_BANNER_LAYOUT_IDS.length; i++) {
            if (i < banners.size()) {
                banner = banners.get(i);
            } else {
                banner = null;
            }
            imageView = updateView.findViewById(FLEXIBLE_BANNER_LAYOUT_IDS[i]);
            updateFlexibleBannerItem(banner, imageView);
        }
    }

    /**
     * フレキシブルバナー1つの情報を表示する。
     *
     * @param banner renderするバナーのデータ
     * @param view バナーを表示するImageView
     */
    private void updateFlexibleBannerItem(final FreeBannerModel.Banner banner, final NetworkImageView view) {
        // A missing slot view is skipped, and a slot with no banner is hidden.
        if (view == null) {
            return;
        }
        if (banner == null) {
            view.setVisibility(View.GONE);
            return;
        }

        String imageUrl = banner.getImageUrl();
        ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(view, R.drawable.banner_loading, R.drawable.banner_loading);
        // A maxWidth and maxHeight of 0 let Volley decode the image at full size; FIT_CENTER is
        // the scale type used for that decode.
        imageLoader.get(imageUrl, imageListener, 0, 0, ImageView.ScaleType.FIT_CENTER);
        view.setImageUrl(imageUrl, imageLoader);
        view.setDefaultImageResId(R.drawable.banner_loading);
        view.setClickable(true);
        view.setOnClickListener(createBannerClick(banner));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * フレキシブルバナーのクリックリスナーを生成する。<br>
     * バナーをクリックした場合、ログが出力されて、指定されたURLがブラウザで開かれる。
     *
     * @param banner リスナーを生成したいバナーのデータ
     * @return フレキシブルバナーのクリックリスナー
     */
    private View.OnClickListener createBannerClick(final FreeBannerModel.Banner banner) {
        // A null banner gets a null listener, so the view has no click handling.
        if (banner == null) {
            return null;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner's log id is sent before the browser opens, so the click is logged
                // even if no app handles the URL.
                UsageLogSender.sendEvent(EventKind.OPTIONAL_UPDATE_FLEXIBLE_BANNER_CLICK, banner.getLogId());

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(banner.getUrl()));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(browserIntent);
            }
        };
    }

    /**
     * このアプリにおける、画像用キャッシュを生成する。
     *
     * @return 画像用キャッシュ実装インスタンス
     */
    private static ImageLoader.ImageCache getCache() {
        // Max available VM memory in kilobytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // The size is in kilobytes: with a 256 MB heap limit, maxMemory is 262144 KB and the cache
        // gets 32768 KB.
        return new ImageCache(cacheSize);
    }

    /**
     * 現在の表示しているゲームapkのダウンロードIDを取得する。
     *
     * @return ダウンロードID(ネットワークリクエストID)。<br>
     * <br>
     * ダウンロードが開始されていない場合は0。
     */
    private int getDownloadId() {
        // Returns 0 when the client, the SDK, its settings or a matching task is missing;
        // onDestroy treats 0 as having no download to remove.
        if (downloadClient == null) {
            return 0;
        }

        DmmGamesStoreSdk storeInstance = DmmGamesStoreSdk.getInstance();
        if (storeInstance == null) {
            return 0;
        }

        DmmGamesSdkSetting setting = storeInstance.getSettings();
        if (setting == null) {
            return 0;
        }

        // The task is matched by the app id from the SDK settings, not by the one in
        // updateDetailData.
        DownloadTask task = downloadClient.findDownloadTaskFromAppId(setting.getAppId());

        if (task == null) {
            return 0;
        }

        return task.getId();
    }

    /**
     * apkのファイル名を生成する。<br>
     *
     * @return {@link #DOWNLOAD_DIR}に保存されるファイル名
     */
    private String getFileName() {
        // Example: app id "x" gives "x.apk"; returns null until the update info has loaded.
        if (updateDetailData == null) {
            return null;
        }
        return updateDetailData.getAppId() + ".apk";
    }

    /**
     * apkのダウンロードを行うフォルダを生成する。<br>
     * フォルダは {@code Context.getCacheDir()} + {@link #DOWNLOAD_DIR} となる。
     *
     * @return apkダウンロードフォルダ
     */
    private String getDownloadDir() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // Produces "<cacheDir>/apk/", an app-private folder that startObserver creates and cleans.
        return activity.getApplicationContext().getCacheDir().getAbsolutePath() + DOWNLOAD_DIR;
    }

    /**
     * 現在選択しているアプリの{@link DownloadRequest}を生成する。
     *
     * @return {@link DownloadRequest}
     */
    private DownloadRequest createDownloadRequest() {
        // Returns null until the update info has loaded; downloadApk passes the result straight to
        // addDownloadRequest.
        if (updateDetailData == null) {
            return null;
        }

        String downloadFileName = getFileName();
        String downloadDirPath = getDownloadDir();

        DownloadRequest request = new DownloadRequest();
        request.setUrl(updateDetailData.getDownloadUrl());
        request.setAppId(updateDetailData.getAppId());
        request.setTitle(updateDetailData.getAppTitle());
        request.setFileName(downloadFileName);
        request.setDownloadDirPath(downloadDirPath);
        // The listener captures the folder and file paths at this moment, from the same
        // getDownloadDir and getFileName values used for the request.
        request.setListener(getDownloadRequestListener());

        return request;
    }

    /**
     * {@link DownloadRequestListener}を生成する。
     *
     * @return {@link DownloadRequestListener}
     */
    private DownloadRequestListener getDownloadRequestListener() {
        // These paths are fixed when the listener is created and used later in its callbacks, even
        // if the fragment's state changes in between.
        final String folderPath = getDownloadDir();
        final String fileName = getFileName();
        final String fullFileName = folderPath + "/" + fileName;
        return new DownloadRequestListener() {
            @Override
            public void downloadSuccess(DownloadRequest request) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // On success: stop monitoring, make the file executable, launch the installer,
                // then bring back the update button.
                downloadObserver.removeMonitorFile(request.getId());

                // apkを実行可能にするためのパーミッション処理
                FileUtil.setPermissionToExecute(new File(folderPath, fileName));

                installApk(activity.getApplicationContext(), fullFileName);
                setProgressAreaVisible(false);
            }

            @Override
            public void downloadFailed(DownloadRequest request) {
                // Monitoring stops and the button area comes back before the error dialog shows.
                downloadObserver.removeMonitorFile(request.getId());

                UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, OptionalStoreUpdateError.APK_DOWNLOAD_FAILED.getErrorCode());

                setProgressAreaVisible(false);

                // closeFragment is false so closing keeps the screen open; retry first clears the
                // download folder of the partial file, then starts the download again.
                showErrorDialog(OptionalStoreUpdateError.APK_DOWNLOAD_FAILED, false, new SimpleAlertDialog.OnCloseCallback() {
                    @Override
                    public void onClose() {
                        downloadClient.cleanDownloadDirectory(getDownloadDir());
                        downloadApk();
                    }
                });
            }
        };
    }

    /**
     * apkをインストールする。
     *
     * @param context Android System interface.
     * @param filePath インストールするゲームapkのパス
     * @return {@code true}ならインストール処理成功、そうでないなら失敗
     */
    private static boolean installApk(Context context, String filePath) {
        // Returns false for a null context, an empty path or a missing file; true only means the
        // installer intent was started.
        if (context == null) {
            return false;
        }

        if (StringUtil.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);

        if (file.exists()) {
            Log.debug().println("install : pkg : " + context.getPackageName());

            // The authority is the package name plus ".fileprovider"; FileProvider throws
            // IllegalArgumentException if no provider with that authority covers the file's
            // folder.
            final Uri fileUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file
            );

            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(fileUri);
            // NEW_TASK is needed because the intent starts from the application context, and the
            // read grant lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * エラー画面を表示する。
     */
    private void showErrorDialog(OptionalStoreUpdateError error) {
        // The overloads fill in defaults: closeFragment true, no extra code, and no retry callback
        // unless one is given.
        showErrorDialog(error, null, null);
    }
    private void showErrorDialog(OptionalStoreUpdateError error, int extendErrorCode) {
        showErrorDialog(error, extendErrorCode, null);
    }
    /**
     * Only this overload lets a caller set closeFragment to false; the download dialogs use it so
     * the screen stays open.
     */
    private void showErrorDialog(OptionalStoreUpdateError error, boolean closeFragment, SimpleAlertDialog.OnCloseCallback retryCallback) {
        showErrorDialog(error, closeFragment, null, retryCallback);
    }
    private void showErrorDialog(OptionalStoreUpdateError error, SimpleAlertDialog.OnCloseCallback retryCallback) {
        showErrorDialog(error, null, retryCallback);
    }
    private void showErrorDialog(OptionalStoreUpdateError error, Integer extendErrorCode, SimpleAlertDialog.OnCloseCallback onRetryCallback) {
        showErrorDialog(error, true, extendErrorCode, onRetryCallback);
    }
    private void showErrorDialog(final OptionalStoreUpdateError error, final boolean closeFragment, final Integer extendErrorCode, final SimpleAlertDialog.OnCloseCallback onRetryCallback) {
        // A null error or a detached fragment shows nothing; off the UI thread, the call is
        // re-posted with all four arguments.
        if (error == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!ThreadUtil.isUIThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(error, closeFragment, extendErrorCode, onRetryCallback);
                }
            });
            return;
        }

        String dialogTitle = getString(R.string.error_optional_dialog_title);
        String errorMessage;
        // An extra code, such as the HTTP status from handleUpdateInfoApi, is added to the error's
        // message.
        if (extendErrorCode == null) {
            errorMessage = error.getErrorMessage(activity.getApplicationContext());
        } else {
            errorMessage = error.getErrorMessage(activity.getApplicationContext(), extendErrorCode);
        }

        String closeButtonLabel = getString(R.string.error_optional_close_button_label);

        final SimpleAlertDialog dialog;
        // Errors that can't be retried get only a close button; retryable ones also get a retry
        // button running onRetryCallback. In both cases closing finishes the activity only when
        // closeFragment is true.
        if (!error.isRetryError()) {
            // リトライできないエラー
            dialog = new SimpleAlertDialog(
                    dialogTitle,
                    errorMessage,
                    closeButtonLabel,
                    (closeFragment) ? errorDialogCallback : null
            );
        } else {
            String retryButtonLabel = getString(R.string.error_optional_retry_button_label);
            dialog = new SimpleAlertDialog(
                    dialogTitle,
                    errorMessage,
                    closeButtonLabel,
                    (closeFragment) ? errorDialogCallback : null,
                    retryButtonLabel,
                    onRetryCallback
            );
        }
        dialog.show(activity);
    }

    /**
     * エラーダイアログを閉じた時のコールバック
     */
    private final SimpleAlertDialog.OnCloseCallback errorDialogCallback = new SimpleAlertDialog.OnCloseCallback() {
        @Override
        public void onClose() {
            // Closing ends the whole screen by finishing the host activity; it does nothing if the
            // fragment is already detached.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.finish();
        }
    };
}

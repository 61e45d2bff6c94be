/*
 * Updates the app itself. initSelfUpdateSDK must run first; it stores the application context and
 * registers a receiver for download completion. checkUpdate fetches the store's download URL on a
 * background thread and then starts the download on the main thread, unless a stored download is
 * still under way. When the stored download completes, the receiver confirms success and opens the
 * package installer. onDestroy unregisters the receiver and clears the context, which turns later
 * checks and any pending download start into no-ops.
 */
package com.dratalia.inspections.Utils.updater;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dratalia.inspections.R;

/**
 * Self update: the store's download URL for the app, the download through DownloadManager, and
 * the installer once the download is complete.
 */
public class Updater {
    /**
     * The download is started on this handler after the URL has been fetched off the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before initSelfUpdateSDK and after onDestroy; checkUpdate and the posted download step
     * return early while it is null.
     */
    private Context context;
    private BroadcastReceiver completeReceiver;

    public void initSelfUpdateSDK(Activity activity) {
        context = activity.getApplicationContext();
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Only the download whose id UpdaterUtils has stored is acted on; a missing extra
                // gives -1 and is ignored.
                if (id != -1 && id == UpdaterUtils.getDownloadId(c)) installIfComplete(id);
            }
        };
        context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /** Asks the store for the URL off the main thread, then downloads it unless a download runs. */
    public void checkUpdate() {
        if (context == null) return;
        // A stored download that is pending, running or paused stops this check, so no second
        // download starts; any other status falls through to a fresh check.
        long kept = UpdaterUtils.getDownloadId(context);
        if (kept != -1) {
            int status = FileDownloadManager.get().getDownloadStatus(context, kept);
            if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED) {
                return;
            }
        }
        final Context appContext = context;
        // The URL is fetched off the main thread; a null or empty URL ends the check quietly.
        new Thread(() -> {
            final String url = new YybUrlParser().getDownloadUrl();
            if (TextUtils.isEmpty(url)) return;
            mainHandler.post(() -> {
                // Checked again because onDestroy may have run while the URL was fetched; the
                // builder uses appContext, captured before the thread started.
                if (context == null) return;
                FileDownloadManager.get().startDownload(new UpdaterConfig.Builder(appContext)
                        .setFileUrl(url)
                        .setTitle(appContext.getString(R.string.app_name))
                        .setDescription(appContext.getString(R.string.update_downloading))
                        .build());
            });
        }).start();
    }

    private void installIfComplete(long downloadId) {
        // Completion broadcasts also come for failed downloads, so the status is checked here and
        // only a successful one goes on to install.
        if (FileDownloadManager.get().getDownloadStatus(context, downloadId) != DownloadManager.STATUS_SUCCESSFUL) return;
        Uri apk = FileDownloadManager.get().getDownloadUri(context, downloadId);
        if (apk == null) return;
        // NEW_TASK is needed to start an activity from a non-activity context, and the read grant
        // lets the installer open the downloaded file's URI.
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }

    public void onDestroy() {
        // Unregisters only if registered; clearing the context also stops a download whose URL is
        // still being fetched.
        if (context != null && completeReceiver != null) context.unregisterReceiver(completeReceiver);
        context = null;
    }
}

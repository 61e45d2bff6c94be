/*
 * Wraps the system DownloadManager for the updater. startDownload turns an UpdaterConfig into a
 * request, enqueues it, and hands the returned id to UpdaterUtils.saveDownloadId. The query
 * methods take such an id and read the download's status, local path or content Uri. get() lazily
 * creates one shared instance, which caches the DownloadManager service taken from the first
 * context it receives.
 */
package com.dratalia.inspections.Utils.updater;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

class FileDownloadManager {
    private static FileDownloadManager instance;
    private DownloadManager mDownloadManager;
    /**
     * Private, so instances come only from get().
     */
    private FileDownloadManager(){}


    static FileDownloadManager get() {
        if (instance == null) {
            instance = new FileDownloadManager();
        }
        return instance;
    }

    //get DownloadManager
    public DownloadManager getDM(Context context){
        if (mDownloadManager == null) {
            // Taken from the application context so the cached service keeps no activity alive.
            mDownloadManager = (DownloadManager) context.getApplicationContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return mDownloadManager;
    }


    /**
     * Returns the id from enqueue, which getDownloadStatus and getDownloadUri need later.
     */
    long startDownload(UpdaterConfig config) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(config.getFileUrl()));

        request.setAllowedNetworkTypes(config.getAllowedNetworkTypes());
        request.setAllowedOverRoaming(config.isAllowedOverRoaming());
        if (config.isCanMediaScanner())
            request.allowScanningByMediaScanner();
        // The notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(config.isShowDownloadUI());
        // The file name is fixed whatever the URL is, so every download is written to the same
        // name under the public Downloads directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "dratalia_product_tool_release.apk");

        request.setTitle(config.getTitle());
        request.setDescription(config.getDescription());

        DownloadManager dm = getDM(config.getContext());
        long downloadId = dm.enqueue(request);


        UpdaterUtils.saveDownloadId(config.getContext(), downloadId);

        return downloadId;
    }

    // 获取保存文件的本地路径
    private String getDownloadPath(Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = getDM(context).query(query);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor
                            .getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * DownloadManager returns null here when the id is unknown or the download has not completed
     * successfully.
     */
    public Uri getDownloadUri(Context context, long downloadId) {
        return getDM(context).getUriForDownloadedFile(downloadId);
    }


    //获取下载状态
    public int getDownloadStatus(Context context, long downloadId){
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = getDM(context).query(query);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor
                            .getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    return status;
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }
}

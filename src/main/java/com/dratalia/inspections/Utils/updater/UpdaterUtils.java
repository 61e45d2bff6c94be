/*
 * Saves the id of an update download under one SpUtils key and reads it back, passing -1 as the
 * fallback for when none has been saved.
 */
package com.dratalia.inspections.Utils.updater;

import android.content.Context;

public class UpdaterUtils {
    private static final String KEY_DOWNLOAD_ID = "download_id";

    public static void saveDownloadId(Context context, long downloadId) {
        SpUtils.getInstance(context).putLong(KEY_DOWNLOAD_ID, downloadId);
    }

    /** The kept download, or -1. */
    public static long getDownloadId(Context context) {
        return SpUtils.getInstance(context).getLong(KEY_DOWNLOAD_ID, -1L);
    }
}

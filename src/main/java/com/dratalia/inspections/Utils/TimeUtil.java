/*
 * Formats a millisecond timestamp as date and time in the device's default time zone.
 */
package com.dratalia.inspections.Utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

/**
 * 时间戳转换
 *
 */
public class TimeUtil {

    private static final String DEFAULT = "yyyy-MM-dd HH:mm:ss";

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(long timestamp) {
        // A new formatter per call, so none is shared between threads.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(DEFAULT);
        return mSimpleDateFormat.format(timestamp);
    }
}

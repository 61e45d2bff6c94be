/*
 * Creates and writes files under one folder on external storage, reads a whole file into bytes,
 * and lets apps that handle a camera intent use a shared URI. createFileWithContent creates the
 * folder first, then the file, then writes the content over it, and returns null on any failure.
 */
package com.dratalia.inspections.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * 文件工具类，用于文件的创建与修改
 *
 */
public class FileUtils {

    /**
     * Fixed once, when the class loads.
     */
    public static final String APP_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() +
            "/DrataLia/Scanner";
    public static final String JS_PATH_DIVISION = "$$";

    //避免重复的实例化，私有化构造方法
    private FileUtils() {
    }

    public static void createAppDir() {
        File file = new File(APP_ROOT_PATH);
        if (!file.exists()) {
            // The result of mkdirs is not checked; if the folder is still missing, createNewFile
            // below throws and the caller gets null.
            file.mkdirs();
        }
    }

    /**
     * content为空，会创建一个空文件，否则覆盖写入content
     *
     * @param url
     * @param content
     * @return null when the file can't be created or written
     */
    public static File createFileWithContent(String url, String content) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        createAppDir();
        // url is taken as a path under the app folder; its parent folders must already exist, or
        // createNewFile fails and null is returned.
        File file = new File(APP_ROOT_PATH + File.separator + url);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        // An existing file is returned unchanged here; it is not emptied.
        if (TextUtils.isEmpty(content)) {
            return file;
        }
        try {
            // false means the file is overwritten, not appended to.
            FileOutputStream fotput = new FileOutputStream(file.getAbsolutePath(), false);
            OutputStreamWriter writer = new OutputStreamWriter(fotput);
            writer.write(content);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * 授予相关权限
     *
     * @param imageUri
     * @param cameraIntent
     */

    public static void grantUriPermission(Context mContext, Uri imageUri, Intent cameraIntent) {
        // Every app that can handle the intent gets read and write access, so whichever one the
        // user picks can use imageUri.
        List<ResolveInfo> resInfoList = mContext.getPackageManager()
                .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            mContext.grantUriPermission(packageName, imageUri, Intent
                    .FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * 读取文件数据
     *
     * @param file
     */
    public static byte[] readFile(File file) {
        RandomAccessFile r = null;
        byte[] bytes = null;
        try {
            r = new RandomAccessFile(file, "r");
            // If the file cannot be opened, bytes is still null and null is returned.
            bytes = new byte[(int) r.length()];
            r.readFully(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(r);
        }
        return bytes;
    }

    /**
     * 安全关闭  closeable
     *
     * @param closeable
     */
    public static void closeQuietly(Closeable closeable) {
        // The null check lets the finally block call this even when the RandomAccessFile
        // constructor threw.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

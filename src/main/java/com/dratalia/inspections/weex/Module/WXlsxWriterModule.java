/*
 * Turns a JSON object from Weex script into a single-sheet .xls file with JExcelApi on an
 * AsyncTask, then offers the file through the system share chooser. writeXlsx starts ExportTask,
 * which builds the workbook in doInBackground and returns the File, or null when the input is not
 * a JSONObject or writing throws. onPostExecute then calls doShare on the module if it is still
 * reachable. doShare requests both storage permissions through Dexter and builds a send intent
 * with a FileProvider content URI on API 24 and up, or a plain file URI below that.
 */
package com.dratalia.inspections.weex.Module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.inspections.Utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * 将 json 中的数据写入 excel
 */
public class WXlsxWriterModule extends WXModule {
    /**
     * Encoding name set on the WorkbookSettings built during export.
     */
    private static final String UTF8_ENCODING = "UTF-8";

    /**
     *
     * @param fileName xlsx 的文件名
     */
    @JSMethod
    public void writeXlsx(String fileName, Object json, JSCallback callback) {
        // The arguments go in as fileName then json, and doInBackground reads them back as
        // objects[0] and objects[1]; this returns at once while the export runs in the background.
        new ExportTask(this).execute(fileName, json);
    }

    private void doShare(File file) {
        // A null file means the export failed or the input was not a JSONObject, so there is
        // nothing to share.
        if (file == null) {
            return;
        }
        final Context context = mWXSDKInstance.getContext();
        // Dexter needs an Activity, so the instance context is cast to one.
        Dexter.withActivity((Activity)context)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Shares only when both storage permissions are granted; otherwise a short
                        // toast points the user to the settings.
                        if (report.areAllPermissionsGranted()) {
                            Intent shareIntent = new Intent("android.intent.action.SEND");
                            if (Build.VERSION.SDK_INT >= 24) {
                                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                FileUtils.grantUriPermission(context, uri, shareIntent);
                            } else {
                                shareIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(file));
                            }
                            // MIME type of the legacy Excel format that JExcelApi writes.
                            shareIntent.setType("application/vnd.ms-excel");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            context.startActivity(Intent.createChooser(shareIntent,"发送至"));
                        }else {
                            Toast.makeText(context, "请前往设置打开存储权限", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // After the toast the request continues, so the system permission dialog still
                    // appears.
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        Toast.makeText(context, "请前往设置打开存储权限", Toast.LENGTH_SHORT).show();
                        if (null != token) {
                            token.continuePermissionRequest();
                        }
                    }
                }).check();
    }

    private static class ExportTask extends AsyncTask<Object, Void, File> {
        /**
         * A weak reference keeps the running task from holding the module alive after its Weex
         * instance goes away.
         */
        private WeakReference<WXlsxWriterModule> moduleRef;

        public ExportTask(WXlsxWriterModule module) {
            moduleRef = new WeakReference<>(module);
        }

        @Override
        protected File doInBackground(Object... objects) {
            String fileName = (String) objects[0];
            Object args = objects[1];

            File file = null;
            if (args instanceof JSONObject) {
                JSONObject param = (JSONObject) args;
                // 创建工作薄
                WritableWorkbook wwbook = null;
                try {
                    // 创建文件
                    file = FileUtils.createFileWithContent(
                            fileName.contains("xls") ? fileName : fileName.concat(".xls"), null);
                    if (file == null) {
                        return null;
                    }
                    wwbook = Workbook.createWorkbook(file);
                    // 创建sheet工作表 第一个参数为Sheet的名字, 第二个参数表示从第几页开始
                    WritableSheet sheet = wwbook.createSheet("sheet1", 0);
                    JSONArray headers = param.getJSONArray("headers");
                    // Writing of the data rows and the final write() both depend on a non-empty
                    // headers array; without one the created file is closed and returned with the
                    // workbook never written.
                    if (headers != null && headers.size() != 0) {
                        for (int i = 0; i < headers.size(); i++) {
                            // Each header fills row 0, column i.
                            Label label = new Label(i, 0, headers.getString(i));
                            sheet.addCell(label);
                        }
                        // Row heights are fixed: 340 for the header row and 350 for each data row.
                        sheet.setRowView(0, 340);
                        WorkbookSettings ws = new WorkbookSettings();
                        ws.setEncoding(UTF8_ENCODING);

                        JSONArray data = ((JSONObject) args).getJSONArray("data");
                        for (int i = 0;i < data.size(); i++) {
                            // The data is column-major: an array at position i fills column i from
                            // row 1 down, so data[2] = ["a","bb"] puts "a" at column 2 row 1 and
                            // "bb" at column 2 row 2.
                            if (data.get(i) instanceof JSONArray) {
                                JSONArray array = data.getJSONArray(i);
                                for (int j = 0; j < array.size(); j++) {
                                    sheet.addCell(new Label(i, j + 1, array.getString(j)));
                                    // Each entry resets the column width, so the last entry
                                    // decides it: ["a","bbbb"] ends with width 4 + 8 = 12.
                                    sheet.setColumnView(i,array.getString(j).length() + 8);
                                }
                            } else if (data.get(i) instanceof String) {
                                String date = (String) data.get(i);

                                // A plain string at position i goes into column 0 at row i + 1, so
                                // data ["x","y"] fills rows 1 and 2 of the first column.
                                sheet.addCell(new Label(0, i+1, date));
                                sheet.setColumnView(0,date.length() + 8);
                            }
                            sheet.setRowView(i + 1, 350);
                        }
                        // 写进文档
                        wwbook.write();
                    }
                } catch (IOException e) {
                    // a file that failed to be written is not shared
                    file = null;
                } catch (WriteException e) {
                    // A WriteException from addCell or write is handled like an IOException, so
                    // nothing is shared.
                    file = null;
                }  finally {
                    // The finally block closes the workbook on success and on failure alike; an
                    // error from close is only printed and does not change the returned file.
                    if (wwbook != null) {
                        try {
                            wwbook.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            // If the module has already been collected, the file stays on disk and no chooser
            // opens.
            if (moduleRef != null && moduleRef.get() != null) {
                moduleRef.get().doShare(file);
            }
        }
    }
}

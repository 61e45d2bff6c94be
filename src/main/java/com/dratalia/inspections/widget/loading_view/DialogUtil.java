/*
 * Static factories that build a LoadingDialog, set its loading, success and failure texts, show it
 * at once and return it. The caller can then report the outcome to the returned dialog.
 */
package com.dratalia.inspections.widget.loading_view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class DialogUtil {
    /**
     * 弹窗的对话框
     */
    public static LoadingDialog create(Activity activity) {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setLoadingText("正在请求")
                .setSuccessText("请求成功")
                .setFailedText("请求失败")
                .show();
        return loadingDialog;
    }

    /**
     * @param delayTime 延迟多久后若仍在显示则显示加载成功
     */
    public static LoadingDialog create(Activity activity, long delayTime) {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setLoadingText("正在请求")
                .setSuccessText("请求成功")
                .setFailedText("请求失败")
                .show();

        // Posted to the main looper. After delayTime ms it switches to the success state only if
        // the dialog is still showing, so one the caller already dismissed is left alone.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog.isShowing()) {
                    loadingDialog.loadSuccess();
                }
            }
        }, delayTime);

        return loadingDialog;
    }


    /**
     * The text is wrapped into all three messages. For example, "上传" gives "正在上传", "上传成功" and
     * "上传失败".
     */
    public static LoadingDialog create(Activity activity, String text) {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setLoadingText("正在" + text)
                .setSuccessText(text + "成功")
                .setFailedText(text + "失败")
                .show();
        return loadingDialog;
    }
}

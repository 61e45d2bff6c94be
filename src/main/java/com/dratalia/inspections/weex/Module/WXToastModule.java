/*
 * Shows one non-cancelable ProgressDialog for Weex script code, either as a loading indicator or
 * as a timed message, and hides it through a Handler on the main looper. Whichever of showLoading
 * or showToast runs first builds the dialog and a single HideRunnable, and both are reused
 * afterwards. Each show removes any pending HideRunnable first, so only the latest timeout
 * applies. showLoading's auto-hide reports to its callback, hideLoading clears that callback, and
 * the dialog is dismissed when the activity is destroyed.
 */
package com.dratalia.inspections.weex.Module;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;

public class WXToastModule extends WXModule {
    /**
     * Auto-hide timeout for showLoading in milliseconds: 18 * 1000 = 18000, i.e. 18 seconds.
     */
    public static final int DELAY_10_SEC = 18 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mProgressDialog;
    private HideRunnable hideRunnable;

    @JSMethod
    public void showLoading(String msg, JSCallback callback) {
        // Only the first show call builds the dialog and its HideRunnable; later calls reuse both,
        // so every method works on the same dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mWXSDKInstance.getContext());
            hideRunnable = new HideRunnable(mProgressDialog, callback);
        }
        // Each call's own callback is the one the auto-hide reports to.
        hideRunnable.callback = callback;
        mProgressDialog.setCancelable(false);
        if (mWXSDKInstance == null) {
            return;
        }
        // Nothing is shown or scheduled while the hosting activity is finishing.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            if (((Activity) mWXSDKInstance.getContext()).isFinishing()) {
                return;
            }
        }

        // Drops the auto-hide left by an earlier show, so a toast scheduled to close in 2 s cannot
        // dismiss this new loading dialog early.
        mHandler.removeCallbacks(hideRunnable);
        mProgressDialog.setMessage(msg);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
        // After 18000 ms the HideRunnable dismisses the dialog and invokes whatever callback it
        // holds at that moment with an empty string.
        mHandler.postDelayed(hideRunnable, DELAY_10_SEC);
    }

    @JSMethod
    public void hideLoading(String toastMsg, int delaySeconds) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(toastMsg);
            // The pending auto-hide is not removed and will still run, but with the callback
            // cleared it dismisses without reporting.
            hideRunnable.callback = null;
            // delaySeconds is turned into milliseconds: 2 gives 2000 ms, and 0 dismisses on the
            // next pass of the main looper.
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                        }
                    },
                    delaySeconds * 1000);
        }
    }

    /**
     * 提示信息
     * @param toastMsg
     * @param delaySeconds
     */
    @JSMethod
    public void showToast(String toastMsg, int delaySeconds) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mWXSDKInstance.getContext());
            hideRunnable = new HideRunnable(mProgressDialog, null);
        }
        mProgressDialog.setCancelable(false);
        if (mWXSDKInstance == null) {
            return;
        }
        if (mWXSDKInstance.getContext() instanceof Activity) {
            if (((Activity) mWXSDKInstance.getContext()).isFinishing()) {
                return;
            }
        }
        mHandler.removeCallbacks(hideRunnable);
        mProgressDialog.setMessage(toastMsg);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });

        // The toast closes through the shared HideRunnable after delaySeconds * 1000 ms, e.g. 3
        // gives 3000.
        mHandler.postDelayed(hideRunnable, delaySeconds * 1000);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Holds the dialog weakly, and its callback is public so the show and hide methods can swap it
     * between runs.
     */
    private static class HideRunnable implements Runnable{
        private WeakReference<ProgressDialog> dialogRef;
        public  JSCallback callback;
        public HideRunnable(ProgressDialog dialog, JSCallback callback) {
            dialogRef = new WeakReference<>(dialog);
            this.callback = callback;
        }

        @Override
        public void run() {
            // Dismisses and reports only while the dialog is still reachable.
            if (dialogRef.get() != null) {
                dialogRef.get().dismiss();
                if (callback != null) {
                    callback.invoke("");
                }
            }
        }
    }
}

/*
 * Drives one reusable, non-cancelable ProgressDialog as a loading or message popup, with shows and
 * timed hides posted to a main-thread handler. The first show call creates the dialog from the
 * context it is given, and later calls reuse it. A shared HideRunnable holds the dialog weakly;
 * when its delayed post runs, it dismisses the dialog and reports to whatever callback it holds at
 * that moment. showLoading with a callback and showToast cancel the pending auto-hide before
 * scheduling a new one, while hideLoading clears that callback and posts its own dismissal.
 */
package com.dratalia.inspections.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class ToastUtil {

    /**
     * Milliseconds before the callback variant of showLoading auto-hides: 18 * 1000 = 18000, which
     * is 18 seconds.
     */
    public final static int DELAY_10_SEC = 18 * 1000;
    /**
     * Built from the context of the first show call and reused by every later call for the life of
     * this object.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Bound to the main looper so that show, dismiss and the timed hide run on the UI thread
     * whatever thread calls in.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is kept so that removeCallbacks can find and cancel the auto-hide posted
     * by an earlier call.
     */
    private HideRunnable hideRunnable;

    /**
     * Shows the dialog directly rather than through the handler, so this must run on the main
     * thread; before any show call it does nothing.
     */
    public void setMsg(String msg) {
        if (null != mProgressDialog) {
            mProgressDialog.setMessage(msg);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }


    public void showLoading(Context context, String msg) {


        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(context);
        }

        mProgressDialog.setCancelable(false);

        // A null context or a finishing activity returns before showing, because a dialog window
        // cannot be attached to a finishing activity.
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        mProgressDialog.setMessage(msg);
        // This variant schedules no auto-hide and leaves any auto-hide that is already pending in
        // place.
        mHandler.post(() -> mProgressDialog.show());
    }

    public void showLoading(Context context, String msg, ToastCallback callback) {


        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(context);
            hideRunnable = new HideRunnable(mProgressDialog, callback);
        }
        // The dialog may come from the two-argument showLoading, which makes no hide runnable. Each
        // call's own callback is the one the auto-hide reports to.
        if (hideRunnable == null) hideRunnable = new HideRunnable(mProgressDialog, callback);
        hideRunnable.callback = callback;

        mProgressDialog.setCancelable(false);

        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        // Cancels the earlier auto-hide so the 18-second timer counts from this call rather than
        // closing the new dialog early.
        mHandler.removeCallbacks(hideRunnable);

        mProgressDialog.setMessage(msg);
        mHandler.post(() -> mProgressDialog.show());
        mHandler.postDelayed(hideRunnable, DELAY_10_SEC);
    }


    public void hideLoading(String msg, int delayInSec) {
        if (null != mProgressDialog) {
            mProgressDialog.setMessage(msg);
            if (hideRunnable != null) {
                // Stops a still-pending auto-hide from invoking the callback. The next showLoading
                // with a callback sets its own.
                hideRunnable.callback = null;
            }
            // The seconds are turned into milliseconds, so 2 dismisses after 2000 ms and 0
            // dismisses on the next pass of the main loop.
            mHandler.postDelayed(() -> mProgressDialog.dismiss(), delayInSec * 1000);
        }
    }

    public void showToast(Context context, String msg, int delaySec) {
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(context);
            hideRunnable = new HideRunnable(mProgressDialog, null);
        }
        mProgressDialog.setCancelable(false);
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        // The callback already held by the runnable is kept, so a callback set by an earlier
        // showLoading can still fire when this toast hides; delaySec 3 gives 3000 ms.
        mHandler.removeCallbacks(hideRunnable);

        mProgressDialog.setMessage(msg);
        mHandler.post(() -> mProgressDialog.show());
        mHandler.postDelayed(hideRunnable, delaySec * 1000);
    }


    /**
     * Holds the dialog through a WeakReference so a pending post does not keep it reachable; if
     * the dialog is gone, run does nothing and skips the callback too.
     */
    private static class HideRunnable implements Runnable {

        private WeakReference<ProgressDialog> dialogRef;
        /**
         * Public and mutable so the outer class can retarget or clear it between posts without
         * building a new runnable.
         */
        public ToastCallback callback;

        public HideRunnable(ProgressDialog dialog, ToastCallback callback) {
            super();
            this.dialogRef = new WeakReference<>(dialog);
            this.callback = callback;
        }

        @Override
        public void run() {
            if (dialogRef.get() != null) {
                dialogRef.get().dismiss();
                if(callback != null){
                    callback.invoke("");
                }
            }
        }
    }
}

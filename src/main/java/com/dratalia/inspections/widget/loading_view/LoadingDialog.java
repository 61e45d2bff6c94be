/*
 * Shows a spinner with loading text. loadSuccess or loadFailed hides the spinner and shows the
 * matching mark with the text set earlier, and 800 ms later the dialog dismisses itself through
 * dispatchFinishEvent. Both texts start empty, so a caller that never sets them sees the text line
 * go blank when the mark appears.
 */
package com.dratalia.inspections.widget.loading_view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratalia.inspections.R;

/**
 * Shows the loading text with a spinner, then the success or failure text with its mark, and
 * closes itself once the mark has been drawn.
 */
public class LoadingDialog extends Dialog implements FinishDrawListener {
    /** How long the mark stays before it counts as drawn. */
    private static final long MARK_SHOWN_MS = 800;
    private final ProgressBar progress;
    private final ImageView ivSuccess;
    private final ImageView ivFailed;
    private final TextView tvText;
    /**
     * These texts are read only when a mark is shown, so the setters must be called before
     * loadSuccess or loadFailed to have any effect.
     */
    private String successText = "";
    private String failedText = "";

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        // The dialog is not cancelable, so back or an outside touch cannot close it before a
        // result arrives.
        setCancelable(false);
        progress = findViewById(R.id.progress);
        ivSuccess = findViewById(R.id.iv_success);
        ivFailed = findViewById(R.id.iv_failed);
        tvText = findViewById(R.id.tv_loading_text);
    }

    public LoadingDialog setLoadingText(String text) {
        tvText.setText(text);
        return this;
    }

    public LoadingDialog setSuccessText(String text) {
        successText = text;
        return this;
    }

    public LoadingDialog setFailedText(String text) {
        failedText = text;
        return this;
    }

    public void loadSuccess() {
        showMark(ivSuccess, successText);
    }

    public void loadFailed() {
        showMark(ivFailed, failedText);
    }

    private void showMark(final ImageView mark, String text) {
        progress.setVisibility(View.GONE);
        mark.setVisibility(View.VISIBLE);
        tvText.setText(text);
        // The delayed call is posted to the mark's view, so the dismiss runs on the main thread
        // after the delay.
        mark.postDelayed(() -> dispatchFinishEvent(mark), MARK_SHOWN_MS);
    }

    @Override
    public void dispatchFinishEvent(View v) {
        // Skips dismiss when the dialog is no longer showing, as when a second result would close
        // it a second time.
        if (isShowing()) dismiss();
    }
}

/*
 * Callback that hands over a view once its drawing has finished.
 */
package com.dratalia.inspections.widget.loading_view;

import android.view.View;

public interface FinishDrawListener {
    /**
     * 绘制结束的回调
     */
    void dispatchFinishEvent(View v);
}

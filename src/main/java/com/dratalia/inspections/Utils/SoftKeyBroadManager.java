/*
 * Reports when the soft keyboard opens or closes over a root view. It listens to every global
 * layout of that view and compares the visible window frame with the root height. Listeners hear
 * only changes of state.
 */
package com.dratalia.inspections.Utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * Tells when the soft keyboard opens or closes over a root view: the keyboard counts as open
 * while the visible part of the window is short of the root by more than a quarter.
 */
public class SoftKeyBroadManager implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeight);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new LinkedList<>();
    private final View activityRootView;
    /**
     * The last reported state; a layout fires listeners only when it changes this, so repeated
     * layouts with the keyboard up send a single open.
     */
    private boolean isSoftKeyboardOpened;

    public SoftKeyBroadManager(View activityRootView) {
        this.activityRootView = activityRootView;
        // Registered at once, so listeners added later hear only changes that happen after they
        // join.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = activityRootView.getRootView().getHeight();
        // Also counts window parts outside the visible frame, such as system bars. Example: root
        // 2000 px, visible 1200 px, hidden 800 px, which exceeds 500, so listeners hear opened
        // with 800. Visible 1900 px gives hidden 100, at most 500, so closed.
        int hidden = rootHeight - visible.height();
        if (!isSoftKeyboardOpened && hidden > rootHeight / 4) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners) listener.onSoftKeyboardOpened(hidden);
        } else if (isSoftKeyboardOpened && hidden <= rootHeight / 4) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) listener.onSoftKeyboardClosed();
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.remove(listener);
    }
}

package com.dratalia.inspections.Utils;

import android.os.SystemClock;
import android.view.View;

public class ClickUtils {
    /** Taps closer together than this count once. */
    private static final long MIN_CLICK_INTERVAL_MS = 800;

    /** The listener hears a tap only when the view's last heard tap is long enough ago. */
    public static void setNoFastClickListener(View view, final View.OnClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastClickTime >= MIN_CLICK_INTERVAL_MS) {
                    lastClickTime = now;
                    listener.onClick(v);
                }
            }
        });
    }
}

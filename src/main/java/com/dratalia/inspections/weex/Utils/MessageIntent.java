/*
 * Wraps an Intent as the event object that WXBaseActivity.UpdateDataMessage receives.
 */
package com.dratalia.inspections.weex.Utils;

import android.content.Intent;

public class MessageIntent {

    public Intent intent;

    public MessageIntent(Intent intent) {
        this.intent = intent;
    }
}

/*
 * Receives the decoded Response of one command, success or error.
 */
package com.cyvivan.sdk.listeners;

import com.cyvivan.sdk.ble.model.Response;

public interface BleCallback {
    void onResponse(Response response);
}

package com.pridedex.sdk.bluetooth.library;

import com.cyvivan.sdk.ble.model.Response;

/**
 * Receives the reply to a single request made through IDrataliaBleApi.
 */
public interface BleCallback {
    boolean onResponse(Response response);
}

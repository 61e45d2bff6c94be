/* Replacement for BluetoothKit (not served), written from its callers over Android's Bluetooth API: see README. */
package com.inuker.bluetooth.library.connect.response;

/** Code 0 is success. */
public interface BleUnnotifyResponse {
    void onResponse(int code);
}

/* Replacement for BluetoothKit (not served), written from its callers over Android's Bluetooth API: see README. */
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}

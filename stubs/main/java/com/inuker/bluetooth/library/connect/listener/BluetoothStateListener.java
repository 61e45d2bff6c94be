/* Replacement for BluetoothKit (not served), written from its callers over Android's Bluetooth API: see README. */
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}

/* Replacement for BluetoothKit (not served), written from its callers over Android's Bluetooth API: see README. */
package com.inuker.bluetooth.library.connect.listener;

/** Told of a device's link: status 16 connected, 32 disconnected. */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}

/* Replacement for BluetoothKit (not served), written from its callers over Android's Bluetooth API: see README. */
package com.inuker.bluetooth.library;

/** The connection statuses that a BleConnectStatusListener is told. */
public class Constants {
    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;
}

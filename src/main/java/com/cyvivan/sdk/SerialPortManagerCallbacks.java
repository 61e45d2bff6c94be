package com.cyvivan.sdk;

import com.cyvivan.sdk.ble.ble.BleManagerCallbacks;

/**
 * The callbacks of the serial-port GATT manager: those of {@link BleManagerCallbacks}.
 */
public interface SerialPortManagerCallbacks extends BleManagerCallbacks {
}

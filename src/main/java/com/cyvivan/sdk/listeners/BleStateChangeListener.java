/*
 * Connection and adapter events for the app: link up and down, ready after set-up, RSSI readings,
 * errors and adapter state.
 */
package com.cyvivan.sdk.listeners;

import android.bluetooth.BluetoothDevice;

public interface BleStateChangeListener {
    void onConnect(BluetoothDevice device);

    void onDisConnect(BluetoothDevice device);

    void onDeviceReady(BluetoothDevice device);

    void onReadRemoteRssi(int rssi);

    void onError(BluetoothDevice device, String message, int errorCode);

    void onBleAdapterStateChanged(int state);
}

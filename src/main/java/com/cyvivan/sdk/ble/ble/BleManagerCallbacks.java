/*
 * Events a BleManager reports to its owner about one connection, from connecting through discovery
 * and ready to disconnecting and disconnected, plus errors and RSSI readings.
 */
package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * What a {@link BleManager} tells its owner about the connection.
 */
public interface BleManagerCallbacks {
    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

    void onDeviceDisconnecting(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * BleManager raises this just before onDeviceDisconnected when the link dropped without
     * disconnect having been called.
     */
    void onLinklossOccur(BluetoothDevice device);

    /**
     * BleManager calls this with false once its required-service check has passed.
     */
    void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

    void onDeviceReady(BluetoothDevice device);

    void onBondingRequired(BluetoothDevice device);

    void onBonded(BluetoothDevice device);

    void onBatteryValueReceived(BluetoothDevice device, int value);

    void onError(BluetoothDevice device, String message, int errorCode);

    void onDeviceNotSupported(BluetoothDevice device);

    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
}

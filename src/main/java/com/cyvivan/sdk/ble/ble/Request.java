/*
 * An immutable record of one queued GATT operation. Each factory fills only the fields its type
 * uses and leaves the rest null or 0, and BleManager.execute switches on the type.
 */
package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One GATT operation waiting in a {@link BleManager}'s queue.
 */
public final class Request {
    enum Type {
        WRITE, ENABLE_NOTIFICATIONS, REQUEST_MTU
    }

    final Type type;
    final BluetoothGattCharacteristic characteristic;
    final byte[] value;
    final int mtu;

    private Request(Type type, BluetoothGattCharacteristic characteristic, byte[] value, int mtu) {
        this.type = type;
        this.characteristic = characteristic;
        this.value = value;
        this.mtu = mtu;
    }

    public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The bytes are cloned, so later changes to the caller's array do not alter what gets
        // written.
        return new Request(Type.WRITE, characteristic, value == null ? null : value.clone(), 0);
    }

    public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
        return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null, 0);
    }

    /**
     * Carries no characteristic; the mtu goes to BluetoothGatt.requestMtu when the request runs.
     */
    public static Request newMtuRequest(int mtu) {
        return new Request(Type.REQUEST_MTU, null, null, mtu);
    }
}

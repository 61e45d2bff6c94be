/*
 * Pairs a BLE notify callback with a device MAC address; both callbacks do nothing here, so only
 * the stored address is carried.
 */
package com.pridedex.sdk.bluetooth.library;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;

import java.util.UUID;

/**
 * 带MAC地址的通知回调
 */

public class MacBleNotifyResponse implements BleNotifyResponse {
    /**
     * Null until setMac is called.
     */
    private String mac;

    @Override
    public void onResponse(final int code) {

    }

    @Override
    public void onNotify(final UUID service, final UUID character, final byte[] value) {

    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}

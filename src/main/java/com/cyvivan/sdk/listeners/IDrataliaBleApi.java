/*
 * Commands that an app sends to one vehicle over BLE: setting the token, stopping the scan and
 * connecting by IMEI, followed by switch and query commands, forms that take a voice or a volume,
 * and the steps of a firmware update. Each command takes a BleCallback that receives the decoded
 * Response. The connection-level calls return void or a boolean and take no callback.
 */
package com.cyvivan.sdk.listeners;

import com.cyvivan.sdk.ble.model.VoiceConfig;

/**
 * The commands of one connected vehicle. Each answers through its callback with a decoded
 * response.
 */
public interface IDrataliaBleApi {
    void updateToken(int newToken);

    void updateToken(byte[] newToken);

    boolean isBluetoothAdapterOn();

    void stopScan();

    void connectToIMEI(String imei);

    void connectToIMEI(String imei, boolean isFirst);

    boolean disConnect();

    void setAcc(boolean open, BleCallback callback);

    void setDefend(boolean open, BleCallback callback);

    void setSaddle(boolean open, BleCallback callback);

    void setServer(String domain, BleCallback callback);

    void setBackWheel(boolean open, BleCallback callback);

    void setStoreModel(boolean open, BleCallback callback);

    void setApn(String apn, String name, String password, BleCallback callback);

    void unlock(boolean open, int value1, int value2, BleCallback callback);

    void WireUnlock(BleCallback callback);

    void WireLock(BleCallback callback);

    void getSwitchInfo(BleCallback callback);

    void findCar(BleCallback callback);

    void playSound(int voice, BleCallback callback);

    void stalled(BleCallback callback);

    void tBeaconDefend(boolean open, VoiceConfig config, BleCallback callback);

    void getLasttBeaconInfo(BleCallback callback);

    void getRFIDState(BleCallback callback);

    void startHelemt(VoiceConfig config, BleCallback callback);

    void getStatus(BleCallback callback);

    void getStatus2A(BleCallback callback);

    void restart(BleCallback callback);

    void shutdown(BleCallback callback);

    void getGPSInfo(BleCallback callback);

    void setCustom(byte[] byteCmd, BleCallback callback);

    void getDetailInfo(BleCallback callback);

    void getDetailInfoV2(BleCallback callback);

    /**
     * Overloads with a VoiceConfig send the voice number and volume as two bytes appended to the
     * command's frame, as VoiceConfig.toByteArray builds them.
     */
    void setAcc(boolean b, VoiceConfig config, BleCallback callback);

    void setDefend(boolean on, VoiceConfig config, BleCallback callback);

    void setSaddle(boolean open, VoiceConfig config, BleCallback callback);

    void setBackWheel(boolean open, VoiceConfig config, BleCallback callback);

    void playSound(int voice, int volume, BleCallback callback);

    void findCar(int time, BleCallback callback);

    /**
     * beginUpdate, transPackage and transEnd are the update steps: version and file size first,
     * then numbered packets, then a CRC-16 value.
     */
    void beginUpdate(String ver, int fileSize, BleCallback callback);

    void transPackage(byte[] bytePacket, int num, BleCallback callback);

    void transEnd(int crc16, BleCallback callback);

    void setPowerMode(int mode, BleCallback callback);
}

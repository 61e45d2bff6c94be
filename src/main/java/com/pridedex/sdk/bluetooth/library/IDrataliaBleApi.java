package com.pridedex.sdk.bluetooth.library;

import com.cyvivan.sdk.ble.model.VoiceConfig;

/**
 * Vehicle commands take the target mac and report the reply through the BleCallback passed in.
 * Connection, token and listener methods take no callback. updateToken accepts the token either as
 * bytes or as an int. Several commands also have an overload that adds a VoiceConfig or a count,
 * such as findCar with num.
 */
public interface IDrataliaBleApi {
    /**
     * 获取蓝牙状态
     */
    boolean isBluetoothAdapterOn();

    /**
     * 更新token
     */
    void updateToken(byte[] tokenByte);

    /**
     * 更新token
     */
    void updateToken(int token);

    /**
     * 通过车辆的IMEI号连接蓝牙
     *
     * @param imei imei号
     */
    void connectToIMEI(String imei);

    /**
     * Counterpart of setOnConnectStateListener, taking the same listener type.
     */
    void removeConnectStateListener(LruBle.onConnectStateListener onConnectListener);

    /**
     * 监听
     */
    void setOnConnectStateListener(LruBle.onConnectStateListener onConnectListener);

    /**
     * 判断蓝牙是否处于连接状态
     *
     * @return boolean
     */
    boolean isConnect(String mac);

    /**
     * 断开蓝牙连接
     *
     * @return boolean
     */
    boolean disConnect();

    /**
     * function:清除某一mac地址对应的所有请求
     */
    void clearAllRequest(String mac);

    /**
     * 获取车辆状态
     *
     * @param callback
     */
    void getStatus(String mac, BleCallback callback);

    /**
     * Takes the same parameters as getStatus, and its reply also arrives through the callback.
     */
    void getStatus2A(String mac, BleCallback callback);

    /**
     * 获取详细
     *
     * @param callback
     */
    void getDetailInfo(String mac, BleCallback callback);

    /**
     * 获取详细
     *
     * @param callback
     */
    void getDetailInfoV2(String mac, BleCallback callback);

    /**
     * 获取开关信息
     *
     * @param callback
     */
    void getSwitchInfo(String mac, BleCallback callback);

    /**
     * 获取GPS
     *
     * @param callback
     */
    void getGPSInfo(String mac, BleCallback callback);

    /**
     * 蓝牙电门锁上锁
     *
     * @param callback
     */
    void WireLock(String mac, BleCallback callback);

    /**
     * 蓝牙电门锁解锁
     *
     * @param callback
     */
    void WireUnlock(String mac, BleCallback callback);

    /**
     * 发送蓝牙服务器地址
     *
     * @param server   服务器地址
     * @param callback
     */
    void setServer(String mac, String server, BleCallback callback);

    /**
     * 蓝牙-网络APN设置
     *
     * @param apn      String//接入点（APN）
     * @param dialName String//拨号名
     * @param pwd      String//密码
     * @param callback
     */
    void setApn(String mac, String apn, String dialName, String pwd, BleCallback callback);

    /**
     * 蓝牙-网络更新固件包
     *
     * @param version  包版本号
     * @param allnum   包个数
     * @param callback
     */
    void beginUpdate(String mac, String version, int allnum, BleCallback callback);

    /**
     * 蓝牙-网络更新固件包
     *
     * @param allsize  int//包大小
     * @param callback
     */
    void transPackage(String mac, byte[] data, int allsize, BleCallback callback);

    /**
     * 蓝牙-网络更新固件包
     *
     * @param version   包版本号
     * @param callback
     */
    void transEnd(String mac, int version, BleCallback callback);

    /**
     * 蓝牙-网络电门锁上锁/解锁
     *
     * @param isOn             true=开锁   false=关锁
     * @param delaySecond      延时秒数
     * @param delayClickNumber 延时点按 次数
     * @param callback
     */
    void unlock(String mac, boolean isOn, int delaySecond, int delayClickNumber, BleCallback callback);

    /**
     * 获取安防状态
     *
     * @param callback
     */
    void getRFIDState(String mac, BleCallback callback);

    /**
     * 设置关闭唤醒模式
     *
     * @param IsClose  true=进入关闭唤醒状态   false=退出关闭唤醒状态
     * @param callback
     */
    void setStoreModel(String mac, boolean IsClose, BleCallback callback);

    /**
     * 获取tBeacon信息
     *
     * @param callback
     */
    void getLasttBeaconInfo(String mac, BleCallback callback);

    /**
     * 自定义数据指令
     *
     * @param data
     * @param callback
     */
    void setCustom(String mac, byte[] data, BleCallback callback);

    /**
     * 设置后轮
     *
     * @param callback
     */
    void setBackWheel(String mac, boolean type, BleCallback callback);

    /**
     * 设置后轮
     *
     * @param callback
     */
    void setBackWheel(String mac, boolean type, VoiceConfig config, BleCallback callback);

    /**
     * 设置防盗
     *
     * @param callback
     */
    void setDefend(String mac, boolean on, BleCallback callback);

    /**
     * 设置防盗
     *
     * @param callback
     */
    void setDefend(String mac, boolean on, VoiceConfig config, BleCallback callback);

    /**
     * 设置传统无人Beacon防盗声音配置
     *
     * @param on
     * @param callback
     */
    void tBeaconDefend(String mac, boolean on, VoiceConfig config, BleCallback callback);

    /**
     * 设置ACC
     *
     * @param callback
     */
    void setAcc(String mac, boolean on, BleCallback callback);

    /**
     * 设置acc
     *
     * @param callback
     */
    void setAcc(String mac, boolean on, VoiceConfig config, BleCallback callback);

    /**
     * 开启座桶
     *
     * @param callback
     */
    void setSaddle(String mac, boolean on, BleCallback callback);

    /**
     * 开启座桶
     *
     * @param callback
     */
    void setSaddle(String mac, boolean on, VoiceConfig config, BleCallback callback);

    /**
     * 开启头盔
     *
     * @param config
     * @param callback
     */
    void startHelemt(String mac, VoiceConfig config, BleCallback callback);

    /**
     * 车辆找车
     *
     * @param num      寻找次数
     * @param callback
     */
    void findCar(String mac, int num, BleCallback callback);

    /**
     * 车辆找车
     *
     * @param callback
     */
    void findCar(String mac, BleCallback callback);

    /**
     * 设置工作模式
     *
     * @param callback
     */
    void setPowerMode(String mac, int mode, BleCallback callback);

    /**
     * 使车辆熄火
     *
     * @param callback
     */
    void stalled(String mac, BleCallback callback);

    /**
     * 直接关机
     */
    void shutdown(String mac, BleCallback callback);

    /**
     * 重启
     */
    void restart(String mac, BleCallback callback);

    /**
     * 播放声音
     *
     * @param config   指定数值来播放
     * @param callback
     */
    void playSound(String mac, int config, BleCallback callback);

    /**
     * 播放声音
     *
     * @param config   指定数值来播放
     * @param callback
     */
    void playSound(String mac, int config, int type, BleCallback callback);

    /**
     * Takes only a mac, with no callback and no return value, so this call itself reports nothing
     * back.
     */
    void recommendationConnect(String mac);
}

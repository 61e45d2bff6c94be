package com.cyvivan.sdk.ble.model;

/**
 * The outcome of a command: 0 is success; a device's error code keeps its number (1 token expired,
 * 4 upgrade refused while armed, 8 command not supported); the SDK's own errors are negative.
 */
public class BleError {
    public static final BleError ERR_OK = new BleError(0, "ok");
    public static final BleError ERR_UNKNOWN = new BleError(-1, "unknown error");
    public static final BleError ERR_TIMEOUT = new BleError(-2, "time out");
    public static final BleError ERR_RSP_CHECK_FAILED = new BleError(-3, "response check failed");

    public final int code;
    public final String status;

    private BleError(int code, String status) {
        this.code = code;
        this.status = status;
    }

    public static BleError buildStatus(int code, String status) {
        return new BleError(code, status);
    }

    public static BleError fromErrCode(byte errCode) {
        return new BleError(errCode & 0xFF, "device error " + (errCode & 0xFF));
    }
}

/*
 * The result passed to a BleCallback, either decoded from a reply frame by BleResponse or built
 * from a code and status.
 */
package com.cyvivan.sdk.ble.model;

import com.cyvivan.sdk.utils.BleResponse;

/**
 * A command's reply: code 0 is success, and status carries the decoded JSON or hex text.
 */
public class Response {
    public int code;
    public String status;
    private String mac;

    public Response(byte[] frame) {
        this(new BleResponse().resolveResult(frame));
    }

    /**
     * Takes over an SDK or device error's code and text unchanged.
     */
    public Response(BleError error) {
        this(error.code, error.status);
    }

    public Response(int code, String status) {
        this.code = code;
        this.status = status;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        // The mac appears only after setMac has set it; no constructor fills it.
        return "Response{code=" + code + ", status=" + status + (mac == null ? "" : ", mac=" + mac) + "}";
    }
}

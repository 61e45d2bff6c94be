package com.cyvivan.sdk.utils;

/**
 * Builds command frames: [command][length][token][data][extras][checksum], where length counts
 * the token, data and extras, and the checksum is the sum of the bytes before it.
 */
public class BleCmd {
    private volatile byte[] token;

    public BleCmd(byte[] token) {
        this.token = token == null ? new byte[0] : token;
    }

    public void updateToken(byte[] token) {
        this.token = token == null ? new byte[0] : token;
    }

    public byte[] buildCmd(byte cmd, byte[] data, byte... extra) {
        byte[] payload = Util.concatBytes(Util.concatBytes(token, data), extra);
        byte[] frame = new byte[payload.length + 3];
        frame[0] = cmd;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = sum;
        return frame;
    }
}

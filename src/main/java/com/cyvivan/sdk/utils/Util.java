package com.cyvivan.sdk.utils;

import java.nio.charset.StandardCharsets;

public class Util {

    /** a followed by b; a null part counts as empty. */
    public static byte[] concatBytes(byte[] a, byte[] b) {
        if (a == null) a = new byte[0];
        if (b == null) b = new byte[0];
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The low 16 bits, high byte first. */
    public static byte[] unsignedShortToByte2(int value) {
        return new byte[]{(byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};
    }

    /**
     * The vehicle's id from its advert: the text of the manufacturer-specific data after the
     * 2-byte company id; the device name when the advert has none.
     */
    public static String parseFromBytes(byte[] scanRecord, String name) {
        if (scanRecord != null) {
            int i = 0;
            while (i < scanRecord.length) {
                int length = scanRecord[i] & 0xFF;
                if (length == 0 || i + length >= scanRecord.length) break;
                int type = scanRecord[i + 1] & 0xFF;
                if (type == 0xFF && length > 3) {
                    return new String(scanRecord, i + 4, length - 3, StandardCharsets.US_ASCII);
                }
                i += length + 1;
            }
        }
        return name;
    }
}

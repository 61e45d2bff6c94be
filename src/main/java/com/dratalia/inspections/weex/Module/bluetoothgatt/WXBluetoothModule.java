package com.dratalia.inspections.weex.Module.bluetoothgatt;

/** Hex text to and from bytes, for the modules that pass bytes to pages as hex. */
public class WXBluetoothModule {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** ASCII hex digits, two a byte; an odd count or a character that is no hex digit throws. */
    public static byte[] hex2byte(byte[] hex) {
        if (hex.length % 2 != 0) throw new IllegalArgumentException("odd number of hex digits");
        byte[] out = new byte[hex.length / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex[2 * i], 16);
            int low = Character.digit(hex[2 * i + 1], 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("not a hex digit");
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /** Lowercase hex, two characters a byte. */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}

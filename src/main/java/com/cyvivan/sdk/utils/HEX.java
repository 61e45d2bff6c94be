/*
 * Turns a byte array into lowercase hex text.
 */
package com.cyvivan.sdk.utils;

public class HEX {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Lowercase hex, two characters a byte. */
    public static String encodeHexStr(byte[] data) {
        if (data == null) return "";
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The high nibble comes first: byte 0x3A gives "3a". The shift sign-extends a negative
            // byte, and the mask keeps only four bits, so 0xF0 gives "f0".
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }
}

/*
 * Computes the CRC-16/XMODEM checksum bit by bit, most significant bit first, with polynomial
 * 0x1021 and start value zero.
 */
package com.dratalia.inspections.Utils;

public class CrcUtil {
    public static int CRC16_XMODEM(byte[] bytes) {
        int crc = 0x0000;          // initial value
        int polynomial = 0x1021;   // poly value
        for (int index = 0; index < bytes.length; index++) {
            byte b = bytes[index];
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        // The int collects bits above 16 while shifting; only the low 16 are kept.
        crc &= 0xffff;
        return crc;
    }
}

package com.cyvivan.sdk.utils;

import java.util.UUID;

public class GattUtil {
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /** A 16- or 32-bit number on the Bluetooth base UUID, e.g. 0x5841 gives 00005841-0000-1000-8000-00805f9b34fb. */
    public static UUID toUuid(long number) {
        return new UUID(((number & 0xFFFFFFFFL) << 32) | 0x1000L, BASE_UUID_LSB);
    }
}

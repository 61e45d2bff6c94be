/*
 * Checks two helpers: BleTool.imeiToMac, which turns an IMEI string into a colon-separated
 * address, and CrcUtil.CRC16_XMODEM.
 */
package com.dratalia.inspections.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    @Test
    public void imeiToMacTakesCharactersThreeToFourteenInReversedPairs() {
        // Characters 3 to 14 are "ABCDEFGHIJKL". Read as pairs AB, CD … KL and joined in reverse
        // order, they give KL:IJ:…:AB. An empty string gives an empty result.
        assertEquals("KL:IJ:GH:EF:CD:AB", BleTool.imeiToMac("123ABCDEFGHIJKL"));
        assertEquals("", BleTool.imeiToMac(""));
    }

    @Test
    public void crc16XmodemMatchesTheStandardCheckValue() {
        // 0x31C3 is the standard XMODEM check value for "123456789", and empty input leaves the
        // initial value 0.
        assertEquals(0x31C3, CrcUtil.CRC16_XMODEM("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, CrcUtil.CRC16_XMODEM(new byte[0]));
        // high bytes push bits past bit 15, and only the low 16 stay
        byte[] ones = new byte[8];
        java.util.Arrays.fill(ones, (byte) 0xFF);
        assertEquals(0xA6E1, CrcUtil.CRC16_XMODEM(ones));
    }
}

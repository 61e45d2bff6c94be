/*
 * Checks the byte frames of the vehicle link through BleCmd, Response, Util and GattUtil. A
 * command frame is a code byte, a length, the token, the data and any extra bytes, closed by a
 * one-byte sum of all earlier bytes. Replies are accepted only when that same sum matches, and are
 * then decoded into a JSON status string. Advertising data yields the vehicle id, or the given
 * name when no id is found.
 */
package com.cyvivan.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyvivan.sdk.ble.model.BleError;
import com.cyvivan.sdk.ble.model.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @Test
    public void aCommandFrameCarriesTokenDataExtrasAndTheSumOfItsBytes() {
        // The four constructor bytes are the token, placed right after the code and length bytes.
        BleCmd cmd = new BleCmd(new byte[]{10, 10, 5, 5});
        // Worked example: the length 7 counts 4 token + 1 data + 2 extra bytes, the token bytes
        // sum to 30, and the last byte is 0x24 + 7 + 30 + 1 + 3 + 9 = 86, kept to its low 8 bits.
        assertArrayEquals(new byte[]{0x24, 7, 10, 10, 5, 5, 1, 3, 9, (byte) (0x24 + 7 + 30 + 1 + 3 + 9)},
                cmd.buildCmd((byte) 0x24, new byte[]{1}, (byte) 3, (byte) 9));
        // a missing voice config adds nothing, and a new token replaces the old one
        cmd.updateToken(new byte[]{1, 2, 3, 4});
        // Length 4 is the new token alone, and the sum is 0x27 + 4 + 1 + 2 + 3 + 4 = 53 = 0x35.
        assertArrayEquals(new byte[]{0x27, 4, 1, 2, 3, 4, 0x35}, cmd.buildCmd((byte) 0x27, new byte[]{}, (byte[]) null));
    }

    @Test
    public void repliesAreCheckedAndDecoded() throws Exception {
        // Byte 2 is the result code (0 here). The flag byte 0x03 decodes to defend 1 and acc 1,
        // and the bytes 0x0C, 0x80 read big-endian give 0x0C80 = 3200 mV.
        Response state = new Response(new byte[]{0x21, 7, 0, 20, 0x03, 0, 0, 0x0C, (byte) 0x80, (byte) (0x21 + 7 + 20 + 3 + 0x0C + 0x80)});
        assertEquals(0, state.code);
        JSONObject json = new JSONObject(state.status);
        assertEquals(1, json.getInt("defend"));
        assertEquals(1, json.getInt("acc"));
        assertEquals(3200, json.getInt("voltageMv"));

        // 0x21 + 1 + 0 = 0x22, so the final byte 0x23 fails the sum.
        assertEquals("bad checksum", BleError.ERR_RSP_CHECK_FAILED.code, new Response(new byte[]{0x21, 1, 0, 0x23}).code);
        assertEquals("too short", BleError.ERR_RSP_CHECK_FAILED.code, new Response(new byte[]{0x21, 0}).code);
        // 0x49 + 1 + 8 = 0x52 passes the sum, so the device's own code 8 is returned as is.
        assertEquals("device error keeps its number", 8, new Response(new byte[]{0x49, 1, 8, 0x52}).code);
        assertEquals("status reply", 0, new Response(new byte[]{0x27, 1, 0, 0x28}).code);

        // Byte 2 stays 0 as the result code, bytes 3 to 20 get their own index, and byte 36 is the
        // sum.
        byte[] beacon = new byte[37];   // event, 6 address bytes, 12 id bytes, then SOC, version, place and time
        beacon[0] = 0x42;
        beacon[1] = 34;
        for (int i = 3; i < 21; i++) beacon[i] = (byte) i;
        // Byte addition wraps the same way the frame sum does, so the checksum stays valid.
        for (int i = 0; i < 36; i++) beacon[36] += beacon[i];
        JSONObject event = new JSONObject(new Response(beacon).status);
        // Bytes 3 to 8 become the address, and bytes 9 to 20 become the id, both as lowercase
        // two-digit hex joined by colons.
        assertEquals("03:04:05:06:07:08", event.getString("tBeaconAddr"));
        assertEquals("09:0a:0b:0c:0d:0e:0f:10:11:12:13:14", event.getString("tBeaconId"));
    }

    @Test
    public void theAdvertYieldsTheVehicleIdOrElseTheName() {
        byte[] id = "234567890123".getBytes(StandardCharsets.US_ASCII);
        // A flags structure of 3 bytes, then a manufacturer structure whose length 3 + 12 = 15
        // covers type 0xFF, two bytes 0x0A 0x0A and the 12 ASCII id characters.
        byte[] advert = new byte[3 + 4 + id.length];
        advert[0] = 2; advert[1] = 0x01; advert[2] = 0x06;
        advert[3] = (byte) (3 + id.length); advert[4] = (byte) 0xFF; advert[5] = 0x0A; advert[6] = 0x0A;
        System.arraycopy(id, 0, advert, 7, id.length);
        assertEquals("234567890123", Util.parseFromBytes(advert, "name"));
        // With only the flags structure there is no id, so the fallback name comes back.
        assertEquals("name", Util.parseFromBytes(new byte[]{2, 0x01, 0x06}, "name"));
        // The 16-bit value is placed into the Bluetooth base UUID.
        assertEquals("00005841-0000-1000-8000-00805f9b34fb", GattUtil.toUuid(0x5841).toString());
    }
}

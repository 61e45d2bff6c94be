/*
 * Decodes response packets received over Bluetooth into a BleError status, whose payload is
 * usually a JSON string. resolveResult is the entry point: it checks the length, cuts one frame
 * out of the raw bytes using the length byte, and verifies the trailing checksum. It then uses the
 * first byte to pick one of the private parse methods. Each parser reads fields at fixed offsets
 * through the shared helpers bytesToInt, bytesToShort, bytesToFloat, uByte and the hex formatters,
 * then serializes them with org.json. Any read past the end of the frame is caught centrally and
 * reported as a check failure.
 */
package com.cyvivan.sdk.utils;

import com.cyvivan.sdk.ble.model.BleError;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so its methods keep no state between calls and every packet is decoded
 * independently.
 */
public class BleResponse {

    /**
     * 解析蓝牙返回的数据包
     */
    public BleError resolveResult(byte[] value) {
        // A frame needs at least a command byte, a length byte and one more byte; anything
        // shorter, or null, is rejected before any indexing.
        if (value == null || value.length < 3) {
            return BleError.ERR_RSP_CHECK_FAILED;
        }

        // Packets starting 0x99 0xdd skip framing and checksum entirely and are handed back whole
        // as a hex string with status 0.
        if (value[0] == (byte) 0x99 && value[1] == (byte) 0xdd) {
            return BleError.buildStatus(0, HEX.encodeHexStr(value));
        }

        // The frame is command, length, payload of value[1] bytes, then one checksum byte, hence
        // length + 3. For example, value[1] = 5 gives an 8-byte frame. If the input is shorter,
        // Arrays.copyOfRange pads the copy with zero bytes, and the checksum test below then
        // usually fails.
        byte[] correntData = Arrays.copyOfRange(value, 0, uByte(value[1]) + 3);
        // A 0x99 lead byte is rewritten to 0x4c before the checksum is verified, so such frames
        // are summed with 0x4c and then take the 0x4c debug branch of the switch.
        if (correntData[0] == (byte) 0x99) {
            correntData[0] = (byte) 0x4c;
        }
        // Every parser below assumes a verified frame; this check runs on the copied frame, not
        // the raw input, so trailing bytes beyond the declared length are ignored.
        if (!verifyChecksum(correntData)) {
            return BleError.ERR_RSP_CHECK_FAILED;
        }
        try {
            // A four-byte frame (one payload byte) with a non-zero payload is treated as a device
            // error code rather than data, whatever its command byte.
            if (correntData.length == 4 && correntData[2] != 0) {
                // 错误码返回
                return BleError.fromErrCode(correntData[2]);
            } else {
                // Dispatch is on the signed command byte, so values above 0x7F need the (byte)
                // cast seen on the 0x88 case.
                switch (correntData[0]) {
                    case 0x21:
                        return BleError.buildStatus(0, parseLockState(correntData));

                    case 0x2A:
                        return BleError.buildStatus(0, parseVersionInfo(correntData));

                    case 0x32:
                        return BleError.buildStatus(0, parseLocationPoint(correntData));

                    case 0x41:
                        return BleError.buildStatus(0, parseGpsStatus(correntData));

                    case 0x42:
                        return BleError.buildStatus(0, parseBeaconEvent(correntData));

                    case 0x49:
                        return BleError.buildStatus(0, parseFullStatus(correntData));

                    // Returns the payload alone as hex, dropping the command byte, the length byte
                    // and the trailing checksum.
                    case 0x4c:/*
                     * 调试信息
                     */
                        return BleError.buildStatus(0, HEX.encodeHexStr(Arrays.copyOfRange(correntData, 2, correntData.length - 1)));

                    case 0x50:
                        return BleError.buildStatus(0, parseBatteryInfo(correntData));

                    case 0x51:
                        return BleError.buildStatus(0, parseGpsInfo(correntData));

                    case 0x4B:
                        return BleError.buildStatus(0, parseIdState(correntData));

                    case 0x61:
                        return BleError.buildStatus(0, parseErrCode(correntData));

                    case (byte) 0x88:
                        return BleError.buildStatus(0, parseErrCode(correntData));

                }
            }
        } catch (IndexOutOfBoundsException | BufferUnderflowException | IllegalArgumentException e) {
            // These cover a parser indexing past the frame, a ByteBuffer read running off the end,
            // and ByteBuffer.position rejecting an offset beyond the limit, so a frame too short
            // for its command yields a check failure instead of a crash.
            return BleError.ERR_RSP_CHECK_FAILED;
        }

        // Reached only for command bytes with no matching case; the frame passed the checksum but
        // carries no decoded payload.
        return BleError.ERR_OK;
    }

    /**
     * 解析错误码
     */
    private String parseErrCode(byte[] eff){
        // errCode stays signed while packId is widened unsigned. A four-byte frame with a non-zero
        // errCode never gets here, because resolveResult returns fromErrCode for it first.
        byte errCode = eff[2];
        int packId = uByte(eff[3]);
        JSONObject object = new JSONObject();
        try {
            object.put("errCode", errCode);
            object.put("packid", packId);
            return object.toString();
        } catch (JSONException e) {
            // On a JSON failure the parsers print the trace and return null, which resolveResult
            // passes straight into buildStatus as the payload.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析beacon的事件
     */
    private String parseBeaconEvent(byte[] eff) {
        byte event = eff[2];
        // Six bytes at offsets 3 to 8 are printed as colon-separated hex, for example
        // 0a:1b:2c:3d:4e:5f.
        String tBeaconAddr = getCustomLength(eff, 3, 6);
        // Twelve bytes at offsets 9 to 20 use the same colon format.
        String tBeaconId = getCustomLength(eff, 9, 12);
        byte tBeaconSOC = eff[21];
        // Unlike the big-endian integer reads around it, this float is read little-endian starting
        // at offset 22.
        float tBeaconVsn = bytesToFloat(eff, 22);
        // lat, lon and timestamp are big-endian ints at offsets 24, 28 and 32, so this command
        // needs a frame of at least 36 bytes before the checksum.
        int lat = bytesToInt(eff, 24);
        int lon = bytesToInt(eff, 28);
        int timestamp = bytesToInt(eff, 32);

        JSONObject object = new JSONObject();
        try {
            object.put("event", event);
            object.put("tBeaconAddr", tBeaconAddr);
            object.put("tBeaconId", tBeaconId);
            object.put("tBeaconSOC", tBeaconSOC);
            object.put("tBeaconVsn", tBeaconVsn);
            object.put("lat", lat);
            object.put("lon", lon);
            object.put("timestamp", timestamp);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析设备状态
     */
    private String parseDeviceStatus(byte[] value) {
        // Works partly on the hex text, where each byte is two characters. Characters 6 to 10 are
        // bytes 3 and 4 read as a 16-bit switch word, and characters 12 to 18 are bytes 6 to 8
        // read as a 24-bit voltage, e.g. 00 0f a0 gives 4000.
        String temp = HEX.encodeHexStr(value);
        int sw = Integer.valueOf(temp.substring(6, 10), 16);
        int voltage = Integer.valueOf(temp.substring(12, 18), 16);
        int gsm = uByte(value[5]);
        int gpsMajorVsn = uByte(value[9]);
        int gpsManorVsn = uByte(value[10]);
        int gpsMicroVsn = uByte(value[11]);
        int bleMajorVsn = uByte(value[12]);
        int bleManorVsn = uByte(value[13]);
        int bleMicroVsn = uByte(value[14]);

        // Each flag becomes 1 when its mask bit is set; for masks of 0x2 and above, the masked
        // value is the mask itself and so exceeds 1.
        int isDefendOn = (sw & 0x1) > 0 ? 1 : 0;
        int isAccOn = (sw & 0x2) > 1 ? 1 : 0;
        int isWheellocked = (sw & 0x4) > 1 ? 1 : 0;
        int isSaddleLocked = (sw & 0x8) > 1 ? 1 : 0;
        int isPowerExist = (sw & 0x10) > 1 ? 1 : 0;
        int isLogined = (sw & 0x20) > 1 ? 1 : 0;
        int isBeepMode = (sw & 0x40) > 1 ? 1 : 0;
        int isSilentMode = (sw & 0x80) > 1 ? 1 : 0;
        int isAutolockOn = (sw & 0x100) > 1 ? 1 : 0;
        int isOverSpeedOn = (sw & 0x200) > 1 ? 1 : 0;
        int isKeyRelated = (sw & 0x400) > 1 ? 1 : 0;
        // isHelmet and isWireLocked test the same 0x800 bit with opposite comparisons, so exactly
        // one of them is 1.
        int isHelmet = (sw & 0x800) < 1 ? 1 : 0;
        int isWireLocked = (sw & 0x800) > 1 ? 1 : 0;

        JSONObject object = new JSONObject();
        try {
            object.put("BLEMicroVsn", bleMicroVsn);
            object.put("BLEManorVsn", bleManorVsn);
            object.put("BLEMajorVsn", bleMajorVsn);
            object.put("GPSMicroVsn", gpsMicroVsn);
            object.put("gsm", gsm);
            object.put("voltage", voltage);
            object.put("GPSMajorVsn", gpsMajorVsn);
            object.put("GPSManorVsn", gpsManorVsn);
            object.put("isDefendOn", isDefendOn);
            object.put("isAccOn", isAccOn);
            object.put("isWheellocked", isWheellocked);
            object.put("isSaddleLocked", isSaddleLocked);
            object.put("isPowerExist", isPowerExist);
            object.put("isLogined", isLogined);
            object.put("isBeepMode", isBeepMode);
            object.put("isSilentMode", isSilentMode);
            object.put("isAutolockOn", isAutolockOn);
            object.put("isOverSpeedOn", isOverSpeedOn);
            object.put("isKeyRelated", isKeyRelated);
            object.put("isHelmet", isHelmet);
            object.put("isWireLocked", isWireLocked);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析ID以及车账号状态
     */
    private String parseIdState(byte[] value) {
        byte idState = value[2];
        // The four id bytes at offsets 3 to 6 are concatenated as hex with no separators, e.g.
        // 0a1b2c3d.
        String id = arrToHexString(value, 3, 4);
        byte switchState = value[7];
        // Big-endian int from offsets 8 to 11, so the frame must hold at least 12 bytes before its
        // checksum.
        int totalMiles = bytesToInt(value, 8);

        JSONObject object = new JSONObject();
        try {
            object.put("idState", idState);
            object.put("id", id);
            object.put("switchState", switchState);
            object.put("totalMiles", totalMiles);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取子字节数组转换的16进制,并且按照冒号格式返回
     *
     * @param sources 原始字节数组
     * @param start   索引开始
     * @param length  拼接总长度
     * @return 返回待返回格式16进制字符串
     */
    public String getCustomLength(byte[] sources, int start, int length) {
        // Emits length bytes from start as two-digit hex joined by colons; no colon follows the
        // last byte, and length 0 returns an empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(texthex(sources[start + i]));
            builder.append(i == (length - 1) ? "" : ":");
        }
        return builder.toString();
    }

    /**
     * Same as getCustomLength but without separators; it throws if start + length runs past the
     * array.
     */
    public String arrToHexString(byte[] src, int start, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(texthex(src[start + i]));
        }
        return builder.toString();
    }

    public static String texthex(byte b) {
        // For a negative byte, Integer.toHexString sees the sign-extended int, e.g. -100 gives
        // ffffff9c, and substring(6) keeps the last two digits, 9c.
        String hex = Integer.toHexString(b);
        if (hex.length() > 6) {
            hex = hex.substring(6);
        }
        // Pads single digits, so 5 becomes 05 and every byte always yields exactly two characters.
        if (hex.length() == 1) {
            hex = '0' + hex;
        }
        return hex;
    }

    /**
     * Widens a byte without sign extension, so (byte) 0xF0 gives 240; this is how resolveResult
     * reads frame lengths up to 255.
     */
    public static int uByte(byte value) {
        return value & 0xFF;
    }

    /**
     * 验证校验码
     *
     * @return true:校验码通过, false:校验码不通过
     */
    private boolean verifyChecksum(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        // The last byte of the frame is the checksum byte.
        byte checkByte = data[data.length - 1];
        byte sumChecks = 0;
        // Sums all bytes in byte arithmetic, so the total wraps modulo 256 and includes the
        // checksum byte itself.
        for (byte b : data) {
            sumChecks += b;
        }
        // Because the sum includes the check byte, this holds when the bytes before it sum to the
        // check byte mod 256. For example, {0x21, 0x01, 0x05, 0x27}: 0x21 + 0x01 + 0x05 = 0x27,
        // and the total 0x4E equals 0x27 + 0x27.
        return sumChecks == (byte) (checkByte + checkByte);
    }

    /**
     * 车子GPS/状态组合信息
     */
    private String parseFullStatus(byte[] value) {
        byte event = value[2];

        // The switch word is a big-endian int at offsets 3 to 6; the flag tests below read its low
        // 18 bits.
        int sw = bytesToInt(value, 3);
        // gsm, speed and satellite come from single signed bytes, so a raw 200 becomes -56.0.
        float gsm = value[7];
        short voltage = bytesToShort(value, 8);
        int gpsMajorVsn = uByte(value[10]);
        int gpsManorVsn = uByte(value[11]);
        int gpsMicroVsn = uByte(value[12]);
        int bleMajorVsn = uByte(value[13]);
        int bleManorVsn = uByte(value[14]);
        int bleMicroVsn = uByte(value[15]);
        int timestamp = bytesToInt(value, 16);
        // Coordinates are big-endian ints scaled by one million, e.g. 113123456 becomes about
        // 113.123456, within float precision.
        float longitude = bytesToInt(value, 20) / 1000000f;
        float latitude = bytesToInt(value, 24) / 1000000f;
        float speed = value[28];
        short course = bytesToShort(value, 29);
        short hdop = bytesToShort(value, 31);
        float satellite = value[33];

        // totalMiles, battery and chargeCount are consecutive big-endian ints at offsets 34, 38
        // and 42, and the reads continue to offset 48, so the frame must reach at least 49 bytes.
        int totalMiles = bytesToInt(value, 34);
        int battery = bytesToInt(value, 38);
        int chargeCount = bytesToInt(value, 42);
        byte charging = value[46];

        byte error = value[47];
        // Each entry keeps the masked value rather than 0 or 1, so error = 0x05 yields
        // [0,0,0,4,0,1]. Bits 6 and 7 of the error byte are not reported.
        int[] errorCode = {error & 32, error & 16, error & 8, error & 4,error & 2, error & 1,};

        byte gpsState = value[48];

        JSONArray jsonArray = new JSONArray();
        for (int anErrorCode : errorCode) {
            jsonArray.put(anErrorCode);
        }
        // Each flag is true when its bit in the 32-bit switch word is set.
        boolean defend = (sw & 0x1) > 0;
        boolean acc = (sw & 0x2) > 0;
        boolean seatLock = (sw & 0x8) > 0;
        boolean powerExist = (sw & 0x10) > 0;
        boolean fastGPS = (sw & 0x20) > 0;
        boolean moving = (sw & 0x40) > 0;
        boolean wheelLock = (sw & 0x4) > 0;
        boolean wheelSpin = (sw & 0x80) > 0;
        boolean ecoMode = (sw & 0x100) > 0;
        boolean sleepMode = (sw & 0x200) > 0;
        boolean moveAlarmOn = (sw & 0x400) > 0;
        boolean overSpeedOn = (sw & 0x800) > 0;
        boolean gpsUnFixed = (sw & 0x1000) > 0;
        boolean gyroFixed = (sw & 0x2000) > 0;
        boolean outofServAera = (sw & 0x8000) > 0;
        boolean isHelmetExist = (sw & 0x10000) > 0;
        boolean fenceEnable = (sw & 0x4000) > 0;
        boolean isWireLocked = (sw & 0x20000) > 1;

        JSONObject object = new JSONObject();
        try {
            object.put("event", event);
            object.put("gsm", gsm);
            object.put("voltage", voltage);
            object.put("GPSMajorVsn", gpsMajorVsn);
            object.put("GPSManorVsn", gpsManorVsn);
            object.put("GPSMicroVsn", gpsMicroVsn);
            object.put("BLEMajorVsn", bleMajorVsn);
            object.put("BLEManorVsn", bleManorVsn);
            object.put("BLEMicroVsn", bleMicroVsn);
            object.put("timestamp", timestamp);
            object.put("longitude", longitude);
            object.put("latitude", latitude);
            object.put("speed", speed);
            object.put("course", course);
            object.put("hdop", hdop);
            object.put("satellite", satellite);
            object.put("totalMiles", totalMiles);
            object.put("battery", battery);
            object.put("chargeCount", chargeCount);
            object.put("charging", charging);
            object.put("errorCode", jsonArray);
            object.put("gpsState", gpsState);
            object.put("defend", defend);
            object.put("acc", acc);
            object.put("wheelLock", wheelLock);
            object.put("seatLock", seatLock);
            object.put("powerExist", powerExist);
            object.put("fastGPS", fastGPS);
            object.put("moving", moving);
            object.put("wheelSpin", wheelSpin);
            object.put("ecoMode", ecoMode);
            object.put("sleepMode", sleepMode);
            object.put("moveAlarmOn", moveAlarmOn);
            object.put("overSpeedOn", overSpeedOn);
            object.put("gpsUnFixed", gpsUnFixed);
            object.put("gyroFixed", gyroFixed);
            object.put("fenceEnable", fenceEnable);
            object.put("outofServAera", outofServAera);
            object.put("isHelmetExist", isHelmetExist);
            object.put("isWireLocked", isWireLocked);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析GPS信息
     */
    private String parseGpsStatus(byte[] value) {
        byte event = value[2];

        int sw = bytesToInt(value, 3);
        float gsm = value[7];
        short voltage = bytesToShort(value, 8);
        // The version bytes are stored as signed floats here, unlike the uByte ints used by the
        // other status parsers.
        float gpsMajorVsn = value[10];
        float gpsManorVsn = value[11];
        float gpsMicroVsn = value[12];
        float bleMajorVsn = value[13];
        float bleManorVsn = value[14];
        float bleMicroVsn = value[15];
        int timestamp = bytesToInt(value, 16);
        float longitude = bytesToInt(value, 20) / 1000000f;
        float latitude = bytesToInt(value, 24) / 1000000f;
        float speed = value[28];
        short course = bytesToShort(value, 29);
        short hdop = bytesToShort(value, 31);
        float satellite = value[33];
        // This variant reads totalMiles as a big-endian short at offsets 34 and 35, so its frame
        // ends earlier than the 0x49 packet.
        short totalMiles = bytesToShort(value, 34);

        boolean acc = (sw & 0x2) > 0;
        boolean wheelLock = (sw & 0x4) > 0;
        boolean seatLock = (sw & 0x8) > 0;
        boolean powerExist = (sw & 0x10) > 0;
        boolean fastGPS = (sw & 0x20) > 0;
        boolean moving = (sw & 0x40) > 0;
        boolean defend = (sw & 0x1) > 0;
        boolean wheelSpin = (sw & 0x80) > 0;
        boolean ecoMode = (sw & 0x100) > 0;
        boolean sleepMode = (sw & 0x200) > 0;
        boolean moveAlarmOn = (sw & 0x400) > 0;
        boolean overSpeedOn = (sw & 0x800) > 0;
        boolean gpsUnFixed = (sw & 0x1000) > 0;
        boolean gyroFixed = (sw & 0x2000) > 0;
        boolean fenceEnable = (sw & 0x4000) > 0;
        boolean outofServAera = (sw & 0x8000) > 0;
        boolean isHelmetExist = (sw & 0x10000) > 0;

        JSONObject object = new JSONObject();
        try {
            object.put("event", event);
            object.put("gsm", gsm);
            object.put("voltage", voltage);
            object.put("GPSMajorVsn", gpsMajorVsn);
            object.put("GPSManorVsn", gpsManorVsn);
            object.put("GPSMicroVsn", gpsMicroVsn);
            object.put("BLEMajorVsn", bleMajorVsn);
            object.put("BLEManorVsn", bleManorVsn);
            object.put("BLEMicroVsn", bleMicroVsn);
            object.put("timestamp", timestamp);
            object.put("longitude", longitude);
            object.put("latitude", latitude);
            object.put("speed", speed);
            object.put("course", course);
            object.put("hdop", hdop);
            object.put("satellite", satellite);
            object.put("totalMiles", totalMiles);
            object.put("defend", defend);
            object.put("acc", acc);
            object.put("wheelLock", wheelLock);
            object.put("seatLock", seatLock);
            object.put("powerExist", powerExist);
            object.put("fastGPS", fastGPS);
            object.put("moving", moving);
            object.put("wheelSpin", wheelSpin);
            object.put("ecoMode", ecoMode);
            object.put("sleepMode", sleepMode);
            object.put("moveAlarmOn", moveAlarmOn);
            object.put("overSpeedOn", overSpeedOn);
            object.put("gpsUnFixed", gpsUnFixed);
            object.put("gyroFixed", gyroFixed);
            object.put("fenceEnable", fenceEnable);
            object.put("outofServAera", outofServAera);
            object.put("isHelmetExist", isHelmetExist);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 车子最新位置返回包解析
     */
    private String parseLocationPoint(byte[] value) {
        // Mixed byte order: the timestamp and course are big-endian, while longitude and latitude
        // are little-endian floats at offsets 6 and 10.
        int timestamp = bytesToInt(value, 2);
        float longitude = bytesToFloat(value, 6);
        float latitude = bytesToFloat(value, 10);
        float speed = value[14];
        // Reads offsets 15 and 16, so the frame needs 17 bytes plus its checksum.
        float course = bytesToShort(value, 15);

        JSONObject object = new JSONObject();
        try {
            object.put("timestamp", timestamp);
            object.put("longitude", longitude);
            object.put("latitude", latitude);
            object.put("speed", speed);
            object.put("course", course);
            return object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 车子锁状态
     */
    private String parseLockState(byte[] value) {
        byte event = value[2];
        byte gsm = value[3];

        byte sw = value[4];
        // Big-endian int over offsets 5 to 8.
        int voltageMv = bytesToInt(value, 5);

        // The masked values are 0 or the mask itself, e.g. wheelLock is 0 or 4. The thresholds in
        // the puts below turn each one into 0 or 1, while defend is already 0 or 1.
        int defend = sw & 0x1;
        int acc = sw & 0x2;
        int wheelLock = sw & 0x4;
        int seatLock = sw & 0x8;

        JSONObject object = new JSONObject();
        try {
            object.put("gsm", gsm);
            object.put("defend", defend);
            object.put("wheelLock", wheelLock > 2 ? 1 : 0);
            object.put("acc", acc > 1 ? 1 : 0);
            object.put("seatLock", seatLock > 3 ? 1 : 0);
            object.put("voltageMv", voltageMv);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析版本信息
     */
    private String parseVersionInfo(byte[] value) {
        byte event = value[2];
        // The & 0xFFFF undoes sign extension from the short, so a raw 0x8001 becomes 32769 and not
        // a negative number.
        int sw = bytesToShort(value, 3) & 0xFFFF;
        byte gsm = value[5];
        // Builds a 24-bit big-endian value by putting a zero byte in front of offsets 6 to 8, e.g.
        // 00 0f a0 gives 4000.
        int voltageMv = bytesToInt(new byte[]{0, value[6], value[7], value[8]}, 0);
        // Versions are formatted as three unsigned dotted numbers, e.g. bytes 1, 2, 3 give 1.2.3.
        String gpsVersion = uByte(value[9]) + "." + uByte(value[10]) + "." + uByte(value[11]);
        String bleVersion = uByte(value[12]) + "." + uByte(value[13]) + "." + uByte(value[14]);
        boolean defend = (sw & 0x1) > 0;
        boolean acc = (sw & 0x2) > 0;
        boolean wheelLock = (sw & 0x4) > 0;
        boolean seatLock = (sw & 0x8) > 0;
        boolean powerExist = (sw & 0x10) > 0;
        boolean fastGPS = (sw & 0x20) > 0;
        boolean moving = (sw & 0x40) > 0;
        boolean wheelSpin = (sw & 0x80) > 0;
        boolean ecoMode = (sw & 0x100) > 0;
        boolean sleepMode = (sw & 0x200) > 0;
        boolean moveAlarmOn = (sw & 0x400) > 0;
        boolean overSpeedOn = (sw & 0x800) > 0;
        boolean gpsUnFixed = (sw & 0x1000) > 0;
        boolean gyroFixed = (sw & 0x2000) > 0;
        boolean fenceEnable = (sw & 0x4000) > 0;
        boolean outofServAera = (sw & 0x8000) > 0;
        boolean isHelmetExist = (sw & 0x10000) > 0;

        JSONObject object = new JSONObject();
        try {
            object.put("gsm", gsm);
            object.put("voltageMv", voltageMv);
            object.put("GPSversion", gpsVersion);
            object.put("BLEversion", bleVersion);
            object.put("BLEversion", bleVersion);
            object.put("defend", defend);
            object.put("acc", acc);
            object.put("wheelLock", wheelLock);
            object.put("seatLock", seatLock);
            object.put("powerExist", powerExist);
            object.put("fastGPS", fastGPS);
            object.put("moving", moving);
            object.put("wheelSpin", wheelSpin);
            object.put("ecoMode", ecoMode);
            object.put("sleepMode", sleepMode);
            object.put("moveAlarmOn", moveAlarmOn);
            object.put("overSpeedOn", overSpeedOn);
            object.put("gpsUnFixed", gpsUnFixed);
            object.put("gyroFixed", gyroFixed);
            object.put("fenceEnable", fenceEnable);
            object.put("outofServAera", outofServAera);
            object.put("isHelmetExist", isHelmetExist);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询电池信息
     */
    private String parseBatteryInfo(byte[] value) {
        // soc, soh and temperature stay signed bytes, so raw values above 127 come out negative.
        byte soc = value[2];
        byte soh = value[3];
        short chargeCount = bytesToShort(value, 4);
        short voltage = bytesToShort(value, 6);
        short current = bytesToShort(value, 8);
        byte temperature = value[10];
        short capacity = bytesToShort(value, 11);
        // Big-endian int at offsets 13 to 16. Besides the shared status bits, bits 0x20000 to
        // 0x400000 carry the fault flags below.
        int sw = bytesToInt(value, 13);
        boolean defend = (sw & 0x1) > 0;
        boolean acc = (sw & 0x2) > 0;
        boolean wheelLock = (sw & 0x4) > 0;
        boolean seatLock = (sw & 0x8) > 0;
        boolean powerExist = (sw & 0x10) > 0;
        boolean fastGPS = (sw & 0x20) > 0;
        boolean moving = (sw & 0x40) > 0;
        boolean wheelSpin = (sw & 0x80) > 0;
        boolean ecoMode = (sw & 0x100) > 0;
        boolean sleepMode = (sw & 0x200) > 0;
        boolean moveAlarmOn = (sw & 0x400) > 0;
        boolean overSpeedOn = (sw & 0x800) > 0;
        boolean gpsUnFixed = (sw & 0x1000) > 0;
        boolean gyroFixed = (sw & 0x2000) > 0;
        boolean fenceEnable = (sw & 0x4000) > 0;
        boolean outofServAera = (sw & 0x8000) > 0;
        boolean isHelmetExist = (sw & 0x10000) > 0;
        boolean isHallFail = (sw & 0x20000) > 0;
        boolean isHandlebarFail = (sw & 0x40000) > 0;
        boolean isBrakeFail = (sw & 0x80000) > 0;
        boolean isControllerFail = (sw & 0x100000) > 0;
        boolean isMotorFail = (sw & 0x200000) > 0;
        boolean isBatteryFail = (sw & 0x400000) > 0;

        JSONObject object = new JSONObject();
        try {
            object.put("soc", soc);
            object.put("chargeCount", chargeCount);
            object.put("soh", soh);
            // The raw voltage is in units of 10 mV, so a raw 4800 is reported as 48000.
            object.put("voltageMv", voltage * 10);
            object.put("current", current);
            object.put("temperature", temperature);
            object.put("capacity", capacity);
            object.put("sw", sw);
            object.put("defend", defend);
            object.put("acc", acc);
            object.put("wheelLock", wheelLock);
            object.put("seatLock", seatLock);
            object.put("powerExist", powerExist);
            object.put("fastGPS", fastGPS);
            object.put("moving", moving);
            object.put("wheelSpin", wheelSpin);
            object.put("ecoMode", ecoMode);
            object.put("sleepMode", sleepMode);
            object.put("moveAlarmOn", moveAlarmOn);
            object.put("overSpeedOn", overSpeedOn);
            object.put("gpsUnFixed", gpsUnFixed);
            object.put("gyroFixed", gyroFixed);
            object.put("fenceEnable", fenceEnable);
            object.put("outofServAera", outofServAera);
            object.put("isHelmetExist", isHelmetExist);
            object.put("isHallFail", isHallFail);
            object.put("isHandlebarFail", isHandlebarFail);
            object.put("isBrakeFail", isBrakeFail);
            object.put("isControllerFail", isControllerFail);
            object.put("isMotorFail", isMotorFail);
            object.put("isBatteryFail", isBatteryFail);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析GPS信息
     */
    private String parseGpsInfo(byte[] value) {
        // Offsets 2 to 9 are hdop (big-endian short), satellite count, GPS state and a big-endian
        // int mileage.
        short hdop = bytesToShort(value, 2);
        byte satellite = value[4];
        byte gpsState = value[5];
        int totalMiles = bytesToInt(value, 6);

        JSONObject object = new JSONObject();
        try {
            object.put("hdop", hdop);
            object.put("satellite", satellite);
            object.put("gpsState", gpsState);
            object.put("totalMiles", totalMiles);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从指定位置按大端序读取4个字节的int数值
     */
    public static int bytesToInt(final byte[] src, int position) {
        // ByteBuffer defaults to big-endian; position throws IllegalArgumentException past the
        // limit, and getInt throws BufferUnderflowException when fewer than four bytes remain.
        ByteBuffer buffer = ByteBuffer.wrap(src);
        buffer.position(position);
        return buffer.getInt();
    }

    /**
     * 从指定位置按小端序读取4个字节的float数值
     */
    public static float bytesToFloat(final byte[] src, int position) {
        // Little-endian, so the bytes at position are read lowest first, the reverse of
        // bytesToInt.
        ByteBuffer buffer = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(position);
        return buffer.getFloat();
    }

    /**
     * 从指定位置按大端序读取2个字节的short数值
     */
    public static short bytesToShort(final byte[] src, int position) {
        // The explicit BIG_ENDIAN matches the ByteBuffer default. The result is a signed short, so
        // callers needing 0 to 65535 must mask it with 0xFFFF.
        ByteBuffer buffer = ByteBuffer.wrap(src).order(ByteOrder.BIG_ENDIAN);
        buffer.position(position);
        return buffer.getShort();
    }


    public static int bytes2Int(byte[] b) {
        // Packs the first four bytes big-endian without ByteBuffer, e.g. {0x01, 0x02, 0x03, 0x04}
        // gives 0x01020304. The array must hold at least four bytes.
        int i1 = b[0] & 0xFF, i2 = b[1] & 0xFF, i3 = b[2] & 0xFF, i4 = b[3] & 0xFF;
        i1 = i1 << 8;
        i1 |= i2;
        i1 = i1 << 8;
        i1 |= i3;
        i1 = i1 << 8;
        i1 |= i4;
        return i1;
    }

}

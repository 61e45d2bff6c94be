/*
 * Builds command frames for a Bluetooth LE device and sends them through a single LruBle
 * connection manager. Each command method asks the shared BleCmd for a frame made from an opcode
 * byte, a payload and sometimes extra bytes, then passes it to LruBle.write together with the
 * caller's callback. Connect, disconnect and listener calls are handed straight to LruBle.
 * setCustom chains several writes: a length frame, numbered 20-byte chunks, then a CRC frame. Each
 * next write is posted to the main looper only after the previous response reports code 0. Tokens
 * given to updateToken go to the same BleCmd that builds every frame, so they apply to every frame
 * built after the call.
 */
package com.pridedex.sdk.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.cyvivan.sdk.ble.model.VoiceConfig;
import com.cyvivan.sdk.utils.BleCmd;
import com.cyvivan.sdk.utils.Util;
import com.dratalia.inspections.Utils.CrcUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrataliaBleApiClient implements IDrataliaBleApi {

    /**
     * Built from the application context rather than the caller's context, so the connection
     * manager does not keep an activity alive.
     */
    private final LruBle bleClient;
    /**
     * Starts with an empty token array. updateToken later passes new token bytes to this same
     * instance.
     */
    private final BleCmd bleCmd;
    /**
     * Used only by the setCustom transfer to start each next write on the main looper, outside the
     * callback that reported the previous result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DrataliaBleApiClient(Context appContext) {
        bleClient = new LruBle(appContext.getApplicationContext());
        bleCmd = new BleCmd(new byte[]{});
    }

    @Override
    public boolean isConnect(String address) {

        return bleClient.isConnect(address);
    }

    @Override
    public void clearAllRequest(String address) {
        bleClient.clearAllRequest(address);
    }

    @Override
    public void setOnConnectStateListener(LruBle.onConnectStateListener connectStateListener) {
        bleClient.setOnConnectStateListener(connectStateListener);
    }

    @Override
    public void removeConnectStateListener(LruBle.onConnectStateListener connectStateListener) {
        bleClient.removeConnectStateListener(connectStateListener);
    }

    @Override
    public boolean isBluetoothAdapterOn() {
        // getDefaultAdapter returns null on hardware without Bluetooth, so null counts as off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean disConnect() {
        boolean connected = false;
        // Iterates over a copy of the list because unbind runs inside the loop. The result is true
        // if any listed address was connected before it was unbound, and false when the list is
        // empty.
        for (Pair<String, Boolean> pair : new ArrayList<>(bleClient.getConnectList())) {
            connected |= bleClient.isConnect(pair.first);
            bleClient.unbind(pair.first);
        }
        return connected;
    }

    @Override
    public void connectToIMEI(String address) {
        // Differs from recommendationConnect only in the flag passed to bind.
        bleClient.bind(address, true);
    }

    @Override
    public void recommendationConnect(String address) {
        bleClient.bind(address, false);
    }


    @Override
    public void setAcc(String mac, boolean enable, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x27, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setDefend(String mac, boolean enable, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x20, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setSaddle(String mac, boolean enable, BleCallback bleCallback) {
        // The flag is inverted on the wire: enable sends 0x00 and disable sends 0x01. setBackWheel
        // uses the same mapping.
        byte[] cmd = bleCmd.buildCmd((byte) 0x24, new byte[]{enable ? (byte) 0x00 : (byte) 0x01});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setServer(String mac, String ip, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x22, ip.getBytes());
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setBackWheel(String mac, boolean enable, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x25, new byte[]{enable ? (byte) 0x00 : (byte) 0x01});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setAcc(String mac, boolean enable, VoiceConfig voiceConfig, BleCallback bleCallback) {
        // A null VoiceConfig is passed as null extra bytes instead of an empty array.
        byte[] cmd = bleCmd.buildCmd((byte) 0x27, new byte[]{}, voiceConfig != null ? voiceConfig.toByteArray() : null);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setDefend(String mac, boolean enable, VoiceConfig voiceConfig, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x20, new byte[]{}, voiceConfig != null ? voiceConfig.toByteArray() : null);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setSaddle(String mac, boolean enable, VoiceConfig voiceConfig, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x24, new byte[]{enable ? (byte) 0x00 : (byte) 0x01}, voiceConfig != null ? voiceConfig.toByteArray() : null);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setBackWheel(String mac, boolean enable, VoiceConfig voiceConfig, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x25, new byte[]{enable ? (byte) 0x00 : (byte) 0x01}, voiceConfig != null ? voiceConfig.toByteArray() : null);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setStoreModel(String mac, boolean enable, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x40, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setApn(String mac, String apn, String pwd, String test_ip, BleCallback bleCallback) {
        // Arrays.asList always holds three elements, so the joined string always contains two
        // commas. For example, "a", "" and "c" give "a,,c".
        List<String> params = Arrays.asList(apn, pwd, test_ip);
        String res = TextUtils.join(",", params);
        byte[] cmd = bleCmd.buildCmd((byte) 0x3e, TextUtils.isEmpty(res) ? new byte[]{} : res.getBytes());
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setCustom(String mac, byte[] data, BleCallback bleCallback) {
        // The first frame, 0x77, carries the total length as two bytes. A non-zero response code
        // is handed to the caller and ends the chain. On success the chunk loop starts at index 0,
        // and the caller's callback is not called for this step.
        bleClient.write(mac, bleCmd.buildCmd((byte) 0x77, Util.unsignedShortToByte2(data.length)), response -> {
            if (response.code != 0) return bleCallback.onResponse(response);
            mainHandler.post(() -> sendCustomPacket(mac, data, 0, bleCallback));
            return false;
        });
    }

    /** Packet index after index: 20 bytes each, numbered; after the last, 0x99 with the CRC. */
    private void sendCustomPacket(String mac, byte[] data, int index, BleCallback bleCallback) {
        // Each call sends one chunk and schedules the next from its success response. For 45
        // bytes, indices 0, 1 and 2 carry bytes 0–19, 20–39 and 40–44. Index 3 starts at 60, which
        // is at least 45, so the CRC frame follows. With empty data, index 0 goes straight to the
        // CRC frame.
        int start = index * 20;
        if (start >= data.length) {
            // The CRC16-XMODEM of the whole data is sent as two bytes. Only this final response
            // reaches the caller's callback directly.
            bleClient.write(mac, bleCmd.buildCmd((byte) 0x99, Util.unsignedShortToByte2(CrcUtil.CRC16_XMODEM(data))), bleCallback);
            return;
        }
        // The chunk number is cast to a byte, so past index 255 only its low 8 bits are sent.
        byte[] packet = Util.concatBytes(new byte[]{(byte) index}, Arrays.copyOfRange(data, start, Math.min(start + 20, data.length)));
        bleClient.write(mac, bleCmd.buildCmd((byte) 0x88, packet), response -> {
            // Any failed chunk stops the transfer and reports that failure. No CRC frame is sent
            // afterwards.
            if (response.code != 0) return bleCallback.onResponse(response);
            mainHandler.post(() -> sendCustomPacket(mac, data, index + 1, bleCallback));
            return false;
        });
    }

    @Override
    public void unlock(String mac, boolean enable, int min, int max, BleCallback bleCallback) {
        // min and max are narrowed to single bytes and sent as extra bytes after an empty payload.
        byte[] cmd = bleCmd.buildCmd((byte) 0x4a, new byte[]{}, (byte) min, (byte) max);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void WireUnlock(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x47, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void WireLock(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x48, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void getSwitchInfo(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x2a, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void findCar(String mac, BleCallback bleCallback) {
        // Produces the same frame as findCar(mac, 20, callback): payload byte 5 with 20 as the
        // extra byte.
        byte[] cmd = bleCmd.buildCmd((byte) 0x28, new byte[]{5}, (byte) 20);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void findCar(String mac, int period, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x28, new byte[]{5}, (byte) period);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void setPowerMode(String mac, int mode, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x53, new byte[]{(byte) mode});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void playSound(String mac, int mode, BleCallback bleCallback) {
        // Uses opcode 0x28, the same as findCar, so findCar is playSound with mode 5 and a
        // trailing byte.
        byte[] cmd = bleCmd.buildCmd((byte) 0x28, new byte[]{(byte) mode});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void playSound(String mac, int mode, int volume, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x28, new byte[]{(byte) mode}, (byte) volume);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void getStatus(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x21, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void getStatus2A(String mac, BleCallback sdkCallback) {
        // Builds the same 0x2a frame as getSwitchInfo.
        byte[] cmd = bleCmd.buildCmd((byte) 0x2a, new byte[]{});
        bleClient.write(mac, cmd, sdkCallback);
    }

    @Override
    public void restart(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x26, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void shutdown(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x30, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void getGPSInfo(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x32, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void getDetailInfo(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x41, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void getDetailInfoV2(String mac, BleCallback bleCallback) {
        bleClient.write(mac, bleCmd.buildCmd((byte) 0x49, new byte[]{}), bleCallback);
    }

    @Override
    public void stalled(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x2d, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void tBeaconDefend(String mac, boolean enable, VoiceConfig voiceConfig, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x44, new byte[]{}, voiceConfig != null ? voiceConfig.toByteArray() : null);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void getLasttBeaconInfo(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x42, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void startHelemt(String mac, VoiceConfig voiceConfig, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x43, new byte[]{}, voiceConfig != null ? voiceConfig.toByteArray() : null);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void getRFIDState(String mac, BleCallback bleCallback) {
        byte[] cmd = bleCmd.buildCmd((byte) 0x4b, new byte[]{});
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void updateToken(byte[] token) {
        if (bleCmd != null) bleCmd.updateToken(token);
    }

    @Override
    public void updateToken(int token) {
        if (bleCmd != null) {
            // Packs the int big-endian into four bytes; for example 0x01020304 becomes 01 02 03
            // 04.
            byte[] tokenByte = ByteBuffer.allocate(4).putInt(token).array();
            bleCmd.updateToken(tokenByte);
        }
    }


    @Override
    public void beginUpdate(String mac, String version, int all_packge, BleCallback bleCallback) {
        // The payload is a leading 0, then one byte for each dot-separated version part, then the
        // package count as four big-endian bytes. For example, "1.2.3" with 100 gives 00 01 02 03
        // 00 00 00 64. A non-numeric part throws NumberFormatException, and parts above 255 keep
        // only their low 8 bits.
        byte[] res = new byte[]{0};
        for (String s : version.split("\\.")) {
            res = Util.concatBytes(res, new byte[]{(byte) Integer.parseInt(s)});
        }
        res = Util.concatBytes(res, (ByteBuffer.allocate(4).putInt(all_packge).array()));
        byte[] cmd = bleCmd.buildCmd((byte) 0x60, res);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void transPackage(String mac, byte[] data, int offset, BleCallback bleCallback) {
        // The offset goes first as four big-endian bytes, followed by the chunk bytes unchanged.
        byte[] res = Util.concatBytes((ByteBuffer.allocate(4).putInt(offset).array()), data);
        byte[] cmd = bleCmd.buildCmd((byte) 0x61, res);
        bleClient.write(mac, cmd, bleCallback);
    }

    @Override
    public void transEnd(String mac, int packSize, BleCallback bleCallback) {
        // packSize is narrowed to a short before conversion, so values above 32767 wrap to
        // negative.
        byte[] cmd = bleCmd.buildCmd((byte) 0x62, com.cyvivan.sdk.DrataliaBleApiClient.short2byte((short) packSize));
        bleClient.write(mac, cmd, bleCallback);
    }

}

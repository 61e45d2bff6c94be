/*
 * Constructing it hooks the device's GATT connection, and accept then attaches the service, swaps
 * the app's callback for Link and connects after CONNECT_MS on the main looper, so tests must
 * advance that looper. A write is confirmed to the app after LATENCY_MS, and the answer is
 * notified after twice that, only if the same GATT is still linked. answer is synchronized and
 * reads and changes the public fields that tests set and check. Descriptor writes and MTU changes
 * are also posted to the looper, while other callbacks pass straight to the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.dratalia.inspections.Utils.BleTool;
import com.dratalia.inspections.Utils.CrcUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the vehicle's Bluetooth controller (a device), over Robolectric's Bluetooth shadows.
 * It advertises service 0x5841 with its id (the IMEI's last 12 characters), takes the GATT
 * connection with the serial service, checks each written frame's checksum and token, keeps the
 * state its commands change and notifies replies [cmd][len][payload][sum] computed from that state.
 */
public class StandInVehicle {
    public static final UUID SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    public static final UUID WRITE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static final UUID NOTIFY = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long LATENCY_MS = 15;
    /** Setting up a link takes a while, longer than a request to a server on this machine. */
    private static final long CONNECT_MS = 500;

    public final String imei;
    public final String mac;
    /** The token each frame must carry after its length; an empty one takes frames without a token. */
    public volatile byte[] token = {10, 10, 5, 5};
    /** A command byte the vehicle takes but never answers, for time-outs; -1 for none. */
    public volatile int ignoredCommand = -1;

    public volatile boolean defend, acc, saddleOpen, backWheelOpen;
    public volatile int gpsMajor = 1, gpsMinor = 2, gpsMicro = 3;
    public final int bleMajor = 2, bleMinor = 0, bleMicro = 1;
    public final int voltageMv = 48000;
    public final float longitude = 120.123456f, latitude = 30.654321f;

    /** Every frame the vehicle accepted, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    /** The firmware image last completed with a matching CRC, and the one being received. */
    public volatile byte[] otaImage;
    public volatile String otaVersion;
    public volatile boolean otaCancelled;
    private final Map<Integer, byte[]> otaPackets = new TreeMap<>();
    /** Custom data last completed with a matching CRC. */
    public volatile byte[] customData;
    private final Map<Integer, byte[]> customPackets = new TreeMap<>();
    private int customLength;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public StandInVehicle(String imei) {
        this(imei, BleTool.imeiToMac(imei));
    }

    public StandInVehicle(String imei, String mac) {
        this.imei = imei;
        this.mac = mac;
        shadowOf(device()).setGattConnectionInterceptor(this::accept);
    }

    /** The adapter on, as the app needs it. */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** Puts the advert where a scan finds it: service 0x5841 and the id as manufacturer data. */
    public void advertise() {
        byte[] id = imei.substring(imei.length() - 12).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer advert = ByteBuffer.allocate(3 + 4 + 4 + id.length).order(ByteOrder.LITTLE_ENDIAN);
        advert.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        advert.put((byte) 3).put((byte) 0x03).putShort((short) 0x5841);
        advert.put((byte) (3 + id.length)).put((byte) 0xFF).putShort((short) 0x0A0A).put(id);
        ScanRecord record = ScanRecord.parseFromBytes(advert.array());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device(), record, -60, System.nanoTime()));
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The vehicle drops the link, as when it goes out of range. */
    public void drop() {
        if (gatt != null && app != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        handler.postDelayed(() -> {
            if (gatt == newGatt) newGatt.connect();
        }, CONNECT_MS);
    }

    /** Sits between the app's GATT callback and the shadow: every write reaches the vehicle. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) gatt = null;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // a link takes some milliseconds: the write is confirmed, then the reply comes
            final byte[] frame = characteristic.getValue().clone();
            handler.postDelayed(() -> app.onCharacteristicWrite(g, characteristic, status), LATENCY_MS);
            handler.postDelayed(() -> {
                byte[] reply = answer(frame);
                if (reply != null && gatt == g) {
                    notifyCharacteristic.setValue(reply);
                    app.onCharacteristicChanged(g, notifyCharacteristic);
                }
            }, 2 * LATENCY_MS);
        }
    }

    /** The reply to one written frame, or null when the vehicle answers nothing. */
    synchronized byte[] answer(byte[] frame) {
        if (frame.length < 3 + token.length || (frame[1] & 0xFF) != frame.length - 3 || sum(frame, frame.length - 1) != frame[frame.length - 1]) {
            return null;
        }
        byte cmd = frame[0];
        if (!Arrays.equals(Arrays.copyOfRange(frame, 2, 2 + token.length), token)) {
            return reply(cmd, 1);
        }
        received.add(frame);
        if ((cmd & 0xFF) == ignoredCommand) return null;
        byte[] data = Arrays.copyOfRange(frame, 2 + token.length, frame.length - 1);
        switch (cmd & 0xFF) {
            case 0x20: defend = data.length > 0 ? data[0] == 0 : !defend; return reply(cmd, 0);
            case 0x27: acc = data.length > 0 ? data[0] == 0 : !acc; return reply(cmd, 0);
            case 0x24: saddleOpen = data.length > 0 && data[0] == 0; return reply(cmd, 0);
            case 0x25: backWheelOpen = data.length > 0 && data[0] == 0; return reply(cmd, 0);
            case 0x21:
                return reply(cmd, ByteBuffer.allocate(7).put((byte) 0).put((byte) 20).put((byte) switches()).putInt(voltageMv).array());
            case 0x2A:
                return reply(cmd, ByteBuffer.allocate(13).put((byte) 0).putShort((short) switches()).put((byte) 20)
                        .put((byte) (voltageMv >> 16)).put((byte) (voltageMv >> 8)).put((byte) voltageMv)
                        .put((byte) gpsMajor).put((byte) gpsMinor).put((byte) gpsMicro)
                        .put((byte) bleMajor).put((byte) bleMinor).put((byte) bleMicro).array());
            case 0x32:
                return reply(cmd, ByteBuffer.allocate(15).putInt(1700000000)
                        .order(ByteOrder.LITTLE_ENDIAN).putFloat(longitude).putFloat(latitude)
                        .order(ByteOrder.BIG_ENDIAN).put((byte) 0).putShort((short) 90).array());
            case 0x41:
                return reply(cmd, ByteBuffer.allocate(34).put((byte) 0).putInt(switches()).put((byte) 20)
                        .putShort((short) (voltageMv / 1000)).put((byte) gpsMajor).put((byte) gpsMinor).put((byte) gpsMicro)
                        .put((byte) bleMajor).put((byte) bleMinor).put((byte) bleMicro).putInt(1700000000)
                        .putInt((int) (longitude * 1000000)).putInt((int) (latitude * 1000000)).put((byte) 0)
                        .putShort((short) 90).putShort((short) 1).put((byte) 9).putShort((short) 123).array());
            case 0x51:
                return reply(cmd, ByteBuffer.allocate(8).putShort((short) 1).put((byte) 9).put((byte) 1).putInt(1234).array());
            case 0x50:
                return reply(cmd, ByteBuffer.allocate(15).put((byte) 80).put((byte) 95).putShort((short) 12)
                        .putShort((short) 480).putShort((short) 10).put((byte) 25).putShort((short) 200).putInt(switches()).array());
            case 0x4B:
                return reply(cmd, ByteBuffer.allocate(10).put((byte) 1).put(new byte[]{1, 2, 10, (byte) 0xFF})
                        .put((byte) switches()).putInt(1234).array());
            case 0x49:
                return reply(cmd, 8);
            case 0x60:
                if (!defend) return reply(cmd, 4);
                synchronized (otaPackets) {
                    otaPackets.clear();
                }
                StringBuilder version = new StringBuilder();
                for (int i = 1; i < data.length - 4; i++) version.append(i > 1 ? "." : "").append(data[i] & 0xFF);
                otaVersion = version.toString();
                otaCancelled = false;
                return reply(cmd, 0);
            case 0x61: {
                int num = ByteBuffer.wrap(data, 0, 4).getInt();
                synchronized (otaPackets) {
                    otaPackets.put(num, Arrays.copyOfRange(data, 4, data.length));
                }
                return reply(cmd, new byte[]{0, (byte) num});
            }
            case 0x62: {
                int crc = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                if (crc == 0xFFFF) {
                    otaCancelled = true;
                    return reply(cmd, 0);
                }
                byte[] image = join(otaPackets);
                if (CrcUtil.CRC16_XMODEM(image) != crc) return reply(cmd, 3);
                otaImage = image;
                return reply(cmd, 0);
            }
            case 0x77:
                customLength = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                synchronized (customPackets) {
                    customPackets.clear();
                }
                return reply(cmd, 0);
            case 0x88:
                synchronized (customPackets) {
                    customPackets.put(data[0] & 0xFF, Arrays.copyOfRange(data, 1, data.length));
                }
                return reply(cmd, new byte[]{0, data[0]});
            case 0x99: {
                byte[] all = join(customPackets);
                int crc = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                boolean ok = all.length == customLength && CrcUtil.CRC16_XMODEM(all) == crc;
                if (ok) customData = all;
                // the end of custom data answers under 0x99, its checksum summed with 'L' in its place
                byte[] end = reply((byte) 'L', ok ? 0 : 3);
                end[0] = (byte) 0x99;
                return end;
            }
            default:
                return reply(cmd, 0);
        }
    }

    private int switches() {
        return (defend ? 0x1 : 0) | (acc ? 0x2 : 0) | (backWheelOpen ? 0 : 0x4) | (saddleOpen ? 0 : 0x8) | 0x10;
    }

    private static byte[] join(Map<Integer, byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (packets) {
            for (byte[] p : packets.values()) out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }


    static byte sum(byte[] bytes, int end) {
        byte s = 0;
        for (int i = 0; i < end; i++) s += bytes[i];
        return s;
    }

    static byte[] reply(byte cmd, int status) {
        return reply(cmd, new byte[]{(byte) status});
    }

    /** [cmd][len][payload][sum]. */
    public static byte[] reply(byte cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = cmd;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        frame[frame.length - 1] = sum(frame, frame.length - 1);
        return frame;
    }
}

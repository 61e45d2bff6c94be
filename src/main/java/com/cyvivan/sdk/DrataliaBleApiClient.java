/*
 * Exposes a Bluetooth LE client that turns each device command into a frame built by BleCmd from a
 * one-byte opcode, a payload and optional extra bytes, and hands it to the manager with a callback
 * that receives the device's Response. Instances come only from Builder.build(), which creates the
 * manager, attaches the GATT callbacks, creates the command builder from the token and registers
 * an adapter-state receiver; every command method depends on that wiring. The GATT callbacks
 * forward connection events to the listener and, when an interval is set, poll RSSI on a private
 * worker thread. setCustom streams arbitrary data as 20-byte acknowledged chunks on a dedicated
 * thread, with timed retries on the main thread and a final CRC frame.
 */
package com.cyvivan.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.cyvivan.sdk.ble.ble.BluetoothStateReceiver;
import com.cyvivan.sdk.ble.model.BleError;
import com.cyvivan.sdk.ble.model.Response;
import com.cyvivan.sdk.ble.model.VoiceConfig;
import com.cyvivan.sdk.listeners.BleCallback;
import com.cyvivan.sdk.listeners.BleStateChangeListener;
import com.cyvivan.sdk.listeners.IDrataliaBleApi;
import com.cyvivan.sdk.listeners.ScanResultCallback;
import com.cyvivan.sdk.utils.BleCmd;
import com.dratalia.inspections.Utils.CrcUtil;
import com.cyvivan.sdk.utils.Util;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"MissingPermission", "AnonymousHasLambdaAlternative"})
public class DrataliaBleApiClient implements IDrataliaBleApi {

    protected final static int READ_TIME_OUT = 2;
    protected final static int SCAN_TIME_OUT = 30;
    // Used as the Builder's default interval; any value of 0 or less turns RSSI polling off,
    // because both GATT callbacks only read RSSI when the interval is above zero.
    protected static final int READ_RSSI_INTERVAL = 0;//获取rssi+信号
    protected static final int CONN_TIME_OUT = 10;
    // Static and shared by all instances: updateToken overwrites it, and a Builder copies it when
    // the Builder is created, so a token set on one client becomes the default for Builders made
    // afterwards.
    private static volatile byte[] defaultToken = {};
    // Builder defaults for the serial-port service and its two characteristics, used unless the
    // matching setters are called.
    private static final UUID DEFAULT_SERIAL_PORT_SERVICE_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    private static final UUID DEFAULT_SERIAL_PORT_TX_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    private static final UUID DEFAULT_SERIAL_PORT_RX_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");

    protected Long broadcastServicePartialNumber;
    protected UUID serialPortServiceUUid;
    protected UUID serialPortTxCharacteristicUUid;
    protected UUID serialPortRxCharacteristicUUid;
    // Per-instance token; build() creates the command builder from it, and updateToken replaces it
    // together with the static default.
    protected byte[] token;

    // Keys are the Android BluetoothAdapter state constants, from STATE_OFF (10) to
    // STATE_BLE_TURNING_OFF (16).
    private static SparseArrayCompat<String> adapterStateMessages = new SparseArrayCompat<>();
    private final Context context;
    private DrataliaBleManager bleManager;
    // Milliseconds between RSSI reads, added to SystemClock.uptimeMillis() when the next read is
    // scheduled.
    private int readRssiInterval = 0;

    static {
        adapterStateMessages.append(10, "Adapter is off");
        adapterStateMessages.append(11, "Adapter is opening");
        adapterStateMessages.append(12, "Adapter is on");
        adapterStateMessages.append(13, "Adapter is closing");
        adapterStateMessages.append(14, "LE mode is on");
        adapterStateMessages.append(15, "LE mode");
        adapterStateMessages.append(16, "LE mode is off");
    }

    private BleStateChangeListener stateChangeListener = null;
    private BluetoothStateReceiver stateReceiver;

    // The running transfer thread; each sendUpdateData call replaces it, and the ack callbacks and
    // timeout tasks read this field rather than a captured copy.
    private Thread updateThread;
    // Created lazily on the main looper by sendUpdateData; per-packet timeout tasks are posted
    // here, so retry counting runs on the main thread.
    private Handler mainHandler;
    private BleCmd cmdBuilder;
    // Written by the ack callback and read by the transfer thread after its loop; volatile so that
    // thread sees the last response's outcome.
    private volatile boolean packetAcked;
    // Assigned on the HandlerThread once its looper is ready, so it can still be null right after
    // construction; every use checks for null first.
    private Handler workHandler;
    protected ScanResultCallback scanResultCallback = null;
    // 23 is the smallest ATT MTU Bluetooth LE allows; onDeviceReady requests this value once the
    // device is ready.
    private int mtu = 23;
    // Index of the chunk being sent; it moves forward only when a matching ack arrives.
    private AtomicInteger packetIndex;
    protected boolean mLogEnable = true;

    // Handed to the manager in build(); its methods run on whatever thread the manager calls them
    // from.
    private SerialPortManagerCallbacks gattCallbacks = new SerialPortManagerCallbacks() {

        @Override
        public void onDeviceConnected(final BluetoothGatt gatt, BluetoothDevice device) {
            if (readRssiInterval > 0) {
                if (gatt != null) {
                    if (workHandler != null) {
                        // Clears every queued worker task before the first read, so an RSSI chain
                        // left from an earlier connection is dropped; later reads are scheduled
                        // from onReadRemoteRssi.
                        workHandler.removeCallbacksAndMessages(null);
                    }
                    gatt.readRemoteRssi();
                }
            }

            if (stateChangeListener != null) {
                stateChangeListener.onConnect(device);
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
            if (stateChangeListener != null) {
                stateChangeListener.onDisConnect(device);
            }
            // Clearing the worker stops the RSSI chain, because the next read is always a delayed
            // task posted there.
            if (workHandler != null) {
                workHandler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onLinklossOccur(BluetoothDevice device) {
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        }

        @Override
        public void onDeviceReady(final BluetoothDevice device) {
            // With the default 23 the request is still sent; configured values below 23 skip it.
            // requestMtuIfReady yields false when there is no manager.
            if (mtu >= 23) {
                requestMtuIfReady(mtu);
            }
            if (stateChangeListener != null) {
                stateChangeListener.onDeviceReady(device);
            }
        }

        @Override
        public void onBondingRequired(BluetoothDevice device) {
        }

        @Override
        public void onBonded(BluetoothDevice device) {
        }

        @Override
        public void onBatteryValueReceived(BluetoothDevice device, int value) {
        }

        @Override
        public void onError(BluetoothDevice device, String message, int errorCode) {
            if (stateChangeListener != null) {
                stateChangeListener.onError(device, message, errorCode);
            }
        }

        @Override
        public void onDeviceNotSupported(BluetoothDevice device) {
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice device) {
        }

        @Override
        public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
            return false;
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {
            // The reading is forwarded whatever the status value is.
            if (stateChangeListener != null) {
                stateChangeListener.onReadRemoteRssi(rssi);
            }
            if (workHandler != null) {
                if (readRssiInterval > 0) {
                    // Only the RSSI read is rescheduled, under the gatt as its token: queued
                    // commands stay.
                    workHandler.removeCallbacksAndMessages(gatt);
                    // With an interval of 1000, a reading handled at uptime 5000 ms schedules the
                    // next read at 6000 ms, so readings are spaced by the interval plus each
                    // read's round trip.
                    workHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            gatt.readRemoteRssi();
                        }
                    }, gatt, SystemClock.uptimeMillis() + readRssiInterval);
                }
            }
        }
    };


    @Override
    public void updateToken(int newToken) {
        // Big-endian: 0x01020304 becomes {1, 2, 3, 4}. The static default, this instance and the
        // live command builder are all updated, so later frames carry the new token.
        defaultToken = ByteBuffer.allocate(4).putInt(newToken).array();
        token = defaultToken;
        if (cmdBuilder != null) {
            cmdBuilder.updateToken(defaultToken);
        }
    }

    @Override
    public void updateToken(byte[] newToken) {
        // The array is stored as given, not copied, in both fields here.
        defaultToken = newToken;
        token = newToken;
        if (cmdBuilder != null) {
            cmdBuilder.updateToken(newToken);
        }
    }


    public void setBleStateChangeListener(BleStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    public void setScanResultCallback(ScanResultCallback scanResultCallback) {
        this.scanResultCallback = scanResultCallback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bleManager != null) {
            bleManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void registerBluetoothReceiver(Context context) {
        if (context == null) return;
        if (stateReceiver == null) {
            // One receiver instance is reused; onDestroy unregisters it from the same application
            // context.
            stateReceiver = new BluetoothStateReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context, so it stays active until onDestroy rather than
        // ending with an activity.
        context.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    public boolean isLogEnable() {
        return mLogEnable;
    }

    private boolean requestMtuIfReady(int mtu) {
        return bleManager != null && bleManager.requestMtu(mtu);
    }

    @Override
    public boolean isBluetoothAdapterOn() {
        // No null check: this and the other delegating methods below need a client obtained from
        // Builder.build(), which sets bleManager.
        return bleManager.isBluetoothStateOn();
    }

    @Override
    public void stopScan() {
        bleManager.stopScan();
    }


    public int getState() {
        return bleManager.getConnectionState();
    }

    /**
     * 连接设备
     */
    @SuppressWarnings("unused")
    public void connect(String mac) {
        bleManager.connect(mac);
    }


    /**
     * 使用imei连接指定设备
     */
    @SuppressWarnings("unused")
    @Override
    public void connectToIMEI(String imei) {
        bleManager.connectToIMEI(imei);
    }

    @Override
    public void connectToIMEI(String imei, boolean isFirst) {
        bleManager.connectToIMEI(imei, isFirst);
    }



    /**
     * 断开连接
     */
    @Override
    public boolean disConnect() {
        return bleManager.disconnect();
    }


    @Override
    public void setAcc(boolean open, BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x27, new byte[]{});
        bleManager.send(cmd, callback);
    }


    @Override
    public void setDefend(boolean open, BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x20, new byte[]{});
        bleManager.send(cmd, callback);
    }


    @SuppressWarnings("unused")
    @Override
    public void setSaddle(boolean open, BleCallback callback) {
        // Inverted encoding: open true sends payload {0}, open false sends {1}.
        byte b = (byte) (!open ? 1 : 0);
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x24, new byte[]{b});
        bleManager.send(cmd, callback);
    }

    @Override
    public void setServer(String domain, BleCallback callback) {
        // Encoded with the platform default charset, which is UTF-8 on Android.
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x22, domain.getBytes());
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void setBackWheel(final boolean open, BleCallback callback) {
        byte b = (byte) (!open ? 1 : 0);
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x25, new byte[]{b});
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void setStoreModel(boolean open, BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x40, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void setApn(String apn, final String name, final String password, BleCallback callback) {
        // The three parts are joined with commas, for example ("cmnet", "", "") becomes "cmnet,,".
        String text = TextUtils.join(",", Arrays.asList(apn, name, password));
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x3E, TextUtils.isEmpty(text) ? new byte[0] : text.getBytes());
        bleManager.send(cmd, callback);
    }

    @Override
    public void unlock(boolean open, int value1, int value2, BleCallback callback) {
        // value1 and value2 are cut to their low 8 bits (300 becomes 44) and passed as extra bytes
        // after an empty payload.
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x4A, new byte[]{}, (byte) value1, (byte) value2);
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void WireUnlock(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x47, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void WireLock(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x48, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @Override
    public void getSwitchInfo(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x2A, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @Override
    public void findCar(BleCallback callback) {
        // Same opcode as playSound: payload {5} with extra byte 20, which findCar(int) below
        // replaces with its time argument.
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x28, new byte[]{5}, (byte) 20);
        bleManager.send(cmd, callback);
    }

    @Override
    public void playSound(int voice, BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x28, new byte[]{(byte) voice});
        bleManager.send(cmd, callback);

    }

    @SuppressWarnings("unused")
    @Override
    public void stalled(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x2D, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @Override
    public void tBeaconDefend(boolean open, VoiceConfig config, BleCallback callback) {
        // The config's bytes go in as extras; with no config, null is passed to buildCmd instead.
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x44, new byte[]{}, config != null ? config.toByteArray() : null);
        bleManager.send(cmd, callback);
    }

    @Override
    public void getLasttBeaconInfo(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x42, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @Override
    public void getRFIDState(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x4B, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @Override
    public void startHelemt(VoiceConfig config, BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x43, new byte[]{}, config != null ? config.toByteArray() : null);
        bleManager.send(cmd, callback);
    }

    @Override
    public void getStatus(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x21, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void getStatus2A(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x2A, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void restart(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x26, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @Override
    public void shutdown(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x30, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @Override
    public void getGPSInfo(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x32, new byte[]{});
        bleManager.send(cmd, callback);
    }

    @Override
    public void setCustom(final byte[] byteCmd, final BleCallback callback) {
        // A two-step exchange: the 0x77 frame announces the data length as two bytes, and only
        // after a success code is the data streamed by sendUpdateData; any other response goes
        // straight to the caller.
        byte[] dataLengthBytes = Util.unsignedShortToByte2(byteCmd.length);
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x77, dataLengthBytes);
        bleManager.send(cmd, new BleCallback() {
            @Override
            public void onResponse(Response response) {
                if (response.code == 0) {
                    sendUpdateData(byteCmd, callback);
                } else {
                    callback.onResponse(response);
                }
            }
        });

    }


    @Override
    public void getDetailInfo(BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x41, new byte[]{});
        bleManager.send(cmd, callback);
    }


    @Override
    public void getDetailInfoV2(final BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x49, new byte[]{});
        bleManager.send(cmd, new BleCallback() {
            @Override
            public void onResponse(Response response) {
                // On code 8 a similar JSON result is assembled from four separate queries instead
                // of being returned directly.
                if (response != null && response.code == 8) {//这个命令没有，去采集数据
                    collectDeviceInfo(callback);
                } else {
                    callback.onResponse(response);
                }
            }
        });
    }

    /**
     * 逐个采集器件信息
     */
    private void collectDeviceInfo(final BleCallback callback) {
        // result starts as success with an empty status; a failing step copies its code and status
        // in, and the final task keeps that code but replaces the status with the merged JSON.
        final Response result = new Response(0, "");
        final JSONObject json = new JSONObject();
        final BleCallback inner = new BleCallback() {
            @Override
            public void onResponse(Response response) {
                Log.e("", response.toString());
                // A failure is recorded but the remaining queries still run, so the caller
                // receives the last failure code together with whatever was merged.
                if (response.code != 0) {
                    result.code = response.code;
                    result.status = response.status;
                    return;
                }
                try {
                    JSONObject temp = new JSONObject(response.status);
                    Iterator<String> iterator = temp.keys();
                    while (iterator.hasNext()) {
                        String next = iterator.next();
                        // Every value is stored as a string, and a key returned by a later command
                        // overwrites the same key from an earlier one.
                        String s = temp.optString(next);
                        json.put(next, s);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // With no worker handler nothing is sent and the caller's callback is never invoked.
        if (workHandler != null) {
            // The four queries go out 120 ms apart, and the result is reported at 480 ms whether
            // or not every reply has come; only replies merged before that task runs appear in it.
            workHandler.postDelayed(new CommandRunnable((byte) 0x2A,
                    inner), 0);
            workHandler.postDelayed(new CommandRunnable((byte) 0x32,
                    inner), 120);
            workHandler.postDelayed(new CommandRunnable((byte) 0x51,
                    inner), 240);
            workHandler.postDelayed(new CommandRunnable((byte) 0x50, inner), 360);
            workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    result.status = json.toString();
                    callback.onResponse(result);
                }
            }, 480);
        }
    }

    @Override
    public void setAcc(boolean b, VoiceConfig config, BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x27, new byte[]{}, config != null ? config.toByteArray() : null);
        bleManager.send(cmd, callback);
    }

    @Override
    public void setDefend(boolean on, VoiceConfig config, BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x20, new byte[]{}, config != null ? config.toByteArray() : null);
        bleManager.send(cmd, callback);
    }

    @Override
    public void setSaddle(boolean open, VoiceConfig config, BleCallback callback) {
        byte b = (byte) (!open ? 1 : 0);
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x24, new byte[]{b}, config != null ? config.toByteArray() : null);
        bleManager.send(cmd, callback);
    }

    @Override
    public void setBackWheel(final boolean open, VoiceConfig config, BleCallback callback) {
        byte b = (byte) (!open ? 1 : 0);
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x25, new byte[]{b}, config != null ? config.toByteArray() : null);
        bleManager.send(cmd, callback);
    }

    @Override
    public void playSound(int voice, int volume, BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x28, new byte[]{(byte) voice}, (byte) volume);
        bleManager.send(cmd, callback);
    }

    @Override
    public void findCar(int time, BleCallback callback) {
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x28, new byte[]{5}, (byte) time);
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void beginUpdate(String ver, int fileSize, BleCallback callback) {
        // The version starts with a 0 byte followed by one byte per dotted part: "1.2.3" with
        // fileSize 1024 gives {0,1,2,3} then {0,0,4,0}, so data is {0,1,2,3,0,0,4,0}. A part above
        // 255 wraps, and a non-numeric part throws NumberFormatException.
        byte[] byteVer = {0};
        String[] nums = ver.split("\\.");
        for (String n : nums) {
            byte[] temp = {(byte) Integer.parseInt(n)};
            byteVer = Util.concatBytes(byteVer, temp);
        }
        byte[] size = ByteBuffer.allocate(4).putInt(fileSize).array();
        byte[] data = Util.concatBytes(byteVer, size);
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x60, data);
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void transPackage(byte[] bytePacket, int num, BleCallback callback) {
        // The packet number is prepended as 4 big-endian bytes: num 3 gives {0,0,0,3} before the
        // packet bytes.
        byte[] byteNum = ByteBuffer.allocate(4).putInt(num).array();
        byte[] data = Util.concatBytes(byteNum, bytePacket);
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x61, data);
        bleManager.send(cmd, callback);
    }

    @SuppressWarnings("unused")
    @Override
    public void transEnd(int crc16, BleCallback callback) {
        // Only the low 16 bits of crc16 are kept, sent high byte first.
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x62, short2byte((short) crc16));
        bleManager.send(cmd, callback);
    }

    // Big-endian: i = 0 shifts by 8 and i = 1 by 0, so 0x1234 becomes {0x12, 0x34}.
    @SuppressWarnings("unused")
    public static byte[] short2byte(short res) {
        byte[] targets = new byte[2];
        for (int i = 0; i < 2; i++) {
            targets[i] = (byte) ((res >> (16 - i * 8 - 8)) & 0xff);
        }
        return targets;
    }

    @Override
    public void setPowerMode(int mode, BleCallback callback) {
        // Only the low 8 bits of mode are sent.
        byte[] cmd = cmdBuilder.buildCmd((byte) 0x53, new byte[]{(byte) mode});
        bleManager.send(cmd, callback);
    }

    // synchronized covers only the setup; the transfer runs on a new thread after this returns,
    // and retry counts, packet index and ack flag are reset for it.
    private synchronized void sendUpdateData(final byte[] data, final BleCallback callback) {
        retryCounts.clear();
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        packetAcked = false;
        if (packetIndex == null) {
            packetIndex = new AtomicInteger(0);
        }
        packetIndex.set(0);
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // For 45 bytes, count is ceil(45 / 20) = 3 chunks: bytes 0-19, 20-39 and 40-44.
                // Empty data gives 0, the loop is skipped and packetAcked stays false, so the
                // caller gets ERR_UNKNOWN.
                int count = (int) Math.ceil(data.length * 1.0 / chunkSize);
                while (packetIndex.get() < count) {
                    // The interrupt comes from a failed ack or from the retry limit in
                    // UpdateTimeoutRunnable.
                    if (updateThread.isInterrupted()) {
                        if (mainHandler != null) {
                            //取消重试
                            mainHandler.removeCallbacksAndMessages(null);
                        }
                        packetAcked = false;
                        break;
                    }
                    int start = packetIndex.get() * chunkSize;
                    byte[] chunk = Arrays.copyOfRange(data, start,
                            Math.min(start + chunkSize, data.length));
                    // Each frame is the chunk index as one byte followed by up to 20 data bytes;
                    // the cast wraps, so index 256 is sent as 0.
                    byte[] cmdData = Util.concatBytes(new byte[]{(byte) packetIndex.get()}, chunk);
                    byte[] cmd = cmdBuilder.buildCmd((byte) 0x88, cmdData);
                    bleManager.send(cmd, new BleCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (response.code == 0) {
                                try {
                                    JSONObject result = new JSONObject(response.status);
                                    // The index moves on only when the acked id equals the current
                                    // one, so a stale or duplicate ack still wakes the thread but
                                    // makes it resend the same chunk.
                                    int pid = (int) result.opt("packid");
                                    if (packetIndex.get() == pid) {
                                        packetIndex.incrementAndGet();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Set for any success, even a non-matching ack; after the loop
                                // this flag reflects only the last response.
                                packetAcked = true;
                            } else {
                                //直接将其设为中断状态。
                                packetAcked = false;
                                updateThread.interrupt();
                            }
                            // If the thread is already parked, the pending timeouts are dropped so
                            // this packet's timeout does not count a retry after its ack.
                            if (updateThread.getState() == Thread.State.WAITING) {
                                mainHandler.removeCallbacksAndMessages(null);
                            }
                            // unpark leaves a permit when the thread has not parked yet
                            LockSupport.unpark(updateThread);
                        }
                    });
                    // Each send arms a 1 s timeout for the current index before the thread parks.
                    mainHandler.postDelayed(new UpdateTimeoutRunnable(packetIndex.get(), updateThread), 1000);
                    // The argument is only the blocker recorded for diagnostics; the calling
                    // update thread is the one that parks. It wakes on an ack, a timeout, an
                    // interrupt or spuriously, and the loop then re-checks the index, resending
                    // the chunk if the index did not move.
                    LockSupport.park(updateThread);
                }
                if (packetAcked) {//全部回应
                    mainHandler.removeCallbacksAndMessages(null);
                    // The closing 0x99 frame carries the CRC16-XMODEM of the whole data as two
                    // bytes, and its response is passed through to the caller.
                    byte[] cmd = cmdBuilder.buildCmd((byte) 0x99,
                            Util.unsignedShortToByte2(CrcUtil.CRC16_XMODEM(data)));
                    bleManager.send(cmd, new BleCallback() {
                        @Override
                        public void onResponse(Response response) {
                            callback.onResponse(response);
                        }
                    });
                } else {
                    callback.onResponse(new Response(BleError.ERR_UNKNOWN));
                }
            }
        });
        updateThread.start();
    }

    // Fixed at 20 bytes per chunk whatever MTU was negotiated.
    private final int chunkSize = 20;

    /**
     * 每个包的超时重试次数
     */
    private final SparseIntArray retryCounts = new SparseIntArray();

    // Acts only when the target thread is parked (WAITING) when the timeout fires; otherwise the
    // ack already woke it and the task does nothing.
    public class UpdateTimeoutRunnable implements Runnable {
        private final int packetNumber;
        private final Thread targetThread;

        public UpdateTimeoutRunnable(int packetNumber, Thread targetThread) {
            this.packetNumber = packetNumber;
            this.targetThread = targetThread;
        }

        @Override
        public void run() {
            //在此工作程序中检查目标线程是否已经在等待。
            if (targetThread.getState() == Thread.State.WAITING) {
                int count = retryCounts.get(packetNumber);
                // Tracing one chunk: the first timeout stores 1, the next two raise it to 2 and 3,
                // and the fourth finds 3 and interrupts, so a chunk is sent at most four times
                // before the transfer stops.
                if (count == 0) {
                    retryCounts.put(packetNumber, 1);
                } else if (count >= 3) {
                    // Interrupts the current updateThread field, not targetThread; unpark below
                    // then lets the loop see the interrupt.
                    updateThread.interrupt();
                } else {
                    retryCounts.put(packetNumber, count + 1);
                }
                //唤醒线程重试
                LockSupport.unpark(targetThread);
            }
        }
    }

    public void onBleAdapterStateChanged(int state) {
        // Forwards the raw adapter state int to the listener when one is set.
        if (stateChangeListener != null) {
            stateChangeListener.onBleAdapterStateChanged(state);
        }
    }

    public void checkBluetoothAdapterAndScan() {
        // Does nothing when there is no manager.
        if (bleManager != null) {
            bleManager.checkBluetoothAdapter(true);
        }
    }

    public void onDestroy() {
        onDestroy(true);
    }

    public void onDestroy(boolean shouldDisconnect) {
        // The manager is shut down first; then the worker's queue is cleared and its looper quit,
        // which ends the HandlerThread so later posts to workHandler do nothing.
        bleManager.onDestroy(shouldDisconnect);
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler.getLooper().quit();
        }
        if (stateReceiver != null) {
            // The receiver is unregistered from the application context it was registered on.
            if (context != null) {
                context.getApplicationContext().unregisterReceiver(stateReceiver);
            }
        }
    }

    // Builds its frame when constructed, with an empty payload, so it uses the token current at
    // that moment rather than when it runs.
    final class CommandRunnable implements Runnable {
        private byte[] commandBytes;
        private BleCallback callback;

        public CommandRunnable(byte cmd, BleCallback callback) {
            this.commandBytes = cmdBuilder.buildCmd(cmd, new byte[]{});
            this.callback = callback;
        }

        @Override
        public void run() {
            bleManager.send(commandBytes, callback);
        }
    }

    // Private, so instances come only from Builder.build(), which completes the wiring after this
    // returns.
    private DrataliaBleApiClient(Context context, int readRssiInterval, byte[] token,
                               long broadcastServicePartialNumber, UUID serialPortServiceUUid,
                               UUID serialPortTxCharacteristicUUid, UUID serialPortRxCharacteristicUUid,
                               BleStateChangeListener stateChangeListener, ScanResultCallback scanResultCallback,
                               int mtu, boolean enable) {
        this.context = context;
        this.readRssiInterval = readRssiInterval;
        this.token = token;
        this.broadcastServicePartialNumber = broadcastServicePartialNumber;
        this.serialPortServiceUUid = serialPortServiceUUid;
        this.serialPortTxCharacteristicUUid = serialPortTxCharacteristicUUid;
        this.serialPortRxCharacteristicUUid = serialPortRxCharacteristicUUid;
        this.stateChangeListener = stateChangeListener;
        this.scanResultCallback = scanResultCallback;
        this.mLogEnable = enable;
        this.mtu = mtu;
        // workHandler is assigned on this new thread once its looper is prepared, so it may still
        // be null when the constructor returns.
        HandlerThread mTh = new HandlerThread("") {
            @Override
            protected void onLooperPrepared() {
                workHandler = new Handler(getLooper());
            }
        };
        mTh.start();
    }

    // Holds the context weakly until build(); build() returns null if that context was already
    // collected.
    public static final class Builder {
        private final WeakReference<Context> contextRef;
        private int scanTimeout = SCAN_TIME_OUT;
        private BleStateChangeListener stateChangeListener = null;
        /**
         * Snapshot of the static default token taken when the Builder is created.
         */
        private byte[] token = defaultToken;
        private Long broadcastServicePartialNumber = (long) 0x5841;
        private UUID serialPortServiceUUid = DEFAULT_SERIAL_PORT_SERVICE_UUID;
        private UUID serialPortTxCharacteristicUUid = DEFAULT_SERIAL_PORT_TX_UUID;
        private UUID serialPortRxCharacteristicUUid = DEFAULT_SERIAL_PORT_RX_UUID;
        private boolean logEnable = false;
        private ScanResultCallback scanResultCallback = null;
        /**
         * 0 leaves RSSI polling off unless setReadRssiInterval gives a positive number of
         * milliseconds.
         */
        private int readRssiInterval = READ_RSSI_INTERVAL;
        private int bleMtu = 23;

        public Builder(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * 读取设备rssi值，单位毫秒。默认为0不读取rssi值
         */
        public Builder setReadRssiInterval(int time) {
            this.readRssiInterval = time;
            return this;
        }

        public Builder setToken(byte[] token) {
            this.token = token;
            return this;
        }

        public Builder setToken(int token) {
            // Stored as 4 big-endian bytes, the same layout updateToken(int) uses.
            this.token = ByteBuffer.allocate(4).putInt(token).array();
            return this;
        }


        public Builder setBroadCastPartialNumber(long partialNumber) {
            this.broadcastServicePartialNumber = partialNumber;
            return this;
        }

        public Builder setBleStateChangeListener(BleStateChangeListener stateChangeListener) {
            this.stateChangeListener = stateChangeListener;
            return this;
        }

        public Builder setScanResultCallback(ScanResultCallback scanResultCallback) {
            this.scanResultCallback = scanResultCallback;
            return this;
        }

        public Builder setSerialPortServiceUUid(UUID serialPortServiceUUid) {
            this.serialPortServiceUUid = serialPortServiceUUid;
            return this;
        }

        public Builder setSerialPortTxCharacteristicUUid(UUID serialPortTxCharacteristicUUid) {
            this.serialPortTxCharacteristicUUid = serialPortTxCharacteristicUUid;
            return this;
        }

        public Builder setSerialPortRxCharacteristicUUid(UUID serialPortRxCharacteristicUUid) {
            this.serialPortRxCharacteristicUUid = serialPortRxCharacteristicUUid;
            return this;
        }

        public Builder setBleMtu(int bleMtu) {
            this.bleMtu = bleMtu;
            return this;
        }

        public DrataliaBleApiClient build() {
            Context context = contextRef.get();
            if (context != null) {
                // The order matters: the client exists first, the manager gets the client and the
                // GATT callbacks, the command builder takes client.token, and the adapter-state
                // receiver is registered last.
                DrataliaBleApiClient client = new DrataliaBleApiClient(context, readRssiInterval, token,
                        broadcastServicePartialNumber, serialPortServiceUUid, serialPortTxCharacteristicUUid,
                        serialPortRxCharacteristicUUid, stateChangeListener, scanResultCallback, bleMtu,
                        logEnable);
                client.bleManager = new DrataliaBleManager(context, client);
                client.bleManager.setGattCallbacks(client.gattCallbacks);
                client.cmdBuilder = new BleCmd(client.token);
                client.registerBluetoothReceiver(context);
                return client;
            }
            return null;
        }

    }

}

/* Replacement for BluetoothKit (not served), written from its callers over Android's Bluetooth API: see README. */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Several BLE devices by MAC address: connections with retries and time-outs, notifications and
 * writes, one GATT operation at a time per device.
 */
public class BluetoothClient {
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_FAILED = -1;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Context context;
    private final Map<BluetoothStateListener, BroadcastReceiver> stateReceivers = new HashMap<>();

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private Device device(String mac) {
        Device device = devices.get(mac);
        if (device == null) {
            devices.putIfAbsent(mac, new Device(mac));
            device = devices.get(mac);
        }
        return device;
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        HANDLER.post(() -> device(mac).connect(context, options, response));
    }

    public void disconnect(String mac) {
        HANDLER.post(() -> device(mac).disconnect());
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        if (!device(mac).statusListeners.contains(listener)) device(mac).statusListeners.add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        device(mac).statusListeners.remove(listener);
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        HANDLER.post(() -> device(mac).enqueue(new Op(Op.NOTIFY, service, character, null, response)));
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        HANDLER.post(() -> device(mac).enqueue(new Op(Op.UNNOTIFY, service, character, null, response)));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        HANDLER.post(() -> device(mac).enqueue(new Op(Op.WRITE, service, character, value, response)));
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        HANDLER.post(() -> device(mac).enqueue(new Op(Op.WRITE_NO_RSP, service, character, value, response)));
    }

    /** BluetoothProfile's states: 2 connected, 1 connecting, 0 disconnected. */
    public int getConnectStatus(String mac) {
        Device device = devices.get(mac);
        return device == null ? BluetoothProfile.STATE_DISCONNECTED : device.state;
    }

    /** Drops the device's operations that have not started. */
    public void clearRequest(String mac, int type) {
        // The type argument is ignored here, so queued operations of every kind are dropped,
        // whereas BluetoothKit clears only the kinds of request that the type selects and clears
        // all of them only when it is 0.
        HANDLER.post(() -> device(mac).ops.clear());
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void registerBluetoothStateListener(final BluetoothStateListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        };
        stateReceivers.put(listener, receiver);
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        BroadcastReceiver receiver = stateReceivers.remove(listener);
        if (receiver != null) context.unregisterReceiver(receiver);
    }

    private static final class Op {
        static final int WRITE = 0, WRITE_NO_RSP = 1, NOTIFY = 2, UNNOTIFY = 3;
        final int type;
        final UUID service;
        final UUID character;
        final byte[] value;
        final Object response;

        Op(int type, UUID service, UUID character, byte[] value, Object response) {
            this.type = type;
            this.service = service;
            this.character = character;
            this.value = value;
            this.response = response;
        }

        void answer(int code) {
            if (response instanceof BleWriteResponse) ((BleWriteResponse) response).onResponse(code);
            else if (response instanceof BleNotifyResponse) ((BleNotifyResponse) response).onResponse(code);
            else if (response instanceof BleUnnotifyResponse) ((BleUnnotifyResponse) response).onResponse(code);
        }
    }

    /** One device: its link and its queue. Everything runs on the main looper. */
    private static final class Device extends BluetoothGattCallback {
        final String mac;
        final List<BleConnectStatusListener> statusListeners = new CopyOnWriteArrayList<>();
        final Map<UUID, BleNotifyResponse> notifyResponses = new ConcurrentHashMap<>();
        final Deque<Op> ops = new ArrayDeque<>();
        volatile int state = BluetoothProfile.STATE_DISCONNECTED;
        private Op current;
        private BluetoothGatt gatt;
        private Context context;
        private BleConnectOptions options;
        private BleConnectResponse connectResponse;
        private int connectAttempts;
        private int discoverAttempts;
        private boolean userDisconnect;
        private final Runnable timeout = this::attemptFailed;

        Device(String mac) {
            this.mac = mac;
        }

        void connect(Context c, BleConnectOptions o, BleConnectResponse response) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                if (response != null) response.onResponse(CODE_SUCCESS, new BleGattProfile(gatt.getServices()));
                return;
            }
            connectResponse = response;
            if (state == BluetoothProfile.STATE_CONNECTING) return;
            context = c;
            options = o != null ? o : new BleConnectOptions.Builder().build();
            connectAttempts = 0;
            userDisconnect = false;
            tryConnect();
        }

        private void tryConnect() {
            closeGatt();
            state = BluetoothProfile.STATE_CONNECTING;
            discoverAttempts = 0;
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            HANDLER.postDelayed(timeout, options.getConnectTimeout());
        }

        private void attemptFailed() {
            HANDLER.removeCallbacks(timeout);
            closeGatt();
            if (!userDisconnect && connectAttempts++ < options.getConnectRetry()) {
                tryConnect();
                return;
            }
            state = BluetoothProfile.STATE_DISCONNECTED;
            if (connectResponse != null) connectResponse.onResponse(CODE_FAILED, null);
        }

        void disconnect() {
            userDisconnect = true;
            HANDLER.removeCallbacks(timeout);
            if (state == BluetoothProfile.STATE_CONNECTED && gatt != null) {
                state = BluetoothProfile.STATE_DISCONNECTING;
                gatt.disconnect();
            } else {
                closeGatt();
                state = BluetoothProfile.STATE_DISCONNECTED;
            }
        }

        private void closeGatt() {
            if (gatt != null) gatt.close();
            gatt = null;
            current = null;
            ops.clear();
            notifyResponses.clear();
        }

        void enqueue(Op op) {
            if (state != BluetoothProfile.STATE_CONNECTED) {
                op.answer(CODE_FAILED);
                return;
            }
            ops.add(op);
            next();
        }

        private void next() {
            if (current != null || ops.isEmpty() || gatt == null) return;
            current = ops.poll();
            if (!execute(current)) done(CODE_FAILED);
        }

        @SuppressWarnings("deprecation")
        private boolean execute(Op op) {
            BluetoothGattService service = gatt.getService(op.service);
            BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(op.character);
            if (ch == null) return false;
            if (op.type == Op.WRITE || op.type == Op.WRITE_NO_RSP) {
                ch.setValue(op.value);
                ch.setWriteType(op.type == Op.WRITE ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                return gatt.writeCharacteristic(ch);
            }
            boolean enable = op.type == Op.NOTIFY;
            if (enable) notifyResponses.put(op.character, (BleNotifyResponse) op.response);
            else notifyResponses.remove(op.character);
            gatt.setCharacteristicNotification(ch, enable);
            BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
            if (cccd == null) return false;
            cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(cccd);
        }

        private void done(int code) {
            Op op = current;
            current = null;
            if (op != null) op.answer(code);
            next();
        }

        private void tell(int status) {
            for (BleConnectStatusListener listener : statusListeners) listener.onConnectStatusChanged(mac, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            HANDLER.post(() -> {
                if (g != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    HANDLER.removeCallbacks(timeout);
                    HANDLER.postDelayed(timeout, options.getServiceDiscoverTimeout());
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTING;
                    if (state == BluetoothProfile.STATE_CONNECTING) {
                        attemptFailed();
                        return;
                    }
                    closeGatt();
                    state = BluetoothProfile.STATE_DISCONNECTED;
                    if (wasConnected) tell(Constants.STATUS_DISCONNECTED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            HANDLER.post(() -> {
                if (g != gatt || state != BluetoothProfile.STATE_CONNECTING) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (discoverAttempts++ < options.getServiceDiscoverRetry()) g.discoverServices();
                    else attemptFailed();
                    return;
                }
                HANDLER.removeCallbacks(timeout);
                state = BluetoothProfile.STATE_CONNECTED;
                tell(Constants.STATUS_CONNECTED);
                if (connectResponse != null) connectResponse.onResponse(CODE_SUCCESS, new BleGattProfile(g.getServices()));
                next();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            HANDLER.post(() -> {
                if (g == gatt) done(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAILED);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            HANDLER.post(() -> {
                if (g == gatt) done(status == BluetoothGatt.GATT_SUCCESS ? CODE_SUCCESS : CODE_FAILED);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue().clone();
            final UUID character = characteristic.getUuid();
            final UUID service = characteristic.getService() == null ? null : characteristic.getService().getUuid();
            HANDLER.post(() -> {
                BleNotifyResponse response = notifyResponses.get(character);
                if (g == gatt && response != null) response.onNotify(service, character, value);
            });
        }
    }
}

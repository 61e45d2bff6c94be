/*
 * Runs one GATT connection for a subclass and puts its operations in a queue. connect starts the
 * link, and the connected event posts service discovery to the main-thread handler. After
 * discovery the subclass checks the services and returns set-up requests, which go to the front of
 * the queue. Requests run one at a time: nextRequest takes one and sets operationInProgress, and
 * the matching GATT completion, or a failure to start, calls operationDone, which posts the next.
 * When the queue first empties after set-up the device is reported ready; a disconnect event
 * closes the gatt and drops every queued request.
 */
package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

/**
 * Manages one GATT connection: connects, discovers the services, runs the subclass's set-up and
 * then its operations (writes, notifications, MTU) one at a time, in the order they were asked for.
 *
 * @param <E> the callbacks the owner is told of the connection through
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    /**
     * The descriptor that an enable-notifications request writes with ENABLE_NOTIFICATION_VALUE,
     * and whose locally held value onCharacteristicChanged reads to tell indications from
     * notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Kept for the manager's lifetime and passed to connectGatt; the constructor stores the
     * application context when there is one, not the context it was given.
     */
    protected final Context context;
    protected E callbacks;
    /**
     * Every nextRequest run and every discoverServices call is posted here, so the queue is
     * drained on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on the queue itself, together with operationInProgress and
     * initInProgress.
     */
    private final Deque<Request> queue = new LinkedList<>();
    /**
     * Set from the moment a request is taken until operationDone clears it; while set, nextRequest
     * returns at once, so at most one GATT operation is outstanding.
     */
    private boolean operationInProgress;
    /**
     * Set when discovery succeeds. The first time nextRequest then finds the queue empty, it
     * clears this and calls onDeviceReady, so ready fires once per set-up, after the init requests
     * and any requests queued before the queue emptied.
     */
    private boolean initInProgress;
    /**
     * Set by disconnect and cleared by connect; a disconnected event that arrives while this is
     * false is reported to the owner as link loss.
     */
    private boolean userDisconnected;
    /**
     * Written from caller threads and from the GATT callbacks and read without a lock, hence
     * volatile.
     */
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bluetoothDevice;
    private ILogSession logSession;

    public BleManager(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The callbacks of the GATT connection; the subclass answers what its device needs. */
    @NonNull
    protected abstract BleManagerGattCallback getGattCallback();

    public void setGattCallbacks(@NonNull E callbacks) {
        this.callbacks = callbacks;
    }

    public void setLogger(ILogSession session) {
        this.logSession = session;
    }

    private void log(String message) {
        if (logSession != null) Logger.i(logSession, message);
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Does nothing while already connected or connecting; the owner's connecting callback comes
     * before connectGatt is called.
     */
    public void connect(BluetoothDevice device) {
        if (connectionState == BluetoothProfile.STATE_CONNECTED
                || connectionState == BluetoothProfile.STATE_CONNECTING) {
            return;
        }
        // Under the lock: close any leftover gatt, clear the user-disconnect flag and record the
        // device before the new attempt starts.
        synchronized (this) {
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
            userDisconnected = false;
            bluetoothDevice = device;
            connectionState = BluetoothProfile.STATE_CONNECTING;
        }
        log("Connecting to " + device.getAddress());
        if (callbacks != null) callbacks.onDeviceConnecting(device);
        // From Marshmallow on, the LE transport is asked for explicitly; autoConnect is false, so
        // this is a direct connection attempt.
        BluetoothGatt gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? device.connectGatt(context, false, getGattCallback(), BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, false, getGattCallback());
        // The new gatt is stored only if the field is still empty; a gatt stored in between by
        // another call is left in place.
        synchronized (this) {
            if (bluetoothGatt == null) bluetoothGatt = gatt;
        }
    }

    /**
     * The flag is set first so the later disconnected event is not reported as link loss. Returns
     * false, without telling the owner, when there is no gatt or the state is already
     * disconnected; close and the disconnected callback come later, from onConnectionStateChange.
     */
    public boolean disconnect() {
        userDisconnected = true;
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null && connectionState != BluetoothProfile.STATE_DISCONNECTED) {
            connectionState = BluetoothProfile.STATE_DISCONNECTING;
            log("Disconnecting");
            if (callbacks != null) callbacks.onDeviceDisconnecting(bluetoothDevice);
            gatt.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Drops every pending request and both queue flags, then closes and forgets the gatt; the
     * disconnected event calls this, so the next connect starts with an empty queue.
     */
    public void close() {
        synchronized (queue) {
            queue.clear();
            operationInProgress = false;
            initInProgress = false;
        }
        synchronized (this) {
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean requestMtu(int mtu) {
        return enqueue(Request.newMtuRequest(mtu));
    }

    /**
     * A null characteristic gives false and queues nothing; so does a link that is not connected,
     * through enqueue.
     */
    protected boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        return characteristic != null && enqueue(Request.newEnableNotificationsRequest(characteristic));
    }

    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return characteristic != null && enqueue(Request.newWriteRequest(characteristic, value));
    }

    /**
     * Requests are accepted only while connected with a gatt. Each accepted request posts a
     * nextRequest, which returns at once if another operation is in flight, so extra posts only
     * re-check the queue.
     */
    private boolean enqueue(Request request) {
        if (bluetoothGatt == null || connectionState != BluetoothProfile.STATE_CONNECTED) return false;
        synchronized (queue) {
            queue.add(request);
        }
        handler.post(this::nextRequest);
        return true;
    }

    /**
     * If execute cannot start the request, operationDone frees the slot and posts the next, so a
     * failed start skips that request instead of stalling the queue. Example: with [enable, MTU]
     * queued, the enable runs, its descriptor write completes, and only then does the MTU request
     * start.
     */
    private void nextRequest() {
        Request request;
        synchronized (queue) {
            if (operationInProgress) return;
            request = queue.poll();
            if (request == null) {
                if (initInProgress) {
                    initInProgress = false;
                    getGattCallback().onDeviceReady();
                }
                return;
            }
            operationInProgress = true;
        }
        if (!execute(request)) {
            operationDone();
        }
    }

    /**
     * Called from the GATT completion callbacks and after a failed start; the next request is
     * posted, not run directly, so it runs on the main handler after the current callback has
     * returned.
     */
    private void operationDone() {
        synchronized (queue) {
            operationInProgress = false;
        }
        handler.post(this::nextRequest);
    }

    /**
     * Returns whether the GATT operation was started; when it was, the matching GATT callback
     * later calls operationDone. The value is set on the characteristic just before the write.
     * Enabling notifications turns them on locally and then writes the descriptor, and a
     * characteristic without that descriptor gives false. The MTU request needs Lollipop or later,
     * and on older systems it is skipped.
     */
    @SuppressWarnings("deprecation")
    private boolean execute(Request request) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) return false;
        switch (request.type) {
            case WRITE:
                request.characteristic.setValue(request.value);
                return gatt.writeCharacteristic(request.characteristic);
            case ENABLE_NOTIFICATIONS:
                gatt.setCharacteristicNotification(request.characteristic, true);
                BluetoothGattDescriptor descriptor = request.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor == null) return false;
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            case REQUEST_MTU:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && gatt.requestMtu(request.mtu);
            default:
                return false;
        }
    }

    /**
     * The GATT events of the connection, with the hooks a subclass fills for its device.
     */
    public abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /** Whether the discovered services are those this manager works with. */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /** Set-up requests run before the device is ready; the subclass may also enqueue them itself. */
        protected abstract Deque<Request> initGatt(BluetoothGatt gatt);

        /** The link is gone. */
        protected abstract void onDeviceDisconnected();

        /** The set-up is done. */
        protected void onDeviceReady() {
            // Called by nextRequest once the set-up queue drains; a subclass that overrides this
            // must call super if the owner should still hear onDeviceReady.
            if (callbacks != null) callbacks.onDeviceReady(bluetoothDevice);
        }

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onMtuChanged(int mtu) {
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful connect sets CONNECTED, which enqueue requires; discovery is then
            // posted to the main handler rather than run inside this callback.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                log("Connected to " + gatt.getDevice().getAddress());
                if (callbacks != null) callbacks.onDeviceConnected(gatt, gatt.getDevice());
                handler.post(gatt::discoverServices);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before close, which resets the state to DISCONNECTED. A failed status while
                // still connecting is reported as an error, and a drop that disconnect did not
                // start is reported as link loss; both come before onDeviceDisconnected.
                boolean wasConnecting = connectionState == BluetoothProfile.STATE_CONNECTING;
                close();
                onDeviceDisconnected();
                log("Disconnected, status " + status);
                if (callbacks != null) {
                    if (status != BluetoothGatt.GATT_SUCCESS && wasConnecting) {
                        callbacks.onError(gatt.getDevice(), "Error on connection state change", status);
                    }
                    if (!userDisconnected) callbacks.onLinklossOccur(gatt.getDevice());
                    callbacks.onDeviceDisconnected(gatt, gatt.getDevice());
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS && callbacks != null) {
                // Any other state change with a failed status reaches the owner only as an error;
                // the state field is left as it was.
                callbacks.onError(gatt.getDevice(), "Error on connection state change", status);
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery only the error is reported; the link stays up with no set-up
            // and no ready event.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (callbacks != null) callbacks.onError(gatt.getDevice(), "Error on discovering services", status);
                return;
            }
            if (!isRequiredServiceSupported(gatt)) {
                if (callbacks != null) callbacks.onDeviceNotSupported(gatt.getDevice());
                // disconnect sets userDisconnected, so the drop that follows is not reported as
                // link loss.
                disconnect();
                return;
            }
            if (callbacks != null) callbacks.onServicesDiscovered(gatt.getDevice(), false);
            synchronized (queue) {
                // Set before initGatt runs, so requests the subclass enqueues itself also count as
                // set-up.
                initInProgress = true;
            }
            Deque<Request> init = initGatt(gatt);
            if (init != null) {
                synchronized (queue) {
                    // Walking the set-up requests backwards and adding each one at the front keeps
                    // their order ahead of anything already queued: queue [X] with init [A, B]
                    // gives addFirst(B) and then addFirst(A), so the queue is [A, B, X].
                    for (Iterator<Request> it = init.descendingIterator(); it.hasNext(); ) {
                        queue.addFirst(it.next());
                    }
                }
            }
            // Called directly, not posted, so the first set-up request starts from this callback.
            nextRequest();
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Success goes to the subclass hook and failure to the owner's onError; either way the
            // slot is freed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicWrite(gatt, characteristic);
            } else if (callbacks != null) {
                callbacks.onError(gatt.getDevice(), "Error on writing characteristic", status);
            }
            operationDone();
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            } else if (callbacks != null) {
                callbacks.onError(gatt.getDevice(), "Error on reading characteristic", status);
            }
            operationDone();
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only failures are reported; a successful descriptor write just frees the slot.
            if (status != BluetoothGatt.GATT_SUCCESS && callbacks != null) {
                callbacks.onError(gatt.getDevice(), "Error on writing descriptor", status);
            }
            operationDone();
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The kind is decided by the first byte of the descriptor's locally held value: equal
            // to the indication value means indicated, and anything else, including no descriptor
            // or an empty value, means notified.
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            byte[] config = cccd != null ? cccd.getValue() : null;
            if (config != null && config.length > 0 && config[0] == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0]) {
                onCharacteristicIndicated(gatt, characteristic);
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The subclass hook hears the new MTU only on success; the slot is freed either way.
            if (status == BluetoothGatt.GATT_SUCCESS) onMtuChanged(mtu);
            operationDone();
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Passed straight to the owner; RSSI reads are not queued, so no operationDone is
            // called here.
            if (callbacks != null) callbacks.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}

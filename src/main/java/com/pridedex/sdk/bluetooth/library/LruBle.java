/*
 * Keeps BLE links to several devices open through BluetoothClient and exchanges commands with them
 * over one fixed service, write characteristic and notify characteristic. bind records an address
 * in a bounded cache and connects it. The shared status listener then starts notifications and a
 * heartbeat on connect, and on disconnect may queue a bind again. Writes that carry a callback
 * register it under the command's first byte and the address, and each notification is routed by
 * its own first byte to the callbacks for that address. Connection work runs on one daemon worker
 * thread fed by a queue, and heartbeats run on a main-looper Handler; bleLock serializes bind,
 * postTask and write, and destroy ends all of it.
 */
package com.pridedex.sdk.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.cyvivan.sdk.ble.model.Response;
import com.cyvivan.sdk.utils.BleCmd;
import com.cyvivan.sdk.utils.HEX;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public final class LruBle {
    private final UUID serviceUuid;
    private final UUID writeUuid;
    private final UUID notifyUuid;
    private final Pattern macPattern;

    /**
     * Serves as the heartbeat message key for any address that macToCode cannot parse, so all such
     * addresses share this key.
     */
    private final int invalidCode = 6;
    private final Context appContext;
    private BleConnectOptions connectOptions;//连接的一些配置
    private TaskRunner bluetoothHelper;
    private Handler heartBeatHandler;
    //bleLock
    private ReentrantLock bleLock;
    private LinkedList<onConnectStateListener> connectStateListeners;
    /**
     * Maps the first byte of a written command to (address, callback) pairs; the notify handler
     * looks up the first byte of each incoming value in this map.
     */
    private final ConcurrentHashMap<Byte, List<Pair<String, BleCallback>>> responseCallbacks = new ConcurrentHashMap<>(7);

    /**
     * The UUIDs and pattern are assigned before the null check, so a null context still throws
     * NullPointerException and no instance is built.
     */
    public LruBle(Context context) {
        serviceUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
        writeUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
        notifyUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
        macPattern = Pattern.compile("[0-9a-fA-F]*");
        if (context == null) throw new NullPointerException("Context null");
        this.appContext = context;
        init();
    }

    /**
     * The handler, cache and queue must exist before the Bluetooth listener is registered, because
     * that listener posts tasks and reads the cache. Starting the worker first means queued binds
     * have a consumer.
     */
    private void init() {
        isDestroyed = false;
        bleLock = new ReentrantLock();
        connectStateListeners = new LinkedList<>();
        client = new BluetoothClient(appContext);
        heartBeatHandler = new Handler(Looper.getMainLooper(), handlerCallback);
        bluetoothHelper = new TaskRunner();
        connectCache = new LruCacheList(7);
        // offer on this queue does not block; while 100 tasks are waiting, a further postTask does
        // not add its task.
        taskQueue = new LinkedBlockingQueue<>(100);
        // When the cache reports a removed entry, the disconnect and unregister are posted to the
        // main handler rather than run inside the cache call.
        connectCache.setRemoveListener(new LruCacheList.onLruRemoveListener() {
            @Override
            public void onLruRemoved(final Pair<String, Boolean> item) {
                if (item == null) return;
                logE(item + "被LRU淘汰");
                heartBeatHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        client.disconnect(item.first);
                        client.unregisterConnectStatusListener(
                                item.first, connectStatusListener);
                    }
                });
            }
        });
        //启动工作线程
        startWorkingThread();
        //注册监听蓝牙开关
        registerBluetoothListener();
    }

    //取消所有请求
    public void clearAllRequest(String address) {
        client.clearRequest(address, 0);
    }
    //工作线程
    private volatile LinkedBlockingQueue<Runnable> taskQueue;
    /**
     * An interrupted take leaves task null, so the loop skips running and rechecks isDestroyed.
     * Tasks run one at a time, in the order they were queued.
     */
    private final Runnable workerRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked after take returns; destroy interrupts the take, and the loop
            // then ends.
            while (!isDestroyed) {
                Runnable task = null;
                try {
                    task = taskQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (task != null) {
                    bluetoothHelper.runTask(task);
                }
            }
        }
    };

    private Thread workingThread;

    private void startWorkingThread() {
        Thread thread = new Thread(workerRunnable);
        workingThread = thread;
        thread.setName("LruBle working thread");
        // As a daemon, this thread does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }
    /**
     * Built on first use and then reused for every connect, so all devices share the same retry
     * and timeout settings.
     */
    private BleConnectOptions getConnectOptions() {
        if (connectOptions == null) {
            connectOptions = new BleConnectOptions.Builder()
                    .setConnectRetry(3)   // 连接如果失败重试3次
                    .setConnectTimeout(10000)   // 连接超时10s
                    .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                    .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
                    .build();
        }
        return connectOptions;
    }

    private void registerBluetoothListener() {
        client.registerBluetoothStateListener(bluetoothStateListener);
    }
    private void unregisterBluetoothListener() {
        client.unregisterBluetoothStateListener(bluetoothStateListener);
    }

    /**
     * After the new listener is added, every registered listener, not only the new one, is called
     * with the current cache entries. Adding the same listener twice registers it twice.
     */
    public void setOnConnectStateListener(onConnectStateListener listener) {
        connectStateListeners.addLast(listener);
        for (onConnectStateListener item : connectStateListeners) {
            item.connectResult(connectCache.getEntries());
        }
    }
    public void removeConnectStateListener(onConnectStateListener listener) {
        connectStateListeners.remove(listener);
    }
    public interface onConnectStateListener {
        void connectResult(LinkedList<Pair<String, Boolean>> eldest);
    }

    private volatile boolean isDestroyed = false;

    /**
     * Pending tasks and heartbeats are cleared before isDestroyed is set. The cached devices are
     * disconnected and no longer listened to.
     */
    public void destroy() {
        // Each status listener is unregistered before its disconnect, so the disconnect event
        // cannot reach the listener and queue a new bind.
        if (connectCache != null) {
            for (Pair<String, Boolean> pair : connectCache.getEntries()) {
                client.unregisterConnectStatusListener(pair.first, connectStatusListener);
                client.disconnect(pair.first);
            }
            connectCache.clear();
        }
        if (bluetoothHelper != null)
            bluetoothHelper.stop();
        if (taskQueue != null)
            taskQueue.clear();
        if (heartBeatHandler != null)
            heartBeatHandler.removeCallbacksAndMessages(null);
        // The flag is set only after the queue and handler are emptied, and the interrupt then
        // wakes a worker blocked in take so that it sees the flag.
        isDestroyed = true;
        if (workingThread != null) workingThread.interrupt();
        unregisterBluetoothListener();

    }

    private volatile LruCacheList connectCache;

    private volatile BluetoothClient client;

    /**
     * Returning false lets the Handler run its own handleMessage after this one, as
     * Handler.Callback defines.
     */
    private final boolean handlerCallback(Message msg){
        if (msg.obj==null) return false;
        String address = (String) msg.obj;
        logE("time up>>" + address);
        if (!TextUtils.isEmpty(address)) {//心跳包
            // The heartbeat is a write without a callback, and a successful write reschedules the
            // next heartbeat, so heartbeats keep repeating while each one succeeds.
            heartBeatCommon(address);
        }
        return false;
    }

    /**
     * @apiNote 心跳包
     */
    public void heartBeatCommon(String address) {
        BleCmd cmd = new BleCmd(new byte[]{10, 10, 5, 5});
        write(address, cmd.buildCmd((byte) 0x28,
                new byte[]{0x05}, (byte) 0x14), null);
    }

    /**
     * This field shares its name with the method above, and it only forwards each message to that
     * method.
     */
    private final Handler.Callback  handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return handlerCallback(msg);
        }
    };

    private final BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            // The event argument is ignored, and the adapter state is read directly. When
            // Bluetooth is on, a bind is queued for every cached entry, most recent first by the
            // iterator's name; the entry is dropped first so that bind connects it again.
            if (client.isBluetoothOpened()) {
                if (connectCache.size() > 0) {
                    Iterator<Pair<String, Boolean>> iterator = connectCache.getDescendingIterator();
                    while (iterator.hasNext()) {
                        final Pair<String, Boolean> pair = iterator.next();
                        if (pair == null) continue;
                        postTask(new Runnable() {
                            @Override
                            public void run() {
                                connectCache.remove(pair);
                                bind(pair.first, pair.second);
                            }
                        });
                    }
                }
            }
        }
    };
    /**
     * The checks run in a fixed order: an empty address, Bluetooth being off and a malformed
     * address each log and return without changing the cache.
     */
    public final void bind(final String address, boolean autoWhenDisconnect) {
        try {
            bleLock.lock();
            if (TextUtils.isEmpty(address)) {
                logE("address is empty");
                return;
            }
            if (!client.isBluetoothOpened()) {
                logE("bluetooth is not open");
                return;
            }
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                logE("bluetooth is Illegal");
                return;
            }
            // An address that is already cached makes bind a no-op, so a repeated bind neither
            // connects again nor changes the stored auto flag.
            if (connectCache.get(address) != null) {
                logE(address+">已在队列中");
                //已存在
                return;
            }
            // The entry is stored before connecting, so a bind that arrives while this one
            // connects already finds it cached.
            connectCache.put(address, autoWhenDisconnect);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    logE("开始连接>" + address);
                    // The status listener is registered before connect, and the connect response
                    // itself is ignored, so success or failure is seen only through that listener.
                    client.registerConnectStatusListener(address, connectStatusListener);
                    client.connect(address, getConnectOptions(), new BleConnectResponse() {
                        @Override
                        public void onResponse(int code, BleGattProfile data) {
                        }
                    });
                }
            };
            // Off the main thread, such as on the worker running a queued rebind, the connect
            // starts at once. On the main thread it is queued instead. postTask takes bleLock
            // again, which the ReentrantLock allows for the thread that already holds it.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                runnable.run();
            } else {
                postTask(runnable);
            }
        } finally {
            bleLock.unlock();
        }

    }

    private void postTask(Runnable task) {
        final ReentrantLock lock = this.bleLock;
        try {
            lock.lock();
            taskQueue.offer(task);
        } finally {
            lock.unlock();
        }
    }

    private final BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(final String address, int status) {
            logE("连接状态改变>" + address + "," + (status == Constants.STATUS_CONNECTED?"连接成功":"断开"));
            // The cache entry is read before any removal below, so the auto flag is still known
            // when the device disconnects.
            final Pair<String, Boolean> pair = connectCache.get(address);
            if (status == Constants.STATUS_CONNECTED) {
                // A heartbeat is scheduled on every connect, and it replaces any heartbeat still
                // pending for that address.
                scheduleHeartBeat(address);
                //启动代码接收监听
                client.notify(address, serviceUuid, notifyUuid, new BleNotifyResponse() {
                    @Override
                    public void onNotify(UUID service, UUID character, byte[] value) {
                        Response response = new Response(value);
                        response.setMac(address);
                        logE(address+">>" + response.toString());
                        // A key whose list is missing or empty is removed from the map. Otherwise
                        // only the callbacks registered for this address are called; one that
                        // returns false is removed, and one that returns true stays for later
                        // notifications.
                        List<Pair<String, BleCallback>> pairs = responseCallbacks.get(value[0]);
                        if (pairs == null || pairs.isEmpty()) {
                            responseCallbacks.remove(value[0]);
                        } else {
                            Iterator<Pair<String, BleCallback>> iterator = pairs.iterator();
                            while (iterator.hasNext()) {
                                Pair<String, BleCallback> pair = iterator.next();
                                if (pair == null) continue;
                                if (pair.first.equals(address)) {
                                    if (!pair.second.onResponse(response)) {
                                        iterator.remove();
                                    }
                                }

                            }

                        }
                    }

                    @Override
                    public void onResponse(int code) {

                    }
                });

            } else if (status == Constants.STATUS_DISCONNECTED) {
                // The entry is removed before the bind is queued, so bind passes its
                // already-cached check and reconnects with the same auto flag. Only an auto entry
                // is bound again; with Bluetooth off it stays cached until Bluetooth is back on.
                if (pair == null || !pair.second || client.isBluetoothOpened()) connectCache.remove(pair);
                // Notifications are stopped on every disconnect, whether or not the device will be
                // bound again.
                client.unnotify(address, serviceUuid, notifyUuid, new BleUnnotifyResponse() {
                    @Override
                    public void onResponse(int code) {
                        logE(address + (code == 0 ? "unnotify succ" : ">unnotify fail"));
                    }
                });
                // The rebind is queued rather than run here, so it reaches bind through the worker
                // thread and connects directly there.
                if (pair != null && pair.second && client.isBluetoothOpened()) {
                    postTask(new Runnable() {
                        @Override
                        public void run() {
                            bind(pair.first, pair.second);
                        }
                    });

                }
            }

            // Every listener receives the whole cache after each status change, for connects and
            // disconnects alike.
            if (connectStateListeners != null) {
                for (onConnectStateListener item : connectStateListeners) {
                    item.connectResult(connectCache.getEntries());
                }
            }
        }
    };

    /**
     * 9分10秒后发送一包心跳数据
     */
    private void scheduleHeartBeat(String address) {
        Pair<String, Boolean> pair = connectCache.get(address);
        int key = macToCode(address);
        // This cancels a pending heartbeat with the same key and address and then posts a new one,
        // so every successful write pushes that device's heartbeat back by the full delay.
        heartBeatHandler.removeMessages(key, address);
        Message msg = heartBeatHandler.obtainMessage(key);
        msg.obj = address;
        heartBeatHandler.sendMessageDelayed(msg, 550000);
    }

    /**
     * Returns invalidCode (6) for an empty address, for anything that is not all hex digits once
     * colons are removed, and for any length other than 12.
     */
    private int macToCode(String address) {
        if (TextUtils.isEmpty(address)) {
            return invalidCode;
        }
        // Only colons are removed, so an address written with hyphens fails the hex pattern and
        // gets invalidCode. The pattern also matches an empty string, but the length check turns
        // that case into invalidCode too.
        String validAddress = address.replace(":", "");
        if (macPattern.matcher(validAddress).matches()) {
            int length = validAddress.length();
            if (12 != length) {
                return invalidCode;
            }
            String temp = validAddress.substring(length - 6);
            // The last six hex digits are the message key: for "11:22:33:44:55:66", "445566"
            // gives 0x445566.
            return Integer.parseInt(temp, 16);
        } else {
            return invalidCode;
        }
    }

    /**
     * 发送指令
     */
    public void write(final String address, final byte[] bytes, final BleCallback callback){
        logE("send->" + HEX.encodeHexStr(bytes));
        try {
            bleLock.lock();
            // A null callback sends a write without response and skips the address checks. The
            // heartbeat takes this path.
            if (callback == null) {
                writeNoRSP(address, bytes);
                return;
            }
            // With a callback but an empty address, the command goes to every cached device that
            // is connected, and the callback is neither registered nor called.
            if (TextUtils.isEmpty(address)) {
                for (final Pair<String, Boolean> pair : connectCache.getEntries()) {
                    if (pair != null && isConnect(pair.first)) {
                        client.write(pair.first, serviceUuid, writeUuid, bytes,
                                new BleWriteResponse() {
                                    @Override
                                    public void onResponse(int code) {
                                        if (code == 0) {
                                            scheduleHeartBeat(pair.first);
                                        }
                                    }
                                });
                    }
                }
            } else {
                boolean called = false;
                // bytes[0] is the routing key, so an empty array throws
                // ArrayIndexOutOfBoundsException at this point.
                List<Pair<String, BleCallback>> pairs = responseCallbacks.get(bytes[0]);
                if (pairs == null) {
                    pairs = new LinkedList<>();
                    responseCallbacks.put(bytes[0], pairs);
                }
                // Duplicates are found by callback identity and address, so the same callback is
                // registered once for each device.
                for (Pair<String, BleCallback> pair :pairs) {
                    if (pair.second == callback && pair.first.equals(address)) {
                        called = true;
                        break;
                    }
                }
                // The callback is registered before the write is sent, so a notification that
                // arrives quickly can still find it.
                if (!called)pairs.add(new Pair<String, BleCallback>(address, callback));
                client.write(address, serviceUuid, writeUuid, bytes, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (code == 0) {
                            heartBeatHandler.removeMessages(invalidCode, address);
                            scheduleHeartBeat(address);
                        }
                    }
                });
            }

        } finally {
            bleLock.unlock();
        }

    }

    /*
        NoRSP
     */
    public void writeNoRSP(final String address, final byte[] bytes) {
        // Runs without bleLock. Only a successful write (code 0) reschedules the heartbeat.
        client.writeNoRsp(address, serviceUuid, writeUuid, bytes, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    scheduleHeartBeat(address);
                }
            }
        });
    }

    /** Disconnects the vehicle and forgets it, so that it is not connected again. */
    public void unbind(String address) {
        // The entry is removed before disconnecting, so the status listener finds no cache entry
        // for this address and queues no rebind.
        connectCache.remove(connectCache.get(address));
        client.disconnect(address);
    }

    /**
     * An empty address counts as not connected without calling the client.
     */
    public boolean isConnect(String address){
        if (TextUtils.isEmpty(address))return false;
        return 2 == client.getConnectStatus(address);
    }

    /**
     * The result is what the cache's getEntries returns, the same value the connect-state
     * listeners receive.
     */
    public LinkedList<Pair<String, Boolean>> getConnectList(){
        return connectCache.getEntries();
    }

    /**
     * All messages are logged at error level under the tag "BLELog".
     */
    private void logE(String msg) {
        Log.e("BLELog", msg);
    }

}

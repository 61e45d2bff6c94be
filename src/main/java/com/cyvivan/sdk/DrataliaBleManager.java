/*
 * Scans for a BLE device tied to an IMEI, connects to it, and runs a command/reply exchange over a
 * serial-port style GATT service. Commands go out on the tx characteristic. Replies come back as
 * notifications on the rx characteristic. Each call to send queues a (command, callback) pair in
 * pendingQueue before writing. The write-completion callback then either acknowledges at once or
 * hands the pair to a ResponseWaiter on the executor. Notifications answer the head of
 * pendingQueue and are also stored in receivedQueue, where waiters match them by first byte;
 * multi-frame replies are assembled in frameBuffer first.
 */
package com.cyvivan.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.cyvivan.sdk.ble.ble.BleManager;
import com.cyvivan.sdk.ble.ble.Request;
import com.cyvivan.sdk.ble.model.BleError;
import com.cyvivan.sdk.ble.model.Response;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;
import com.cyvivan.sdk.listeners.BleCallback;
import no.nordicsemi.android.log.Logger;
import com.cyvivan.sdk.utils.BleResponse;
import com.dratalia.inspections.Utils.BleTool;
import com.dratalia.inspections.Utils.CrcUtil;
import com.cyvivan.sdk.utils.GattUtil;
import com.cyvivan.sdk.utils.HEX;
import com.cyvivan.sdk.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DrataliaBleManager extends BleManager<SerialPortManagerCallbacks> {

    /**
     * Both are found in isRequiredServiceSupported and nulled on disconnect; send writes to
     * txCharacteristic, and rxCharacteristic gets notifications enabled in initGatt.
     */
    BluetoothGattCharacteristic txCharacteristic, rxCharacteristic;
    private String imei = "";
    /**
     * Read in onScanResult: when false, scanning goes on after a match, and later matching results
     * call connect again.
     */
    private boolean stopScanOnConnect = true;
    DrataliaBleApiClient apiClient;
    /**
     * Holds reply payloads for ResponseWaiter, which peeks at the head and may remove a matching
     * entry from the middle. Capacity is ten, and put blocks the calling callback thread while ten
     * are held.
     */
    ArrayBlockingQueue<byte[]> receivedQueue = new ArrayBlockingQueue<>(10);
    /**
     * FIFO of (command, callback) pairs; only the head is examined, by write completion and by
     * each non-frame notification.
     */
    ArrayBlockingQueue<android.util.Pair<byte[], BleCallback>> pendingQueue = new ArrayBlockingQueue<>(10);
    /**
     * A cached pool, so each ResponseWaiter gets its own thread; its one-second polling never
     * blocks the GATT callbacks.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    /** How long a waiter waits for the reply to its command. */
    static final long RESPONSE_WAIT_MS = 1000;
    /**
     * Set from the two bytes after a 0xAA start frame, then overwritten by each 0xBB frame's index
     * byte.
     */
    volatile int expectedLength;
    /**
     * Flipped on each write completion and reset by every notification. Only the second completion
     * in a row acts on the pending head.
     */
    volatile boolean isLastWrite = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Collects long-message payload across 0xBB frames; reset by a 0xAA frame and checked by CRC
     * on the 0xCC frame.
     */
    volatile byte[] frameBuffer = new byte[]{};

    private Context context;

    /**
     * BluetoothGatt callbacks object.
     */
    private BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // The service and characteristic UUIDs come from the api client, so they must be set
            // before connecting.
            final BluetoothGattService service = gatt.getService(apiClient.serialPortServiceUUid);

            if (service != null) {
                txCharacteristic = service.getCharacteristic(apiClient.serialPortTxCharacteristicUUid);
                rxCharacteristic = service.getCharacteristic(apiClient.serialPortRxCharacteristicUUid);
            }


            boolean writeRequest = false;
            if (txCharacteristic != null) {
                final int rxProperties = txCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            }

            // The device counts as supported only when both characteristics exist; with neither,
            // send reports ERR_UNKNOWN.
            return txCharacteristic != null && rxCharacteristic != null;
        }

        @Override
        public Deque<Request> initGatt(final BluetoothGatt gatt) {
            // Without this, rx never notifies, no reply reaches receivedQueue, and every waiting
            // command times out.
            enableNotifications(rxCharacteristic);
            return null;
        }

        @Override
        public void onDeviceDisconnected() {
            // Nulling these makes send fail fast with ERR_UNKNOWN until the next connection finds
            // them again.
            txCharacteristic = null;
            rxCharacteristic = null;
            // also clear the receiving queue
            if (receivedQueue.size() > 0)
                receivedQueue.clear();
            if (pendingQueue.size() > 0)
                pendingQueue.clear();
        }

        @Override
        public void onDeviceReady() {
            super.onDeviceReady();
            if (receivedQueue.size() > 0)
                receivedQueue.clear();
            if (pendingQueue.size() > 0)
                pendingQueue.clear();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicRead(gatt, characteristic);

            characteristic.getValue();

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicWrite(gatt, characteristic);

            //  判断pendingQueue
            Pair pair = pendingQueue.peek();
            if (pair != null) {

                // Example: the first completion sets the flag and does nothing else; the next one,
                // with no notification in between, handles the head and clears the flag.
                if (isLastWrite) {
                    byte[] cmd = (byte[]) pair.first;
                    BleCallback callback = (BleCallback) pair.second;

                    if (callback != null) {
                        // Commands whose first byte is in needsResponse wait for a matching reply
                        // on a pool thread. All others are answered ERR_OK as soon as the write
                        // completes.
                        if (needsResponse(cmd[0]))
                            executor.submit(new ResponseWaiter((byte[]) pair.first, (BleCallback) pair.second, true));
                        else
                            callback.onResponse(new Response(BleError.ERR_OK));
                    }
                    pendingQueue.remove(pair);   // the other commands stay pending
                    isLastWrite = false;
                } else {
                    isLastWrite = true;
                }
            }

        }

        @Override
        public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicNotified(gatt, characteristic);

            byte[] data = characteristic.getValue();
            isLastWrite = false;
            Log.d("XABLE rsp  --> : ", Arrays.toString(data) + " isLastWrite: " + isLastWrite);

            //  待处理接收的消息
            // A long message's frames (start 0xAA, frame 0xBB, end 0xCC) answer nothing by
            // themselves: the assembled message goes to the pending callback below.
            boolean longFrame = data[0] == (byte) 0xAA || data[0] == (byte) 0xBB || data[0] == (byte) 0xCC;
            Pair pair = longFrame ? null : pendingQueue.poll();
            // 清空接收消息队列
            receivedQueue.clear();
            // The pending head's callback gets the raw notification, whatever its first byte. A
            // ResponseWaiter started for the same command may still answer it again from
            // receivedQueue.
            if (pair != null && pair.second != null) {
                BleCallback pendingCallback = (BleCallback) pair.second;
                pendingCallback.onResponse(new Response(data));
            }

            // Frames starting 0x99 go only to the pending callback and are never stored for
            // waiters.
            if (data[0] == (byte) 0x99){
                return;
            }

            //  长消息 分帧 响应的处理
            if(data[0] == 'L')
                data[0] = (byte) 0x99;

            //  长消息 标识 start
            if (data[0] == (byte) 0xAA) {
                //  获取长度
                expectedLength = BleResponse.bytesToShort(data, 1);
                frameBuffer = new byte[]{};
                return;
            }

            //  长数据 标识 frame
            if (data[0] == (byte) 0xBB) {
                // The unsigned index byte, so 0xFF reads as 255 rather than -1.
                int index = BleResponse.uByte(data[2]);
                expectedLength = index;
                //  拼接长消息
                frameBuffer = Util.concatBytes(frameBuffer, Arrays.copyOfRange(data, 3, data.length -1));
                return;
            }

            //  长数据 标识 end
            if(data[0] == (byte) 0xCC){
                //  验证
                String crcStr = String.format("%04x", CrcUtil.CRC16_XMODEM(frameBuffer));
                // The CRC-16/XMODEM of the assembled buffer is formatted as four lowercase hex
                // digits. For example, 0x1A2B becomes "1a2b", and this must equal the hex of the
                // end frame's bytes from index 2 up to the next-to-last.
                String crcData = HEX.encodeHexStr(Arrays.copyOfRange(data,2,data.length-1));
                if(crcStr.equals(crcData)){
                    // The assembled message is marked 0x99 0xDD and then, like a short reply,
                    // given to the next pending callback and queued for waiters.
                    data = Util.concatBytes(new byte[]{(byte)0x99, (byte)0xDD}, frameBuffer);
                    pair = pendingQueue.poll();
                    if (pair != null && pair.second != null) ((BleCallback) pair.second).onResponse(new Response(data));
                } else {
                    // On a CRC mismatch the message is dropped silently and no pending callback is
                    // answered.
                    return;
                }
            }

            //  将长消息帧 拼接为完整消息 将这个消息放回队列
            try {
                // Queued after the clear above, so the queue normally holds only this newest reply
                // when a waiter looks.
                receivedQueue.put(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicIndicated(gatt, characteristic);
            final byte[] data = characteristic.getValue();

            try {
                // Indications skip the pending-queue and long-frame handling and only feed
                // receivedQueue, without clearing it first.
                receivedQueue.put(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onMtuChanged(int mtu) {
            super.onMtuChanged(mtu);
        }

    };

    public DrataliaBleManager(@NonNull Context context, DrataliaBleApiClient client) {
        super(context);
        this.context = context;
        this.apiClient = client;
        if(client.mLogEnable){
            setLogger(Logger.newSession(context.getApplicationContext(), null, "blemanager : ", "blemanager : "));
        }
    }

    @Override
    @NonNull
    public BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    public void connect(String address) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address string.
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        connect(device);
    }

    public void connectToIMEI(String imei) {
        // By default the scan stops on the first device that matches the IMEI.
        connectToIMEI(imei, true);
    }

    public void connectToIMEI(String imei, boolean stopScan) {
        this.imei = imei;
        // The imei is stored before scanning starts, since onScanResult compares every result
        // against it.
        checkBluetoothAdapter(true);
        stopScanOnConnect = stopScan;
    }

    public void checkBluetoothAdapter(boolean scanRequest) {
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // With no adapter nothing happens. When the adapter is off, the user is asked to enable
        // it. The context must then be an Activity, or the cast throws ClassCastException.
        if (ba != null) {
            if (ba.isEnabled()) {
                startScanning();
            } else {
                //  request open bluetooth
                final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) this.context).startActivityForResult(enableIntent, scanRequest ? 0X4E33 : 0X4E32);
            }
        }


    }

    private void startScanning() {
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // Scan mode 2 is SCAN_MODE_LOW_LATENCY. With legacy off, extended advertisements are
        // reported too.
        final ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(2)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        final List<ScanFilter> filters = new ArrayList<>();



        // Only advertisers of the UUID built from the client's partial number are reported, so
        // onScanResult sees no other devices.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(GattUtil.toUuid(apiClient.broadcastServicePartialNumber.longValue())))
                .build();

        filters.add(filter);

        scanner.startScan(filters, settings, scanCallback);

    }

    public void send(byte[] cmd) {
        send(cmd, null);
    }

    @Override
    public boolean disconnect() {
        if (receivedQueue.size() > 0)
            receivedQueue.clear();
        if (pendingQueue.size() > 0)
            pendingQueue.clear();
        return super.disconnect();
    }

    public void send(byte[] cmd, final BleCallback callback) {
        // No tx characteristic means not connected or service missing: the command is neither
        // queued nor written.
        if (txCharacteristic == null) {
            if (callback != null) callback.onResponse(new Response(BleError.ERR_UNKNOWN));
            return;
        }
        if(apiClient.mLogEnable){
            Log.d("Send cmd : ", Arrays.toString(cmd));
        }
        // The entry is queued before the write, so the write's completion finds it. offer returns
        // false and drops the entry when ten are held, and then no callback fires for this command.
        pendingQueue.offer(new Pair<>(cmd, callback));
        writeCharacteristic(txCharacteristic, cmd);
    }

    public boolean isBluetoothStateOn() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        return ba != null && ba.isEnabled();
    }

    public void stopScan() {
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (apiClient.scanResultCallback != null)
                apiClient.scanResultCallback.onResult(result);
            String imeiInRecord = null;
            if (result.getScanRecord() != null) {
                imeiInRecord = Util.parseFromBytes(result.getScanRecord().getBytes(), result.getDevice().getName());
            }
            // A result matches when its address equals the MAC derived from the IMEI, or when the
            // 12-character value parsed from the scan record ends the stored IMEI.
            if (BleTool.imeiToMac(imei).equals(result.getDevice().getAddress()) || (!TextUtils.isEmpty(imeiInRecord) &&
                    imeiInRecord.length() == 12 && imei.endsWith(imeiInRecord))) {
                connect(result.getDevice());
                // The scanner is stopped right after the connect request so no further result
                // triggers another connect.
                if (stopScanOnConnect) {
                    final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                    if (scanner != null) scanner.stopScan(scanCallback);
                }
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only the scan-requesting code restarts scanning, and it does so whatever resultCode
            // the user's choice produced.
            case 0X4E33:
                startScanning();
                break;
            default:
                break;
        }

    }

    public void onDestroy() {
        onDestroy(true);
    }


    public void onDestroy(boolean stopScan) {
        if (stopScan) stopScan();
        close();
        // shutdownNow interrupts sleeping waiters. Their InterruptedException lands in the catch,
        // so their callbacks get ERR_UNKNOWN.
        if (executor != null) executor.shutdownNow();
    }

    /**
     * The set of command first bytes whose reply must be awaited; a reply is recognised by
     * repeating the same first byte.
     */
    final boolean needsResponse(byte b) {
        return b == 'P' || b == '!' || b == '2' || b == '*'
                || b == 'Q' || b == 'A' || b == 'I' || b == 'a';
    }

    class ResponseWaiter implements Runnable {
        private byte[] command;
        private BleCallback callback;
        private boolean retry;

        public ResponseWaiter(byte[] cmd, BleCallback callback, boolean retry) {
            this.command = cmd;
            this.callback = callback;
            this.retry = retry;
        }

        @Override
        public void run() {
            if (callback == null) return;
            try {


                // The head is only peeked, so other waiters and the later scan still see it.
                byte[] rsp = receivedQueue.peek();      // peek but not poll the response
                // The reply may still be on its way: it is awaited for up to RESPONSE_WAIT_MS.
                long end = System.currentTimeMillis() + RESPONSE_WAIT_MS;
                // Polls every 20 ms until the head starts with the command's byte or 1000 ms pass,
                // about 50 checks.
                while ((rsp == null || rsp[0] != command[0]) && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    rsp = receivedQueue.peek();
                }


                // Example: the queue holds 'A…' then 'Q…' for command 'Q'. The head fails, so the
                // scan finds the 'Q' entry, copies it and removes only it. With a single wrong
                // entry no scan happens and the command is retried.
                if (rsp != null && rsp[0] != command[0]) {
                    if (receivedQueue.size() > 1) {
                        Iterator<byte[]> it = receivedQueue.iterator();
                        while (it.hasNext()) {
                            byte[] candidate = it.next();
                            if (candidate[0] == command[0]) {
                                rsp = Arrays.copyOf(candidate, candidate.length);
                                it.remove();
                                break;
                            }
                        }
                    }
                } else if (rsp != null && rsp[0] == command[0]) {
                    // actually this means rsp[0] == command[0]
                    // clear everything
                    receivedQueue.clear();
                }


                if (apiClient.mLogEnable) {
                    Log.d("Recv rsp : ", Arrays.toString(rsp));
                }
                // successfully received response
                if (rsp != null && rsp[0] == command[0]) {
                    // The reply is passed with its first byte, which equals the command's.
                    callback.onResponse(new Response(rsp));
                    return;
                }


                // no response received
                // retry
                if (retry) {
                    // The command is sent once more and its reply awaited here, without a further
                    // retry: no answer then is a time-out.
                    send(command, null);
                    // Runs synchronously on this thread, so the total wait can reach about two
                    // seconds. The resend's null callback means its own write completion starts no
                    // waiter.
                    new ResponseWaiter(command, callback, false).run();
                } else {
                    callback.onResponse(new Response(BleError.ERR_TIMEOUT));
                }

            } catch (Exception e) {
                // Any exception, including interruption while sleeping, ends the wait with
                // ERR_UNKNOWN.
                callback.onResponse(new Response(BleError.ERR_UNKNOWN));
                e.printStackTrace();
            }

        }
    }
}

/*
 * Drives DrataliaBleApiClient against a StandInVehicle under Robolectric. Each test starts with
 * Bluetooth on, a vehicle with a fixed IMEI, a set-up activity, and a client whose state listener
 * appends short strings to the events list. The tests then wait on that list through Run.until
 * with a time limit in milliseconds. They cover connecting by IMEI and by address, command replies
 * and token expiry, custom data sent in packets, one resend before a timeout, choosing a device by
 * the id in its advert, and a framed reply joined and checked by CRC16.
 */
package com.cyvivan.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.cyvivan.sdk.ble.model.BleError;
import com.cyvivan.sdk.ble.model.Response;
import com.cyvivan.sdk.listeners.BleStateChangeListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.Run;
import standin.StandInVehicle;

@RunWith(RobolectricTestRunner.class)
public class CyvivanSdkTest {
    /**
     * The client's starting token; one test later changes the vehicle's token to make this one
     * stale.
     */
    private static final byte[] TOKEN = {10, 10, 5, 5};
    /**
     * Filled by the listener in the order the client reports; only connect, disconnect, ready,
     * error and adapter changes are written, never RSSI readings.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private StandInVehicle vehicle;
    private DrataliaBleApiClient client;

    @Before
    public void setUp() {
        StandInVehicle.bluetoothOn();
        vehicle = new StandInVehicle("861234567890123");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An RSSI interval of 0 is used for every test except the one that builds its own client
        // with 50.
        client = newClient(0);
    }

    private DrataliaBleApiClient newClient(int rssiInterval) {
        return new DrataliaBleApiClient.Builder(activity).setToken(TOKEN).setReadRssiInterval(rssiInterval).setBleStateChangeListener(new BleStateChangeListener() {
            public void onConnect(BluetoothDevice device) {
                events.add("connect " + device.getAddress());
            }

            public void onDisConnect(BluetoothDevice device) {
                events.add("disconnect");
            }

            public void onDeviceReady(BluetoothDevice device) {
                events.add("ready");
            }

            public void onReadRemoteRssi(int rssi) {
            }

            public void onError(BluetoothDevice device, String message, int errorCode) {
                events.add("error");
            }

            public void onBleAdapterStateChanged(int state) {
                events.add("adapter " + state);
            }
        }).build();
    }

    /**
     * Turns a command that takes a BleCallback into a blocking call: the callback stores the
     * response, and the test fails with "no answer" if none comes within 20000 ms.
     */
    private Response call(java.util.function.Consumer<com.cyvivan.sdk.listeners.BleCallback> command) {
        final Response[] answer = new Response[1];
        command.accept(response -> answer[0] = response);
        assertTrue("no answer", Run.until(() -> answer[0] != null, 20000));
        return answer[0];
    }

    /**
     * Advertising comes first so the scan for the IMEI can find the vehicle; the events text
     * becomes the failure message when ready never arrives.
     */
    private void connectByImei() {
        vehicle.advertise();
        client.connectToIMEI(vehicle.imei);
        assertTrue(events.toString(), Run.until(() -> events.contains("ready"), 5000));
    }

    @Test
    public void connectsByImeiAndByMacAndReportsEachState() {
        connectByImei();
        // The first event names the vehicle's address, so the IMEI was resolved to that address
        // before connecting.
        assertEquals("connect " + vehicle.mac, events.get(0));
        assertEquals(2, client.getState());

        // disConnect returns true, and the listener must then hear disconnect.
        assertTrue(client.disConnect());
        assertTrue(Run.until(() -> events.contains("disconnect"), 2000));

        events.clear();
        client.connect(vehicle.mac);
        assertTrue(Run.until(() -> events.contains("ready"), 5000));
        // The vehicle ends the link from its side, and the client must still report the
        // disconnect.
        vehicle.drop();
        assertTrue(Run.until(() -> events.contains("disconnect"), 2000));

        // An adapter-off broadcast sent through the activity must reach the client, which passes
        // the state from the extra to onBleAdapterStateChanged.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(Run.until(() -> events.contains("adapter " + BluetoothAdapter.STATE_OFF), 2000));
    }

    @Test
    public void sendsFramedCommandsAndDecodesTheReplies() throws Exception {
        connectByImei();
        // Code 0 is success in these replies; the vehicle's acc flag shows the command took
        // effect.
        assertEquals(0, call(cb -> client.setAcc(true, cb)).code);
        assertTrue(vehicle.acc);
        // Query replies carry their answer as JSON text in status.
        assertEquals(1, new JSONObject(call(client::getStatus).status).getInt("acc"));
        assertEquals("1.2.3", new JSONObject(call(client::getSwitchInfo).status).getString("GPSversion"));
        assertEquals(vehicle.longitude, new JSONObject(call(client::getGPSInfo).status).getDouble("longitude"), 1e-4);
        assertEquals(0, call(cb -> client.setSaddle(true, cb)).code);
        assertTrue(vehicle.saddleOpen);

        vehicle.token = new byte[]{1, 2, 3, 4};
        // Once the vehicle's token no longer matches the client's, status answers with code 1.
        assertEquals("token expired", 1, call(client::getStatus).code);
        // 0x01020304 written high byte first is 1, 2, 3, 4, which is the vehicle's new token, so
        // the next status succeeds.
        client.updateToken(0x01020304);
        assertEquals(0, call(client::getStatus).code);

        vehicle.defend = false;
        // With defend off, the vehicle refuses beginUpdate with code 4.
        assertEquals("upgrade refused while not armed", 4, call(cb -> client.beginUpdate("1.2.4", 100, cb)).code);
    }

    @Test
    public void sendsCustomDataInPacketsAndCollectsDetailInfo() throws Exception {
        connectByImei();
        byte[] custom = new byte[50];
        // i*7 wraps in a byte: i = 40 gives 280, stored as 24. Fifty bytes make the SDK split the
        // data into packets, and the vehicle's copy must match exactly.
        for (int i = 0; i < custom.length; i++) custom[i] = (byte) (i * 7);
        Response done = call(cb -> client.setCustom(custom, cb));
        assertEquals(0, done.code);
        assertArrayEquals(custom, vehicle.customData);

        // the vehicle answers 0x49 with "not supported", so the SDK collects the single commands
        JSONObject detail = new JSONObject(call(client::getDetailInfoV2).status);
        // Even numeric fields such as satellite and soc come back as strings.
        assertEquals("1.2.3", detail.getString("GPSversion"));
        assertEquals("9", detail.getString("satellite"));
        assertEquals("80", detail.getString("soc"));
        assertTrue(detail.has("longitude"));
    }

    @Test
    public void anUnansweredCommandIsSentOnceMoreThenTimesOutWhileTheNextIsAnswered() throws Exception {
        connectByImei();
        // The vehicle ignores every frame starting with 0x21, the byte the status command is
        // counted by below.
        vehicle.ignoredCommand = 0x21;
        Response[] status = new Response[1];
        client.getStatus(r -> status[0] = r);
        // Switch info is requested while status is still waiting and must be answered, so a
        // pending command does not hold back the next one.
        assertEquals("1.2.3", new JSONObject(call(client::getSwitchInfo).status).optString("GPSversion"));
        assertTrue(Run.until(() -> status[0] != null, 5000));
        assertEquals(BleError.ERR_TIMEOUT.code, status[0].code);
        Run.idle(1000);
        // After a further idle second, exactly two 0x21 frames show that the status command was
        // sent once more and then given up.
        assertEquals(2, vehicle.received.stream().filter(f -> f[0] == 0x21).count());
    }

    @Test
    public void rssiPollingLeavesTheCollectedDetailInfoAlone() throws Exception {
        // Reading RSSI every 50 must not disturb the fields collected for detail info.
        client = newClient(50);
        connectByImei();
        assertTrue(new JSONObject(call(client::getDetailInfoV2).status).has("soc"));
    }

    @Test
    public void unansweredPacketsAreRetriedThenReportedAsFailure() {
        connectByImei();
        // Custom data packets start with 0x88; ignoring them leaves each one unanswered.
        vehicle.ignoredCommand = 0x88;
        Response failed = call(cb -> client.setCustom(new byte[30], cb));
        assertEquals(-1, failed.code);
        long sent = vehicle.received.stream().filter(f -> f[0] == (byte) 0x88).count();
        // More than one 0x88 frame proves that retries happened before the -1 failure.
        assertTrue("retried: " + sent, sent > 1);
    }

    @Test
    public void scanMatchesTheIdInTheAdvertWhenTheAddressDiffers() {
        // Both vehicles advertise under different addresses, and only the one whose advert carries
        // 861234567890123 may be connected.
        StandInVehicle other = new StandInVehicle("869999999999999", "11:22:33:44:55:66");
        other.advertise();
        StandInVehicle renamed = new StandInVehicle("861234567890123", "AA:BB:CC:DD:EE:FF");
        renamed.advertise();
        client.connectToIMEI("861234567890123");
        assertTrue(events.toString(), Run.until(() -> events.contains("ready"), 5000));
        assertTrue(renamed.isConnected());
        assertFalse(other.isConnected());
    }

    @Test
    public void aLongReplyIsAssembledFromItsFramesWhenItsCrcMatches() throws Exception {
        // The manager is fed notifications straight through its GATT callback, with no connection
        // made.
        DrataliaBleManager manager = new DrataliaBleManager(activity, client);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] body = {0x31, 0x32, 0x33, 0x34, 0x35, 0x07};   // CRC16 0x0696: a leading zero in hex
        // The CRC covers the six body bytes only.
        int crc = com.dratalia.inspections.Utils.CrcUtil.CRC16_XMODEM(body);
        assertTrue(crc < 0x1000);
        List<Response> answers = new ArrayList<>();
        manager.pendingQueue.offer(new android.util.Pair<>(new byte[]{0x49}, answers::add));   // a command waits for this reply
        // A header 0xAA frame with 0x00 0x06, the body length 6; two 0xBB frames numbered 1 and 2,
        // with three body bytes each; and a 0xCC frame with the CRC high byte first, then the low
        // byte.
        byte[][] frames = {
                {(byte) 0xAA, 0x00, 0x06, 0x00},
                {(byte) 0xBB, 0x04, 0x01, 0x31, 0x32, 0x33, 0x00},
                {(byte) 0xBB, 0x04, 0x02, 0x34, 0x35, 0x07, 0x00},
                {(byte) 0xCC, 0x02, (byte) (crc >> 8), (byte) crc, 0x00}};
        for (byte[] frame : frames) {
            rx.setValue(frame);
            manager.getGattCallback().onCharacteristicChanged(null, rx);
        }
        byte[] whole = manager.receivedQueue.poll();
        assertNotNull(whole);
        assertArrayEquals(new byte[]{(byte) 0x99, (byte) 0xDD, 0x31, 0x32, 0x33, 0x34, 0x35, 0x07}, whole);
        // Four frames arrive, but the waiting command is answered only once.
        assertEquals("answered once, with the whole message", 1, answers.size());
        // The eight bytes of the whole message come back as sixteen lowercase hex characters.
        assertEquals("99dd313233343507", answers.get(0).status);

        // The low CRC byte 0x96 becomes 0x97, so the check fails.
        frames[3][3] ^= 1;   // a wrong CRC leaves no message
        for (byte[] frame : frames) {
            rx.setValue(frame);
            manager.getGattCallback().onCharacteristicChanged(null, rx);
        }
        // The second, corrupted run queues no message.
        assertEquals(null, manager.receivedQueue.poll());
    }
}

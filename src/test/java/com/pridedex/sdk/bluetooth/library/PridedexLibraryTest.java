/*
 * Drives DrataliaBleApiClient and LruBle against StandInVehicle objects, each addressed by its
 * mac, under Robolectric. The call helper turns a command's asynchronous callback into a returned
 * Response by polling with Run.until. The tests cover connecting and reconnecting, per-vehicle
 * commands and over-the-air update steps, and how callbacks and cached vehicles are kept or
 * dropped. Because Run.until and Run.idle only wait or poll, every assertion checks state reached
 * within a bounded time.
 */
package com.pridedex.sdk.bluetooth.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Pair;

import com.cyvivan.sdk.ble.model.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import standin.Run;
import standin.StandInVehicle;

@RunWith(RobolectricTestRunner.class)
public class PridedexLibraryTest {
    private Application app;

    @Before
    public void setUp() {
        // Switches Bluetooth on before each test, since the first test leaves it toggled after its
        // off/on rounds.
        StandInVehicle.bluetoothOn();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The one-element array lets the lambda store the answer despite Java's effectively-final
     * rule. The callback returns false, so, as the third test shows for false answers, it is
     * dropped after the first response. If no answer arrives within the wait, the test fails with
     * "no answer".
     */
    private static Response call(java.util.function.Consumer<BleCallback> command) {
        final Response[] answer = new Response[1];
        command.accept(response -> {
            answer[0] = response;
            return false;
        });
        assertTrue("no answer", Run.until(() -> answer[0] != null, 10000));
        return answer[0];
    }

    @Test
    public void connectsSeveralVehiclesAndReconnectsADroppedOne() {
        StandInVehicle first = new StandInVehicle("861234567890123");
        StandInVehicle second = new StandInVehicle("862222222222222");
        DrataliaBleApiClient client = new DrataliaBleApiClient(app);
        final List<String> seen = new ArrayList<>();
        client.setOnConnectStateListener(list -> seen.add(list.toString()));
        client.connectToIMEI(first.mac);
        client.recommendationConnect(second.mac);
        assertTrue(Run.until(() -> client.isConnect(first.mac) && client.isConnect(second.mac), 5000));
        // At least three connect-state notifications must have arrived for these two connects;
        // this is a lower bound, not an exact count.
        assertTrue(seen.size() >= 3);

        first.drop();
        assertTrue(Run.until(() -> !client.isConnect(first.mac), 2000));
        assertTrue("reconnected", Run.until(() -> client.isConnect(first.mac), 5000));
        second.drop();   // bound without reconnecting: it stays off
        assertTrue(Run.until(() -> !client.isConnect(second.mac), 2000));
        // Waiting with nothing expected lets a reconnect attempt run if one were scheduled, so the
        // next assertion shows that none happened rather than that none had happened yet.
        Run.idle(2000);
        assertFalse(client.isConnect(second.mac));

        List<StandInVehicle> cached = new ArrayList<>(List.of(first));   // seven cached vehicles, Bluetooth off and on
        // Adds six more 15-digit ids, 863333333333330 to 863333333333335, making seven cached
        // vehicles with first.
        for (int i = 0; i < 6; i++) cached.add(new StandInVehicle("86333333333333" + i));
        for (StandInVehicle vehicle : cached) client.connectToIMEI(vehicle.mac);
        assertTrue(Run.until(() -> cached.stream().allMatch(v -> client.isConnect(v.mac)), 5000));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int round = 0; round < 5; round++) {   // the reconnects it posts race the walk over the cache
            // The adapter is disabled through the Robolectric shadow before the broadcast, so the
            // client finds it off while handling STATE_OFF.
            org.robolectric.Shadows.shadowOf(adapter).setEnabled(false);
            for (StandInVehicle vehicle : cached) vehicle.drop();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            assertTrue(Run.until(() -> cached.stream().noneMatch(v -> client.isConnect(v.mac)), 2000));
            // The adapter is back on before STATE_ON is broadcast, so reconnects the client starts
            // on that broadcast can succeed.
            StandInVehicle.bluetoothOn();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            assertTrue("reconnected when Bluetooth is back", Run.until(() -> cached.stream().allMatch(v -> client.isConnect(v.mac)), 5000));
        }

        // disConnect answers true while there are connections to close. The second call, after
        // everything is down, answers false.
        assertTrue(client.disConnect());
        assertTrue(Run.until(() -> !client.isConnect(first.mac) && !client.isConnect(second.mac), 2000));
        // As above, the idle wait makes the next check mean that no reconnect followed the
        // disconnect.
        Run.idle(2000);
        assertFalse("not connected again", client.isConnect(first.mac));
        assertFalse(client.disConnect());
    }

    @Test
    public void answersEachCommandByMac() throws Exception {
        StandInVehicle first = new StandInVehicle("861234567890123");
        StandInVehicle second = new StandInVehicle("862222222222222");
        DrataliaBleApiClient client = new DrataliaBleApiClient(app);
        // The token is set before connecting, so it is in place when the vehicles are reached.
        client.updateToken(new byte[]{10, 10, 5, 5});
        client.connectToIMEI(first.mac);
        client.connectToIMEI(second.mac);
        assertTrue(Run.until(() -> client.isConnect(first.mac) && client.isConnect(second.mac), 5000));

        // The answer carries the target mac, and only that vehicle's saddle opens: second's is
        // true while first's stays false.
        Response saddle = call(cb -> client.setSaddle(second.mac, true, cb));
        assertEquals(second.mac, saddle.getMac());
        assertTrue(second.saddleOpen);
        assertFalse(first.saddleOpen);
        // The status answer is a JSON string, and its wheelLock field reads 1 for this vehicle.
        assertEquals(1, new JSONObject(call(cb -> client.getStatus(first.mac, cb)).status).getInt("wheelLock"));
        // Code 8 is the answer for a command this vehicle does not support.
        assertEquals("not supported", 8, call(cb -> client.getDetailInfoV2(first.mac, cb)).code);
        // This is a thread-safe list, because Run.until reads it while answers add to it.
        List<String> macs = new java.util.concurrent.CopyOnWriteArrayList<>();
        // add returns true, so the callback answers false and is one-shot per command. One
        // callback object must still be answered once for each mac.
        BleCallback both = r -> !macs.add(r.getMac());   // one callback for two vehicles
        client.getStatus(first.mac, both);
        client.getStatus(second.mac, both);
        assertTrue(Run.until(() -> macs.size() == 2, 5000));
        // With size 2, containing second's mac means each vehicle answered once, not first twice.
        assertTrue(macs.contains(second.mac));

        // The custom payload is the 45 bytes 0 to 44, and the vehicle must store exactly these.
        byte[] custom = new byte[45];
        for (int i = 0; i < custom.length; i++) custom[i] = (byte) i;
        assertEquals(0, call(cb -> client.setCustom(first.mac, custom, cb)).code);
        assertArrayEquals(custom, first.customData);

        first.defend = true;
        // The update runs in the order beginUpdate, transPackage at offset 0, then transEnd, with
        // the vehicle's defend flag set.
        assertEquals(0, call(cb -> client.beginUpdate(first.mac, "1.2.4", 10, cb)).code);
        assertEquals(0, call(cb -> client.transPackage(first.mac, new byte[]{1, 2, 3}, 0, cb)).code);
        // transEnd takes the CRC16-XMODEM of the image sent, and the vehicle then holds that same
        // image.
        int crc = com.dratalia.inspections.Utils.CrcUtil.CRC16_XMODEM(new byte[]{1, 2, 3});
        assertEquals(0, call(cb -> client.transEnd(first.mac, crc, cb)).code);
        assertArrayEquals(new byte[]{1, 2, 3}, first.otaImage);
    }

    @Test
    public void callbacksStayWhileTheyAnswerTrueAndTheOldestVehicleIsEvicted() {
        StandInVehicle vehicle = new StandInVehicle("861234567890123");
        LruBle ble = new LruBle(app);
        ble.bind(vehicle.mac, false);
        assertTrue(Run.until(() -> ble.isConnect(vehicle.mac), 5000));
        // Builds command 0x21 with an empty payload, using the vehicle's token.
        byte[] status = new com.cyvivan.sdk.utils.BleCmd(vehicle.token).buildCmd((byte) 0x21, new byte[]{});
        final int[] kept = {0};
        final int[] once = {0};
        // This callback always answers true, so it stays and hears every later answer on this mac.
        // The next one answers false and hears only one.
        ble.write(vehicle.mac, status, r -> ++kept[0] > 0);
        ble.write(vehicle.mac, status, r -> ++once[0] < 0);
        // Trace: kept hears both answers (2), while once hears only the answer after it was added
        // (1).
        assertTrue(Run.until(() -> kept[0] == 2 && once[0] == 1, 5000));
        ble.write(vehicle.mac, status, r -> ++once[0] < 0);   // only the new callback and the kept one hear this
        // Trace: kept reaches 3 after hearing all three answers, and once reaches 2, one answer
        // from each one-shot callback.
        assertTrue(Run.until(() -> kept[0] == 3 && once[0] == 2, 5000));

        // a write keeps the link alive: the heartbeat (0x28) follows 550 s after it
        vehicle.received.clear();
        // The main looper's clock is advanced 550 s so the heartbeat falls due without waiting in
        // real time.
        Run.idle(1000);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(550));
        // Frames are matched on their first byte, 0x28.
        assertTrue(Run.until(() -> vehicle.received.stream().anyMatch(f -> f[0] == 0x28), 5000));

        // The list is fetched once and read again after the binds, so the assertion below relies
        // on it reflecting later changes.
        LinkedList<Pair<String, Boolean>> list = ble.getConnectList();
        // Seven binds to macs with no vehicle behind them push the first vehicle out of the list.
        for (int i = 0; i < 7; i++) ble.bind(String.format("00:00:00:00:00:%02d", i), false);
        assertFalse("evicted", list.stream().anyMatch(p -> p.first.equals(vehicle.mac)));
        assertTrue("and disconnected", Run.until(() -> !ble.isConnect(vehicle.mac), 5000));

        StandInVehicle other = new StandInVehicle("862222222222222");
        ble.bind(other.mac, true);
        assertTrue(Run.until(() -> ble.isConnect(other.mac), 5000));
        ble.destroy();   // the bound vehicles are let go
        // The drop is checked from the vehicle's side, after destroy.
        assertTrue(Run.until(() -> !other.isConnected(), 5000));
    }
}

/*
 * Connects the com.cyvivan.sdk client to a StandInVehicle, first by IMEI (a scan) and then by MAC,
 * waits on the ready flag that the state listener sets and clears, and prints each command's
 * answer.
 */
package examples;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.cyvivan.sdk.DrataliaBleApiClient;
import com.cyvivan.sdk.ble.model.Response;
import com.cyvivan.sdk.listeners.BleCallback;
import com.cyvivan.sdk.listeners.BleStateChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import standin.Run;
import standin.StandInVehicle;

/**
 * Example of the com.cyvivan.sdk client against the stand-in vehicle:
 * mvn -B -q test -Dtest=CyvivanSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CyvivanSdkExample {
    private volatile boolean ready;

    @Test
    public void run() {
        StandInVehicle.bluetoothOn();
        StandInVehicle vehicle = new StandInVehicle("861234567890123");
        vehicle.advertise();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrataliaBleApiClient client = new DrataliaBleApiClient.Builder(activity)
                .setToken(new byte[]{10, 10, 5, 5})
                .setBleStateChangeListener(new BleStateChangeListener() {
                    public void onConnect(BluetoothDevice device) {
                        System.out.println("connected " + device.getAddress());
                    }

                    public void onDisConnect(BluetoothDevice device) {
                        System.out.println("disconnected");
                        ready = false;
                    }

                    public void onDeviceReady(BluetoothDevice device) {
                        System.out.println("ready");
                        ready = true;
                    }

                    public void onReadRemoteRssi(int rssi) {
                    }

                    public void onError(BluetoothDevice device, String message, int errorCode) {
                        System.out.println("error " + message);
                    }

                    public void onBleAdapterStateChanged(int state) {
                    }
                }).build();

        System.out.println("connect by IMEI " + vehicle.imei + " (scan)");
        client.connectToIMEI(vehicle.imei);
        Run.until(() -> ready, 5000);
        print("setAcc(true)", cb -> client.setAcc(true, cb));
        print("getStatus", client::getStatus);
        print("getSwitchInfo", client::getSwitchInfo);
        client.disConnect();
        Run.until(() -> !ready, 2000);

        System.out.println("connect by MAC " + vehicle.mac);
        client.connect(vehicle.mac);
        Run.until(() -> ready, 5000);
        print("getGPSInfo", client::getGPSInfo);
        print("getDetailInfoV2", client::getDetailInfoV2);
        print("setCustom(16 bytes)", cb -> client.setCustom(new byte[16], cb));
        client.onDestroy();
    }

    /**
     * Turns the main looper until the callback fills the array; after ten seconds it prints null
     * instead.
     */
    private static void print(String name, Consumer<BleCallback> command) {
        final Response[] answer = new Response[1];
        command.accept(response -> answer[0] = response);
        Run.until(() -> answer[0] != null, 10000);
        System.out.println(name + " -> " + answer[0]);
    }
}

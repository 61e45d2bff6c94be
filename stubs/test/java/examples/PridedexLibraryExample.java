/*
 * Connects one com.pridedex client to two StandInVehicles and sends each a command, then drops the
 * first one's link and waits for isConnect to go false and then true again before a last command.
 */
package examples;

import com.cyvivan.sdk.ble.model.Response;
import com.pridedex.sdk.bluetooth.library.BleCallback;
import com.pridedex.sdk.bluetooth.library.DrataliaBleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import standin.Run;
import standin.StandInVehicle;

/**
 * Example of the com.pridedex library with two stand-in vehicles:
 * mvn -B -q test -Dtest=PridedexLibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PridedexLibraryExample {

    @Test
    public void run() {
        StandInVehicle.bluetoothOn();
        StandInVehicle first = new StandInVehicle("861234567890123");
        StandInVehicle second = new StandInVehicle("862222222222222");
        DrataliaBleApiClient client = new DrataliaBleApiClient(RuntimeEnvironment.getApplication());
        client.updateToken(new byte[]{10, 10, 5, 5});
        client.setOnConnectStateListener(list -> System.out.println("connections " + list));
        client.connectToIMEI(first.mac);
        client.connectToIMEI(second.mac);
        Run.until(() -> client.isConnect(first.mac) && client.isConnect(second.mac), 5000);

        print("getStatus " + first.mac, cb -> client.getStatus(first.mac, cb));
        print("setSaddle(open) " + second.mac, cb -> client.setSaddle(second.mac, true, cb));

        System.out.println(first.mac + " drops its link");
        first.drop();
        Run.until(() -> !client.isConnect(first.mac), 2000);
        Run.until(() -> client.isConnect(first.mac), 5000);
        System.out.println(first.mac + " connected again: " + client.isConnect(first.mac));
        print("getSwitchInfo " + first.mac, cb -> client.getSwitchInfo(first.mac, cb));
        System.out.println("disConnect -> " + client.disConnect());
    }

    private static void print(String name, Consumer<BleCallback> command) {
        final Response[] answer = new Response[1];
        command.accept(response -> {
            answer[0] = response;
            return false;
        });
        Run.until(() -> answer[0] != null, 10000);
        System.out.println(name + " -> " + answer[0]);
    }
}

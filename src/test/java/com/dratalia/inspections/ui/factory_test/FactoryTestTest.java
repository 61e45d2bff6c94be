/*
 * Drives FactoryTestActivity in manual mode 0 and auto mode 1 against a StandInBackEnd handed to
 * the screen as its host, and a StandInVehicle answering Bluetooth frames for the IMEI. Manual
 * tests tap named tags in the RecyclerView and compare the command codes the back end records.
 * Auto tests start the chain with tvManual, wait on AutoDetectFragment.state, then read which
 * panel each step view shows: llReady, llDetectSucc, llDetectAgain or llDetectFail.
 * backEnd.refusedCommands makes chosen command codes fail, so those steps end on the retry panel.
 */
package com.dratalia.inspections.ui.factory_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dratalia.inspections.R;
import com.dratalia.inspections.net.RetrofitUtil;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Run;
import standin.Screens;
import standin.StandInBackEnd;
import standin.StandInVehicle;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FactoryTestTest {
    private static final String IMEI = "861234567890123";
    private StandInBackEnd backEnd;
    private StandInVehicle vehicle;
    private Activity page;

    @Before
    public void setUp() throws Exception {
        backEnd = new StandInBackEnd();
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, "http://127.0.0.1:1/");   // only the apiHost answers
        // Bluetooth is switched on before the vehicle is created. The Bluetooth-off test disables
        // the adapter later, after the screen opens.
        StandInVehicle.bluetoothOn();
        vehicle = new StandInVehicle(IMEI);
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        RetrofitUtil.setHost(null);   // the screens stay open: nothing destroys them
        backEnd.stop();
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, "http://127.0.0.1:1/");
    }

    private FactoryTestActivity open(int mode) {
        // The back end's URL goes to the screen as its host, and tearDown clears RetrofitUtil's
        // host afterwards.
        FactoryTestActivity.start(page, mode, backEnd.url());
        return Screens.startNext(FactoryTestActivity.class);
    }

    private static boolean shows(View strip, int panel) {
        return strip.findViewById(panel).getVisibility() == View.VISIBLE;
    }

    /**
     * Only children currently laid out in the list are searched, so the tag must be on screen. An
     * AssertionError is thrown when none matches.
     */
    private static TextView tag(FactoryTestActivity screen, String name) {
        RecyclerView rcv = screen.findViewById(R.id.rcv);
        for (int i = 0; i < rcv.getChildCount(); i++) {
            TextView tag = rcv.getChildAt(i).findViewById(R.id.tv_tag);
            if (name.contentEquals(tag.getText())) return tag;
        }
        throw new AssertionError("no tag " + name);
    }

    private void tapTag(FactoryTestActivity screen, String name) {
        int before = backEnd.requests.size();
        tag(screen, name).performClick();
        // The wait ends on a new request, and the 900 ms idle lets the reply be handled and keeps
        // the next tap from counting as a quick repeat.
        assertTrue(name, Run.until(() -> backEnd.requests.size() > before, 5000));
        Run.idle(900);
    }

    private static String dialogText() {
        return ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.tv_loading_text)).getText().toString();
    }

    @Test
    public void manualTabSendsEachCommandForTheVehicle() throws Exception {
        FactoryTestActivity screen = open(0);
        screen.findViewById(R.id.tvScanCode).performClick();
        Screens.answerPermissions(true, android.Manifest.permission.CAMERA);
        Screens.scan(screen, "https://qr.example/car?number=100001");
        // Scanning a car URL triggers exactly one lookup, carrying the number from the URL as its
        // query.
        assertTrue(Run.until(() -> backEnd.requests.size() == 1, 5000));
        assertEquals("100001", backEnd.requests.get(0).getAsJsonObject("query").get("number").getAsString());
        Run.idle(900);

        String[] names = {"ACC开", "ACC关", "设防", "撤防", "开电池盒", "关电池盒", "开灯", "关灯",
                "后轮上锁", "后轮解锁", "重启", "寻车声音", "头盔锁开", "头盔锁关"};
        // The codes line up with the names. Paired actions share a code and differ in a param,
        // such as acc 1/0 or sw 1/0 checked below.
        int[] codes = {33, 33, 4, 4, 40, 40, 56, 56, 28, 28, 21, 14, 82, 82};
        for (String name : names) tapTag(screen, name);
        List<JsonObject> sent = backEnd.commandsFor(IMEI);
        assertEquals(names.length, sent.size());
        for (int i = 0; i < codes.length; i++) assertEquals(names[i], codes[i], sent.get(i).get("c").getAsInt());
        assertEquals(1, sent.get(0).getAsJsonObject("param").get("acc").getAsInt());
        assertEquals(0, sent.get(1).getAsJsonObject("param").get("acc").getAsInt());
        assertEquals("helmet open", 1, sent.get(12).getAsJsonObject("param").get("sw").getAsInt());
        assertEquals("helmet closed", 0, sent.get(13).getAsJsonObject("param").get("sw").getAsInt());

        tapTag(screen, "摄像头状态");
        // The camera-state reply from the back end is shown in tvCameraState.
        assertTrue(((TextView) screen.findViewById(R.id.tvCameraState)).getText().toString().contains("DetSimilar: 95"));

        backEnd.refusedCommands.add(56);
        tapTag(screen, "开灯");
        // Once code 56 is refused, the light command's dialog ends with its failure text.
        assertEquals("开灯失败", dialogText());

        // a vehicle the back end does not know: the last one found is forgotten, no command goes out
        ((EditText) screen.findViewById(R.id.etCarNumber)).setText("869999999999999");
        // Typing a 15-character number starts a lookup without any tap, and the test waits for its
        // failure text.
        assertTrue(Run.until(() -> "查询失败".equals(dialogText()), 5000));
        int requests = backEnd.requests.size();
        tag(screen, "ACC开").performClick();
        Run.idle(900);
        assertEquals("请先输入或扫描车辆", ShadowToast.getTextOfLatestToast());
        // An unchanged request count shows that no command went out after the failed lookup.
        assertEquals(requests, backEnd.requests.size());

        open(0);   // a second screen leaves this one's tab showing
        assertFalse(screen.getSupportFragmentManager().getFragments().get(0).isHidden());
    }

    @Test
    public void autoTabRunsTheNetworkAndBluetoothChain() {
        FactoryTestActivity screen = open(1);
        ((EditText) screen.findViewById(R.id.etCarNumber)).setText(IMEI);
        TextView bleState = screen.findViewById(R.id.tvBleState);
        // Typing the IMEI is enough to start the Bluetooth connection, and the test waits for the
        // connected text.
        assertTrue(Run.until(() -> "已连接".contentEquals(bleState.getText()), 5000));

        backEnd.refusedCommands.add(40);   // the network battery box fails; the chain goes on
        screen.findViewById(R.id.tvManual).performClick();
        screen.onBackPressed();
        // While the chain runs, back is refused with a toast and the screen does not finish.
        assertEquals("back blocked while running", "持续检测中，请不要退出或切换界面", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        AutoDetectFragment auto = (AutoDetectFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // One step fails, so the chain ends in STATE_END_ERR, allowed up to 20 s.
        assertTrue(Run.until(() -> auto.state == AutoDetectState.STATE_END_ERR, 20000));
        assertTrue(shows(screen.findViewById(R.id.amvNetOpen), R.id.llDetectSucc));
        assertTrue(shows(screen.findViewById(R.id.amvNetClose), R.id.llDetectSucc));
        assertTrue(shows(screen.findViewById(R.id.amvNetBatteryBoxOpen), R.id.llDetectAgain));
        assertTrue(shows(screen.findViewById(R.id.amvBleOpen), R.id.llDetectSucc));
        assertTrue(shows(screen.findViewById(R.id.amvBleClose), R.id.llDetectSucc));
        assertTrue(shows(screen.findViewById(R.id.amvBleBatteryBoxOpen), R.id.llDetectSucc));
        // The Bluetooth battery-box step opened the vehicle's saddle, and exactly two 0x27 frames
        // reached the vehicle.
        assertTrue(vehicle.saddleOpen);
        assertEquals(2, vehicle.received.stream().filter(f -> f[0] == 0x27).count());

        backEnd.refusedCommands.clear();   // retry runs that one step only
        int sent = backEnd.commandsFor(IMEI).size();
        screen.findViewById(R.id.amvNetBatteryBoxOpen).findViewById(R.id.llDetectAgain).performClick();
        assertTrue(Run.until(() -> shows(screen.findViewById(R.id.amvNetBatteryBoxOpen), R.id.llDetectSucc), 5000));
        // Retrying one step sends exactly one more command and turns that step's panel to success.
        assertEquals(sent + 1, backEnd.commandsFor(IMEI).size());

        backEnd.refusedCommands.add(33);   // a second run: ACC fails now, the battery box passes
        screen.findViewById(R.id.tvManual).performClick();
        assertTrue(Run.until(() -> auto.state == AutoDetectState.STATE_END_ERR, 20000));
        assertTrue(shows(screen.findViewById(R.id.amvNetOpen), R.id.llDetectAgain));
        assertTrue(shows(screen.findViewById(R.id.amvNetBatteryBoxOpen), R.id.llDetectSucc));

        long frames = vehicle.received.size();
        vehicle.drop();   // after the run: nothing is sent again, nothing redrawn
        Run.idle(2500);
        // The frame count stays the same after the run ends, and the earlier success panel is
        // still shown.
        assertEquals(frames, vehicle.received.size());
        assertTrue(shows(screen.findViewById(R.id.amvBleBatteryBoxOpen), R.id.llDetectSucc));
    }

    @Test
    public void stopHaltsTheChainAndAnExpiredTokenIsRenewed() {
        FactoryTestActivity screen = open(1);
        ((EditText) screen.findViewById(R.id.etCarNumber)).setText(IMEI);
        assertTrue(Run.until(() -> "已连接".contentEquals(((TextView) screen.findViewById(R.id.tvBleState)).getText()), 5000));
        AutoDetectFragment auto = (AutoDetectFragment) screen.getSupportFragmentManager().getFragments().get(0);

        screen.findViewById(R.id.tvManual).performClick();
        screen.findViewById(R.id.tvStop).performClick();
        Run.idle(3000);
        // Stop ends the chain in STATE_END, and the network close step, never reached, still shows
        // ready.
        assertEquals(AutoDetectState.STATE_END, auto.state);
        assertTrue(shows(screen.findViewById(R.id.amvNetClose), R.id.llReady));

        vehicle.token = new byte[]{9, 9, 9, 9};   // the vehicle no longer takes the server's token
        screen.findViewById(R.id.tvManual).performClick();
        assertTrue(Run.until(() -> auto.state == AutoDetectState.STATE_END_ERR, 20000));
        assertTrue(shows(screen.findViewById(R.id.amvBleOpen), R.id.llDetectAgain));
        // The failing Bluetooth step led to a /setToken request to the back end.
        assertTrue(backEnd.requests.stream().anyMatch(r -> r.get("path").getAsString().endsWith("/setToken")));
    }

    @Test
    public void withBluetoothOffTheBluetoothStepsFail() throws Exception {
        FactoryTestActivity screen = open(1);
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ((EditText) screen.findViewById(R.id.etCarNumber)).setText("86123456789");   // not 15: no lookup
        screen.findViewById(R.id.tvManual).performClick();
        // A number that is not 15 characters blocks the run with this toast.
        assertEquals("请输入正确的IMEI或扫描车辆二维码", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.etCarNumber)).setText(IMEI);
        screen.findViewById(R.id.etCarNumber).clearFocus();
        screen.findViewById(R.id.tvManual).performClick();
        AutoDetectFragment auto = (AutoDetectFragment) screen.getSupportFragmentManager().getFragments().get(0);
        assertTrue(Run.until(() -> auto.state == AutoDetectState.STATE_END_ERR, 10000));
        assertTrue(shows(screen.findViewById(R.id.amvBleOpen), R.id.llDetectFail));
        assertTrue(shows(screen.findViewById(R.id.amvBleBatteryBoxOpen), R.id.llDetectFail));
        // With the adapter off, both Bluetooth steps show the fail panel and a toast asks for a
        // Bluetooth connection.
        assertEquals("请确认设备已连接到蓝牙", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.tvNext).performClick();   // next vehicle: cleared, and the scanner is asked for
        assertEquals("", ((EditText) screen.findViewById(R.id.etCarNumber)).getText().toString());
        assertTrue(shows(screen.findViewById(R.id.amvNetOpen), R.id.llReady));
        Screens.answerPermissions(false, android.Manifest.permission.CAMERA);
        // The scanner asked for by tvNext needs the camera, and denying it gives the permission
        // toast.
        assertEquals("请打开相机权限", ShadowToast.getTextOfLatestToast());

        Run.idle(1000);
        screen.findViewById(R.id.tvScanCode).performClick();   // a vehicle code: its number is looked up
        Screens.answerPermissions(true, android.Manifest.permission.CAMERA);
        int before = backEnd.requests.size();
        Screens.scan(screen, "https://qr.example/car?number=100001");
        assertTrue(Run.until(() -> backEnd.requests.size() > before, 5000));
        // The lookup carries the number taken from the scanned URL.
        assertEquals("100001", backEnd.requests.get(before).getAsJsonObject("query").get("number").getAsString());
    }
}

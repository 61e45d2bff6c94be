/*
 * Drives BoxBindActivity and SpeedLimitActivity through their views against a StandInBackEnd. The
 * tests check what reaches the server and which text a toast or the loading dialog shows. Screens
 * are launched from a plain activity and picked up with Screens.startNext, and scans go through
 * Screens.answerPermissions followed by Screens.scan. Taps on the same screen are spaced about a
 * second apart because quick repeat taps count only once. tapAndWait is the shared step that turns
 * a tap into the dialog's final text.
 */
package com.dratalia.inspections.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.widget.EditText;
import android.widget.Switch;

import com.dratalia.inspections.R;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.ui.box_bind.BoxBindActivity;
import com.dratalia.inspections.ui.speed_limit.SpeedLimitActivity;
import com.dratalia.inspections.widget.loading_view.LoadingDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Run;
import standin.Screens;
import standin.StandInBackEnd;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BindAndSpeedLimitTest {
    private static final String IMEI = "861234567890123";
    private StandInBackEnd backEnd;
    private Application app;
    private android.app.Activity page;

    @Before
    public void setUp() throws Exception {
        backEnd = new StandInBackEnd();
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, backEnd.url());
        app = RuntimeEnvironment.getApplication();
        page = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    /** Taps the button, waits for the dialog's answer and gives its text. */
    private String tapAndWait(android.app.Activity screen, int button) {
        // Without this idle a tap soon after the previous one would be dropped by the repeat-tap
        // guard.
        Run.idle(1000);   // past the no-fast-click guard
        // The request count is taken first so the wait only ends after this tap's request.
        int before = backEnd.requests.size();
        screen.findViewById(button).performClick();
        // The dialog is taken right after the click, while it is still the latest one shown.
        LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
        // The wait also needs the dialog closed, so its text is read only after the answer has
        // replaced the loading message.
        assertTrue(Run.until(() -> backEnd.requests.size() > before && !dialog.isShowing(), 5000));
        return ((android.widget.TextView) dialog.findViewById(R.id.tv_loading_text)).getText().toString();
    }

    @Test
    public void bindsAndUnbindsBoxesAndControllers() throws Exception {
        // The stored phone number is what the bind request sends as authInfo.opManId, as checked
        // below.
        app.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putString("user_phone_num", "13812345678").commit();
        BoxBindActivity.start(page);
        BoxBindActivity screen = Screens.startNext(BoxBindActivity.class);

        screen.findViewById(R.id.btnBind).performClick();
        // Binding before any scan only shows a toast.
        assertEquals("请先扫描设备", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.ivScanCar).performClick();
        Screens.answerPermissions(true, Manifest.permission.CAMERA);
        // A car URL with an empty carId leaves the car field empty.
        Screens.scan(screen, "https://qr.example/car?carId=");   // no number: nothing shown
        assertEquals("", ((EditText) screen.findViewById(R.id.etCarNum)).getText().toString());
        Run.idle(1000);
        screen.findViewById(R.id.ivScanCar).performClick();
        Screens.answerPermissions(true, Manifest.permission.CAMERA);
        Screens.scan(screen, "https://qr.example/car?carId=100001");
        Run.idle(1000);
        screen.findViewById(R.id.ivScanBox).performClick();
        Screens.answerPermissions(true, Manifest.permission.CAMERA);
        // From a box code such as "IMEI:… SN:77" only the IMEI goes into the box field.
        Screens.scan(screen, "IMEI:" + IMEI + " SN:77");
        assertEquals("100001", ((EditText) screen.findViewById(R.id.etCarNum)).getText().toString());
        assertEquals(IMEI, ((EditText) screen.findViewById(R.id.etBoxNum)).getText().toString());

        // With the default selection a box is bound, and the back end records carId → IMEI in
        // boxBindings.
        assertEquals("绑定成功", tapAndWait(screen, R.id.btnBind));
        assertEquals(IMEI, backEnd.boxBindings.get("100001"));
        JsonObject sent = backEnd.requests.get(backEnd.requests.size() - 1).getAsJsonObject("body");
        assertEquals("13812345678", sent.getAsJsonObject("authInfo").get("opManId").getAsString());
        assertEquals("解绑成功", tapAndWait(screen, R.id.btnUnBind));
        assertNull(backEnd.boxBindings.get("100001"));
        // Unbinding an already unbound box shows the server's own error message.
        assertEquals("server's err.message", "盒子未绑定该车辆", tapAndWait(screen, R.id.btnUnBind));

        // The car option binds a controller under "100001/1", and the battery option uses
        // "100001/2".
        screen.findViewById(R.id.radioBtnCar).performClick();
        assertEquals("绑定成功", tapAndWait(screen, R.id.btnBind));
        assertEquals(IMEI, backEnd.controllerBindings.get("100001/1"));
        screen.findViewById(R.id.radioBtnBattery).performClick();
        // For the battery option the unbind comes before any bind, so the server's "not bound"
        // prompt is shown.
        assertEquals("server's prompt", "中控未绑定该车辆", tapAndWait(screen, R.id.btnUnBind));
        assertEquals("绑定成功", tapAndWait(screen, R.id.btnBind));
        assertEquals(IMEI, backEnd.controllerBindings.get("100001/2"));
    }

    @Test
    public void setsTheSpeedLimitAndTheOverSpeedSwitch() throws Exception {
        SpeedLimitActivity.start(page);
        SpeedLimitActivity screen = Screens.startNext(SpeedLimitActivity.class);
        ((EditText) screen.findViewById(R.id.etSpeed)).setText("25");
        screen.findViewById(R.id.btnSetSpeed).performClick();
        // Setting a speed with no vehicle gives a toast and sends nothing to the back end.
        assertEquals("no vehicle", "请输入正确的IMEI", ShadowToast.getTextOfLatestToast());
        assertTrue(backEnd.requests.isEmpty());

        screen.findViewById(R.id.ivScanCar).performClick();
        Screens.answerPermissions(true, Manifest.permission.CAMERA);
        Screens.scan(screen, "carId:" + IMEI);   // a vehicle code without '='
        Run.idle(1000);
        screen.findViewById(R.id.ivScanCar).performClick();
        Screens.answerPermissions(true, Manifest.permission.CAMERA);
        Screens.scan(screen, "IMEI:" + IMEI + " V2");
        // Both scans carry the same IMEI, and the field ends up holding it without any prefix or
        // suffix.
        assertEquals(IMEI, ((EditText) screen.findViewById(R.id.etCarNum)).getText().toString());

        assertEquals("请求成功", tapAndWait(screen, R.id.btnSetSpeed));
        Switch overSpeed = screen.findViewById(R.id.switchBtn);
        overSpeed.setChecked(true);
        // Each switch change sends its own command with no button tap, which makes 2 commands and
        // then 3.
        assertTrue(Run.until(() -> backEnd.commandsFor(IMEI).size() == 2, 5000));
        overSpeed.setChecked(false);
        assertTrue(Run.until(() -> backEnd.commandsFor(IMEI).size() == 3, 5000));
        List<JsonObject> cmds = backEnd.commandsFor(IMEI);
        // The speed command has c 45 with param.speed 25, and the switch commands have c 32 with
        // isOverSpeedOn 1, then 0.
        assertEquals(45, cmds.get(0).get("c").getAsInt());
        assertEquals(25, cmds.get(0).getAsJsonObject("param").get("speed").getAsInt());
        assertEquals(32, cmds.get(1).get("c").getAsInt());
        assertEquals(1, cmds.get(1).getAsJsonObject("param").get("isOverSpeedOn").getAsInt());
        assertEquals(0, cmds.get(2).getAsJsonObject("param").get("isOverSpeedOn").getAsInt());
    }

    @Test
    public void aTypedVehicleNeedsFifteenCharactersAndQuickTapsCountOnce() {
        SpeedLimitActivity.start(page);
        SpeedLimitActivity screen = Screens.startNext(SpeedLimitActivity.class);
        ((EditText) screen.findViewById(R.id.etSpeed)).setText("20");
        ((EditText) screen.findViewById(R.id.etCarNum)).setText("86123456789012");
        screen.findViewById(R.id.btnSetSpeed).performClick();
        assertEquals("请输入正确的IMEI", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.etCarNum)).setText(IMEI);
        Run.idle(1000);
        screen.findViewById(R.id.btnSetSpeed).performClick();
        // Two back-to-back taps must send one command. The extra idle afterwards makes sure no
        // late second command arrives.
        screen.findViewById(R.id.btnSetSpeed).performClick();
        assertTrue(Run.until(() -> backEnd.commandsFor(IMEI).size() == 1, 5000));
        Run.idle(500);
        assertEquals(1, backEnd.commandsFor(IMEI).size());

        ((EditText) screen.findViewById(R.id.etCarNum)).setText("");   // cleared: no vehicle again
        Run.idle(1000);
        // The toast record is reset so the check reads this tap's toast, not the identical earlier
        // one.
        ShadowToast.reset();
        screen.findViewById(R.id.btnSetSpeed).performClick();
        assertEquals("请输入正确的IMEI", ShadowToast.getTextOfLatestToast());
        Run.idle(500);
        assertEquals(1, backEnd.commandsFor(IMEI).size());
    }

    @Test
    public void aRefusedCameraShowsItsToast() {
        BoxBindActivity.start(page);
        BoxBindActivity screen = Screens.startNext(BoxBindActivity.class);
        screen.findViewById(R.id.ivScanCar).performClick();
        // Denying the camera shows the camera-permission toast.
        Screens.answerPermissions(false, Manifest.permission.CAMERA);
        assertEquals("请打开相机权限", ShadowToast.getTextOfLatestToast());
    }
}

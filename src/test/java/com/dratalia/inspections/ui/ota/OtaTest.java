/*
 * Robolectric tests drive OTAActivity against StandInOss, which serves firmware files from a
 * temporary folder, and StandInVehicle, which records the frames and the image it receives. setUp
 * points OSS at StandInOss through a system property and makes a vehicle that reports version
 * 8.11.70. Each transfer test calls the helpers in a fixed order. image writes a firmware file,
 * connect opens the screen and waits for the vehicle's version, choose lists the folder and clicks
 * one file, and upload starts the transfer. The tests then check the vehicle's frames, its
 * otaImage and the latest toast.
 */
package com.dratalia.inspections.ui.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.CrcUtil;
import com.dratalia.inspections.Utils.OssUtil;
import com.dratalia.inspections.Utils.ToastUtil;
import com.dratalia.inspections.net.RetrofitUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.Run;
import standin.StandInOss;
import standin.StandInVehicle;

/**
 * choose clicks only rows that the RecyclerView has laid out as children, so a taller screen puts
 * more file rows within reach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")   // a phone's height, so the file list has room
public class OtaTest {
    private static final String IMEI = "861234567890123";
    /**
     * The rule gives each test a new folder and deletes it afterwards, so firmware written by one
     * test never shows up in another test's file list.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInOss oss;
    private StandInVehicle vehicle;
    private Activity page;
    /**
     * connect types "ebike" as the OSS path, so the files written into this subfolder are the ones
     * the screen lists.
     */
    private File firmware;
    /**
     * This keeps the controller of the last opened screen, so a test can drive that same screen
     * through pause, stop and destroy.
     */
    private org.robolectric.android.controller.ActivityController<OTAActivity> shown;

    @Before
    public void setUp() throws Exception {
        oss = StandInOss.get();
        System.setProperty(OssUtil.ENDPOINT_SETTING, oss.endpoint());
        // The port is 1 on loopback, where nothing listens, so any back-end call the screen makes
        // fails locally.
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, "http://127.0.0.1:1/");
        // This is set in every test because the temporary folder is new each time.
        oss.root = folder.getRoot();
        firmware = folder.newFolder("ebike");
        StandInVehicle.bluetoothOn();
        vehicle = new StandInVehicle(IMEI);
        // Together these give 8.11.70, the version that connect waits to see by default; tests
        // change gpsMicro or gpsMajor before reconnecting to get other versions.
        vehicle.gpsMajor = 8;
        vehicle.gpsMinor = 11;
        vehicle.gpsMicro = 70;
        vehicle.defend = true;
        vehicle.token = new byte[0];   // the OTA screen sends no token: a vehicle without one takes that
        java.lang.reflect.Field kept = com.cyvivan.sdk.DrataliaBleApiClient.class.getDeclaredField("defaultToken");
        kept.setAccessible(true);
        kept.set(null, new byte[0]);   // no token left over from another screen of this process
        // OTAActivity.start needs a calling activity, so a plain one is built to play that part.
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A firmware file for the OSS folder: its name carries its version and (unless told otherwise) its CRC. */
    private byte[] image(String version, int size, boolean rightCrc) throws IOException {
        byte[] bytes = new byte[size];
        // The generator is seeded with the size, so two files of the same size get the same
        // content.
        new Random(size).nextBytes(bytes);
        // For a wrong CRC the name carries the real CRC16 XMODEM plus one, so the number in the
        // name no longer matches the content.
        int crc = CrcUtil.CRC16_XMODEM(bytes) + (rightCrc ? 0 : 1);
        // The name has the form app_<version>_<crc>.bin; choose picks a file by its app_<version>
        // prefix.
        Files.write(new File(firmware, "app_" + version + "_" + crc + ".bin").toPath(), bytes);
        return bytes;
    }

    private OTAActivity connect(boolean yunwei) {
        return connect(yunwei, "8.11.70");
    }

    /** Opens the screen, types the IMEI and the OSS folder, connects and waits for the version. */
    private OTAActivity connect(boolean yunwei, String version) {
        // If an earlier connect left the link up, it is dropped and given 500 ms, so the new
        // screen makes its own connection.
        if (vehicle.isConnected()) {
            vehicle.drop();
            Run.idle(500);
        }
        OTAActivity.start(page, yunwei);
        // start only records an intent; the test takes it from the shadow application and builds
        // the activity, and setup runs it up to resumed.
        shown = Robolectric.buildActivity(OTAActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        OTAActivity screen = shown.get();
        ((EditText) screen.findViewById(R.id.etCarNum)).setText(IMEI);
        ((EditText) screen.findViewById(R.id.etBucketName)).setText("fw-bucket");
        ((EditText) screen.findViewById(R.id.etPath)).setText("ebike");
        screen.findViewById(R.id.tvSearch).performClick();
        // The test polls for up to 5 s until tvVersion equals the expected version, so connect
        // returns only after the vehicle has answered.
        assertTrue(Run.until(() -> version.contentEquals(((TextView) screen.findViewById(R.id.tvVersion)).getText()), 5000));
        return screen;
    }

    private void choose(OTAActivity screen, String name) {
        Run.idle(900);
        screen.findViewById(R.id.tvGetFileList).performClick();
        RecyclerView rcv = screen.findViewById(R.id.rcv);
        // The test waits until the adapter has items and rows are laid out; the file list can take
        // up to 10 s.
        assertTrue(Run.until(() -> rcv.getAdapter().getItemCount() > 0 && rcv.getChildCount() > 0, 10000));
        for (int i = 0; i < rcv.getChildCount(); i++) {
            if (((TextView) rcv.getChildAt(i).findViewById(R.id.tv_tag)).getText().toString().startsWith(name)) {
                rcv.getChildAt(i).findViewById(R.id.llContent).performClick();
                return;
            }
        }
        // A name that matches no laid-out row fails the test here, rather than the test uploading
        // nothing.
        throw new AssertionError("no file " + name);
    }

    private void upload(OTAActivity screen) {
        Run.idle(900);
        screen.findViewById(R.id.tvUpload).performClick();
    }

    @Test
    public void upgradesTheVehicleWithAFileFromOss() throws Exception {
        byte[] bytes = image("8.11.71", 1000, true);
        OTAActivity screen = connect(false);
        choose(screen, "app_8.11.71");
        upload(screen);
        assertTrue(Run.until(() -> vehicle.otaImage != null, 20000));
        assertArrayEquals(bytes, vehicle.otaImage);
        assertEquals("8.11.71", vehicle.otaVersion);
        // 1000 bytes split as 4 × 232 = 928 plus a last packet of 72, which gives 5 frames
        // starting with 0x61.
        assertEquals(5, vehicle.received.stream().filter(f -> f[0] == 0x61).count());   // 1000 bytes in 232-byte packets
        assertTrue(Run.until(() -> "升级成功".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // This counts the .bin downloads StandInOss has served so far; the second upgrade must not
        // add any.
        int downloads = (int) oss.requests.stream().filter(r -> r.contains(".bin")).count();
        // otaImage is cleared so that the wait below sees only the second transfer's image.
        vehicle.otaImage = null;
        OTAActivity again = connect(false);
        choose(again, "app_8.11.71");
        upload(again);   // the downloaded file is reused
        assertTrue(Run.until(() -> vehicle.otaImage != null, 20000));
        assertEquals(downloads, oss.requests.stream().filter(r -> r.contains(".bin")).count());
    }

    @Test
    public void aFileIsRefusedForItsCrcOrItsHardwareVersion() throws Exception {
        // The first file has a wrong CRC, and the second has major version 9 while the vehicle
        // reports 8.
        image("8.11.72", 300, false);
        image("9.11.72", 300, true);
        Files.write(new File(firmware, "app_8.11.77.bin").toPath(), new byte[300]);   // no CRC in its name
        OTAActivity screen = connect(false);
        choose(screen, "app_8.11.72");
        upload(screen);
        assertTrue(Run.until(() -> "文件不完整".equals(ShadowToast.getTextOfLatestToast()), 5000));
        choose(screen, "app_9.11.72");
        upload(screen);
        assertTrue(Run.until(() -> "硬件版本号与文件版本号不一致".equals(ShadowToast.getTextOfLatestToast()), 5000));
        choose(screen, "app_8.11.77");
        upload(screen);
        assertTrue(Run.until(() -> "文件不完整".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // No frame starting with 0x60 reached the vehicle, so none of the three refused files got
        // past the screen's own checks.
        assertEquals(0, vehicle.received.stream().filter(f -> f[0] == 0x60).count());
    }

    @Test
    public void cancelEndsWithMinusOneAndALostLinkResumesAtItsPacket() throws Exception {
        // 232 × 40 = 9280 bytes gives 40 packets, which is long enough to cancel or drop the link
        // partway through.
        byte[] bytes = image("8.11.73", 232 * 40, true);
        OTAActivity screen = connect(false);
        choose(screen, "app_8.11.73");
        upload(screen);
        // At least 3 packets must have arrived, so the cancel lands in the middle of a transfer.
        assertTrue(Run.until(() -> vehicle.received.stream().filter(f -> f[0] == 0x61).count() >= 3, 10000));
        screen.findViewById(R.id.tvCancel).performClick();
        assertTrue(Run.until(() -> vehicle.otaCancelled, 5000));
        assertTrue(Run.until(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()), 5000));

        upload(screen);   // begins anew, and the link drops halfway
        // The test waits for 10 packets and for otaCancelled to read false again, so it is sure
        // the new transfer is running.
        assertTrue(Run.until(() -> vehicle.received.stream().filter(f -> f[0] == 0x61).count() >= 10 && !vehicle.otaCancelled, 10000));
        vehicle.drop();
        assertTrue(Run.until(() -> "升级失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        Run.idle(900);
        screen.findViewById(R.id.tvSearch).performClick();
        assertTrue(Run.until(() -> "已连接".contentEquals(((TextView) screen.findViewById(R.id.tvBleState)).getText()), 5000));
        // The frames are cleared so that the counts below cover only the resumed transfer.
        vehicle.received.clear();
        upload(screen);   // within 30 s: no new begin, the packets go on from where they stopped
        assertTrue(Run.until(() -> vehicle.otaImage != null, 20000));
        assertArrayEquals(bytes, vehicle.otaImage);
        assertEquals(0, vehicle.received.stream().filter(f -> f[0] == 0x60).count());
        // Fewer than 40 packet frames means the transfer did not start from the first packet.
        assertTrue(vehicle.received.stream().filter(f -> f[0] == 0x61).count() < 40);
    }

    @Test
    public void leavingDuringATransferEndsItsWorker() throws Exception {
        image("8.11.74", 232 * 40, true);
        OTAActivity screen = connect(false);
        choose(screen, "app_8.11.74");
        upload(screen);
        assertTrue(Run.until(() -> vehicle.received.stream().filter(f -> f[0] == 0x61).count() >= 3, 10000));
        java.lang.reflect.Field field = OTAActivity.class.getDeclaredField("mThread");
        field.setAccessible(true);
        // The worker is read before destroy, so the test still holds the thread after the screen
        // is gone and can check that it ends within 5 s.
        Thread worker = (Thread) field.get(screen);
        shown.pause().stop().destroy();
        assertTrue(Run.until(() -> !worker.isAlive(), 5000));
    }

    @Test
    public void yunweiPicksTheNewestMatchingFile() throws Exception {
        image("8.11.71", 200, true);
        image("8.11.75", 200, true);
        image("8.18.90", 200, true);   // another tail: not for this vehicle
        Files.write(new File(firmware, "notes").toPath(), new byte[]{1});   // no firmware at all
        OTAActivity screen = connect(true);
        TextView msg = screen.findViewById(R.id.tvMsg);
        // Of the files matching 8.11, version 75 is newer than 71, so the message names 8.11.75.
        assertTrue(Run.until(() -> msg.getText().toString().contains("8.11.75"), 10000));

        // With 8.11.75 deleted and the vehicle now at 8.11.71, the newest matching file equals the
        // vehicle's own version.
        for (File f : firmware.listFiles()) if (f.getName().contains("8.11.75")) assertTrue(f.delete());
        vehicle.gpsMicro = 71;
        OTAActivity latest = connect(true, "8.11.71");
        TextView latestMsg = latest.findViewById(R.id.tvMsg);
        assertTrue(Run.until(() -> "该设备已经是最新版本了。".contentEquals(latestMsg.getText()), 10000));

        // A micro version of 60 and then a major version of 9 each produce a toast instead of a
        // message.
        vehicle.gpsMicro = 60;
        connect(true, "8.11.60");
        assertTrue(Run.until(() -> "该设备版本过低，暂不支持蓝牙升级".equals(ShadowToast.getTextOfLatestToast()), 5000));

        vehicle.gpsMajor = 9;
        connect(true, "9.11.60");
        assertTrue(Run.until(() -> "暂不支持蓝牙升级".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void theDownloadLoadingHidesItselfAfterTheListLoading() {
        ToastUtil loading = new ToastUtil();
        loading.showLoading(page, "正在获取oss内容");
        List<Object> told = new ArrayList<>();
        // The second loading is shown on the same ToastUtil while the first is still up, and it
        // has a listener.
        loading.showLoading(page, "正在下载", told::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ToastUtil.DELAY_10_SEC));
        // After DELAY_10_SEC of main-looper time, the listener has been called once and the latest
        // dialog is hidden.
        assertEquals(1, told.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

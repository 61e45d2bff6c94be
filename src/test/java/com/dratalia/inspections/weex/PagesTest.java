/*
 * Robolectric tests of Weex pages hosted by WXBaseActivity and of the modules those pages call.
 * setUp points RetrofitUtil, the YybUrlParser host and the WXJSFileManager update URL at
 * StandInBackEnd and StandInBundles, and tearDown points them back at an unused loopback port.
 * Tests reach a page's WXSDKInstance by reflection and call module methods by name. The answers
 * come back through Answers in arrival order, and tests check them by position. Tests also check
 * started intents, toasts, fired events, dialogs, requests the back end saw, and the state of the
 * map component.
 */
package com.dratalia.inspections.weex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.dratalia.inspections.Utils.LocationUtil;
import com.dratalia.inspections.Utils.XCAnalytics;
import com.dratalia.inspections.Utils.updater.YybUrlParser;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.ui.ota.OTAActivity;
import com.dratalia.inspections.ui.speed_limit.SpeedLimitActivity;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.component.WXComponent;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.App;
import standin.Run;
import standin.Screens;
import standin.StandInBackEnd;
import standin.StandInBundles;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * This is the home page's router; the launcher's intent carries it as "router", and its bundle
     * file is named XC_<router>_<stamp>.js.
     */
    private static final String HOME = "qit.xiaoanTech.com'&~toolChoose'&~toolChoose$$1.0.0";
    private StandInBackEnd backEnd;
    private StandInBundles bundles;

    /** What a page's callback was given. */
    private static final class Answers implements JSCallback {
        final List<Object> got = new java.util.concurrent.CopyOnWriteArrayList<>();   // back-end answers come on OkHttp's threads

        /**
         * invoke and invokeAndKeepAlive both append to got, so tests count answers without caring
         * which of the two a module used.
         */
        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new back end is made for each test and stopped in tearDown.
        backEnd = new StandInBackEnd();
        bundles = StandInBundles.get();
        // Tests write bundle files into this new temporary folder, which StandInBundles serves
        // behind updateUrl.
        bundles.root = Files.createTempDirectory("bundles").toFile();
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, backEnd.url());
        System.setProperty(YybUrlParser.APP_INFO_HOST_SETTING, backEnd.url().replaceAll("/$", ""));
        System.setProperty(WXJSFileManager.UPDATE_URL_SETTING, bundles.updateUrl());
        // inFactory is static, so every test starts outside a depot unless it sets the flag
        // itself.
        LocationUtil.inFactory = false;
    }

    @After
    public void tearDown() {
        backEnd.stop();
        // System properties outlive the test class, so they are set back to loopback port 1 and
        // later tests never reach this test's stopped back end.
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, "http://127.0.0.1:1/");
        System.setProperty(YybUrlParser.APP_INFO_HOST_SETTING, "http://127.0.0.1:1");
        System.setProperty(WXJSFileManager.UPDATE_URL_SETTING, "http://127.0.0.1:1/jsFiles/");
    }

    private static WXSDKInstance instance(Activity page) throws Exception {
        // mWXSDKInstance is private, so reflection hands over the instance; because the field is
        // looked up on WXBaseActivity, this works for any page built on it.
        Field field = WXBaseActivity.class.getDeclaredField("mWXSDKInstance");
        field.setAccessible(true);
        return (WXSDKInstance) field.get(page);
    }

    private WXBaseActivity home() throws Exception {
        // App.launch starts the launcher and nextPage builds the page it opened; the home page
        // goes on only once the three permissions are granted.
        WXBaseActivity home = App.nextPage(App.launch());
        Screens.answerPermissions(true, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        return home;
    }

    @Test
    public void theLauncherOpensTheHomePageWhichChecksForUpdatesAndTheDepot() throws Exception {
        WXBaseActivity home = home();
        assertEquals(HOME, home.getIntent().getStringExtra("router"));
        assertTrue(home.getIntent().getStringExtra("url").endsWith("XC_" + HOME + "_1700000000.js"));
        // The test waits up to 5 s for a request whose path ends in mapp_info, which shows the
        // home page has asked the back end.
        assertTrue(Run.until(() -> backEnd.requests.stream().anyMatch(r -> r.get("path").getAsString().endsWith("mapp_info")), 5000));
        assertNotNull("registered modules answer the page", instance(home).getModule("event"));

    }

    @Test
    public void withThePermissionsRefusedTheHomePageSaysSo() throws Exception {
        // The same launch as home(), but with every permission refused.
        Activity refused = App.nextPage(App.launch());
        Screens.answerPermissions(false, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(ShadowToast.showedToast("请前往设置打开存储和定位权限"));
        assertTrue(refused.getIntent().getStringExtra("url").contains("toolChoose"));
    }

    @Test
    public void pagesOpenFromALocalBundleOrAfterTheirDownload() throws Exception {
        WXBaseActivity home = home();
        WXSDKInstance page = instance(home);
        // The arguments after the method name are passed to openURL: router, JSON data and three
        // flags, all false here.
        page.callModuleMethod("event", "openURL", HOME, "{}", false, false, false);
        Intent local = shadowOf(home).getNextStartedActivity();
        assertTrue("a local bundle opens at once", local.getStringExtra("url").startsWith("file://assets/jsFile/"));

        String count = "qit.xiaoanTech.com'&~count'&~count$$1.0.0";
        // There are two bundles for the count page, stamped 100 and 200; only the newer one should
        // open.
        Files.write(new File(bundles.root, "XC_" + count + "_1700000100.js").toPath(), "// count".getBytes());
        Files.write(new File(bundles.root, "XC_" + count + "_1700000200.js").toPath(), "// count".getBytes());
        // Here the second flag is true, and the assertion below shows it finishes the calling
        // page.
        page.callModuleMethod("event", "openURL", count, "{\"a\":1}", false, true, false);
        Intent[] next = new Intent[1];
        // The download runs asynchronously, so the test polls and skips any started intent that
        // has no url.
        assertTrue(Run.until(() -> {
            Intent i = shadowOf(home).getNextStartedActivity();
            if (i != null && i.getStringExtra("url") != null) next[0] = i;
            return next[0] != null;
        }, 5000));
        Intent fetched = next[0];
        assertTrue("the newest bundle", fetched.getStringExtra("url").endsWith("_1700000200.js"));
        assertTrue("shouldFinish closes the caller", Run.until(home::isFinishing, 5000));
        // After the download, WXJSFileManager indexes the count page to the newest file.
        assertTrue("downloaded and indexed", Run.until(() -> WXJSFileManager.getInstance().getFilePathWithPage(count) != null, 5000));
        assertTrue(WXJSFileManager.getInstance().getFilePathWithPage(count).endsWith("_1700000200.js"));

        WXBaseActivity opened = Robolectric.buildActivity(WXBaseActivity.class, fetched).setup().get();
        instance(opened).callModuleMethod("event", "back");
        assertTrue(opened.isFinishing());
        // A router that has no bundle locally or on the server starts no activity.
        assertNull("no bundle anywhere: nothing opens", openAndWait(instance(opened), "nothing$$1.0.0"));
    }

    /**
     * The page is opened with empty data and all flags false; after 1 s of idling, the next
     * activity its context started is returned, or null if none.
     */
    private Intent openAndWait(WXSDKInstance page, String router) {
        page.callModuleMethod("event", "openURL", router, "", false, false, false);
        Run.idle(1000);
        return shadowOf((Activity) page.getContext()).getNextStartedActivity();
    }

    @Test
    public void nativeScreensOpenOnlyInsideADepot() throws Exception {
        WXSDKInstance page = instance(home());
        Activity activity = (Activity) page.getContext();
        // Activities started during the home page's setup are cleared, so the null check below
        // concerns only goToSpeedLimit.
        shadowOf(activity).clearNextStartedActivities();
        page.callModuleMethod("event", "goToSpeedLimit");
        assertEquals("请在车厂内使用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        LocationUtil.inFactory = true;
        page.callModuleMethod("event", "goToSpeedLimit");
        assertEquals(SpeedLimitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The true argument reaches OTAActivity as its isYunwei extra.
        page.callModuleMethod("event", "goToOta", true);
        Intent ota = shadowOf(activity).getNextStartedActivity();
        assertEquals(OTAActivity.class.getName(), ota.getComponent().getClassName());
        assertTrue(ota.getBooleanExtra("isYunwei", false));
        page.callModuleMethod("event", "openBluetoothSetting");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageEventsReachThePage() throws Exception {
        // The "data" extra {"site":"A"} is expected to become a render option of the page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXBaseActivity.class)
                .putExtra("router", "cabinet").putExtra("url", "file://x/XC_electricCabinetInspection$$1.0.0_1.js")
                .putExtra("data", "{\"site\":\"A\"}");
        WXBaseActivity page = Robolectric.buildActivity(WXBaseActivity.class, intent).setup().get();
        // This gives the page time to render before its instance is read.
        Run.idle(1200);
        WXSDKInstance instance = instance(page);
        assertEquals("A", instance.getRenderOptions().get("site"));
        // System broadcasts about connectivity and Bluetooth should reach the page as the events
        // checked below.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        Run.idle(100);
        List<String> names = new ArrayList<>();
        for (WXSDKInstance.FiredEvent e : instance.getFiredEvents()) names.add(e.name);
        assertTrue(names.toString(), names.contains("viewWillAppear"));
        assertTrue(names.contains("NetWorkChangeNotification"));
        assertTrue(names.contains("BluetoothDidUpdateState"));

        // This copies the intent but points it at the count page's bundle, where the back key
        // fires androidback and leaves the page open.
        Intent counting = new Intent(intent).putExtra("url", "file://x/XC_qit.xiaoanTech.com'&~count'&~count$$1.0.0_1.js");
        WXBaseActivity count = Robolectric.buildActivity(WXBaseActivity.class, counting).setup().get();
        count.onBackPressed();
        assertTrue(instance(count).getFiredEvents().stream().anyMatch(e -> e.name.equals("androidback")));
        assertTrue(!count.isFinishing());
    }

    @Test
    public void theModulesAnswerThePage() throws Exception {
        WXSDKInstance page = instance(home());
        Answers answers = new Answers();
        // A value stored with setUserPhoneNum comes back unchanged from getUserPhone as answer 0.
        page.callModuleMethod("localData", "setUserPhoneNum", "13900000000");
        page.callModuleMethod("localData", "getUserPhone", answers);
        assertEquals("13900000000", answers.got.get(0));

        // The key is given as hex; encrypting (answer 1) and then decrypting with the same key
        // (answer 2) must return the original hex text.
        page.callModuleMethod("crypto", "aesEn", "00112233445566778899aabbccddeeff", "000102030405060708090a0b0c0d0e0f", answers);
        String cipher = (String) answers.got.get(1);
        page.callModuleMethod("crypto", "aesDe", cipher, "000102030405060708090a0b0c0d0e0f", answers);
        assertEquals("00112233445566778899aabbccddeeff", answers.got.get(2));
        // A three-character text with a one-byte key gives an empty string as the answer, not an
        // exception.
        page.callModuleMethod("crypto", "aesEn", "abc", "00", answers);
        assertEquals("bad input", "", answers.got.get(3));

        // A one-connection server on a free loopback port adds one to each byte it reads and sends
        // the bytes back.
        try (ServerSocket echo = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] got = new byte[3];
                    int n = in.read(got);
                    OutputStream out = s.getOutputStream();
                    for (int i = 0; i < n; i++) got[i]++;
                    out.write(got, 0, n);
                    out.flush();
                    // The server holds the socket open for 500 ms after writing, so the module can
                    // read the reply before the peer closes.
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            });
            server.start();
            // "010203" is sent as the bytes 1, 2, 3; the server returns 2, 3, 4, so answer 4 must
            // contain "020304".
            page.callModuleMethod("socket", "connect", "010203", "127.0.0.1", String.valueOf(echo.getLocalPort()), answers);
            assertTrue(Run.until(() -> answers.got.size() == 5, 5000));
        }
        assertTrue(answers.got.get(4).toString(), answers.got.get(4).toString().contains("020304"));

        // A GET with one extra header; the back end's depot list answers with text containing
        // 22.5.
        page.callModuleMethod("http", "httpRequest", backEnd.url() + "basecamp/v1/depot/list", "{\"method\":\"GET\",\"header\":[\"X-Page: home\"]}", answers);
        assertTrue(Run.until(() -> answers.got.size() == 6, 5000));
        assertTrue(answers.got.get(5).toString(), answers.got.get(5).toString().contains("22.5"));
        // The method is given in lower case with a data object; the back end logs the body, whose
        // type is "x".
        page.callModuleMethod("http", "httpRequest", backEnd.url() + "basecamp/v1/logger", "{\"method\":\"post\",\"data\":{\"type\":\"x\"}}", answers);
        assertTrue(Run.until(() -> !backEnd.logs.isEmpty(), 5000));
        assertEquals("x", backEnd.logs.get(0).get("type").getAsString());

        // showToast shows its text in a ProgressDialog for 2 seconds; after 2100 ms of idling, the
        // dialog must be gone.
        page.callModuleMethod("toast", "showToast", "完成", 2);
        Run.idle(100);
        android.app.ProgressDialog shown = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("完成", shadowOf(shown).getMessage());
        Run.idle(2100);
        assertTrue("hidden after its seconds", !shown.isShowing());
    }

    @Test
    public void umengEventsAndTheMapComponent() throws Exception {
        WXSDKInstance page = instance(home());
        // The recorded events are cleared, so the two calls below are events 0 and 1.
        MobclickAgent.getEvents().clear();
        XCAnalytics.JSFileEvent(XCAnalytics.XCJSFileOperationType.XC_JSFile_NeedUpdate, "count", "no pre");
        page.callModuleMethod("analysis", "statBleConnectTime", 1500L);
        assertEquals("XC_JSFile_NeedUpdate", MobclickAgent.getEvents().get(0).id);
        // The duration passed as 1500L is recorded as the text "1500".
        assertEquals("1500", ((Map<?, ?>) MobclickAgent.getEvents().get(1).value).get("duration"));

        // The "map" component's host view is a MapView, and its AMap is checked after each call.
        WXComponent map = page.createComponent("map");
        AMap amap = ((MapView) map.getHostView()).getMap();
        com.dratalia.inspections.weex.Component.WXMapViewComponent view = (com.dratalia.inspections.weex.Component.WXMapViewComponent) map;
        // Placing a detail point adds one marker and sets the zoom level to 19.
        view.setDetailPointAnnotationWithLatAndLng(30.1f, 120.1f);
        assertEquals(1, amap.getMarkers().size());
        assertEquals(19f, amap.getZoomLevel(), 0);
        view.setPointAnnotationWithLatAndLng(91f, 120f);   // out of range: ignored
        assertEquals(30.1, amap.getMarkers().get(0).getPosition().latitude, 1e-4);
        view.setMapZoomLevel(12);
        assertEquals(12f, amap.getZoomLevel(), 0);
        view.setCircleWithLatAndLng(30.1f, 120.1f);
        view.setCircleWithLatAndLng(30.2f, 120.2f);   // the one circle moves
        assertEquals(1, amap.getCircles().size());
        assertEquals(30.2, amap.getCircles().get(0).getCenter().latitude, 1e-4);
        // The circle's radius is 80.
        assertEquals(80, amap.getCircles().get(0).getRadius(), 0);
        view.mapViewTypeSwitch();
        assertEquals(AMap.MAP_TYPE_SATELLITE, amap.getMapType());
        // A trace of two points leaves two markers and a polyline with both points.
        view.disPlayTrace(com.alibaba.fastjson.JSONArray.parseArray("[{\"lat\":30.0,\"lng\":120.0},{\"lat\":30.2,\"lng\":120.3}]"));
        assertEquals(2, amap.getMarkers().size());
        assertEquals(2, amap.getPolylines().get(0).getPoints().size());
        view.setCircleWithLatAndLng(30.3f, 120.3f);   // the trace cleared the map: a new circle
        assertEquals(1, amap.getCircles().size());

        android.location.Address address = new android.location.Address(java.util.Locale.CHINA);
        address.setAddressLine(0, "浙江省杭州市西湖区文三路");
        address.setLocality("杭州市");
        // The test reaches the view's geocoderSearch and then its geocoder by reflection, so it
        // can set what the shadow geocoder returns.
        Field search = view.getClass().getDeclaredField("geocoderSearch");
        search.setAccessible(true);
        Object geocodeSearch = search.get(view);
        Field geocoder = geocodeSearch.getClass().getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((android.location.Geocoder) geocoder.get(geocodeSearch)).setFromLocation(java.util.Collections.singletonList(address));
        Answers answers = new Answers();
        // With locality 杭州市, the answer is the address line after the locality: 浙江省杭州市西湖区文三路
        // becomes 西湖区文三路.
        view.reGeocode(30.1f, 120.1f, answers);
        assertTrue(Run.until(() -> !answers.got.isEmpty(), 5000));
        assertEquals("西湖区文三路", answers.got.get(0));
        address.setLocality("");   // no city: no address, not its second letter
        view.reGeocode(30.1f, 120.1f, answers);
        assertTrue(Run.until(() -> answers.got.size() == 2, 5000));
        shadowOf((android.location.Geocoder) geocoder.get(geocodeSearch)).setFromLocation(java.util.Collections.emptyList());
        view.reGeocode(30.1f, 120.1f, answers);   // nothing found: the page still hears back
        assertTrue(Run.until(() -> answers.got.size() == 3, 5000));
        // The three answers come in call order: a found address, null with no locality, and null
        // with no result.
        assertEquals(java.util.Arrays.asList("西湖区文三路", null, null), answers.got);
    }

    /**
     * Each page gets the router and a file URL built from it, so pages can be told apart by their
     * router.
     */
    private WXBaseActivity page(String router) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXBaseActivity.class)
                .putExtra("router", router).putExtra("url", "file://x/XC_" + router + "$$1.0.0_1.js");
        WXBaseActivity page = Robolectric.buildActivity(WXBaseActivity.class, intent).setup().get();
        shadowOf(page).setIsTaskRoot(false);   // pages open in the task of the page before them
        return page;
    }

    @Test
    public void backToPageClosesThePagesAboveAndHandsItTheData() throws Exception {
        WXBaseActivity list = page("list");
        WXBaseActivity detail = page("detail");
        WXBaseActivity edit = page("edit");
        // The data JSON includes a number and a mixed array; the pages above list finish, and list
        // receives it as a PageData event.
        instance(edit).callModuleMethod("event", "backToPage", "list", "{\"carId\":\"5001\",\"n\":2,\"ids\":[7,\"x\"]}");
        assertTrue(edit.isFinishing());
        assertTrue(detail.isFinishing());
        assertTrue(!list.isFinishing());
        WXSDKInstance.FiredEvent data = instance(list).getFiredEvents().stream().filter(e -> e.name.equals("PageData")).findFirst().get();
        assertEquals("5001", ((Map<?, ?>) data.data).get("carId"));
        // The array [7,"x"] reaches the page as a list whose text is "[7, x]".
        assertEquals("[7, x]", ((Map<?, ?>) data.data).get("ids").toString());

        // a page opened for data answers its opener with PageData too
        instance(list).callModuleMethod("event", "openURL", HOME, "", false, false, false);
        Intent opened = shadowOf(list).getNextStartedActivity();
        // A result with passData fires a second PageData; the result below has no passData and
        // fires none.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("passData", "{\"ok\":true}"));
        assertEquals(2, instance(list).getFiredEvents().stream().filter(e -> e.name.equals("PageData")).count());
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, new Intent());   // no data: nothing to hand on
        assertEquals(2, instance(list).getFiredEvents().stream().filter(e -> e.name.equals("PageData")).count());
    }

    @Test
    public void scanCodeHandsTheScannedTextToThePage() throws Exception {
        WXBaseActivity home = home();
        String scanPage = "qit.xiaoanTech.com'&~scan-qr'&~scan-qr$$1.0.0";
        // The scan page's bundle must exist, because scanCode opens that page once the camera is
        // allowed.
        Files.write(new File(bundles.root, "XC_" + scanPage + "_1700000300.js").toPath(), "// scan".getBytes());
        Answers answers = new Answers();
        instance(home).callModuleMethod("event", "scanCode", answers);
        Screens.answerPermissions(true, Manifest.permission.CAMERA);
        Intent[] scan = new Intent[1];
        // peek leaves the intent queued, so App.nextPage can still build the scan page from it.
        assertTrue(Run.until(() -> (scan[0] = shadowOf(home).peekNextStartedActivity()) != null, 5000));
        assertTrue(scan[0].getStringExtra("url").contains("XC_" + scanPage + "_"));
        WXBaseActivity scanning = App.nextPage(home);
        Screens.scan(scanning, "IMEI:861234567890123 X");
        assertTrue("the scan page closes", scanning.isFinishing());
        // The scan page's result is handed back to home by hand, and the callback receives the
        // scanned text unchanged.
        shadowOf(home).receiveResult(scan[0], shadowOf(scanning).getResultCode(), shadowOf(scanning).getResultIntent());
        assertEquals("IMEI:861234567890123 X", answers.got.get(0));
    }

    @Test
    public void aRefusedCameraShowsItsToast() throws Exception {
        Answers answers = new Answers();
        // This calls scanCode from an ordinary page, not from home.
        WXBaseActivity other = page("other");
        instance(other).callModuleMethod("event", "scanCode", answers);
        Screens.answerPermissions(false, Manifest.permission.CAMERA);
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(com.dratalia.inspections.R.string.permission_camera_request)));
    }

    @Test
    public void anExcelSheetIsWrittenAndShared() throws Exception {
        // the app's folder is fixed when its class first loads: the storage the sharing reads is the same
        File storage = new File(com.dratalia.inspections.Utils.FileUtils.APP_ROOT_PATH).getParentFile().getParentFile();
        // Pointing the shadow's external storage at that folder makes the place the sheet is
        // written match the place the share reads from.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        WXBaseActivity home = home();
        Answers answers = new Answers();
        // The sheet is named "report", with two headers and one column of values per data row.
        instance(home).callModuleMethod("xlsxWriter", "writeXlsx", "report",
                com.alibaba.fastjson.JSON.parse("{\"headers\":[\"IMEI\",\"结果\"],\"data\":[[\"861234567890123\"],[\"通过\"]]}"), answers);
        // Writing waits for storage permission; once granted, the file report.xls is written and a
        // chooser is started.
        Screens.answerPermissions(true, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent[] share = new Intent[1];
        assertTrue(Run.until(() -> (share[0] = shadowOf(home).peekNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_CHOOSER, share[0].getAction());
        // The chooser wraps a send intent that carries the file as EXTRA_STREAM.
        Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(com.dratalia.inspections.Utils.FileUtils.APP_ROOT_PATH, "report.xls").length() > 0);
    }

    @Test
    public void rulesRoutesOfHttpRequestFailuresAndTheBundleIndex() throws Exception {
        WXSDKInstance page = instance(home());
        Answers answers = new Answers();
        // PATCH is not among the verbs the module sends, and lower-case "delete" still goes out as
        // DELETE.
        for (String method : new String[]{"PUT", "delete", "PATCH"}) {
            page.callModuleMethod("http", "httpRequest", backEnd.url() + "echo", "{\"method\":\"" + method + "\",\"data\":{\"k\":1}}", answers);
        }
        assertTrue(Run.until(() -> backEnd.requests.stream().filter(r -> r.get("path").getAsString().equals("/echo")).count() == 3, 5000));
        List<String> methods = new ArrayList<>();
        for (com.google.gson.JsonObject r : backEnd.requests) if (r.get("path").getAsString().equals("/echo")) methods.add(r.get("method").getAsString());
        java.util.Collections.sort(methods);
        // The methods are sorted because answers arrive on other threads in any order.
        assertEquals("[DELETE, GET, PUT]", methods.toString());   // an unknown verb is sent as GET
        // Each of these three calls leaves out data, so its request body is empty.
        for (String method : new String[]{"post", "PUT", "delete"}) {   // no data: an empty body
            page.callModuleMethod("http", "httpRequest", backEnd.url() + "echo", "{\"method\":\"" + method + "\"}", answers);
        }
        assertTrue(Run.until(() -> backEnd.requests.stream().filter(r -> r.get("path").getAsString().equals("/echo")).count() == 6, 5000));

        page.callModuleMethod("http", "httpRequest", "http://127.0.0.1:1/x", "{}", answers);   // nothing listens there
        page.callModuleMethod("http", "httpRequest", "http://127.0.0.1:1/x", "{\"method\":\"PUT\"}", answers);
        page.callModuleMethod("socket", "connect", "0102", "127.0.0.1", "1", answers);
        // Nine answers in all: six from the echo calls plus the three failures.
        assertTrue(Run.until(() -> answers.got.size() == 9, 5000));
        // Both failed http requests answer with "{'fail':'100'}", while the failed socket answers
        // with a map whose code is "-1".
        assertEquals(2, answers.got.stream().filter("{'fail':'100'}"::equals).count());
        assertTrue(answers.got.stream().anyMatch(a -> a instanceof Map && "-1".equals(((Map<?, ?>) a).get("code"))));

        // downloaded bundles: the newest of a page wins and the older file is deleted
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jsFile");
        dir.mkdirs();
        File older = new File(dir, "XC_flashRecord_100.js");
        File newer = new File(dir, "XC_flashRecord_200.js");
        Files.write(older.toPath(), new byte[]{1});
        Files.write(newer.toPath(), new byte[]{1});
        Files.write(new File(dir, "XC_stamp_1700000000000.js").toPath(), new byte[]{1});   // time stamps in milliseconds
        WXJSFileManager.getInstance().init(RuntimeEnvironment.getApplication());
        // For flashRecord, stamp 200 beats 100, so the index points at the 200 file.
        assertTrue(WXJSFileManager.getInstance().getFilePathWithPage("flashRecord").endsWith("XC_flashRecord_200.js"));
        Files.write(new File(dir, "XC_stamp_1700000000001.js").toPath(), new byte[]{1});
        WXJSFileManager.getInstance().init(RuntimeEnvironment.getApplication());
        // Thirteen-digit stamps compare as numbers too: ...001 beats ...000 for the stamp page.
        assertTrue(WXJSFileManager.getInstance().getFilePathWithPage("stamp").endsWith("XC_stamp_1700000000001.js"));
        assertTrue(!older.exists());
        // The last analytics event recorded is the deletion of the older bundle.
        assertEquals("XC_JSFile_Success_Delete", MobclickAgent.getEvents().get(MobclickAgent.getEvents().size() - 1).id);
    }

    @Test
    public void imagesFromBundledMipmapsAndRemoteOnesWithTheirListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the image adapter Weex uses for pages; the test calls it directly.
        com.taobao.weex.adapter.IWXImgLoaderAdapter images = com.taobao.weex.WXSDKManager.getInstance().getIWXImgLoaderAdapter();
        android.widget.ImageView local = new android.widget.ImageView(activity);
        local.setLayoutParams(new android.view.ViewGroup.LayoutParams(48, 48));
        com.taobao.weex.common.WXImageStrategy strategy = new com.taobao.weex.common.WXImageStrategy();
        List<Boolean> loaded = new ArrayList<>();
        strategy.setImageListener((url, view, result, extra) -> loaded.add(result));
        images.setImage("file://bundle/img_map_location.png", local, com.taobao.weex.dom.WXImageQuality.NORMAL, strategy);
        assertTrue(Run.until(() -> local.getDrawable() != null, 5000));

        android.widget.ImageView remote = new android.widget.ImageView(activity);
        remote.setLayoutParams(new android.view.ViewGroup.LayoutParams(48, 48));
        // The back end has no such image, so the listener reports false.
        images.setImage(backEnd.url() + "no/such.png", remote, com.taobao.weex.dom.WXImageQuality.NORMAL, strategy);
        assertTrue(Run.until(() -> !loaded.isEmpty(), 5000));
        assertEquals(false, loaded.get(0));

        android.widget.ImageView unsized = new android.widget.ImageView(activity);
        // An ImageView sized 0 × 0 gets no image at all.
        unsized.setLayoutParams(new android.view.ViewGroup.LayoutParams(0, 0));
        images.setImage("file://bundle/line_end.png", unsized, com.taobao.weex.dom.WXImageQuality.NORMAL, strategy);
        Run.idle(500);
        assertNull("no size, no load", unsized.getDrawable());
    }

    @Test
    public void localDataIsKeptAndLoadingHidesItself() throws Exception {
        // The token is set on one page and read from another page's module, so it outlives the
        // module instance that stored it.
        instance(page("login")).callModuleMethod("localData", "setLCSessionToken", "token-1");
        WXSDKInstance later = instance(page("later"));   // another page, another module instance
        Answers answers = new Answers();
        later.callModuleMethod("localData", "getLCSessionToken", answers);
        assertEquals("token-1", answers.got.get(0));

        // Loading with a callback; after 19 s of main-looper time the dialog hides itself and the
        // callback answers, which makes two answers with the token.
        later.callModuleMethod("toast", "showLoading", "加载中", answers);
        Run.idle(100);
        android.app.ProgressDialog loading = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(19));   // DELAY_10_SEC is 18 s
        assertTrue("hidden by itself", !loading.isShowing());
        assertEquals("its callback told", 2, answers.got.size());

        later.callModuleMethod("toast", "showLoading", "加载中", answers);
        // hideLoading replaces the message and hides the dialog after 1 s, and the earlier
        // callback is not called.
        later.callModuleMethod("toast", "hideLoading", "加载完成", 1);
        Run.idle(100);
        assertEquals("加载完成", shadowOf(loading).getMessage());
        Run.idle(1100);
        assertTrue(!loading.isShowing());
        assertEquals("no callback after hide", 2, answers.got.size());
        Answers next = new Answers();
        // A fresh callback is still told when its own loading times out.
        later.callModuleMethod("toast", "showLoading", "加载中", next);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(19));
        assertEquals("the next loading's callback told", 1, next.got.size());
    }
}

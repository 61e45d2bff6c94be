/*
 * Exercises LocationUtil's depot check and the self-update flow against a StandInBackEnd whose URL
 * reaches RetrofitUtil and YybUrlParser through system properties. locateAt plants a GPS fix,
 * starts locating, waits for the depot-list request and then reads LocationUtil.inFactory. The
 * Updater tests drive Robolectric's DownloadManager shadow to check that an APK download is
 * enqueued once and that the install screen opens when it completes. Each test gets a fresh back
 * end in setUp, stopped again in tearDown.
 */
package com.dratalia.inspections.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.dratalia.inspections.Utils.updater.Updater;
import com.dratalia.inspections.Utils.updater.UpdaterUtils;
import com.dratalia.inspections.Utils.updater.YybUrlParser;
import com.dratalia.inspections.net.RetrofitUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.Run;
import standin.StandInBackEnd;

@RunWith(RobolectricTestRunner.class)
public class LocationAndUpdateTest {
    private StandInBackEnd backEnd;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backEnd = new StandInBackEnd();
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, backEnd.url());
        // The store host setting takes the back-end URL without the trailing slash that url() ends
        // with.
        System.setProperty(YybUrlParser.APP_INFO_HOST_SETTING, backEnd.url().replaceAll("/$", ""));
        app = RuntimeEnvironment.getApplication();
        // Without this permission startLocation could not read the planted fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    private boolean locateAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The request count is taken first, so only a depot-list request made after this fix ends
        // the wait.
        int before = backEnd.requests.size();
        LocationUtil.startLocation(app);
        Run.until(() -> backEnd.requests.stream().skip(before).anyMatch(r -> r.get("path").getAsString().endsWith("depot/list")), 5000);
        // The short idle gives the depot reply time to be applied before inFactory is read.
        Run.idle(300);
        return LocationUtil.inFactory;
    }

    @Test
    public void inFactoryFollowsTheDepotPolygons() {
        assertTrue("inside the first depot", locateAt(30.1, 120.1));
        assertFalse("outside every depot", locateAt(31.0, 121.0));
        assertTrue("inside the second depot", locateAt(22.55, 114.05));

        // inFactory is set to true first, so the 0,0 case shows that the flag is left alone rather
        // than set again.
        LocationUtil.inFactory = true;
        locateAt(0, 0);
        assertEquals("请检查定位权限是否开启", ShadowToast.getTextOfLatestToast());
        assertTrue("a 0,0 fix leaves the last result", LocationUtil.inFactory);
    }

    @Test
    public void pointInPolygonUsesEveryEdge() {
        ArrayList<Polygon> owner = new ArrayList<>();
        // The vertices (0,0), (0,4), (4,4), (2,2), (4,0) cut a notch in from the x = 4 side. The
        // point (3,2) lies in that notch, so a bounding-box test would wrongly count it inside.
        Polygon concave = new Polygon(new PolygonOptions().add(new LatLng(0, 0)).add(new LatLng(0, 4))
                .add(new LatLng(4, 4)).add(new LatLng(2, 2)).add(new LatLng(4, 0)), owner);
        assertTrue(concave.contains(new LatLng(1, 2)));
        assertFalse("in the notch", concave.contains(new LatLng(3, 2)));
        assertFalse(concave.contains(new LatLng(5, 5)));
    }

    @Test
    public void downloadsTheStoreApkOnceAndInstallsItWhenComplete() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Updater updater = new Updater();
        updater.initSelfUpdateSDK(home);
        updater.checkUpdate();
        // The stored download id stays -1 until a download is enqueued, so this waits up to 5 s
        // for checkUpdate to reach that point.
        assertTrue(Run.until(() -> UpdaterUtils.getDownloadId(app) != -1, 5000));
        long id = UpdaterUtils.getDownloadId(app);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // The enqueued request must fetch exactly the APK URL the back end's store reply gives.
        assertEquals(backEnd.storeApkUrl, shadowOf(shadowDm.getRequest(id)).getUri().toString());

        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowDm.getRequest(id));
        // The status is set to running so that the next checkUpdate sees a live download for the
        // stored id.
        request.setStatus(DownloadManager.STATUS_RUNNING);   // as the system reports it
        updater.checkUpdate();   // the download still runs: no second one
        Run.idle(1000);
        // A second checkUpdate while the download runs must leave the request count at 1.
        assertEquals(1, shadowDm.getRequestCount());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the stored id, which is what leads to the install
        // screen being started.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Run.idle(100);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent is ACTION_VIEW with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        updater.onDestroy();
    }

    @Test
    public void theStoreParserGivesNothingForAnEmptyOrBadReply() throws Exception {
        // With no APK URL in the store reply, the parser returns "".
        backEnd.storeApkUrl = null;
        assertEquals("", new YybUrlParser().getDownloadUrl());
        System.setProperty(YybUrlParser.APP_INFO_HOST_SETTING, "http://127.0.0.1:1");
        assertEquals("", new YybUrlParser().getDownloadUrl());
        System.setProperty(YybUrlParser.APP_INFO_HOST_SETTING, standin.StandInOss.get().endpoint());   // an XML error page
        assertEquals("", new YybUrlParser().getDownloadUrl());

        // Back on the real back end, still with no APK URL, checkUpdate must enqueue nothing.
        System.setProperty(YybUrlParser.APP_INFO_HOST_SETTING, backEnd.url().replaceAll("/$", ""));
        Updater updater = new Updater();
        updater.initSelfUpdateSDK(Robolectric.buildActivity(Activity.class).setup().get());
        updater.checkUpdate();
        Run.idle(1500);
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}

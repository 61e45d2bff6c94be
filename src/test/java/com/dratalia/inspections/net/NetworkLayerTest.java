/*
 * Tests RetrofitUtil, XCAnalytics and HttpUtils against a StandInBackEnd. setUp points
 * RetrofitUtil.BASE_URL_SETTING at it. tearDown clears any host given to setHost and resets the
 * setting to port 1, where nothing listens, so later calls cannot reach a server left from this
 * test. Calls return RxJava streams, read here with blockingFirst.
 */
package com.dratalia.inspections.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratalia.inspections.Utils.HttpUtils;
import com.dratalia.inspections.Utils.XCAnalytics;
import com.dratalia.inspections.ui.entity.ImeiRequestEntity;
import com.dratalia.inspections.ui.response.BaseDataResp;
import com.dratalia.inspections.ui.response.EbikeInfoResp;
import com.dratalia.inspections.ui.response.TokenResp;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Run;
import standin.StandInBackEnd;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
    private StandInBackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = new StandInBackEnd();
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, backEnd.url());
    }

    @After
    public void tearDown() {
        RetrofitUtil.setHost(null);
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, "http://127.0.0.1:1/");
        backEnd.stop();
    }

    @Test
    public void fireAnalysisUploadsItsLogRecord() {
        HashMap<String, String> data = new HashMap<>();
        data.put("step", "acc");
        // The upload is asynchronous, so the test waits up to 5 s for a log to reach the back end.
        XCAnalytics.fireAnlysis("ota_beginUpdate", "861234567890123", data);
        assertTrue(Run.until(() -> !backEnd.logs.isEmpty(), 5000));
        JsonObject log = backEnd.logs.get(0);
        assertEquals("ota_beginUpdate", log.get("type").getAsString());
        // The IMEI is sent as data.imeiOrCarId, next to the caller's own map entries such as step.
        assertEquals("861234567890123", log.getAsJsonObject("data").get("imeiOrCarId").getAsString());
        assertEquals("acc", log.getAsJsonObject("data").get("step").getAsString());
    }

    @Test
    public void repliesTellSuccessDataAndTheErrorText() {
        BaseDataResp<EbikeInfoResp> found = RetrofitUtil.getService().getCarInfo("100001").blockingFirst();
        assertTrue(found.isSuc());
        assertEquals("861234567890123", found.getData().getDeviceInfo().getImei());
        assertEquals("7", found.getData().getDeviceInfo().getAgentId());

        // An unknown car gives isSuc false, null data, and the server's text under
        // error.err.message.
        BaseDataResp<EbikeInfoResp> missing = RetrofitUtil.getService().getCarInfo("999").blockingFirst();
        assertFalse(missing.isSuc());
        assertNull(missing.getData());
        assertEquals("车辆不存在", missing.getError().getErr().getMessage());

        BaseDataResp<TokenResp> token = RetrofitUtil.getService().getToken("861234567890123").blockingFirst();
        // The token is the int 0x0A0A0505, whose big-endian bytes are 10, 10, 5, 5.
        assertEquals(0x0A0A0505, token.getData().getToken());
        BaseDataResp<TokenResp> renewed = RetrofitUtil.getService().updateToken(new ImeiRequestEntity("861234567890123", null, null)).blockingFirst();
        // The renewed token must equal the value the back end now stores for that IMEI.
        assertEquals((int) backEnd.tokens.get("861234567890123"), renewed.getData().getToken());
    }

    @Test
    public void theBaseUrlComesFromTheSettingAndAScreensHostWins() throws Exception {
        // The setting points at a dead port, so only the host passed to setHost can answer.
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, "http://127.0.0.1:1");
        StandInBackEnd factoryHost = new StandInBackEnd();
        try {
            String hostOnly = factoryHost.url().replaceAll("/$", "");
            RetrofitUtil.setHost(hostOnly);
            assertTrue(RetrofitUtil.getService().getCarInfo("100002").blockingFirst().isSuc());
            // The one request reaching factoryHost shows that setHost takes precedence over the
            // setting.
            assertEquals(1, factoryHost.requests.size());
            RetrofitUtil.setHost(null);
            // After setHost(null) the setting applies again, with a trailing slash added.
            assertEquals("http://127.0.0.1:1/", RetrofitUtil.getRetrofit().baseUrl().toString());
        } finally {
            factoryHost.stop();
        }
        System.clearProperty(RetrofitUtil.BASE_URL_SETTING);
        // With the property cleared, the built-in default base URL is used.
        assertEquals("https://api.dratalia.example/", RetrofitUtil.getRetrofit().baseUrl().toString());
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, "http://127.0.0.1:1/");
    }

    @Test
    public void aDownloadThatCannotBeMadeOrSavedIsReportedAsFailed() throws Exception {
        // A thread-safe list is used because the callbacks can arrive on other threads.
        List<Boolean> told = new CopyOnWriteArrayList<>();
        File dir = Files.createTempDirectory("down").toFile();
        HttpUtils.downFile("http://127.0.0.1:1/a.bin", new File(dir, "a.bin").getPath(), told::add);   // nothing listens
        HttpUtils.downFile(backEnd.url() + "cgi-bin/mapp/mapp_info", new File(dir, "no/b.bin").getPath(), told::add);   // no such folder
        assertTrue(Run.until(() -> told.size() == 2, 5000));
        // Both failures, a refused connection and a missing target folder, reach the callback as
        // false.
        assertEquals("[false, false]", told.toString());
    }
}

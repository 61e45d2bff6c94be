/*
 * Fetches an app-info JSON document over HTTP and pulls out the download URL of the first listed
 * app. The request URL is built once per instance from the app id and a host that a system
 * property can override. getDownloadUrl parses the body and walks to the first element of the
 * "app" array. getJson turns the asynchronous HttpUtils.doGet callback into a blocking call by
 * using a latch.
 */
package com.dratalia.inspections.Utils.updater;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dratalia.inspections.Utils.HttpUtils;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class YybUrlParser {
    /** The setting (a JVM system property) that points the app-info request at another host. */
    public static final String APP_INFO_HOST_SETTING = "inspections.appinfo.host";
    /**
     * Field initializers run in textual order, so appId already holds its default when the next
     * line builds the URL from it; the no-argument constructor relies on both defaults.
     */
    private String appId = "YOUR_APP_ID";
    private String appInfoUrl = buildAppInfoUrl(appId);

    public YybUrlParser() {
    }

    public YybUrlParser(String appId) {
        this.appId = appId;
        this.appInfoUrl = buildAppInfoUrl(appId);
    }

    /**
     * The system property is read only when an instance is constructed, so changing it later does
     * not affect existing parsers.
     */
    private static String buildAppInfoUrl(String appId) {
        return System.getProperty(APP_INFO_HOST_SETTING, "https://mapp.qzone.qq.com") + "/cgi-bin/mapp/mapp_info?type=appinfo&appid=" + appId + "&packageName=&platform=touch&network_type=undefined&resolution=360x640";
    }

    /**
     * Returns an empty string when parsing throws or yields no object, or when the "app" array is
     * missing or empty, or when its first element is not an object. A first entry that has no
     * "url" key yields null.
     */
    public String getDownloadUrl() {
        JSONObject jsonObject;
        try {
            jsonObject = JSONObject.parseObject(getJson(appInfoUrl));
        } catch (JSONException e) {
            // an error page or a JSON array
            return "";
        }
        if (jsonObject == null) return "";
        JSONArray jsonArray = jsonObject.getJSONArray("app");
        if (jsonArray != null && jsonArray.size() > 0) {
            JSONObject object = jsonArray.getJSONObject(0);
            if (object == null) return "";
            return object.getString("url");
        }
        return "";
    }

    /**
     * Blocks the caller until the GET completes or the client's read timeout passes, whichever
     * comes first. The one-element array lets the anonymous callback hand back the body, because
     * captured locals must be effectively final. On failure, timeout or interrupt, the initial
     * empty string is returned.
     */
    private String getJson(String url) {
        final String[] result = {""};
        final CountDownLatch latch = new CountDownLatch(1);
        HttpUtils.doGet(url, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                latch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null)
                    result[0] = response.body().string();
                latch.countDown();
            }
        });

        try {
            latch.await(HttpUtils.getClient().readTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }
}

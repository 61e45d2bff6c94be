package com.dratalia.inspections.net;

import android.text.TextUtils;

import com.dratalia.inspections.api.ApiService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The back end's Retrofit client. The base URL is the setting "inspections.api.baseUrl" (a JVM
 * system property), or the host a screen sets for its own requests.
 */
public class RetrofitUtil {
    public static final String BASE_URL_SETTING = "inspections.api.baseUrl";
    private static final String DEFAULT_BASE_URL = "https://api.dratalia.example/";

    private static volatile String host;
    private static Retrofit retrofit;
    private static String retrofitBaseUrl;

    /** Requests go to this host until it is set again; null or empty returns to the setting. */
    public static void setHost(String apiHost) {
        host = apiHost;
    }

    static String baseUrl() {
        String url = !TextUtils.isEmpty(host) ? host : System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL);
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
        return url.endsWith("/") ? url : url + "/";
    }

    public static synchronized Retrofit getRetrofit() {
        String url = baseUrl();
        if (retrofit == null || !url.equals(retrofitBaseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            retrofitBaseUrl = url;
        }
        return retrofit;
    }

    public static ApiService getService() {
        return getRetrofit().create(ApiService.class);
    }
}

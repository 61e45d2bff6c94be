/*
 * Sends HTTP requests through one shared OkHttpClient, built on first use by getClient. Every
 * request is queued with enqueue, so the call returns at once and the result reaches the given
 * callback on an OkHttp worker thread. The GET and JSON POST calls add a JSON Content-Type header,
 * the form POST sends form fields, and downFile streams a response body into a file and reports
 * only success or failure.
 */
package com.dratalia.inspections.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * @类描述: 网络请求工具类
 */
public class HttpUtils {

    private static OkHttpClient client;

    private HttpUtils() {
    }

    /**
     * 单例模式创建 client
     *
     * @return
     */
    public static OkHttpClient getClient() {
        // The second check inside the lock keeps two threads that both pass the first check from
        // building two clients.
        if (client == null) {
            synchronized (HttpUtils.class) {
                if (client == null) {
                    client = new OkHttpClient();
                }
            }
        }
        return client;
    }

    private static Headers getHeader() {
        Headers.Builder builder = new Headers.Builder();
        builder.add("Content-Type", "application/json");
        return builder.build();
    }

    /**
     * get 请求
     *
     * @param url
     */
    public static void doGet(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .headers(getHeader())
                .build();
        getClient().newCall(request).enqueue(callback);
    }


    /**
     * 提交 JSON 格式
     *
     * @param url
     * @param json
     * @param callback
     */
    public static void doPost(String url, String json, Callback callback) {
        // The string is encoded with the charset named in the media type, UTF-8.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , json);
        Request request = new Request.Builder()
                .url(url)
                .headers(getHeader())
                .post(requestBody)
                .build();
        getClient().newCall(request).enqueue(callback);
    }

    /**
     * 如果post 时候参数作为字段表单 使用这个
     *
     * @param url
     * @param params
     * @param callback
     */
    public static void doPost(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder builder = new FormBody.Builder();
        // Each map entry becomes one form field.
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        getClient().newCall(request).enqueue(callback);
    }

    public static void downFile(String url, String filePath, final HttpUtilCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // Both callback methods run on OkHttp's worker thread, so HttpUtilCallback is called there
        // too, not on the main thread.
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.callback(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 200 counts as success; any other status, another 2xx included, reports
                // false.
                if (response.code() == 200) {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len;
                    FileOutputStream fos = null;
                    try {
                        is = response.body().byteStream();
                        // create file
                        File file = new File(filePath);
                        // An existing file at filePath is overwritten; its folder must already
                        // exist.
                        fos = new FileOutputStream(file);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        // 下载完成
                        fos.flush();
                        // Success is reported before the streams are closed in finally.
                        callback.callback(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // no partial file is left behind
                        new File(filePath).delete();
                        callback.callback(false);
                    } finally {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    }
                } else {
                    // On a status other than 200 the body is not read, so the response is closed
                    // here.
                    response.close();
                    callback.callback(false);
                }
            }
        });
    }

    public interface HttpUtilCallback {
        void callback(Boolean success);
    }
}

/*
 * Lets Weex JavaScript make HTTP requests. httpRequest parses a JSON options string into a body,
 * headers and a verb, then calls one of four senders that share a single lazily built
 * OkHttpClient. Each sender enqueues the call asynchronously and answers through the JS callback.
 * On any response it passes the raw body text, whatever the HTTP status. On an unknown host it
 * passes a map with code "-1009", and POST does the same for ConnectException. Any other failure
 * gets the string "{'fail':'100'}".
 */
package com.dratalia.inspections.weex.Module;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXHttpModule extends WXModule {

    /**
     * Shared by all module instances and created on first use by getClient. Read it through
     * getClient so the timeouts are applied.
     */
    private static OkHttpClient client;
    final String kHttpMethodGet = "get";
    final String kHttpMethodPost = "post";
    final String kHttpMethodPut = "put";
    final String kHttpMethodDelete = "delete";

    /**
     * params is JSON. "data" (an object) becomes the body, "header" is an array of "Name: value"
     * lines, and "method" picks the verb. If params is not valid JSON, it is logged and the
     * callback gets "{'fail':'100'}".
     */
    @JSMethod
    public void httpRequest(String url, String params, final JSCallback callback){
        try {
            JSONObject jsonObject = new JSONObject(params);
            String method = null;
            String body = "";
            // Starts with empty headers, so a request without "header" adds none of its own.
            Headers headers = new Headers.Builder().build();
            if (jsonObject.has("data")){
               // Only an object is accepted here: {"data":{"a":1}} gives the body {"a":1}, while
               // an array or a string under "data" throws JSONException and reaches the fail
               // callback.
               body = jsonObject.getJSONObject("data").toString();
            }
            if (jsonObject.has("header")){
                JSONArray headerArray = jsonObject.getJSONArray("header");
                Headers.Builder headerBuilder = new Headers.Builder();
                for (int i = 0; i < headerArray.length(); i++) {
                	// OkHttp splits each line at its first colon, so "Token: abc" adds the name
                	// Token with the value abc. A line with no colon throws
                	// IllegalArgumentException, which propagates out of this method instead of
                	// reaching the fail callback.
                	headerBuilder.add(headerArray.getString(i));
                }
            	headers = headerBuilder.build();
            }
            if (jsonObject.has("method")){
                method = jsonObject.getString("method");
            }
            else {
                // Without a "method" key, the request is a GET.
                httpGetWithUrl(url,headers,body,callback);
                return;
            }
            // Matching is case-insensitive, so "POST" posts, and an unrecognised verb such as
            // "patch" falls back to GET.
            switch (method.toLowerCase()){
                case "get":
                    httpGetWithUrl(url,headers,body,callback);
                    break;
                case "post":
                     httpPostWithUrl(url,headers,body,callback);
                    break;
                case "put":
                    httpPutWithUrl(url,headers,body,callback);
                    break;
                case "delete":
                    httpDeleteWithUrl(url,headers,body,callback);
                    break;
                 default:
                     httpGetWithUrl(url,headers,body,callback);
                     break;
            }
        } catch (JSONException  e) {
            e.printStackTrace();
            callback.invoke("{'fail':'100'}");
        }
    }
    /**
     * A GET carries no body, so the body argument is not used here. Only UnknownHostException maps
     * to "-1009"; timeouts and refused connections get the fail string.
     */
    private void httpGetWithUrl(String url,Headers headers,String body,final JSCallback callback){
    	Request request = new Request.Builder().url(url).headers(headers).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (e instanceof UnknownHostException){
                    Map<String, String> error = new HashMap<>(1);
                    error.put("code", "-1009");
                    callback.invoke(error);
                }else {
                    callback.invoke("{'fail':'100'}");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into one string and passed on as is, so an error status
                // still reaches JS as ordinary text.
                String result = response.body().string();
                callback.invoke(result);
            }
        });
    }

    /**
     * Sends the body as UTF-8 JSON. When params had no "data", an empty JSON-typed body is still
     * posted.
     */
    private void httpPostWithUrl(String url,Headers headers,String body,final JSCallback callback){
    	MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder().url(url).headers(headers).post(requestBody).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // POST also maps ConnectException to "-1009". Other failures get "{'fail':'100'}".
                if (e instanceof UnknownHostException || e instanceof ConnectException){
                    Map<String, String> error = new HashMap<>(1);
                    error.put("code", "-1009");
                    callback.invoke(error);
                }else {
                    callback.invoke("{'fail':'100'}");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                callback.invoke(result);
            }
        });
    }

    /**
     * Uses the same JSON body handling as POST, sent with PUT.
     */
    private void httpPutWithUrl(String url,Headers headers,String body,final JSCallback callback){
    	MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder().url(url).headers(headers).put(requestBody).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // As with GET: an unknown host gets "-1009", any other failure "{'fail':'100'}".
                if (e instanceof UnknownHostException){
                    Map<String, String> error = new HashMap<>(1);
                    error.put("code", "-1009");
                    callback.invoke(error);
                }else {
                    callback.invoke("{'fail':'100'}");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                callback.invoke(result);
            }
        });
    }

    /**
     * Sends the JSON body with the DELETE; the body is empty when params had no "data".
     */
    private void httpDeleteWithUrl(String url,Headers headers,String body,final JSCallback callback){
    	MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder().url(url).headers(headers).delete(requestBody).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Like PUT.
                if (e instanceof UnknownHostException){
                    Map<String, String> error = new HashMap<>(1);
                    error.put("code", "-1009");
                    callback.invoke(error);
                }else {
                    callback.invoke("{'fail':'100'}");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                callback.invoke(result);
            }
        });
    }

    /**
     * Lazy initialisation checked twice, with the second check under the class lock, so concurrent
     * first calls build only one client. Every request then shares 15-second connect, write and
     * read timeouts.
     */
    private OkHttpClient getClient(){
        if (client==null){
            synchronized (WXHttpModule.class){
                if (client==null){
                    client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return  client;
    }
}

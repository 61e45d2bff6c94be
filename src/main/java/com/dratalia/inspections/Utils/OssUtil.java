/*
 * Lists the objects in a storage bucket under a prefix through the OSS SDK and builds download
 * URLs for objects. The client is built on the first listing call, with requests signed on the
 * device from the key pair held here, and reused after that. The listing runs on an RxJava io
 * thread and its results reach the caller only through the given callback. The endpoint comes from
 * a JVM system property when set, else a fixed default.
 */
package com.dratalia.inspections.Utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class OssUtil {
    private static OSSClient sOss;
    private static final String accessKeyId = "YOUR_ACCESS_KEY_ID";
    private static final String secretKeyId = "YOUR_ACCESS_KEY_SECRET";
    /** The setting (a JVM system property) that points OSS at another endpoint: one bucket's address, such as http://127.0.0.1:port. */
    public static final String ENDPOINT_SETTING = "inspections.oss.endpoint";
    /**
     * Read once, when the class loads.
     */
    private static final String endPoint = System.getProperty(ENDPOINT_SETTING, "oss-cn-shenzhen.aliyuncs.com");

    /** The download URL of an object: on the bucket's host under the default endpoint, on the bucket's address else. */
    public static String objectUrl(String bucketName, String key) {
        return endPoint.startsWith("http") ? endPoint + "/" + key : "https://" + bucketName + "." + endPoint + "/" + key;
    }

    /**
     * 查看存入的文件
     */
    public static void getAllFile(Context context, String bucketName, String prefix, OSSCompletedCallback callback) {
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            Log.d("OssUtil", Thread.currentThread().getName());
            // The context is used only when the client is first built; later calls reuse that
            // client.
            if (sOss == null) {
                OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
                    @Override
                    public String signContent(String content) {
                        return OSSUtils.sign(accessKeyId, secretKeyId, content);
                    }
                };
                // An endpoint given as an address needs the host name its requests carry.
                ClientConfiguration conf = new ClientConfiguration();
                conf.setIpWithHeader(Uri.parse(endPoint).getHost());
                sOss = new OSSClient(context, endPoint, credentialProvider, conf);

            }
            ListObjectsRequest listObjects = new ListObjectsRequest(bucketName);
            listObjects.setPrefix(prefix);
            // Waiting blocks the io thread until the listing finishes; the Observable itself emits
            // nothing.
            OSSAsyncTask isExistResult = sOss.asyncListObjects(listObjects, callback);
            isExistResult.waitUntilFinished();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }
}

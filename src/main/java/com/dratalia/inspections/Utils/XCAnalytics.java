/*
 * Sends analytics events by two routes. fireAnlysis puts the id under "imeiOrCarId" in a map, adds
 * any extra pairs, and uploads the map through the Retrofit service, only logging whether the
 * upload succeeded or failed. JSFileEvent records one step of a JS file's download or delete as a
 * MobclickAgent event with a "name" and "detail" map. The shorter overloads pass null for the
 * optional data or detail.
 */
package com.dratalia.inspections.Utils;

import android.app.Application;
import android.util.Log;

import com.taobao.weex.WXEnvironment;
import com.umeng.analytics.MobclickAgent;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.rx.RxSchedulerHelper;
import com.dratalia.inspections.ui.entity.UploadLogEntity;

import java.util.HashMap;

public class XCAnalytics {

    /**
     * Each constant is sent by JSFileEvent as an event ID with exactly the constant's own text.
     */
    public enum XCJSFileOperationType {
        XC_JSFile_NeedUpdate,
        XC_JSFile_Start_DownLoad,
        XC_JSFile_Success_DownLoad,
        XC_JSFile_Fail_DownLoad,
        XC_JSFile_Success_Delete,
        XC_JSFile_Fail_Delete
    }

    public static void fireAnlysis(String type, String imeiOrCarId) {
        fireAnlysis(type, imeiOrCarId, null);
    }

    public static void fireAnlysis(String type, String carId, HashMap<String, String> data) {
        HashMap map = new HashMap();
        // The id goes in first, so an "imeiOrCarId" entry in data replaces carId.
        map.put("imeiOrCarId", carId);
        if (data != null) {
            map.putAll(data);
        }
        // The subscription is not kept, so nothing can cancel the upload, and its errors reach
        // only the log, never the caller.
        RetrofitUtil.getService()
                .uploadLog(new UploadLogEntity(type, map))
                .compose(RxSchedulerHelper.io2main())
                .subscribe(est -> {
                    Log.d("XCAnalytics", "Upload log suc");
                }, e -> {
                    Log.d("XCAnalytics", "Upload log fail: " + e.getMessage());
                });
    }


    public static void JSFileEvent(XCJSFileOperationType eventType, String labelName) {
        JSFileEvent(eventType, labelName, null);
    }

    public static void JSFileEvent(XCJSFileOperationType eventType, String labelName, String detail) {
        // The application object from WXEnvironment serves as the context for every event.
        Application application = WXEnvironment.getApplication();
        HashMap<String, String> param = new HashMap<>();
        param.put("name", labelName);
        // With the short overload, detail is null and is stored as a null value under "detail".
        param.put("detail", detail);

        // Each case passes the same parameter map; only the event ID string differs.
        switch (eventType) {
            case XC_JSFile_NeedUpdate:
                MobclickAgent.onEvent(application, "XC_JSFile_NeedUpdate", param);
                break;

            case XC_JSFile_Start_DownLoad:
                MobclickAgent.onEvent(application, "XC_JSFile_Start_DownLoad", param);
                break;
            case XC_JSFile_Success_DownLoad:
                MobclickAgent.onEvent(application, "XC_JSFile_Success_DownLoad", param);
                break;
            case XC_JSFile_Fail_DownLoad:
                MobclickAgent.onEvent(application, "XC_JSFile_Fail_DownLoad", param);
                break;
            case XC_JSFile_Success_Delete:
                MobclickAgent.onEvent(application, "XC_JSFile_Success_Delete", param);
                break;
            case XC_JSFile_Fail_Delete:
                MobclickAgent.onEvent(application, "XC_JSFile_Fail_Delete", param);
                break;
        }

    }

}

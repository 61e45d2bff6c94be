/*
 * Reports analytics events through the Umeng MobclickAgent. A static helper sends one string value
 * under an event id, and a JS-callable method sends a Bluetooth connect duration tagged with the
 * device model and SDK level.
 */
package com.dratalia.inspections.weex.Module;

import android.os.Build;

import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class WXAnalysisModule extends WXModule {

    public static void onAnalysisEvent(String s, String o) {
        MobclickAgent.onEvent(WXEnvironment.getApplication(), s, o);
    }

    @JSMethod
    public void statBleConnectTime(long time){
        // All three values are sent as strings, so a time of 1500 goes out as "1500" in whatever
        // unit the JS caller used.
        Map<String,String> map = new HashMap<>();
        map.put("model",android.os.Build.MODEL);
        map.put("osVersion",String.valueOf(android.os.Build.VERSION.SDK_INT));
        map.put("duration",String.valueOf(time));
        MobclickAgent.onEvent(mWXSDKInstance.getContext(),"connectTime",map);
    }

}

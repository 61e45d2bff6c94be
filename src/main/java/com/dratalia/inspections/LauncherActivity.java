package com.dratalia.inspections;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dratalia.inspections.Utils.DeviceUtil;
import com.dratalia.inspections.Utils.FileUtils;
import com.dratalia.inspections.weex.Module.WXEventModule;
import com.taobao.weex.WXSDKInstance;

/**
 * The launcher: opens the home page toolChoose for this version of the app, as a page opens
 * another, and closes itself.
 */
public class LauncherActivity extends AppCompatActivity {
    static final String HOME_ROUTER = "qit.xiaoanTech.com'&~toolChoose'&~toolChoose";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXEventModule event = new WXEventModule();
        event.mWXSDKInstance = new WXSDKInstance(this);
        event.openURL(HOME_ROUTER + FileUtils.JS_PATH_DIVISION + DeviceUtil.getVersionName(this),
                WXEventModule.LAUNCHFINISH, false, true, false);
    }
}

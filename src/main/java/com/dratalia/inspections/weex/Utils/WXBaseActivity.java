/*
 * Hosts one Weex page per activity: onCreate reads the bundle URL, router key and optional JSON
 * data from the launching Intent, converts the data to a map and starts an asynchronous render,
 * and onViewCreated later swaps the rendered view in as the content. Lifecycle callbacks are
 * forwarded to the WXSDKInstance and also raise viewWillAppear and viewWillDisappear global events
 * for JS. Substring markers in the bundle URL switch on optional behaviour: a permission request
 * that starts the updater and location, network and Bluetooth change forwarding, or routing the
 * back key to a JS event. A MessageIntent event whose action equals this page's router key
 * delivers its passData to JS as PageData.
 */
package com.dratalia.inspections.weex.Utils;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.umeng.analytics.MobclickAgent;
import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.ActivityStackManager;
import com.dratalia.inspections.Utils.LocationUtil;
import com.dratalia.inspections.Utils.updater.Updater;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WXBaseActivity extends AppCompatActivity implements IWXRenderListener, NetworkUtils.NetworkChangeCallback, BluetoothUtils.BluetoothChangeCallback {

    /**
     * Assigned only in render during onCreate; most callbacks null-check it before forwarding.
     */
    WXSDKInstance mWXSDKInstance;
    Map<String, Object> mRenderOptions;
    /**
     * Router key from the Intent; it registers this activity in ActivityStackManager and is
     * matched against the action of incoming MessageIntent events.
     */
    private String mUrl;
    /**
     * Bundle URL from the "url" extra; markers in it decide which optional features onCreate turns
     * on and onDestroy tears down.
     */
    private String mFileUrl;
    /**
     * Created on the UI thread in onCreate, so posted runnables run there; onDestroy clears all of
     * them.
     */
    Handler mHandler;
    Updater updater;
    /**
     * Marker searched for in the bundle URL; when present, onCreate requests permissions and
     * starts the updater and location.
     */
    public static final String TOOL_CHOOSE_TOOL_CHOOSE = "'&~toolChoose'&~toolChoose";
    /**
     * Request code for the CaptureActivity launch, checked in onActivityResult to relay the scan
     * result.
     */
    private static final int scanRequestCode = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown only until the render delivers a view, which onViewCreated then sets as the
        // content.
        setContentView(R.layout.activity_wx_base);

        initStateBar();

        updater = new Updater();

        mHandler = new Handler();
        Intent intent = getIntent();
        mFileUrl = intent.getStringExtra("url");
        // Stays an empty map when "data" is missing, empty or not valid JSON, so render never gets
        // null; e.g. {"id":3} becomes {id=3}.
        Map<String, Object> options = new HashMap<>();
        String data = intent.getStringExtra("data");
        mUrl = intent.getStringExtra("router");
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                options = WXJsonMapConvert.JsonObject2HashMap(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //通过网址处理文件
        render(mFileUrl, options);

        // onActivityCreate can only be forwarded after render has created the instance, so this
        // must follow the render call.
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityCreate();
        }

        // Registered under the router key; onDestroy removes it by activity reference.
        ActivityStackManager.getInstance().addActivity(mUrl, this);

        //扫码页：打开扫码，结果交回打开它的页面
        if (intent.getBooleanExtra("needScanResult", false)) {
            // Only pages launched with needScanResult=true take this path; onActivityResult tests
            // the same extra before relaying the result.
            startActivityForResult(new Intent(this, CaptureActivity.class), scanRequestCode);
        }

        // mFileUrl may be null, hence the empty check before looking for the marker.
        if (!TextUtils.isEmpty(mFileUrl) && mFileUrl.contains(TOOL_CHOOSE_TOOL_CHOOSE)) {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // Update SDK init, location start and the update check run only when all three
                    // permissions are granted; the check waits 2000 ms through mHandler, so
                    // onDestroy cancels it if the activity closes first.
                    if (report.areAllPermissionsGranted()) {
                        updater.initSelfUpdateSDK(WXBaseActivity.this);
                        LocationUtil.startLocation(WXBaseActivity.this);
                        mHandler.postDelayed(() -> {
                            updater.checkUpdate();
                        }, 2000);
                    }else {
                        Toast.makeText(WXBaseActivity.this,"请前往设置打开存储和定位权限",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // After the toast the request is continued, so the permission prompt still
                    // proceeds; token is null-checked first.
                    Toast.makeText(WXBaseActivity.this,"请前往设置打开存储权限和定位权限",Toast.LENGTH_SHORT).show();
                    if (token != null) {
                        token.continuePermissionRequest();
                    }
                }
            }).check();
        }

        //供电柜巡检的机会
        if (!TextUtils.isEmpty(mFileUrl) && mFileUrl.contains("electricCabinetInspection$")) {
            // onDestroy repeats this exact marker test to unregister both receivers, so the two
            // conditions must stay in step.
            NetworkUtils.getInstance().registerNetworkReceiver(this);
            NetworkUtils.getInstance().setNetworkChangeCallback(this);
            BluetoothUtils.getInstance().registerBluetoothReceiver(this);
            BluetoothUtils.getInstance().setBluetoothCallback(this);
            // Sends the current Bluetooth state right away instead of waiting for the first change
            // callback.
            bluetoothChangeCallback();
        }
    }

    /**
     * 获取网络文件或本地文件渲染 WXSDKInstance。
     *
     * @param url           文件的网络地址或者本地地址
     * @param renderOptions 用于在 js 层获取的属性
     */
    private void render(String url, Map<String, Object> renderOptions) {
        // A new instance per call; registering this activity as listener routes onViewCreated,
        // onRenderSuccess and onException back here.
        mWXSDKInstance = new WXSDKInstance(this);
        mWXSDKInstance.registerRenderListener(this);
        mRenderOptions = renderOptions;
        // With APPEND_ASYNC the call returns before rendering finishes, and the options reach the
        // JS side; the view arrives later via onViewCreated.
        mWXSDKInstance.renderByUrl("", url, mRenderOptions, null, WXRenderStrategy.APPEND_ASYNC);
    }

    /**
     * Replacing the content view discards the activity_wx_base layout set in onCreate.
     */
    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        //给界面赋值
        setContentView(view);
    }

    @Override
    public void onRenderSuccess(@Nullable WXSDKInstance instance, int width, int height) {
        Log.d("suc", "on render success");
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    /**
     * Render errors are only logged; the activity stays open with whatever content view it already
     * had.
     */
    @Override
    public void onException(@Nullable WXSDKInstance instance, @Nullable String errCode, @Nullable String msg) {
        Log.d("fail", "errCode : " + errCode + " msg: " + msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityResume();
            if (mHandler != null) {
                // viewWillAppear reaches JS 1000 ms after resume; onDestroy's
                // removeCallbacksAndMessages drops it if the activity is destroyed within that
                // second.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWXSDKInstance.fireGlobalEventCallback("viewWillAppear", null);
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityPause();
            // Fired at once, unlike the delayed viewWillAppear in onResume.
            mWXSDKInstance.fireGlobalEventCallback("viewWillDisappear", null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        updater.onDestroy();
        // Removal passes a null key and the activity reference, whereas onCreate added it under
        // the router key.
        ActivityStackManager.getInstance().removeActivity(null, this);
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityDestroy();
        }
        if (mHandler != null) {
            // Drops the pending update check and viewWillAppear runnables along with any other
            // queued work.
            mHandler.removeCallbacksAndMessages(null);
        }

        //注销供电柜的 网络和蓝牙变化通知
        if (!TextUtils.isEmpty(mFileUrl) && mFileUrl.contains("electricCabinetInspection$")) {
            // Runs only on pages that passed the same marker test in onCreate, so only registered
            // receivers are unregistered.
            NetworkUtils.getInstance().unregisterNetworkReceiver(this);
            BluetoothUtils.getInstance().unregisterBluetoothReceiver(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Same value as mFileUrl; pages whose URL contains any of the four markers send
        // androidback to the Weex root element and the activity does not close itself.
        String data = getIntent().getStringExtra("url");
        if (mWXSDKInstance != null
                && getIntent() != null
                && data != null &&
                (data.contains("'&~count'&~count") ||
                        data.contains("'&~checkDevice'&~checkDevice") ||
                        data.contains("'&~flashRecord'&~flashRecord")
                        || data.contains("'&~faultEquipmentEntry'&~faultEquipmentEntry"))) {
            mWXSDKInstance.fireEvent("_root", "androidback");
            return;
        }
        // Default handling runs unless the Intent sets disable_back_pressed and this is the task
        // root; e.g. a root page with disable_back_pressed=true ignores back, while the same page
        // above another activity still closes.
        if ((getIntent() == null || !getIntent().getBooleanExtra("disable_back_pressed", false)
                || !isTaskRoot())) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a page opened to scan, the scanner's result code and data become this activity's
        // result and it finishes, so its opener receives the scan; other results go to the Weex
        // instance.
        if (requestCode == scanRequestCode && getIntent().getBooleanExtra("needScanResult", false)) {
            setResult(resultCode, data);
            finish();
            return;
        }
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on the main thread; events whose action differs from the router key, or with a null
     * router key, are ignored, missing passData is ignored and bad JSON is only printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateDataMessage(MessageIntent message) {
        Log.e("UpdateDataMessage", message.intent.toString());
        if (mUrl != null && mUrl.equals(message.intent.getAction())) {
            String data = message.intent.getStringExtra("passData");
            if (data == null) return;
            try {
                JSONObject jsonObject = new JSONObject(data);
                Map<String, Object> options = WXJsonMapConvert.JsonObject2HashMap(jsonObject);
                // Unlike the other callbacks there is no null check, so this relies on render
                // having run in onCreate.
                mWXSDKInstance.fireGlobalEventCallback("PageData", options);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void networkChange(int netValue) {
        if (mWXSDKInstance != null) {
            Map<String, Object> params = new HashMap<>();
            // netValue is passed through unchanged as netStatus, and connectionRequired is sent as
            // 1 in every case.
            params.put("netStatus", netValue);
            params.put("connectionRequired", 1);

            mWXSDKInstance.fireGlobalEventCallback("NetWorkChangeNotification", params);
        }
    }

    @Override
    public void bluetoothChange() {
        bluetoothChangeCallback();
    }

    private void bluetoothChangeCallback() {
        if (mWXSDKInstance != null) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> stateParams = new HashMap<>();
            // Payload shape is {adapterState: {available: state}}, with the state read from
            // BluetoothUtils at send time.
            stateParams.put("available", BluetoothUtils.getInstance().getBlueToothState());
            params.put("adapterState", stateParams);

            mWXSDKInstance.fireGlobalEventCallback("BluetoothDidUpdateState", params);
        }

    }

    private void initStateBar() {
        // On API 21 and later the layout extends under a transparent status bar; older versions
        // keep the default bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}

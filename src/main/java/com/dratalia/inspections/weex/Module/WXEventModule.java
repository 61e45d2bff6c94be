/*
 * Gives Weex JavaScript pages native navigation. openURL resolves a router to a local JS bundle
 * through WXJSFileManager and opens it in a WXBaseActivity for a result, downloading the bundle
 * first when none exists locally. Request codes tie each launch to its result: scanCode stores its
 * callback in scCallback and opens the scan page with needScanResult, so code 200 hands the
 * "result" extra to that callback, while code 201 turns a "passData" JSON extra into the
 * "PageData" global event. The goTo methods open native screens, and three of them do so only
 * while LocationUtil.inFactory is set.
 */
package com.dratalia.inspections.weex.Module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.ActivityStackManager;
import com.dratalia.inspections.Utils.DeviceUtil;
import com.dratalia.inspections.Utils.LocationUtil;
import com.dratalia.inspections.ui.box_bind.BoxBindActivity;
import com.dratalia.inspections.ui.factory_test.FactoryTestActivity;
import com.dratalia.inspections.ui.ota.OTAActivity;
import com.dratalia.inspections.ui.speed_limit.SpeedLimitActivity;
import com.dratalia.inspections.weex.Utils.BluetoothUtils;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;
import com.dratalia.inspections.weex.Utils.WXJsonMapConvert;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEventModule extends WXModule {
    private static final String TAG = "WXEventModule";
    /**
     * A data value that acts as a signal rather than a payload: it is never forwarded as the
     * "data" extra, and it finishes the calling page.
     */
    public static final String LAUNCHFINISH = "shouldFinish";
    /**
     * Intent extra key that carries the disableBackPress flag to the opened page.
     */
    public static final String DISABLE_BACK_PRESSED = "disable_back_pressed";

    /**
     * Set only when camera permission is granted in scanCode and read in onActivityResult, so a
     * later scan replaces the earlier caller's callback.
     */
    private JSCallback scCallback;
    /**
     * Request code for launches that must return a scan result, which onActivityResult routes to
     * scCallback.
     */
    private static final int scanRequestCode = 200;
    /**
     * Request code for every other openURL launch, whose result may carry passData.
     */
    private static final int backDataRequestCode = 201;

    /**
     * Takes one of two paths. If a local bundle exists, the page opens at once and an update check
     * runs afterwards. If none exists, nothing opens until fileCheckUpdate succeeds, and a failed
     * check opens nothing. The request code is 200 when needScanResult is true and 201 otherwise.
     */
    @JSMethod
    public void openURL(String router, String data, boolean disableBackPress, boolean shouldFinish, boolean needScanResult) {

        Context context = mWXSDKInstance.getContext();
        // A null path means there is no local bundle for this router, which selects the download
        // branch below.
        final String filePath = WXJSFileManager.getInstance().getFilePathWithPage(router);
        final Intent intent = new Intent(context, WXBaseActivity.class);

        Log.e("OpenUrl",router+",filePath=>"+filePath);
        if (filePath!=null){
            intent.putExtra("router", router);
            intent.putExtra("url",filePath);
            intent.putExtra(DISABLE_BACK_PRESSED, disableBackPress);
            if (needScanResult){
                intent.putExtra("needScanResult",true);
            }
            // For example, data "shouldFinish" adds no data extra and makes the caller finish
            // after the launch.
            if (!LAUNCHFINISH.equals(data)) {
                intent.putExtra("data", data);
            }
            Activity activity = (Activity) context;
            // The caller is finished only after the new page has been started, and once it
            // finishes it can no longer receive that page's result.
            activity.startActivityForResult(intent, needScanResult?scanRequestCode:backDataRequestCode);

            if (LAUNCHFINISH.equals(data) || shouldFinish) {
                if (context instanceof Activity) {
                    activity.finish();
                }
            }

            //检查更新
            WXJSFileManager.getInstance().fileCheckUpdate(router, new WXJSFileManager.WXJSFileCallBack() {
                @Override
                public void httpResult(boolean isSuccess,String fileName) {
                    // This runs after the page has already been launched with the current file, so
                    // a downloaded update does not change this launch.
                    if (isSuccess){
                        WXJSFileManager.getInstance().downLoadJSFile(fileName,context);
                    }
                }
            });
        }else {
            //文件不存在，下载当前页面
            final Context activityCtx = context;
            // Here the intent is filled and launched only inside the callback.
            WXJSFileManager.getInstance().fileCheckUpdate(router, new WXJSFileManager.WXJSFileCallBack() {
                @Override
                public void httpResult(boolean isSuccess,String fileName) {
                    if (isSuccess){
                        // In this branch both the router and url extras are the fileName reported
                        // by the check, not the router that was passed in.
                        intent.putExtra("router", fileName);
                        intent.putExtra("url",fileName);
                        intent.putExtra(DISABLE_BACK_PRESSED, disableBackPress);
                        if (needScanResult){
                            intent.putExtra("needScanResult",true);
                        }
                        if (!LAUNCHFINISH.equals(data)) {
                            intent.putExtra("data", data);
                        }
                        ((Activity) activityCtx).startActivityForResult(intent,needScanResult?scanRequestCode:backDataRequestCode);
                        if (LAUNCHFINISH.equals(data) || shouldFinish) {
                            if (activityCtx instanceof Activity) {
                                ((Activity) activityCtx).finish();
                            }
                        }
                        //下载当前需要跳转的页面
                        WXJSFileManager.getInstance().downLoadJSFile(fileName,activityCtx);
                    }
                }
            });
        }
    }

    /**
     * Finishes the hosting activity without setting a result, so the opener's onActivityResult
     * sees a non-OK code and returns early.
     */
    @JSMethod
    public void back() {
        ((Activity) mWXSDKInstance.getContext()).finish();
    }

    /**
     * When the flag is false, it shows a toast asking the user to be inside the vehicle factory
     * and starts location, and the screen is not opened on this call.
     */
    @JSMethod
    public void goToSpeedLimit() {
        Context context = mWXSDKInstance.getContext();
        if (LocationUtil.inFactory) {
            SpeedLimitActivity.start(context);
        } else {
            Toast.makeText(context, "请在车厂内使用", Toast.LENGTH_SHORT).show();
            LocationUtil.startLocation(mWXSDKInstance.getContext());
        }
    }

    /**
     * 挂箱搜索页
     */
    @JSMethod
    public void goToBoxBind() {
        Context context = mWXSDKInstance.getContext();
        if (LocationUtil.inFactory) {
            BoxBindActivity.start(context);
        } else {
            Toast.makeText(context, "请在车厂内使用", Toast.LENGTH_SHORT).show();
            LocationUtil.startLocation(mWXSDKInstance.getContext());
        }
    }

    /**
     * 进入产测
     */
    @JSMethod
    public void goToFactoryTest(String region,int searchMode) {
        Context context = mWXSDKInstance.getContext();
        if (LocationUtil.inFactory) {
            // The start method takes searchMode before region, which is the reverse of this
            // method's parameter order.
            FactoryTestActivity.start(context,searchMode,region);
        } else {
            Toast.makeText(context, "请在车厂内使用", Toast.LENGTH_SHORT).show();
            LocationUtil.startLocation(mWXSDKInstance.getContext());
        }
    }


    /**
     * Unlike the other goTo methods, this one checks no location and passes start straight
     * through.
     */
    @JSMethod
    public void goToOta(boolean start) {
        OTAActivity.start(mWXSDKInstance.getContext(), start);
    }


    /**
     * Looks up the bundle by router plus "$$" plus the app version name, so router "home" with
     * version "1.2.0" gives the key "home$$1.2.0". The router is also set as the intent action,
     * and the intent is passed to navigateUpTo.
     */
    @JSMethod
    public void backToPage(String router, String data) {
        Context context = mWXSDKInstance.getContext();
        String versionName = DeviceUtil.getVersionName(context);
        String filePath = WXJSFileManager.getInstance().getFilePathWithPage(router + "$$" +versionName);
        Intent intent = new Intent();
        intent.putExtra("url",filePath);
        intent.setAction(router);
        // When data is null, no passData extra is added.
        if (data != null) {
            intent.putExtra("passData", data);

        }
        ActivityStackManager.getInstance().navigateUpTo(router, intent);
    }

    /**
     * Requests camera permission with Dexter. When it is granted, it keeps the callback and opens
     * the fixed scan route with the version name appended (the same "$$" suffix that backToPage
     * uses), with needScanResult set so the result comes back under code 200. On denial it only
     * shows a toast and never invokes the callback.
     */
    @JSMethod
    public void scanCode(final JSCallback callback) {
       final Activity context = (Activity) mWXSDKInstance.getContext();
        if (context==null){
            return;
        }
        Dexter.withActivity(context).withPermission(android.Manifest.permission.CAMERA).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                scCallback = callback;
                String router = "qit.xiaoanTech.com'&~scan-qr'&~scan-qr$$";
                String versionName = DeviceUtil.getVersionName(context);
                router = router + versionName;
                openURL(router, "", false,false,true);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                Toast.makeText(context, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                Toast.makeText(context, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
                // After the toast, the request continues, so the system permission prompt still
                // appears.
                if (token!=null) {
                    token.continuePermissionRequest();
                }
            }
        }).check();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are dropped, so both scan callbacks and PageData events fire only on
        // RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode){
            case scanRequestCode:
                if (scCallback != null) {
                    // getStringExtra returns null when the "result" extra is absent, so in that
                    // case the callback receives null.
                    scCallback.invoke(data.getStringExtra("result"));
                }
                break;
            case backDataRequestCode:
                // passData must be a JSON object. It is converted to a map and sent to JS as the
                // global event "PageData". Malformed JSON is only logged; no passData sends nothing.
                String dataString = data == null ? null : data.getStringExtra("passData");
                if (dataString == null) break;
                JSONObject obj = null;
                try {
                    obj = new JSONObject(dataString);
                    // The JSON becomes a map before it is fired, so {"id":3} reaches JS listeners
                    // as a map with the key id.
                    HashMap<String,Object> map = WXJsonMapConvert.JsonObject2HashMap(obj);
                    mWXSDKInstance.fireGlobalEventCallback("PageData", map);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @JSMethod
    public void openBluetoothSetting() {
        // Passes the page's context to BluetoothUtils.gotoSystem.
        BluetoothUtils.getInstance().gotoSystem(mWXSDKInstance.getContext());
    }

}

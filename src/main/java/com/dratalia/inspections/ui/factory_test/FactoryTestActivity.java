/*
 * Hosts either the manual or the automatic detection fragment in one container. The "type" extra
 * picks the first one, and the two header tabs switch between them. The isLeft flag decides which
 * fragment is shown, which one gets QR scan results, and whether back is allowed. onCreate hands
 * the "apiHost" extra to RetrofitUtil before any fragment is added, and onDestroy clears it again.
 * scanCode checks the camera permission and opens the capture screen, whose result comes back
 * through onActivityResult. getCarInfo, getToken and setToken wrap ApiService calls and report
 * through a RespCallback.
 */
package com.dratalia.inspections.ui.factory_test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.ActivityUtils;
import com.dratalia.inspections.api.ApiService;
import com.dratalia.inspections.net.RespCallback;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.rx.RxSchedulerHelper;
import com.dratalia.inspections.ui.entity.ImeiRequestEntity;
import com.dratalia.inspections.ui.entity.TipEvent;

import org.greenrobot.eventbus.EventBus;

public class FactoryTestActivity extends AppCompatActivity {

    /**
     * Both fragments are created only when first needed and then kept, so switching tabs reuses
     * the same instances and their state.
     */
    private ManualDetectFragment mManualDetectFragment;
    private AutoDetectFragment mAutoDetectFragment;
    //是否选择手动检查
    private boolean isLeft = true;
    private TextView tvLeft, tvRight;
    /**
     * Marks the scan launch; onActivityResult compares the incoming int code against it, and the
     * Integer is unboxed there.
     */
    private Integer scanRequestCode = 200;
    private String cameraRequest = "请打开相机权限";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_test);
        initStateBar();
        // Only type 0 selects manual mode; any other value, including the -1 default when the
        // extra is missing, selects automatic mode.
        isLeft = getIntent().getIntExtra("type", -1) == 0;
        // The host is set before changeFragment adds a fragment, so requests made by the fragments
        // use it.
        RetrofitUtil.setHost(getIntent().getStringExtra("apiHost"));
        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        setClick();
        changeFragment();
    }

    private void initStateBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Creates only the fragment for the current mode, then passes whichever one isLeft picks to
     * ActivityUtils to show it in R.id.frameLayout.
     */
    private void changeFragment() {
        if (isLeft) {
            if (mManualDetectFragment == null) {
                mManualDetectFragment = new ManualDetectFragment();
            }
        }
        if (!isLeft) {
            if (mAutoDetectFragment == null) {
                mAutoDetectFragment = new AutoDetectFragment();
            }
        }
        ActivityUtils.addAndShowHideFragment(getSupportFragmentManager(), isLeft ? mManualDetectFragment : mAutoDetectFragment, R.id.frameLayout);
    }

    private void setClick() {
        findViewById(R.id.img_back).setOnClickListener(v -> {
            onBackPressed();
        });
        tvLeft.setOnClickListener(v -> {
            // Tapping the tab that is already active returns early, so nothing is re-added or
            // restyled.
            if (isLeft) return;
            isLeft = true;
            changeFragment();
            tvLeft.setTextSize(18);
            tvLeft.setTextColor(ContextCompat.getColor(FactoryTestActivity.this, R.color.selected_text_color));

            tvRight.setTextSize(14);
            tvRight.setTextColor(ContextCompat.getColor(FactoryTestActivity.this, R.color.un_selected_text_color));

        });
        tvRight.setOnClickListener(v -> {
            if (!isLeft) return;
            isLeft = false;
            changeFragment();
            tvRight.setTextSize(18);
            tvRight.setTextColor(ContextCompat.getColor(FactoryTestActivity.this, R.color.selected_text_color));

            tvLeft.setTextSize(14);
            tvLeft.setTextColor(ContextCompat.getColor(FactoryTestActivity.this, R.color.un_selected_text_color));
        });
    }

    /**
     * The capture screen opens only once the camera permission is granted. A denial just shows a
     * toast. When a rationale is due, the toast is shown and the request then goes on.
     */
    public void scanCode() {
        Dexter.withActivity(this).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                Intent intent = new Intent(FactoryTestActivity.this, CaptureActivity.class);
                startActivityForResult(intent, scanRequestCode);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                Toast.makeText(FactoryTestActivity.this, cameraRequest,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                Toast.makeText(FactoryTestActivity.this, cameraRequest,
                        Toast.LENGTH_SHORT).show();
                // continuePermissionRequest lets Dexter go on to the system dialog; without it the
                // permission request would stay pending.
                if (permissionToken != null) {
                    permissionToken.continuePermissionRequest();
                }
            }
        }).check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with the scan request code is handled, so a cancelled scan is
        // ignored; data is then read without a null check.
        if (resultCode == RESULT_OK && requestCode == scanRequestCode) {
            String result = data.getStringExtra("result");
            // The result goes to the fragment of the current mode. That fragment is non-null here
            // because changeFragment created it when the mode became active.
            if (isLeft) {
                mManualDetectFragment.onScanQrCodeSucc(result);
            } else {
                mAutoDetectFragment.onScanQrCodeSucc(result);
            }
        }
    }

    /**
     * A mode of 0 opens manual detection and any other value opens automatic detection. A null
     * context builds the intent but starts nothing.
     */
    public static void start(Context context, int mode, String serverHost) {
        Intent intent = new Intent(context, FactoryTestActivity.class);
        intent.putExtra("type", mode);
        intent.putExtra("apiHost", serverHost);
        if (context != null) {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the host set in onCreate, so later Retrofit use does not keep this screen's
        // server.
        RetrofitUtil.setHost(null);
    }

    /**
     * Back is allowed in manual mode, before the auto fragment exists, or when its state is not
     * STATE_ING. While auto detection is running, a TipEvent is posted instead and the screen
     * stays open.
     */
    @Override
    public void onBackPressed() {
        //自动检测时阻止回退
        if (isLeft || mAutoDetectFragment == null || mAutoDetectFragment.state != AutoDetectState.STATE_ING)
            super.onBackPressed();
        else {
            EventBus.getDefault().post(new TipEvent());
        }
    }

    @SuppressLint("CheckResult")
    public void getCarInfo(String imei, RespCallback respCallback) {
        // A response with isSuc true passes its data to reqSucc, and any other response calls
        // reqFail(null). A transport error passes the Throwable itself. respCallback is used
        // without a null check, unlike in getToken and setToken.
        RetrofitUtil.getRetrofit().create(ApiService.class).getCarInfo(imei).compose(RxSchedulerHelper.io2main()).subscribe(resp -> {
            if (resp.isSuc()) {
                respCallback.reqSucc(resp.getData());
            } else {
                respCallback.reqFail(null);
            }
        }, t -> {
            respCallback.reqFail(t);
        });
    }

    @SuppressLint("CheckResult")
    public void getToken(String imei, RespCallback respCallback) {
        // Same flow as getCarInfo, but an error reports reqFail(null) rather than the Throwable,
        // and the error path alone checks respCallback for null.
        RetrofitUtil.getRetrofit().create(ApiService.class).getToken(imei).compose(RxSchedulerHelper.io2main()).subscribe(tokenBaseDataResp -> {
            if (tokenBaseDataResp.isSuc()) {
                respCallback.reqSucc(tokenBaseDataResp.getData());
            } else {
                respCallback.reqFail(null);
            }
        }, t -> {
            if (respCallback != null) {
                respCallback.reqFail(null);
            }
        });
    }

    @SuppressLint("CheckResult")
    public void setToken(String imei, RespCallback respCallback) {
        // The body carries only the imei; cmd and agentId are null. Both success and error paths
        // skip the callback when it is null.
        RetrofitUtil.getRetrofit().create(ApiService.class).updateToken(new ImeiRequestEntity(imei, null, null)).compose(RxSchedulerHelper.io2main()).subscribe(resp -> {
            if (respCallback != null) {
                if (resp.isSuc())
                    respCallback.reqSucc(resp.getData());
                else
                    respCallback.reqFail(null);
            }

        }, t -> {
            if (respCallback != null) {
                respCallback.reqFail(null);
            }
        });
    }
}

/*
 * Screen for binding or unbinding a vehicle number to a box or central-control code. Both codes
 * can be typed in or filled by a QR scan. Each scan icon records which field the next result
 * should fill, then asks for camera permission and starts CaptureActivity. onActivityResult parses
 * the returned text into that field. The radio group sets productType, which chooses both the
 * endpoint and the way error text is read. The bind and unbind buttons share netRequest, which
 * reports progress and the result through a LoadingDialog.
 */
package com.dratalia.inspections.ui.box_bind;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import com.dratalia.inspections.Utils.ClickUtils;
import com.dratalia.inspections.factory.AuthInfoFactory;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.rx.RxSchedulerHelper;
import com.dratalia.inspections.ui.base.BaseActivity;
import com.dratalia.inspections.ui.request.BindRequest;
import com.dratalia.inspections.ui.request.XiaogeBindRequest;
import com.dratalia.inspections.ui.response.BaseDataResp;
import com.dratalia.inspections.ui.response.ErrorResp;
import com.dratalia.inspections.widget.loading_view.LoadingDialog;

import io.reactivex.Observable;

public class BoxBindActivity extends BaseActivity {

    private EditText etCarNum;
    private EditText etBoxNum;
    private ImageView ivScanCar;
    private ImageView ivScanBox;
    private Button btnBind;
    private TextView tvBox;
    private Button btnUnBind;
    private RadioGroup radioGroup;

    /**
     * Set by the scan icons before the scanner starts, because the result comes back later in
     * onActivityResult, which uses this flag to choose the field to fill.
     */
    private boolean scanCar = true;
    /**
     * Compared with the int requestCode by unboxing, so the check is by value.
     */
    private Integer scanRequestCode = 200;
    // 0: 盒子, 1: 车辆中控, 2: 电池中控
    private int productType = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_bind);
        etCarNum = findViewById(R.id.etCarNum);
        etBoxNum = findViewById(R.id.etBoxNum);
        ivScanCar = findViewById(R.id.ivScanCar);
        ivScanBox = findViewById(R.id.ivScanBox);
        btnBind = findViewById(R.id.btnBind);

        tvBox = findViewById(R.id.tvBox);
        btnUnBind = findViewById(R.id.btnUnBind);

        radioGroup = findViewById(R.id.radioGroup);
        // Runs after every view lookup, because the listeners use these fields.
        setClick();
    }

    private void setClick() {
        findViewById(R.id.img_back).setOnClickListener((View v) -> {
            onBackPressed();
        });

        ClickUtils.setNoFastClickListener(ivScanCar, view -> {
            scanCar = true;
            scanCode();
        });

        ClickUtils.setNoFastClickListener(ivScanBox, view -> {
            scanCar = false;
            scanCode();
        });

        ClickUtils.setNoFastClickListener(btnBind, view -> {
            netRequest(true);
        });

        ClickUtils.setNoFastClickListener(btnUnBind, view -> {
            netRequest(false);
        });

        // Types 1 and 2 share the label 中控码 but stay distinct, because netRequest sends
        // productType to the server for them.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioBtnBox:
                    productType = 0;
                    tvBox.setText("盒子码");
                    break;
                case R.id.radioBtnBattery:
                    productType = 2;
                    tvBox.setText("中控码");
                    break;
                case R.id.radioBtnCar:
                    productType = 1;
                    tvBox.setText("中控码");
                    break;

            }
            Log.d("BoxBindActivity", "productType===>>>"+productType);
        });

    }

    /**
     * Both fields are trimmed and must be non-empty; otherwise only a toast is shown and nothing
     * is sent. The bind flag becomes 1 for bind and 0 for unbind in either request body.
     */
    private void netRequest(boolean boxBind) {
        final String carNumStr = etCarNum.getText().toString().trim();
        final String boxNumStr = etBoxNum.getText().toString().trim();

        if (TextUtils.isEmpty(carNumStr) || TextUtils.isEmpty(boxNumStr)) {
            Toast.makeText(BoxBindActivity.this, "请先扫描设备", Toast.LENGTH_SHORT).show();
        } else {
            final LoadingDialog dialog = new LoadingDialog(this);
            String bindTxt = boxBind ? "绑定" : "解绑";

            dialog.setLoadingText("正在" + bindTxt)
                    .setSuccessText(bindTxt + "成功")
                    .setFailedText(bindTxt + "失败").show();

            Observable<BaseDataResp<String>> observable;
            // Types 1 and 2 go to the electricBind endpoint with the product type included. Type
            // 0, and any other value, goes to the operationBox endpoint with the stored auth info.
            switch (productType) {
                case 1:
                case 2:
                    observable = RetrofitUtil.getService()
                            .xiaogeBindingOrUnbinding(new XiaogeBindRequest(carNumStr, boxNumStr, boxBind ? 1 : 0, productType));
                    break;
                case 0:
                default:
                    observable = RetrofitUtil.getService()
                            .toolBindingOrUnbinding(new BindRequest(carNumStr, boxNumStr, boxBind ? 1 : 0, AuthInfoFactory.create(BoxBindActivity.this)));
                    break;
            }


            observable.compose(RxSchedulerHelper.io2main())
                    .subscribe(resp -> {
                        if (resp.isSuc()) {
                            dialog.loadSuccess();
                        } else {
                            ErrorResp error = resp.getError();
                            // productType is read when the response arrives, not when the request
                            // was sent. For type 0 the text is chosen in this order: the nested
                            // err message, then errMessage, then a default. For example, an error
                            // with a null err and an empty errMessage on unbind shows 解绑失败.
                            if (productType == 0) {
                                dialog.setFailedText((error == null ? bindTxt + "失败" :
                                        (error.getErr() == null ?
                                                (TextUtils.isEmpty(error.getErrMessage()) ? bindTxt + "失败" : error.getErrMessage())
                                                : (TextUtils.isEmpty(error.getErr().getMessage()) ? (TextUtils.isEmpty(error.getErrMessage()) ? bindTxt + "失败" : error.getErrMessage()) : error.getErr().getMessage()))));
                            } else {
                                // For other types the prompt is shown as given; only a null error
                                // falls back to the default text.
                                dialog.setFailedText(error == null ? bindTxt + "失败" : error.getPrompt());
                            }
                            dialog.loadFailed();
                        }
                    }, e -> {
                        // On a transport or parsing error, the dialog keeps the failure text set
                        // when it was opened.
                        dialog.loadFailed();
                    });


        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BoxBindActivity.class));
    }

    private String cameraRequest = "请打开相机权限";

    /**
     * If the permission is granted, the scanner opens with scanRequestCode. If it is denied, only
     * a toast is shown. If a rationale is needed, the toast is shown and the request continues, so
     * the system prompt still appears.
     */
    public void scanCode() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(BoxBindActivity.this, CaptureActivity.class);
                        startActivityForResult(intent, scanRequestCode);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(BoxBindActivity.this, cameraRequest, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        Toast.makeText(BoxBindActivity.this, cameraRequest, Toast.LENGTH_SHORT).show();
                        if (token != null) {
                            token.continuePermissionRequest();
                        }
                    }
                }).check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans are ignored; on RESULT_OK the intent is expected to carry a "result"
        // extra.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == scanRequestCode) {
            String result = data.getStringExtra("result");
            if (TextUtils.isEmpty(result)) return;
            if (scanCar) {
                // The vehicle number is the text after the first '='. For example, "id=123" gives
                // "123", and "id=123=4" also gives "123"; "id=" gives "".
                if (result.contains("=")) {
                    etCarNum.setText(result.split("=", -1)[1]);
                }
            } else {
                // The box code is the first space-separated token with "IMEI:" removed. For
                // example, "IMEI:8612 SN:77" gives "8612". Text without "IMEI" leaves the field
                // unchanged.
                if (result.contains("IMEI")) {
                    etBoxNum.setText(result.split(" ")[0].replace("IMEI:", ""));
                }
            }
        }
    }
}

/*
 * Lets the user send two kinds of command to one device chosen by its IMEI: a speed limit typed
 * into a field, and an on/off value taken from a switch. The IMEI is kept in inputText, which is
 * filled either by typing into the car number field or by scanning a code. To scan, the screen
 * first gets camera permission through Dexter, then starts CaptureActivity and reads its answer in
 * onActivityResult. Each command goes through netRequest, which refuses to send while inputText is
 * empty and otherwise shows a loading dialog until the server answers.
 */
package com.dratalia.inspections.ui.speed_limit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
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
import com.dratalia.inspections.factory.CmdFactory;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.rx.RxSchedulerHelper;
import com.dratalia.inspections.ui.base.BaseActivity;
import com.dratalia.inspections.ui.entity.CmdEntity;
import com.dratalia.inspections.ui.entity.ImeiRequestEntity;
import com.dratalia.inspections.widget.XcTextWatcher;
import com.dratalia.inspections.widget.loading_view.DialogUtil;
import com.dratalia.inspections.widget.loading_view.LoadingDialog;

public class SpeedLimitActivity extends BaseActivity {

    private EditText etCarNum;
    private ImageView ivScanCar;
    private EditText etSpeed;
    private Button btnSetSpeed;

    private Switch switchBtn;
    
    /**
     * Request code for the scanner; onActivityResult only handles results that carry this code.
     */
    private Integer scanRequestCode = 200;
    /**
     * Toast text shown when camera permission is denied and again when Dexter asks for a
     * rationale.
     */
    private String cameraRequest = "请打开相机权限";

    /**
     * Sent unchanged with every command inside ImeiRequestEntity.
     */
    private String agentId = "2";

    /**
     * IMEI that netRequest sends to; it is shared by the text watcher, the scan result and
     * netRequest, and an empty value blocks every send.
     */
    private String inputText = "";
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_limit);

        etCarNum = findViewById(R.id.etCarNum);
        ivScanCar = findViewById(R.id.ivScanCar);
        etSpeed = findViewById(R.id.etSpeed);
        switchBtn = findViewById(R.id.switchBtn);
        btnSetSpeed = findViewById(R.id.btnSetSpeed);

        etCarNum.addTextChangedListener(new XcTextWatcher(){

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                super.onTextChanged(charSequence, start, before, count);
                // Text of 15 or more characters replaces inputText. A shorter or cleared field
                // leaves no device to send to.
                inputText = "";
                if (!TextUtils.isEmpty(charSequence)){
                    if (charSequence.length() >= 15){
                        inputText = charSequence.toString().trim();
                    }
                }
            }
        });

        // Must run after the findViewById calls, because it attaches listeners to ivScanCar,
        // btnSetSpeed and switchBtn.
        setClick();
    }

    private void setClick(){

        findViewById(R.id.img_back).setOnClickListener(view -> SpeedLimitActivity.this.onBackPressed());

        ClickUtils.setNoFastClickListener(ivScanCar, view -> {
            scanCode();
        });

        ClickUtils.setNoFastClickListener(btnSetSpeed, view -> {

            // An empty speed field sends nothing; otherwise the trimmed text becomes the value for
            // the speed limit command.
            if (!TextUtils.isEmpty(etSpeed.getText())){
                int speed = Integer.parseInt(etSpeed.getText().toString().trim());
                CmdEntity createSpeedLimit = CmdFactory.createSpeedLimit(speed);
                netRequest(createSpeedLimit);
            }
        });

        // Every toggle sends a command: checked sends 1 and unchecked sends 0.
        switchBtn.setOnCheckedChangeListener((compoundButton, b) -> {
            int value = b ? 1 : 0;
            CmdEntity createInnerParam = CmdFactory.createInnerParam(value);
            netRequest(createInnerParam);
        });
        
    }

    /**
     * Builds one request from inputText, the given command and agentId. The request runs through
     * RxSchedulerHelper.io2main, and its outcome only changes the loading dialog.
     */
    private void netRequest(CmdEntity cmdEntity){

        // Returns before the dialog is created, so a missing IMEI shows just the toast.
        if (TextUtils.isEmpty(inputText)){
            Toast.makeText(this,"请输入正确的IMEI",Toast.LENGTH_SHORT).show();
            return;
        }

        LoadingDialog loadingDialog = DialogUtil.create(this);
        loadingDialog.show();
        RetrofitUtil.getService().netControlRequest(new ImeiRequestEntity(inputText,cmdEntity,agentId))
                .compose(RxSchedulerHelper.io2main())
                .subscribe(resp ->{

                    // Only resp.isSuc() counts as success; a false flag and a thrown error both
                    // end in loadFailed.
                    if (resp.isSuc()){
                        loadingDialog.loadSuccess();
                    }else {
                        loadingDialog.loadFailed();
                    }
                },(Throwable e)->{
                    loadingDialog.loadFailed();
                });

    }
    
    /**
     * Convenience launcher; it adds no extras, so the screen always opens with an empty IMEI.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SpeedLimitActivity.class);
        context.startActivity(intent);
    }

    /**
     * Only a granted permission starts the scanner. Denial shows the toast and nothing more.
     */
    public void scanCode(){

        Dexter.withActivity(this).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {

                Intent intent = new Intent(SpeedLimitActivity.this, CaptureActivity.class);
                startActivityForResult(intent, scanRequestCode);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

                Toast.makeText(SpeedLimitActivity.this, cameraRequest, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                Toast.makeText(SpeedLimitActivity.this, cameraRequest, Toast.LENGTH_SHORT).show();
                if (permissionToken != null) {
                    // Continues the pending request so the system permission prompt still appears
                    // after the toast.
                    permissionToken.continuePermissionRequest();
                }
            }
        }).check();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan changes neither the field nor inputText.
        if (resultCode == RESULT_OK){
            if (requestCode == scanRequestCode){
                String result = data.getStringExtra("result");
                if (result.contains("carId")){

                    // The field shows only the part after the first '='. For example,
                    // "...carId=123" shows "123". setText runs the text watcher before it returns,
                    // so a shown part of 15 or more characters replaces inputText; a shorter one
                    // keeps the full scanned text.
                    etCarNum.setText(result.substring(result.indexOf('=') + 1));
                    if (etCarNum.getText().length() < 15) inputText = result;

                }else {
                    // Keeps the text before the first space and drops the "IMEI:" label. For
                    // example, "IMEI:123456789012345 V1" gives "123456789012345".
                    etCarNum.setText(result.split(" ")[0].replace("IMEI:",""));
                    // Set after setText, because the watcher clears inputText for text shorter
                    // than 15 characters; this line makes a scanned IMEI of any length usable.
                    inputText = etCarNum.getText().toString();
                }
            }
        }
    }
}

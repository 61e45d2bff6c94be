/*
 * Shows a grid of fifteen command tags under a vehicle number field. A trimmed entry of exactly 15
 * characters, or a scanned code, is looked up through the host FactoryTestActivity, and the
 * reply's imei and agent id are kept in fields that every later command reads. Tapping a tag turns
 * its name into one back-end call on the io scheduler, with a loading dialog that ends in a
 * success or failure mark on the main thread. Only the camera status tag is a query, and its
 * answer is written into a text view.
 */
package com.dratalia.inspections.ui.factory_test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.ClickUtils;
import com.dratalia.inspections.factory.AuthInfoFactory;
import com.dratalia.inspections.factory.CmdFactory;
import com.dratalia.inspections.net.RespCallback;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.rx.RxSchedulerHelper;
import com.dratalia.inspections.ui.adapter.com_tag.CommonTagAdapter;
import com.dratalia.inspections.ui.adapter.com_tag.CommonTagEntity;
import com.dratalia.inspections.ui.entity.AuthInfoReq;
import com.dratalia.inspections.ui.entity.CmdEntity;
import com.dratalia.inspections.ui.entity.ImeiRequestEntity;
import com.dratalia.inspections.ui.response.BaseDataResp;
import com.dratalia.inspections.ui.response.CameraInfoResp;
import com.dratalia.inspections.ui.response.EbikeInfoResp;
import com.dratalia.inspections.widget.GridListItemDecoration;
import com.dratalia.inspections.widget.NoScrollGridLayoutManager;
import com.dratalia.inspections.widget.XcTextWatcher;
import com.dratalia.inspections.widget.loading_view.DialogUtil;
import com.dratalia.inspections.widget.loading_view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * 手动检测: the vehicle is typed or scanned and looked up, then each tag sends its command to it
 * through the back end.
 */
public class ManualDetectFragment extends Fragment {
    /**
     * These names are also the keys that sendCommand and command match on, so a renamed tag must
     * be renamed there too; a name that command does not list falls to its helmet default.
     */
    private static final String[] TAGS = {"ACC开", "ACC关", "设防", "撤防", "开电池盒", "关电池盒", "开灯", "关灯",
            "后轮上锁", "后轮解锁", "重启", "摄像头状态", "寻车声音", "头盔锁开", "头盔锁关"};
    private FactoryTestActivity mActivity;
    private EditText etCarNumber;
    private TextView tvCameraState;
    /**
     * mImei and agentId come from the latest lookup and go into every request; a failed lookup
     * sets both back to null.
     */
    private String mImei;
    private String agentId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FactoryTestActivity, whose scanCode and getCarInfo this fragment
        // calls; any other host makes this cast throw.
        mActivity = (FactoryTestActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manual_detect, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etCarNumber = view.findViewById(R.id.etCarNumber);
        tvCameraState = view.findViewById(R.id.tvCameraState);
        ClickUtils.setNoFastClickListener(view.findViewById(R.id.tvScanCode), v -> mActivity.scanCode());
        etCarNumber.addTextChangedListener(new XcTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String carNum = s.toString().trim();
                // Only a length of exactly 15 starts a search, so typing the 15th digit of
                // 861234567890123 starts one lookup, while shorter or longer text starts none;
                // text set from a scan passes through here too.
                if (carNum.length() == 15) searchCar(carNum);
            }
        });
        List<CommonTagEntity> tags = new ArrayList<>();
        // Each tag starts unchecked, in the order of TAGS, three to a row.
        for (String name : TAGS) tags.add(new CommonTagEntity(name));
        CommonTagAdapter adapter = new CommonTagAdapter();
        RecyclerView rcv = view.findViewById(R.id.rcv);
        rcv.setLayoutManager(new NoScrollGridLayoutManager(mActivity, 3));
        rcv.addItemDecoration(new GridListItemDecoration(mActivity, 3));
        rcv.setAdapter(adapter);
        adapter.setNewData(tags);
        // The tapped entity's name is the only thing that chooses the command.
        adapter.setChildClickListener(entity -> sendCommand(entity.getName()));
    }

    /** Takes the scanned text as the auto tab does: "IMEI:<imei> ..." or "...=<number>". */
    public void onScanQrCodeSucc(String result) {
        // An empty or null scan result is ignored.
        if (TextUtils.isEmpty(result)) return;
        if (result.contains("IMEI")) {
            // For IMEI:861234567890123 SN:1, the part before the first space loses its prefix,
            // leaving 861234567890123, and the text watcher starts the lookup because that text is
            // 15 characters long.
            etCarNumber.setText(result.split(" ")[0].replace("IMEI:", ""));
        } else if (result.contains("=")) {
            // For a code like a?no=ABC, the text after the first '=' and before any next one is
            // used; it is looked up directly, whatever its length.
            String number = result.split("=")[1];
            etCarNumber.setText(number);
            searchCar(number);
        }
    }

    private void searchCar(String carNumber) {
        // One dialog is made per lookup and is ended by the mark of whichever callback runs.
        LoadingDialog loadingDialog = DialogUtil.create(mActivity, "查询");
        mActivity.getCarInfo(carNumber, new RespCallback() {
            @Override
            public void reqSucc(Object o) {
                // The reply object is taken as an EbikeInfoResp; its device info supplies both
                // values that the commands need.
                EbikeInfoResp.DeviceInfoBean data = ((EbikeInfoResp) o).getDeviceInfo();
                mImei = data.getImei();
                agentId = data.getAgentId();
                loadingDialog.loadSuccess();
            }

            @Override
            public void reqFail(Throwable e) {
                // Clearing both makes a tag tapped after a failed lookup stop at the empty imei
                // check, instead of addressing the vehicle found before.
                mImei = null;
                agentId = null;
                loadingDialog.loadFailed();
            }
        });
    }

    @SuppressLint("CheckResult")
    private void sendCommand(String name) {
        // Without a looked-up imei there is no vehicle to address, so only a toast is shown and no
        // dialog is made.
        if (TextUtils.isEmpty(mImei)) {
            Toast.makeText(mActivity, "请先输入或扫描车辆", Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog dialog = DialogUtil.create(mActivity, name);
        // Camera status replies with a result object rather than the string data the other
        // commands return, so it has its own call and returns before command() is reached.
        if ("摄像头状态".equals(name)) {
            RetrofitUtil.getService().getCameraState(request(CmdFactory.createCamera()))
                    .compose(RxSchedulerHelper.io2main())
                    .subscribe(resp -> {
                        // A missing result or camera counts as failure, just as suc false does.
                        CameraInfoResp.Camera camera = resp.getResult() == null ? null : resp.getResult().getCamera();
                        if (resp.isSuc() && camera != null) {
                            tvCameraState.setText("event: " + camera.getEvent() + "  fault: " + camera.getFault()
                                    + "  LabelType: " + camera.getLabelType() + "  DetSimilar: " + camera.getDetSimilar()
                                    + "  Angle90Res: " + camera.getAngle90Res() + "  AngleDet: " + camera.getAngleDet());
                            dialog.loadSuccess();
                        } else {
                            dialog.loadFailed();
                        }
                    }, e -> dialog.loadFailed());
            return;
        }
        // io2main sends the request on the io scheduler and runs both handlers on the main thread,
        // where the dialog may be touched; an error ends the dialog with the failure mark.
        command(name).compose(RxSchedulerHelper.io2main())
                .subscribe(resp -> {
                    if (resp.isSuc()) dialog.loadSuccess();
                    else dialog.loadFailed();
                }, e -> dialog.loadFailed());
    }

    /**
     * Each pair of tags shares one factory method, and which half was tapped becomes its boolean:
     * ACC关 gives createAcc(false), and ACC开 gives createAcc(true).
     */
    private Observable<BaseDataResp<String>> command(String name) {
        switch (name) {
            case "ACC开":
            case "ACC关":
                return RetrofitUtil.getService().setAcc(request(CmdFactory.createAcc("ACC开".equals(name))));
            case "设防":
            case "撤防":
                return RetrofitUtil.getService().setDefend(request(CmdFactory.createDefend("设防".equals(name))));
            case "开电池盒":
            case "关电池盒":
                return RetrofitUtil.getService().setBatteryBox(request(CmdFactory.createBatteryBox("开电池盒".equals(name))));
            case "开灯":
            case "关灯":
                return RetrofitUtil.getService().setLight(request(CmdFactory.createLight("开灯".equals(name))));
            case "后轮上锁":
            case "后轮解锁":
                return RetrofitUtil.getService().setBackWheel(request(CmdFactory.createBackWheel("后轮上锁".equals(name))));
            case "重启":
                return RetrofitUtil.getService().setRestart(request(CmdFactory.createRestart()));
            case "寻车声音":
                // Only the find-car sound goes out as an AuthInfoReq, which adds the auth info
                // made from the activity.
                return RetrofitUtil.getService().findCarVoice(new AuthInfoReq(mImei, CmdFactory.createFindCarVoice(),
                        AuthInfoFactory.create(mActivity), agentId));
            default:
                // Reached by 头盔锁开 and 头盔锁关, and by any name not listed above; every name other
                // than 头盔锁开 sends createHelmet(false).
                return RetrofitUtil.getService().netControlRequest(request(CmdFactory.createHelmet("头盔锁开".equals(name))));
        }
    }

    /**
     * Wraps a command with the imei and agent id of the latest lookup.
     */
    private ImeiRequestEntity request(CmdEntity cmd) {
        return new ImeiRequestEntity(mImei, cmd, agentId);
    }
}

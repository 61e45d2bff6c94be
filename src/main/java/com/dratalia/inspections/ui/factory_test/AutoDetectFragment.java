/*
 * Runs a factory check on one vehicle. The user types or scans a vehicle code; a lookup through
 * the host activity fills in agentId and mImei, and a Bluetooth connection is opened. Start runs
 * six commands in a fixed chain: three network requests (acc on, acc off, battery box open), then
 * three Bluetooth commands spaced 2000 ms apart. Each step's callback starts the next one unless
 * it was a single retry, and every step first checks stopAutoDetect. The steps share state,
 * allStateMap, sendBleType and mImei; Bluetooth connect, disconnect and error callbacks use
 * sendBleType to resend the pending command.
 */
package com.dratalia.inspections.ui.factory_test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.BleTool;
import com.dratalia.inspections.Utils.ClickUtils;
import com.dratalia.inspections.Utils.XCAnalytics;
import com.dratalia.inspections.factory.CmdFactory;
import com.dratalia.inspections.net.RespCallback;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.rx.RxSchedulerHelper;
import com.dratalia.inspections.ui.entity.ImeiRequestEntity;
import com.dratalia.inspections.ui.entity.TipEvent;
import com.dratalia.inspections.ui.response.EbikeInfoResp;
import com.dratalia.inspections.ui.response.TokenResp;
import com.dratalia.inspections.widget.AutoManualView;
import com.dratalia.inspections.widget.XcTextWatcher;
import com.dratalia.inspections.widget.loading_view.DialogUtil;
import com.dratalia.inspections.widget.loading_view.LoadingDialog;
import com.cyvivan.sdk.DrataliaBleApiClient;
import com.cyvivan.sdk.ble.ble.BluetoothStateReceiver;
import com.cyvivan.sdk.ble.model.Response;
import com.cyvivan.sdk.listeners.BleStateChangeListener;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements BleStateChangeListener so the Bluetooth client built in initApiClient reports
 * connect, disconnect, error and adapter changes back to this fragment.
 */
public class AutoDetectFragment extends Fragment implements BleStateChangeListener {

    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private View mView;
    private TextView tvScanCode, tvBleState, tvManual, tvStop, tvNext;
    private EditText etCarNumber;
    private AutoManualView amvNetOpen;
    private AutoManualView amvNetClose;
    private AutoManualView amvNetBatteryBoxOpen;
    private AutoManualView amvBleOpen;
    private AutoManualView amvBleClose;
    private AutoManualView amvBleBatteryBoxOpen;
    /**
     * Token given to the Bluetooth client when the activity's token request fails, so the command
     * is still sent.
     */
    private static final int DEFAULT_TOKEN = 168428805;
    /**
     * Main-looper handler that spaces the Bluetooth steps; onDestroyView clears its pending
     * callbacks.
     */
    private Handler mHandler;
    /**
     * Registered in onViewCreated for adapter on/off broadcasts and unregistered in onDestroy.
     */
    private BluetoothStateReceiver mReceiver;

    /**
     * 用于判断eteditext当前是否聚焦，主要用于根据聚焦状态来判断合法性
     */
    private boolean hasFocus;
    /**
     * Set by casting the host in onAttach(Activity); supplies scanning, car lookup and the token
     * get/set calls.
     */
    private FactoryTestActivity mActivity;
    /**
     * IMEI that all commands and reconnects use; set when a run starts from the field text, and
     * again when a car lookup succeeds.
     */
    private String mImei;
    /**
     * Comes from the last successful car lookup and is sent with each network command; it stays
     * null until a lookup succeeds.
     */
    private String agentId;
    private DrataliaBleApiClient apiClient;
    /**
     * Name of the Bluetooth step that is waiting to be sent, read by bleGoNext; an empty string
     * means nothing is pending.
     */
    private String sendBleType = "";
    /**
     * Set by Stop; each step method returns at once while it is true, so a chain in flight ends at
     * its next step.
     */
    private boolean stopAutoDetect = false;
    /**
     * Kept so that showTips can cancel the previous toast before showing a new one.
     */
    private Toast toast;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for toasts, building the Bluetooth client and registering the receiver.
        mContext = context;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FactoryTestActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and reused when the fragment's view is created again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_manual_auto, null);
        }
        mHandler = new Handler(Looper.getMainLooper());
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view may be made again while this fragment lives on, still registered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        tvScanCode = mView.findViewById(R.id.tvScanCode);
        etCarNumber = mView.findViewById(R.id.etCarNumber);
        tvBleState = mView.findViewById(R.id.tvBleState);
        tvNext = mView.findViewById(R.id.tvNext);
        tvManual = mView.findViewById(R.id.tvManual);
        tvStop = mView.findViewById(R.id.tvStop);

        amvNetOpen = mView.findViewById(R.id.amvNetOpen);
        amvNetClose = mView.findViewById(R.id.amvNetClose);
        amvNetBatteryBoxOpen = mView.findViewById(R.id.amvNetBatteryBoxOpen);
        amvBleOpen = mView.findViewById(R.id.amvBleOpen);
        amvBleClose = mView.findViewById(R.id.amvBleClose);
        amvBleBatteryBoxOpen = mView.findViewById(R.id.amvBleBatteryBoxOpen);

        // Seeds every result view as unflagged; steps later set an entry to true when a command is
        // refused.
        allStateMap.put(amvNetOpen, false);
        allStateMap.put(amvNetClose, false);
        allStateMap.put(amvNetBatteryBoxOpen, false);
        allStateMap.put(amvBleOpen, false);
        allStateMap.put(amvBleClose, false);
        allStateMap.put(amvBleBatteryBoxOpen, false);

        setClick();
        // Must run before the receiver is built, because the receiver is handed apiClient.
        initApiClient();
        // Records focus so the Start check can choose which error toast to show.
        etCarNumber.setOnFocusChangeListener((v, hasFocus) -> this.hasFocus = hasFocus);

        mReceiver = new BluetoothStateReceiver(apiClient);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    private void initApiClient() {
        DrataliaBleApiClient.Builder builder = new DrataliaBleApiClient.Builder(mContext);
        builder.setBleStateChangeListener(this);
        builder.setReadRssiInterval(1000);
        apiClient = builder.build();

        if (apiClient.isBluetoothAdapterOn()) {
            setBleOpenText();
        } else {
            setBleCloseText();
        }
    }

    private void setClick() {
        // The fast-click guard drops repeated taps. Clearing focus makes a later failed Start show
        // the longer hint that mentions scanning.
        ClickUtils.setNoFastClickListener(tvScanCode, v -> {
            mActivity.scanCode();
            etCarNumber.clearFocus();
        });

        // On each edit, a trimmed value of exactly 15 characters triggers a lookup and, if the
        // adapter is on, a connect. Any other length only changes the status text to disconnected
        // and does not drop the link.
        etCarNumber.addTextChangedListener(new XcTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String carNum = s.toString().trim();
                if (TextUtils.isEmpty(carNum) || carNum.length() != 15) {//如果输入框内容为空,或者不合法
                    setBleDisconnectText();
                } else {
                    //查询车辆信息
                    searchCar(carNum);
                    //连接车辆
                    if (apiClient != null && apiClient.isBluetoothAdapterOn()) {
                        connectToBle(carNum);
                    }
                }
            }
        });

        tvManual.setOnClickListener(v -> {
            // Only lengths 9 or 15 pass, with a toast that names the IMEI alone while the field is
            // focused.
            int carNum = etCarNumber.getText().toString().trim().length();
            if (hasFocus) {//表示输入框已聚焦
                if (carNum != 9 && carNum != 15) {
                    Toast.makeText(mContext, "请输入正确的IMEI", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (carNum != 9 && carNum != 15) {
                    Toast.makeText(mContext, "请输入正确的IMEI或扫描车辆二维码", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Clears any pending Bluetooth step and takes the IMEI from the field, replacing any
            // value the lookup stored.
            sendBleType = "";//清空ble命令类型
            mImei = etCarNumber.getText().toString().trim();
            initAllAutoManualView();
            stopAutoDetect = false;
            // Scanning is disabled for the length of the run; detectEnd or Stop enables it again.
            tvScanCode.setClickable(false);
            state = AutoDetectState.STATE_ING;
            tvManual.setVisibility(View.GONE);
            tvStop.setVisibility(View.VISIBLE);
            // On a restart, Next is hidden until this run ends.
            if (tvManual.getText().toString().equals("重新检测"))
                tvNext.setVisibility(View.GONE);
            // Starts the chain with the first network step as a full run, not a retry.
            setAccOn(false);
        });

        // While a run is active, Next only shows the warning toast. Otherwise it resets the screen
        // and the link, then opens a new scan; clearing the field also sets the status text to
        // disconnected through the watcher.
        tvNext.setOnClickListener(v -> {
            if (state == AutoDetectState.STATE_ING) {
                showTips(null);
                return;
            }
            sendBleType = "";
            etCarNumber.setText("");
            stopAutoDetect = false;
            state = AutoDetectState.STATE_READY;
            tvNext.setVisibility(View.GONE);
            tvManual.setText("开始检测");
            initAllAutoManualView();
            apiClient.disConnect();
            mActivity.scanCode();
        });

        tvStop.setOnClickListener(v -> {
            sendBleType = "";
            // Stopping after a failure records STATE_END_ERR, otherwise STATE_END.
            if (state == AutoDetectState.STATE_ING_ERR) {
                state = AutoDetectState.STATE_END_ERR;
            } else {
                state = AutoDetectState.STATE_END;
            }
            // Requests already in flight still finish and update their views, but the next step
            // method returns at its stop check.
            stopAutoDetect = true;
            tvScanCode.setClickable(true);
            tvNext.setVisibility(View.VISIBLE);
            tvManual.setVisibility(View.VISIBLE);
            tvManual.setText("重新检测");
            tvStop.setVisibility(View.GONE);
        });

        // Each retry passes true, so only that one step runs: a failure is shown as
        // STATE_DETECT_AGAIN and the chain does not go on.
        amvNetOpen.setOnTryAgainClickListener(() -> setAccOn(true));
        amvNetClose.setOnTryAgainClickListener(() -> setAccClose(true));
        amvNetBatteryBoxOpen.setOnTryAgainClickListener(() -> openBatteryBox(true));
        //蓝牙
        amvBleOpen.setOnTryAgainClickListener(() -> bleSetAccOpen(true));
        amvBleClose.setOnTryAgainClickListener(() -> bleSetAccClose(true));
        amvBleBatteryBoxOpen.setOnTryAgainClickListener(() -> bleOpenBatteryBox(true));
    }


    private void initAllAutoManualView() {
        // STATE_DETECT_AGAIN marks a failure after a retry or a view flagged at the end of a run.
        // A new run starts with no view flagged.
        for (Map.Entry<AutoManualView, Boolean> entry : allStateMap.entrySet()) entry.setValue(false);
        // Puts all six result views back to the ready look before a new run or after Next.
        amvNetOpen.setState(AutoManualView.STATE_READY);
        amvNetClose.setState(AutoManualView.STATE_READY);
        amvNetBatteryBoxOpen.setState(AutoManualView.STATE_READY);
        amvBleOpen.setState(AutoManualView.STATE_READY);
        amvBleClose.setState(AutoManualView.STATE_READY);
        amvBleBatteryBoxOpen.setState(AutoManualView.STATE_READY);
    }

    /***************************************************************网络************************************************************/

    //打开acc
    private void setAccOn(boolean justRetry) {
        // First step of a run. A response counts as success if isSuc() or code 0. A refusal flags
        // the view in allStateMap and sets STATE_ING_ERR, while a transport error only sets the
        // state.
        if (stopAutoDetect)
            return;
        Log.d(TAG, "=====setAccOn=====");
        amvNetOpen.setState(AutoManualView.STATE_DETECTING);
        RetrofitUtil.getService()
                .setAcc(new ImeiRequestEntity(mImei, CmdFactory.createAcc(true), agentId))
                .compose(RxSchedulerHelper.io2main())
                .subscribe(retBaseResp -> {
                    if (retBaseResp.isSuc() || retBaseResp.getCode() == 0) {
                        amvNetOpen.setState(AutoManualView.STATE_DETECT_SUCC);
                    } else {
                        allStateMap.put(amvNetOpen, true);
                        state = AutoDetectState.STATE_ING_ERR;
                        amvNetOpen.setState(justRetry ? AutoManualView.STATE_DETECT_AGAIN : AutoManualView.STATE_DETECT_FAIL);
                    }
                    // The chain goes on after a failure too, so every step is tried in one run.
                    if (!justRetry) setAccClose(false);
                }, error -> {
                    state = AutoDetectState.STATE_ING_ERR;
                    amvNetOpen.setState(justRetry ? AutoManualView.STATE_DETECT_AGAIN : AutoManualView.STATE_DETECT_FAIL);
                    if (!justRetry) setAccClose(false);
                });
    }

    //关闭acc
    private void setAccClose(boolean justRetry) {
        // Second network step; it follows the same success and failure rules as setAccOn and hands
        // on to openBatteryBox.
        if (stopAutoDetect)
            return;
        Log.d(TAG, "=====setAccClose=====");
        amvNetClose.setState(AutoManualView.STATE_DETECTING);
        RetrofitUtil.getService()
                .setAcc(new ImeiRequestEntity(mImei, CmdFactory.createAcc(false), agentId))
                .compose(RxSchedulerHelper.io2main())
                .subscribe(retBaseResp -> {
                    if (retBaseResp.isSuc() || retBaseResp.getCode() == 0) {
                        amvNetClose.setState(AutoManualView.STATE_DETECT_SUCC);
                    } else {
                        allStateMap.put(amvNetClose, true);
                        state = AutoDetectState.STATE_ING_ERR;
                        amvNetClose.setState(justRetry ? AutoManualView.STATE_DETECT_AGAIN : AutoManualView.STATE_DETECT_FAIL);

                    }
                    if (!justRetry) openBatteryBox(false);
                }, error -> {
                    state = AutoDetectState.STATE_ING_ERR;
                    amvNetClose.setState(justRetry ? AutoManualView.STATE_DETECT_AGAIN : AutoManualView.STATE_DETECT_FAIL);
                    if (!justRetry) openBatteryBox(false);
                });
    }

    //打开电瓶盒
    @SuppressLint("CheckResult")
    private void openBatteryBox(boolean justRetry) {
        // Last network step; a full run hands over to the Bluetooth chain whatever the result.
        if (stopAutoDetect)
            return;
        Log.d(TAG, "=====openBatteryBox=====");
        amvNetBatteryBoxOpen.setState(AutoManualView.STATE_DETECTING);
        RetrofitUtil.getService()
                .setBatteryBox(new ImeiRequestEntity(mImei, CmdFactory.createBatteryBox(true), agentId))
                .compose(RxSchedulerHelper.io2main())
                .subscribe(retBaseResp -> {
                    if (retBaseResp.isSuc() || retBaseResp.getCode() == 0) {
                        amvNetBatteryBoxOpen.setState(AutoManualView.STATE_DETECT_SUCC);
                    } else {
                        allStateMap.put(amvNetBatteryBoxOpen, true);
                        state = AutoDetectState.STATE_ING_ERR;
                        amvNetBatteryBoxOpen.setState(justRetry ? AutoManualView.STATE_DETECT_AGAIN : AutoManualView.STATE_DETECT_FAIL);
                    }
                    if (!justRetry) bleSetAccOpen(false);
                }, error -> {
                    state = AutoDetectState.STATE_ING_ERR;
                    amvNetBatteryBoxOpen.setState(justRetry ? AutoManualView.STATE_DETECT_AGAIN : AutoManualView.STATE_DETECT_FAIL);
                    if (!justRetry) bleSetAccOpen(false);
                });
    }

    /***************************************************************蓝牙************************************************************/
    //蓝牙打开acc
    private void bleSetAccOpen(boolean justRetry) {
        // Records the pending step before the connection check, so a later connect event can
        // resend it through bleGoNext. With the adapter off or no link, the run ends at once via
        // sendOrderButNoBle(0).
        if (stopAutoDetect)
            return;
        Log.d(TAG, "=====bleSetAccOpen=====");
        amvBleOpen.setState(AutoManualView.STATE_DETECTING);
        sendBleType = justRetry ? "accOpenJustRetry" : "accOpen";
        if (apiClient != null && apiClient.isBluetoothAdapterOn() && apiClient.getState() == BluetoothProfile.STATE_CONNECTED) {
            sendAccOpen(justRetry);
        } else {//未打开手机蓝牙，或者蓝牙未连接
            sendOrderButNoBle(0);
        }
    }

    private void sendAccOpen(boolean justRetry) {
        // Logs an analytics event, then asks the activity for a token. On success the fetched
        // token is used, on failure DEFAULT_TOKEN is used, and in both cases the command is sent.
        if (apiClient == null || mActivity == null) return;
        XCAnalytics.fireAnlysis("ble_autoSetAccOpen", mImei);
        mActivity.getToken(mImei, new RespCallback() {
            @Override
            public void reqSucc(Object o) {
                int token = ((TokenResp) o).getToken();
                if (apiClient != null) {
                    apiClient.updateToken(token);
                }
                setAccOpenInner(justRetry);
            }

            @Override
            public void reqFail(Throwable e) {
                if (apiClient != null) {
                    apiClient.updateToken(DEFAULT_TOKEN);
                }
                setAccOpenInner(justRetry);
            }

        });
    }

    private void setAccOpenInner(boolean justRetry) {
        if (mActivity == null || apiClient == null) return;
        // The result callback is moved onto the UI thread before views and state are touched. Code
        // 0 is success; any other response, or null, is a failure.
        apiClient.setAcc(true, response -> mActivity.runOnUiThread(() -> {
            if (response != null && response.code == 0) {
                amvBleOpen.setState(AutoManualView.STATE_DETECT_SUCC);
            } else {
                tokenResetIfNeed(response);
                allStateMap.put(amvBleOpen, true);
                state = AutoDetectState.STATE_ING_ERR;
                amvBleOpen.setState(justRetry ? AutoManualView.STATE_DETECT_AGAIN : AutoManualView.STATE_DETECT_FAIL);
            }
            if (!justRetry) {
                // After a full-run step, the next Bluetooth step starts 2000 ms later through
                // mHandler, so leaving the view cancels it.
                mHandler.postDelayed(() -> bleSetAccClose(false), 2000);
            }
        }));
    }

    //蓝牙关闭acc
    private void bleSetAccClose(boolean justRetry) {

        // Second Bluetooth step; without a link it ends the run with index 1, which marks this
        // step and the battery step as failed.
        if (stopAutoDetect)
            return;
        Log.d(TAG, "=====bleSetAccClose=====");
        amvBleClose.setState(AutoManualView.STATE_DETECTING);
        sendBleType = justRetry ? "accCloseJustRetry" : "accClose";
        if (apiClient != null && apiClient.isBluetoothAdapterOn() && apiClient.getState() == BluetoothProfile.STATE_CONNECTED) {
            sendAccClose(justRetry);
        } else {//未打开手机蓝牙，或者蓝牙未连接
            sendOrderButNoBle(1);
        }
    }

    //检测token是否过期，过期重置token
    private void tokenResetIfNeed(Response response) {
        // Response code 1 makes the activity drop its stored token for this IMEI; other codes and
        // null leave it alone.
        if (apiClient == null || response == null) return;
        if (response.code == 1) {//token 过期
            mActivity.setToken(mImei, null);
        }
    }

    private void sendAccClose(boolean justRetry) {
        // Same token flow as sendAccOpen, with its own analytics event, ending in
        // setAccCloseInner.
        if (apiClient == null) return;
        XCAnalytics.fireAnlysis("ble_autoSetAccClose", mImei);
        mActivity.getToken(mImei, new RespCallback() {
            @Override
            public void reqSucc(Object o) {
                int token = ((TokenResp) o).getToken();
                if (apiClient != null) {
                    apiClient.updateToken(token);
                }
                setAccCloseInner(justRetry);
            }

            @Override
            public void reqFail(Throwable e) {
                if (apiClient != null) {
                    apiClient.updateToken(DEFAULT_TOKEN);
                }
                setAccCloseInner(justRetry);
            }

        });
    }

    private void setAccCloseInner(boolean justRetry) {
        // Same result handling as setAccOpenInner; a full run moves on to bleOpenBatteryBox after
        // 2000 ms.
        if (apiClient == null) return;
        apiClient.setAcc(false, response -> mActivity.runOnUiThread(() -> {//设置acc关闭
            if (response != null && response.code == 0) {
                amvBleClose.setState(AutoManualView.STATE_DETECT_SUCC);
            } else {
                tokenResetIfNeed(response);
                allStateMap.put(amvBleClose, true);
                state = AutoDetectState.STATE_ING_ERR;
                amvBleClose.setState(justRetry ? AutoManualView.STATE_DETECT_AGAIN : AutoManualView.STATE_DETECT_FAIL);
            }
            if (!justRetry) {
                mHandler.postDelayed(() -> bleOpenBatteryBox(false), 2000);
            }
        }));
    }

    //蓝牙打开打开电瓶盒
    private void bleOpenBatteryBox(boolean justRetry) {
        // Last Bluetooth step; without a link it ends the run with index 2, which marks only this
        // view as failed.
        if (stopAutoDetect)
            return;
        Log.d(TAG, "=====bleOpenBatteryBox=====");
        amvBleBatteryBoxOpen.setState(AutoManualView.STATE_DETECTING);
        sendBleType = justRetry ? "batteryJustRetry" : "battery";
        if (apiClient != null && apiClient.isBluetoothAdapterOn() && apiClient.getState() == BluetoothProfile.STATE_CONNECTED) {
            sendBattery(justRetry);
        } else {//未打开手机蓝牙，或者蓝牙未连接
            sendOrderButNoBle(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending delayed steps so the chain does not resume on a torn-down view; a run in
        // progress just stops partway through.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
    }

    private void sendBattery(boolean justRetry) {
        // Same token flow again; the battery box is opened through the client's setSaddle command.
        if (apiClient == null)
            return;
        XCAnalytics.fireAnlysis("ble_autoSetSaddle", mImei);
        mActivity.getToken(mImei, new RespCallback() {
            @Override
            public void reqSucc(Object o) {
                int token = ((TokenResp) o).getToken();
                if (apiClient != null) {
                    apiClient.updateToken(token);
                }
                setBatteryInner(justRetry);
            }

            @Override
            public void reqFail(Throwable e) {
                if (apiClient != null) {
                    apiClient.updateToken(DEFAULT_TOKEN);
                }
                setBatteryInner(justRetry);
            }

        });
    }

    private void setBatteryInner(boolean justRetry) {
        // Final step of the chain. Unlike the other steps it always calls detectEnd, even after a
        // single retry, so the buttons return to their end-of-run layout.
        if (mActivity == null || apiClient == null) return;
        apiClient.setSaddle(true, response -> mActivity.runOnUiThread(() -> {//设置电瓶盒打开
            if (response != null && response.code == 0) {
                amvBleBatteryBoxOpen.setState(AutoManualView.STATE_DETECT_SUCC);
            } else {
                tokenResetIfNeed(response);
                allStateMap.put(amvBleBatteryBoxOpen, true);
                state = AutoDetectState.STATE_ING_ERR;
                amvBleBatteryBoxOpen.setState(justRetry ? AutoManualView.STATE_DETECT_AGAIN : AutoManualView.STATE_DETECT_FAIL);
            }
            // Only a full run, not a retry, settles the final state here. STATE_ING_ERR becomes
            // STATE_END_ERR and the flagged views are redrawn as failed; otherwise the state becomes
            // STATE_END. detectEnd runs in both cases.
            if (!justRetry) {
                if (state == AutoDetectState.STATE_ING_ERR) {
                    state = AutoDetectState.STATE_END_ERR;
                    for (Map.Entry<AutoManualView, Boolean> entry : allStateMap.entrySet()) {
                        if (entry.getValue()) {
                            entry.getKey().setState(AutoManualView.STATE_DETECT_AGAIN);
                        }
                    }
                } else {
                    state = AutoDetectState.STATE_END;
                }
            }
            detectEnd();
        }));
    }

    /**
     * Ends the run at once with STATE_END_ERR. Index 0 fails all three Bluetooth views, 1 the close and
     * battery views, 2 the battery view only: the current step and every later one.
     */
    private void sendOrderButNoBle(int index) {
        // The network results already shown are kept; only this step and the later Bluetooth views
        // are marked failed. For example, with no link at bleSetAccClose (index 1), the close and
        // battery views fail while the open view keeps its result.
        state = AutoDetectState.STATE_END_ERR;
        if (index <= 2) {//检测电瓶盒
            amvBleBatteryBoxOpen.setState(AutoManualView.STATE_DETECT_FAIL);
            if (index <= 1) {//检测关acc
                amvBleClose.setState(AutoManualView.STATE_DETECT_FAIL);
                if (index == 0) {//检测开acc
                    amvBleOpen.setState(AutoManualView.STATE_DETECT_FAIL);
                }
            }
        }
        detectEnd();
        Toast.makeText(mContext, "请确认设备已连接到蓝牙", Toast.LENGTH_SHORT).show();
    }


    private void detectEnd() {
        // Puts the buttons back to the layout shown after Stop: scan enabled, Stop hidden, Next
        // and Restart shown.
        tvScanCode.setClickable(true);
        tvStop.setVisibility(View.GONE);
        tvNext.setVisibility(View.VISIBLE);
        tvManual.setVisibility(View.VISIBLE);
        tvManual.setText("重新检测");
        // Resets the stop flag so the next start is not blocked, and forgets the last Bluetooth
        // step so a later disconnect or error sends nothing.
        stopAutoDetect = false;
        sendBleType = "";
    }

    /**
     * 扫描二维码成功
     *
     * @param result 返回结果
     */
    public void onScanQrCodeSucc(String result) {
        // Accepts two formats. If the text contains "IMEI", the first space-separated token with
        // "IMEI:" removed is used, so "IMEI:X Y" gives "X". Otherwise the text after the first "="
        // up to any next "=" is used, so "a=b" gives "b". Any other text is ignored. Setting the
        // field also fires the text watcher.
        if (TextUtils.isEmpty(result))
            return;
        if (result.contains("IMEI")) {
            String[] arr = result.split(" ");
            String imei = arr[0].replace("IMEI:", "");
            etCarNumber.setText(imei);
            searchCar(imei);
        } else if (result.contains("=")) {
            etCarNumber.setText(result.split("=")[1]);
            searchCar(result.split("=")[1]);
        }
    }

    //搜索车辆
    private void searchCar(String carNumber) {
        // Shows a loading dialog while the activity looks up the car. On success it keeps the
        // server's agentId and IMEI and connects if the adapter is on; on failure it only marks
        // the dialog as failed.
        if (TextUtils.isEmpty(carNumber)) {//如果输入框为空
            Toast.makeText(mContext, "车辆号或IMEI不允许为空", Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog loadingDialog = DialogUtil.create(getActivity(), "查询");
        loadingDialog.show();
        mActivity.getCarInfo(carNumber, new RespCallback() {
            @Override
            public void reqSucc(Object o) {
                EbikeInfoResp.DeviceInfoBean data = ((EbikeInfoResp) o).getDeviceInfo();
                agentId = data.getAgentId();
                if (apiClient != null && apiClient.isBluetoothAdapterOn()) {//手机打开蓝牙
                    connectToBle(data.getImei());
                } else {
                    Toast.makeText(mContext, "请开启蓝牙", Toast.LENGTH_SHORT).show();
                }
                mImei = data.getImei();
                loadingDialog.loadSuccess();
            }

            @Override
            public void reqFail(Throwable e) {
                loadingDialog.loadFailed();
            }
        });
    }

    private void connectToBle(String imei) {
        // The device MAC address is derived from the IMEI by BleTool; the status reads connecting
        // until a connect or disconnect callback arrives.
        XCAnalytics.fireAnlysis("ble_auto_connectToBle", mImei);
        tvBleState.setTextColor(Color.BLACK);
        tvBleState.setText("连接中...");
        apiClient.connect(BleTool.imeiToMac(imei));
    }

    /*************************************************Ble接口回调********************************************************/
    @Override
    public void onDeviceReady(BluetoothDevice device) {

    }

    @Override
    public void onConnect(BluetoothDevice device) {
        Log.d(TAG, "onConnect==>>");
        // Updates the status and resends the pending step on the UI thread, so a command that was
        // waiting for the link goes out once it connects.
        mActivity.runOnUiThread(() -> {
            setBleConnectText();
            bleGoNext();
        });

    }

    private void bleGoNext() {
        // Dispatches on sendBleType, and the JustRetry names keep the retry flag; for example
        // "accCloseJustRetry" calls sendAccClose(true). An empty or unknown value does nothing.
        switch (sendBleType) {
            case "accOpen":
            case "accOpenJustRetry":
                sendAccOpen(sendBleType.equals("accOpenJustRetry"));
                break;
            case "accClose":
            case "accCloseJustRetry":
                sendAccClose(sendBleType.equals("accCloseJustRetry"));
                break;
            case "battery":
            case "batteryJustRetry":
                sendBattery(sendBleType.equals("batteryJustRetry"));
                break;
        }
    }

    @Override
    public void onDisConnect(BluetoothDevice device) {
        Log.d(TAG, "onDisConnect==>>");
        // The text update is posted to the UI thread, but bleGoNext is called directly on the
        // callback's thread.
        mActivity.runOnUiThread(this::setBleDisconnectText);
        bleGoNext();
    }

    @Override
    public void onReadRemoteRssi(int rssi) {

    }

    private void setBleConnectText() {
        tvBleState.setTextColor(Color.BLACK);
        tvBleState.setText("已连接");
    }

    private void setBleDisconnectText() {
        tvBleState.setTextColor(Color.RED);
        tvBleState.setText("未连接");
    }

    private void setBleOpenText() {
        tvBleState.setTextColor(Color.BLACK);
        tvBleState.setText("已打开");
    }

    private void setBleCloseText() {
        tvBleState.setTextColor(Color.RED);
        tvBleState.setText("已关闭");
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Log.d(TAG, "onError==>>" + message);
        // An error also resends the pending step, if there is one.
        bleGoNext();
    }

    @Override
    public void onBleAdapterStateChanged(int state) {
        Log.d(TAG, "onBleAdapterStateChanged==>>" + state);
        // When the adapter goes off, a live link is dropped; when it comes on, the client
        // reconnects by IMEI if one is known and no link exists. Other adapter states are ignored.
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                if (apiClient != null && apiClient.getState() == BluetoothProfile.STATE_CONNECTED) {
                    apiClient.disConnect();
                }
                setBleCloseText();
                break;
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_ON:
                if (apiClient != null && !TextUtils.isEmpty(mImei) && apiClient.getState() != BluetoothProfile.STATE_CONNECTED) {
                    apiClient.connectToIMEI(mImei);
                }
                setBleOpenText();
                break;
        }
    }

    /**
     * Receives TipEvent posts through EventBus and is also called directly with null from Next;
     * the event itself is not read.
     */
    @Subscribe
    public void showTips(TipEvent event) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(mContext, "持续检测中，请不要退出或切换界面", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Run state, one of AutoDetectState: STATE_ING_ERR once a step has failed, STATE_END_ERR when
     * the run ended or was stopped after a failure. Next is refused only while it is STATE_ING.
     */
    protected int state = AutoDetectState.STATE_READY;
    /**
     * Marks the views whose command got a non-success response. Transport errors never set an
     * entry. When a full run finishes, every marked view is redrawn as STATE_DETECT_AGAIN.
     */
    private HashMap<AutoManualView, Boolean> allStateMap = new HashMap<>(6);


    @Override
    public void onDestroy() {
        // Unregisters from EventBus, disconnects and destroys the client, then nulls it so
        // callbacks that check apiClient return early, and unregisters the adapter receiver.
        Log.d(TAG, "onDestroyView");
        EventBus.getDefault().unregister(this);
        if (apiClient != null) {
            apiClient.disConnect();
            apiClient.onDestroy();
            apiClient = null;
        }
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }
}

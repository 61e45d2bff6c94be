/*
 * Runs an over-the-air firmware update for a vehicle device across Bluetooth LE: the user enters
 * or scans an IMEI, the screen connects and reads the device version, a firmware file is picked
 * from the local ota folder or from an OSS bucket listing, then downloaded if needed. startUpdate
 * checks the file name's CRC and hardware version, asks the device to begin, and transPackage
 * streams the file in 232-byte chunks on a worker thread that parks after each chunk until the
 * chunk's BLE reply or UpdateTimeoutRunnable wakes it. The worker, the BLE callbacks and the
 * main-thread Handler share index, mSparseArray, updateSuc, isAutoCancel, isBegin and
 * stopTransTime. A transfer stopped less than 30 s ago for the same IMEI and file resumes at its
 * last chunk. In "yunwei" mode the file list is hidden, and the newest matching firmware is chosen
 * automatically once the device version has been read.
 */
package com.dratalia.inspections.ui.ota;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.BleTool;
import com.dratalia.inspections.Utils.ClickUtils;
import com.dratalia.inspections.Utils.CrcUtil;
import com.dratalia.inspections.Utils.FileUtils;
import com.dratalia.inspections.Utils.HttpUtils;
import com.dratalia.inspections.Utils.OssUtil;
import com.dratalia.inspections.Utils.SoftKeyBroadManager;
import com.dratalia.inspections.Utils.ToastUtil;
import com.dratalia.inspections.Utils.XCAnalytics;
import com.dratalia.inspections.ui.adapter.com_tag.CommonTagAdapter;
import com.dratalia.inspections.ui.adapter.com_tag.CommonTagEntity;
import com.dratalia.inspections.ui.base.BaseActivity;
import com.cyvivan.sdk.DrataliaBleApiClient;
import com.cyvivan.sdk.ble.ble.BluetoothStateReceiver;
import com.cyvivan.sdk.listeners.BleStateChangeListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives BLE link events from DrataliaBleApiClient through BleStateChangeListener; onConnect,
 * onDisConnect and the request callbacks may run off the main thread, so UI work is posted with
 * runOnUiThread.
 */
public class OTAActivity extends BaseActivity implements BleStateChangeListener {

    /**
     * Opens the screen in the normal mode, where the user picks the firmware file from a list.
     */
    public static void start(Context context) {
        start(context, false);
    }

    /**
     * The isYunwei extra is read back in onCreate into mIsYunwei and switches the screen to
     * automatic file selection.
     */
    public static void start(Context context, boolean isYunwei) {
        Intent intent = new Intent(context, OTAActivity.class);
        intent.putExtra("isYunwei", isYunwei);
        context.startActivity(intent);
    }
    private final String TAG = getClass().getSimpleName();

    private DrataliaBleApiClient apiClient;

    private TextView tvSearch;
    private EditText etCarNum;
    private LinearLayout llTab;
    private TextView tvGetFileList;
    private TextView tvGetFileListFromNative;
    private EditText mEtBucketName;
    private EditText mEtPath;
    private TextView mtvUpload;
    private TextView tvScanCode;
    private TextView tvBleState;
    private ProgressBar progressBar;
    private RelativeLayout rlProgress;
    private TextView tvProgress;
    TextView tvVersion;
    private TextView tvCancel;

    private BluetoothStateReceiver mReceiver;
    /**
     * Chunk number to send next, shared by the worker thread and the BLE reply callback; it is
     * kept between transPackage calls so that a resumed transfer continues from the same chunk.
     */
    private volatile AtomicInteger index;
    /**
     * Set once chunks have started flowing and cleared by updateSucc; startUpdate only resumes
     * while it is true.
     */
    private volatile boolean isBegin = false;
    /**
     * Result of the most recent chunk reply; the worker reads it after the loop to decide between
     * transEnd and a failure toast.
     */
    private volatile boolean updateSuc = false;
    /**
     * Tells the worker why it was interrupted: true means a reply error or retry exhaustion (show
     * failure), false means the cancel button (send a cancel frame).
     */
    private volatile boolean isAutoCancel = false;
    /**
     * Time of the last failed, stopped or disconnected transfer, compared with a 30 s window in
     * startUpdate and transPackage to decide on resuming.
     */
    private long stopTransTime;

    /**
     * IMEI and file name of the last begun update; a resume needs both to match the current input.
     */
    private String preImei = "";
    private String preFileName = "";
    /**
     * CRC taken from the file name by judgeCrc and sent to the device as an int in transEnd.
     */
    private String crc;

    /**
     * Timeouts allowed per chunk before the worker is interrupted; with UpdateTimeoutRunnable's
     * counting, a chunk is sent up to four times in all.
     */
    private final int RETRY_TIMES = 3;

    /**
     * Bytes per chunk, also used as the BLE MTU in initApiClient; for a 1000-byte file this gives
     * ceil(1000/232) = 5 chunks.
     */
    private final int TRANS_STEP = 232;

    ToastUtil mToastUtil;
    CommonTagAdapter mAdapter;
    CommonTagEntity mCurItem;
    /**
     * Request code of the scanner activity, matched in onActivityResult.
     */
    private final Integer scanRequestCode = 200;
    private final String cameraRequest = "请打开相机权限";
    /**
     * True in the automatic mode set by the start intent.
     */
    boolean mIsYunwei;
    TextView tvMsg;
    private SoftKeyBroadManager mSoftKeyBroadManager;
    LinearLayout llBottom;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        mIsYunwei = getIntent().getBooleanExtra("isYunwei", false);
        mToastUtil = new ToastUtil();
        tvSearch = findViewById(R.id.tvSearch);
        etCarNum = findViewById(R.id.etCarNum);
        llTab = findViewById(R.id.llTab);
        mEtBucketName = findViewById(R.id.etBucketName);
        mEtPath = findViewById(R.id.etPath);
        mtvUpload = findViewById(R.id.tvUpload);
        tvScanCode = findViewById(R.id.tvScanCode);
        tvBleState = findViewById(R.id.tvBleState);
        progressBar = findViewById(R.id.progressBar);
        rlProgress = findViewById(R.id.rlProgress);
        tvProgress = findViewById(R.id.tvProgress);
        tvVersion = findViewById(R.id.tvVersion);
        tvCancel = findViewById(R.id.tvCancel);
        tvMsg = findViewById(R.id.tvMsg);
        llBottom = findViewById(R.id.llBottom);
        tvGetFileList = findViewById(R.id.tvGetFileList);
        tvGetFileListFromNative = findViewById(R.id.tvGetFileListFromNative);
        View rootView = findViewById(R.id.root);
        mSoftKeyBroadManager = new SoftKeyBroadManager(rootView);
        mSoftKeyBroadManager.addSoftKeyboardStateListener(mListener);
        RecyclerView rcv = findViewById(R.id.rcv);
        // Automatic mode needs no tab or list, so neither the adapter nor the local listing is set
        // up and mAdapter stays null in that mode.
        if (mIsYunwei) {
            llTab.setVisibility(View.GONE);
            rcv.setVisibility(View.GONE);
        } else {
            rcv.setLayoutManager(new LinearLayoutManager(this));
            mAdapter = new CommonTagAdapter(1);
            rcv.setAdapter(mAdapter);
            getFileListFormNative();
        }
        // Handler on the main looper, used for chunk timeouts, delayed version reads and the
        // transEnd fallback.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // apiClient must exist before the receiver is built, because the receiver is constructed
        // with it to pass on adapter on/off changes.
        initApiClient();
        mReceiver = new BluetoothStateReceiver(apiClient);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        setClick();
    }

    /**
     * Relayouts the bottom bar whenever the soft keyboard opens or closes.
     */
    private SoftKeyBroadManager.SoftKeyboardStateListener mListener = new SoftKeyBroadManager.SoftKeyboardStateListener() {
        @Override
        public void onSoftKeyboardOpened(int keyboardHeight) {
            llBottom.requestLayout();
        }

        @Override
        public void onSoftKeyboardClosed() {
            llBottom.requestLayout();
        }
    };

    private void setClick() {
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
        ClickUtils.setNoFastClickListener(tvGetFileList, v -> getFileListFormOss());

        ClickUtils.setNoFastClickListener(tvGetFileListFromNative, v -> getFileListFormNative());

        ClickUtils.setNoFastClickListener(tvScanCode, v -> scanCode());

        // Search validates the IMEI, then either reads the version right away when already
        // connected or connects to the MAC that BleTool derives from the IMEI; onConnect then
        // reads the version.
        ClickUtils.setNoFastClickListener(tvSearch, v -> {
            String imei = etCarNum.getText().toString().trim();
            // Requires at least 15 characters; shorter or empty input only shows a toast.
            if (!TextUtils.isEmpty(imei) && imei.length() >= 15) {
                if (apiClient != null && apiClient.isBluetoothAdapterOn()) {
                    if (apiClient.getState() == BluetoothProfile.STATE_CONNECTED) {
                        getGpsVersion();
                    } else {
                        apiClient.connect(BleTool.imeiToMac(imei));
                        XCAnalytics.fireAnlysis("ota_connectToBle",imei);
                    }
                } else {
                    Toast.makeText(this, "请开启蓝牙", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "请输入正确的IMEI", Toast.LENGTH_LONG).show();
            }
        });

        // Upload needs bucket, path and a selected file, builds the object URL, reuses a cached
        // copy under filesDir/ota or downloads it, and then starts the update only if the BLE link
        // is connected.
        ClickUtils.setNoFastClickListener(mtvUpload, v -> {
            if (TextUtils.isEmpty(mEtBucketName.getText())) {
                Toast.makeText(this, "请先输入bucketName", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(mEtPath.getText())) {
                Toast.makeText(this, "请先输入bucket后的路径", Toast.LENGTH_LONG).show();
                return;
            }
            if (mCurItem == null) {
                Toast.makeText(this, "请先选择要升级的文件", Toast.LENGTH_LONG).show();
                return;
            }
            // The object key is path + "/" + selected name, e.g. path "fw" and name
            // "app_8.11.70_4321.bin" give "fw/app_8.11.70_4321.bin".
            String url = OssUtil.objectUrl(mEtBucketName.getText().toString(), mEtPath.getText().toString() + "/" + mCurItem.getName());

            mToastUtil.showLoading(this, "正在下载", view -> mToastUtil.hideLoading("下载失败", 1));
            // Downloaded files are cached by their URL's last segment, so the same name is not
            // downloaded twice.
            String dirPath = getFilesDir().getAbsolutePath() + "/ota";
            String fileName = getFileName(url);
            isExistDir(dirPath);
            String path = dirPath + "/" + fileName;
            File file = new File(path);
            // A cached file skips the download and goes straight to the connection check and
            // startUpdate.
            if (file.exists()) {
                mToastUtil.hideLoading("下载成功", 0);
                if (apiClient != null && apiClient.isBluetoothAdapterOn() && apiClient.getState() == BluetoothProfile.STATE_CONNECTED) {
                    startUpdate(fileName, file);
                } else {
                    rlProgress.setVisibility(View.GONE);
                    Toast.makeText(this, "请先将蓝牙连接设备", Toast.LENGTH_LONG).show();
                }
            } else {
                // The download callback is moved to the UI thread because it touches views and
                // starts the update.
                HttpUtils.downFile(url, path, result -> runOnUiThread(() -> {
                    if (result) {
                        mToastUtil.hideLoading("下载成功", 0);
                        if (apiClient != null && apiClient.isBluetoothAdapterOn() && apiClient.getState() == BluetoothProfile.STATE_CONNECTED) {
                            startUpdate(getFileName(url), new File(path));
                        } else {
                            rlProgress.setVisibility(View.GONE);
                            Toast.makeText(this, "请先将蓝牙连接设备", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        mToastUtil.hideLoading("下载失败", 1);
                    }
                }));
            }
        });

        // Marks the interrupt as a user cancel before interrupting, so the worker sends the cancel
        // frame instead of reporting failure.
        ClickUtils.setNoFastClickListener(tvCancel, v -> {
            isAutoCancel = false;
            if (mThread != null && !mThread.isInterrupted()) {
                mThread.interrupt();
            }
        });
    }

    /**
     * Wraps each entry name of the folder in a tag entity; returns null when listFiles returns
     * null, such as for a missing folder.
     */
    public List<CommonTagEntity> getFilesAllName(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) {
            Log.e("error", "空目录");
            return null;
        }
        List<CommonTagEntity> list = new ArrayList<>();
        for (File value : files) {
            list.add(new CommonTagEntity(value.getName()));
        }
        return list;
    }

    /**
     * Fills the list from the local ota folder and makes selection single-choice: a tap unchecks
     * all items, checks the tapped one and stores it in mCurItem.
     */
    private void getFileListFormNative() {
        String dirPath = getFilesDir().getAbsolutePath() + "/ota";
        mAdapter.setNewData(getFilesAllName(dirPath));
        mAdapter.setChildClickListener(curItem -> {
            for (CommonTagEntity bean : mAdapter.getData()) {
                bean.setChecked(false);
            }
            curItem.setChecked(true);
            mCurItem = curItem;
            mAdapter.notifyDataSetChanged();
        });
        changeTextStyle(true);
    }

    /**
     * Highlights whichever source tab is active, local or OSS, by swapping theme and white colours
     * between the two labels.
     */
    private void changeTextStyle(boolean isNative) {
        tvGetFileListFromNative.setTextColor(ContextCompat.getColor(this, isNative ? R.color.white : R.color.black_31));
        tvGetFileListFromNative.setBackgroundColor(ContextCompat.getColor(this, isNative ? R.color.theme_color : R.color.white));
        tvGetFileList.setTextColor(ContextCompat.getColor(this, !isNative ? R.color.white : R.color.black_31));
        tvGetFileList.setBackgroundColor(ContextCompat.getColor(this, !isNative ? R.color.theme_color : R.color.white));
    }

    /**
     * Lists objects under bucket/path in OSS; in normal mode it fills the list, in automatic mode
     * it filters by device version and picks the highest build as mCurItem.
     */
    private void getFileListFormOss() {
        changeTextStyle(false);
        String bucketName = mEtBucketName.getText().toString().trim();
        if (TextUtils.isEmpty(bucketName)) {
            Toast.makeText(this, "请输入bucketName", Toast.LENGTH_LONG).show();
            return;
        }
        String path = mEtPath.getText().toString().trim();
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, "请输入bucket后的路径", Toast.LENGTH_LONG).show();
            return;
        }
        mToastUtil.showLoading(this, "正在获取oss内容");
        // The OSS callbacks are moved to the UI thread before they touch views or the adapter.
        OssUtil.getAllFile(this, bucketName, path, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                runOnUiThread(() -> {
                    List<String> yunweiList = new ArrayList<>();
                    List<CommonTagEntity> otherList = new ArrayList<>();
                    if (result != null) {
                        if (result.getObjectSummaries() != null && result.getObjectSummaries().size() > 0) {
                            // The loop starts at the second summary, so the first listed object is
                            // never offered; only keys containing "/" are used, reduced to their
                            // last path segment.
                            for (int i = 1; i < result.getObjectSummaries().size(); i++) {
                                String key = result.getObjectSummaries().get(i).getKey();
                                if (key.contains("/")) {
                                    String[] tuple = key.split("/");
                                    key = tuple[tuple.length - 1];
                                    if (mIsYunwei) {
                                        // A name without the app_<hw>.<tail> form is no firmware.
                                        if (!key.matches("[^.]*_[^.]*\\..*")) continue;
                                        // For "app_8.11.70_4321.bin" this gives deviceVersion "8"
                                        // and tail "11", compared with the first two parts of the
                                        // shown version, e.g. "8.11.68".
                                        String deviceVersion = key.split("\\.")[0].split("_")[1];
                                        String tail = key.split("\\.")[1];
                                        String tvVersionText = tvVersion.getText().toString().trim();
                                        String[] versionTuple = tvVersionText.split("\\.");
                                        String preDeviceVersion = versionTuple[0];
                                        if (deviceVersion.equals(preDeviceVersion)) {
                                            // Hardware 32 and 33 accept any tail; hardware 8 needs
                                            // one of five listed tails and the same tail as the
                                            // device, so "app_8.18.70_x.bin" is dropped for a
                                            // device on "8.11.68".
                                            if ("32".equals(preDeviceVersion) || "33".equals(preDeviceVersion)) {
                                                yunweiList.add(key);
                                            } else if ("8".equals(preDeviceVersion)) {
                                                if (("11".equals(tail) || "18".equals(tail) || "19".equals(tail)
                                                        || "21".equals(tail) || "22".equals(tail))
                                                        && tail.equals(versionTuple[1])) {
                                                    yunweiList.add(key);
                                                }
                                            }
                                        }
                                    } else {
                                        otherList.add(new CommonTagEntity(key));
                                    }
                                }
                            }
                        }
                    }
                    // Only builds newer than the device can win: the seed name carries the
                    // device's own version, so a file replaces it only when its third version part
                    // is larger.
                    if (mIsYunwei) {
                        if (yunweiList.size() > 0) {
                            String version = tvVersion.getText().toString().trim();
                            // The seed is shaped like a firmware name so that getSmallVersion and
                            // split("_")[1] work on it; if no file beats it, mCurItem holds this
                            // seed.
                            String maxVersion = "app_" + version + "_12345.bin";
                            for (String s : yunweiList) {
                                if (getSmallVersion(s) > getSmallVersion(maxVersion)) {
                                    maxVersion = s;
                                }
                            }
                            mCurItem = new CommonTagEntity(maxVersion);
                            // When the seed survived, its version equals the device version and
                            // the bottom bar is hidden as already up to date; otherwise the found
                            // version is shown with the upgrade bar.
                            if (version.equals(maxVersion.split("_")[1])) {
                                tvMsg.setText("该设备已经是最新版本了。");
                                llBottom.setVisibility(View.GONE);
                            } else {
                                tvMsg.setText("当前最新版本号为:" + maxVersion.split("_")[1] + "，如需升级到最新版本，请点击下方的升级按钮。");
                                llBottom.setVisibility(View.VISIBLE);
                            }
                            mToastUtil.hideLoading("获取成功", 1);
                        } else {
                            mToastUtil.hideLoading("远端暂无升级文件", 1);
                        }
                    } else {
                        // Normal mode replaces the list with the OSS names and installs the same
                        // single-choice click rule as the local list.
                        mAdapter.setNewData(otherList);
                        mAdapter.setChildClickListener(curItem -> {
                            for (CommonTagEntity bean : mAdapter.getData()) {
                                bean.setChecked(false);
                            }
                            curItem.setChecked(true);
                            mCurItem = curItem;
                            mAdapter.notifyDataSetChanged();
                        });
                        mToastUtil.hideLoading("获取成功", 1);
                    }
                });
            }

            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                // Failure only hides the loading dialog and logs; the current list is kept.
                runOnUiThread(() -> {
                    mToastUtil.hideLoading("获取失败", 1);
                    if (clientException != null) {
                        // 本地异常，如网络异常等
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());
                    }
                });
            }
        });
    }
    /**
     * Third dotted part of the second underscore field as an int, e.g. "app_8.11.70_4321.bin"
     * gives 70; a non-numeric part throws NumberFormatException.
     */
    final int getSmallVersion(String str) {
        return Integer.parseInt(str.split("_")[1].split("\\.")[2]);
    }

    /**
     * Checks run in order: CRC from the name, then hardware match, then a three-part version, each
     * failure hiding the progress bar with a toast; for "app_8.11.70_4321.bin" the version is
     * "8.11.70".
     */
    private void startUpdate(String fileName, File file) {
        String version = fileName.split("_")[1];
        // The file counts as complete only when its CRC16 matches the name's third field, which
        // also stores crc for transEnd.
        if (judgeCrc(fileName, file)) {
            // The first version part of the file must equal that of the device version shown in
            // tvVersion, e.g. 8 and 8.
            if (tvVersion.getText().toString().split("\\.")[0].equals(version.split("\\.")[0])) {
                rlProgress.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                tvProgress.setText("0%");
                // Fewer than three dotted parts, e.g. "8.11", rejects the name.
                if (version.contains(".") && version.split("\\.").length >= 3) {
                    byte[] bytes = FileUtils.readFile(file);
                    String imei = etCarNum.getText().toString().trim();
                    // Resume path: same IMEI and file, a transfer already begun, and a stop under
                    // 30 s ago skip beginUpdate and continue sending chunks directly.
                    if (isBegin && System.currentTimeMillis() - stopTransTime < 30 * 1000 && imei.equals(preImei) && fileName.equals(preFileName)) {
                        transPackage(bytes);
                    } else {
                        // A fresh start records IMEI and file name so a later interrupted transfer
                        // can be matched for resume.
                        preImei = imei;
                        preFileName = fileName;
                        XCAnalytics.fireAnlysis("ota_beginUpdate",imei);
                        // The device is told the version and total byte length first; only reply
                        // code 0 starts chunk transfer, code 4 gets its own message, and other
                        // codes show the reply's status text or a generic one.
                        apiClient.beginUpdate(version, bytes.length, response -> {
                            Log.d(TAG, "beginUpdate response===>>>" + response);
                            if (response.code == 0) {
                                transPackage(bytes);
                            } else {
                                if (response.code == 4) {
                                    runOnUiThread(() -> {
                                        rlProgress.setVisibility(View.GONE);
                                        Toast.makeText(this, "请在设防状态下升级", Toast.LENGTH_LONG).show();
                                    });
                                } else {
                                    runOnUiThread(() -> {
                                        rlProgress.setVisibility(View.GONE);
                                        Toast.makeText(this, TextUtils.isEmpty(response.status) ? "操作失败" : response.status, Toast.LENGTH_LONG).show();
                                    });
                                }
                            }
                        });
                    }
                } else {
                    rlProgress.setVisibility(View.GONE);
                    Toast.makeText(this, "文件名不符合规范", Toast.LENGTH_LONG).show();
                }
            } else {
                rlProgress.setVisibility(View.GONE);
                Toast.makeText(this, "硬件版本号与文件版本号不一致", Toast.LENGTH_LONG).show();
            }
        } else {
            rlProgress.setVisibility(View.GONE);
            Toast.makeText(this, "文件不完整", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Worker thread of the current transfer; cancel and onDestroy interrupt it, and the reply
     * callback and timeout unpark it.
     */
    private Thread mThread;
    private Handler mHandler;
    /**
     * Timeout count per chunk index; SparseIntArray returns 0 for an index not yet stored.
     */
    private final SparseIntArray mSparseArray = new SparseIntArray();

    /**
     * Starts the worker that sends chunks one at a time: each send is followed by a 1 s timeout
     * post and a park, and the loop only moves on when a reply with the matching packid advances
     * index.
     */
    private void transPackage(byte[] bytes) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // Per-run state is reset before the thread starts, so retries from an earlier run do not
        // count against this one.
        updateSuc = false;
        mSparseArray.clear();
        isAutoCancel = true;
        isBegin = true;
        // index restarts at 0 unless a transfer stopped within the last 30 s, in which case the
        // old position is kept for resume.
        if (index == null || System.currentTimeMillis() - stopTransTime > 30 * 1000) {
            index = new AtomicInteger(0);
        }
        XCAnalytics.fireAnlysis("ota_transPackage",etCarNum.getText().toString().trim());
        mThread = new Thread(() -> {
            // E.g. 1000 bytes give 5 chunks, indices 0 to 4.
            int times = (int) Math.ceil(bytes.length / ((double) TRANS_STEP));
            Log.d(TAG, "transPackage times===>>>" + times);
            while (index.get() < times) {
                Log.d(TAG, "transPackage begin index===>>>" + index.get());
                // Checked at the top of each pass; park returns at once when the thread is
                // interrupted, so an interrupt from a reply, a timeout or the cancel button is
                // seen here on the next pass.
                if (mThread.isInterrupted()) {
                    Log.d(TAG, "transPackage mThread isInterrupted===>>>");
                    if (isAutoCancel) { // 传输出错导致的中断，直接提示失败
                        if (mHandler != null) {
                            mHandler.removeCallbacksAndMessages(null);
                        }
                        runOnUiThread(() -> {
                            rlProgress.setVisibility(View.GONE);
                            stopTransTime = System.currentTimeMillis();
                            Toast.makeText(this, "升级失败", Toast.LENGTH_LONG).show();
                        });
                    } else {
                        // A user cancel waits 200 ms and then sends transEnd with -1, showing the
                        // cancel toast once the device answers.
                        Log.d(TAG, "ready to cancel ===>>>");
                        if (mHandler != null) {
                            mHandler.postDelayed(() -> {
                                apiClient.transEnd(Integer.parseInt("-1"), cancelResponse -> {
                                    Log.d(TAG, "cancel response" + cancelResponse.toString());
                                    runOnUiThread(() -> {
                                        Toast.makeText(this, "取消成功", Toast.LENGTH_LONG).show();
                                        rlProgress.setVisibility(View.GONE);
                                    });
                                });

                            }, 200);
                        }
                    }
                    return;
                }
                // Chunk 4 of a 1000-byte file starts at 928 and is cut at the file end, so it
                // carries 72 bytes.
                int begin = index.get() * TRANS_STEP;
                byte[] sendBytes = Arrays.copyOfRange(bytes, begin, Math.min(begin + TRANS_STEP, bytes.length));
                Log.d(TAG, "ready to use transPackage sendBytes===>>>" + Arrays.toString(sendBytes));
                // The reply may arrive on another thread; it reports progress, advances index and
                // wakes the worker.
                apiClient.transPackage(sendBytes, index.get(), response -> {
                    Log.d(TAG, "transPackage response===>>>" + response);
                    if (response.code == 0) {
                        try {
                            // The reply status is JSON whose packid names the acknowledged chunk;
                            // progress is floor(packid * 100 / times), e.g. packid 2 of 5 gives
                            // 40%.
                            JSONObject obj = new JSONObject(response.status);
                            int currentIndex = (int) obj.opt("packid");
                            runOnUiThread(() -> {
                                progressBar.setProgress((int) Math.floor(currentIndex * 100.0 / times));
                                tvProgress.setText(progressBar.getProgress() + "%");
                            });
                            // Only a reply for the chunk now pending advances index, so a late or
                            // repeated reply for an earlier chunk does not skip data.
                            if (index.get() == currentIndex) {
                                index.incrementAndGet();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateSuc = true;
                    } else {
                        // Any non-zero code ends the transfer as a failure, since isAutoCancel is
                        // still true.
                        updateSuc = false;
                        mThread.interrupt();
                    }
                    // While the worker is parked, clearing the handler also drops the pending
                    // UpdateTimeoutRunnable for this chunk, so a late timeout cannot count as a
                    // retry. unpark leaves a permit when the worker has not parked yet.
                    if (mThread.getState() == Thread.State.WAITING) {
                        mHandler.removeCallbacksAndMessages(null);
                    }
                    LockSupport.unpark(mThread);
                });
                // Posted before parking; if no reply wakes the worker within 1 s, the runnable
                // counts a retry and unparks it, and because index did not move, the same chunk is
                // resent.
                mHandler.postDelayed(new UpdateTimeoutRunnable(index.get(), mThread), 1000);
                LockSupport.park(mThread);
            }
            // Leaving the loop normally means every chunk was acknowledged; the pending timeouts
            // are dropped before the end frame is sent.
            if (updateSuc) {
                mHandler.removeCallbacksAndMessages(null);
                transEnd();
            } else {
                runOnUiThread(() -> {
                    rlProgress.setVisibility(View.GONE);
                    Toast.makeText(this, "升级失败", Toast.LENGTH_LONG).show();
                });
            }

        });
        mThread.start();
    }

    /**
     * Sends the end frame carrying the file CRC; a reply with code 0 reports success, and any
     * reply clears the handler, which also removes the 1 s fallback posted below.
     */
    private void transEnd() {
        Log.d(TAG, "ready to send 62 updateSuc===>>>");
        XCAnalytics.fireAnlysis("ota_transEnd",etCarNum.getText().toString().trim());
        // crc holds a decimal CRC16 string, so parseInt fits it.
        apiClient.transEnd(Integer.parseInt(crc), response -> {
            runOnUiThread(() -> {
                if (response.code == 0) {
                    Log.d(TAG, "transEnd response===>>>" + response);
                    updateSucc();
                } else {
                    tvMsg.setText("升级失败了，请重试。");
                    Toast.makeText(this, "升级失败", Toast.LENGTH_LONG).show();
                }
                rlProgress.setVisibility(View.GONE);
            });
            mHandler.removeCallbacksAndMessages(null);
        });
        // 未及时收到回包时，延时后按升级成功处理
        mHandler.postDelayed(() -> {
            updateSucc();
            rlProgress.setVisibility(View.GONE);
        }, 1000);
    }

    /**
     * Shows success and resets the resume state: isBegin false forces the next startUpdate through
     * beginUpdate.
     */
    private void updateSucc() {
        Toast.makeText(this, "升级成功", Toast.LENGTH_LONG).show();
        tvMsg.setText("升级完成，设备自动重启后即升级到最新版本；\n" +
                "如需确认版本，请等待15s设备完成重启后点击查询。");
        llBottom.setVisibility(View.GONE);
        stopTransTime = 0;
        isBegin = false;
        Log.d(TAG, "ready to disConnect===>>>");
        // onDisConnect(null) only marks the link as disconnected on screen and stamps
        // stopTransTime; it makes no call on apiClient.
        onDisConnect(null);
    }

    /**
     * Reads the whole file, takes the name's third underscore field up to the first dot, and
     * compares it with the decimal CRC16-XMODEM of the bytes, e.g. "app_8.11.70_4321.bin" must
     * have CRC 4321.
     */
    private boolean judgeCrc(String fileName, File file) {
        boolean result = false;
        byte[] bytes = FileUtils.readFile(file);
        Log.d(TAG, "length===>>>" + bytes.length);
        String tempCrc = "";
        try {
            tempCrc = fileName.split("_")[2].split("\\.")[0];
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            // no CRC part in the name: the file counts as incomplete
        }
        if (tempCrc.equals(CrcUtil.CRC16_XMODEM(bytes) + "")) {
            result = true;
            crc = tempCrc;
        }
        return result;
    }

    /**
     * Builds the BLE client with this activity as listener, RSSI reads every 1000 ms and an MTU
     * equal to the chunk size.
     */
    private void initApiClient() {
        DrataliaBleApiClient.Builder builder = new DrataliaBleApiClient.Builder(this);
        builder.setBleStateChangeListener(this);
        builder.setReadRssiInterval(1000);
        builder.setBleMtu(TRANS_STEP);
        apiClient = builder.build();
    }

    /**
     * Asks for the camera permission through Dexter and opens the ZXing capture screen only when
     * it is granted; denial or rationale shows a toast, and the rationale case continues the
     * request.
     */
    public void scanCode() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(OTAActivity.this, CaptureActivity.class);
                        startActivityForResult(intent, scanRequestCode);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(OTAActivity.this, cameraRequest, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        Toast.makeText(OTAActivity.this, cameraRequest, Toast.LENGTH_LONG).show();
                        if (token != null) {
                            token.continuePermissionRequest();
                        }
                    }
                }).check();
    }

    /**
     * A scan result containing "IMEI" fills the IMEI field with its first space-separated token
     * minus the "IMEI:" prefix, e.g. "IMEI:123456789012345 x" gives "123456789012345".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == scanRequestCode) {
            String resultStr = data.getStringExtra("result");
            if (resultStr.contains("IMEI")) {
                etCarNum.setText(resultStr.split(" ")[0].replace("IMEI:", ""));
            }
        }
    }

    /**
     * Text after the last "/", e.g. "…/fw/app_8.11.70_4321.bin" gives "app_8.11.70_4321.bin".
     */
    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Creates the ota folder; when mkdir reports false, createNewFile is tried on the same path,
     * and an IOException is only logged.
     */
    private void isExistDir(String dirPath) {
        try {
            File file = new File(dirPath);
            //判断文件夹是否存在,如果不存在则创建文件夹
            if (!file.mkdir()) {
                file.createNewFile();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReadRemoteRssi(int rssi) {

    }

    /**
     * Reads the device version 200 ms after connecting and marks the state label as connected.
     */
    @Override
    public void onConnect(BluetoothDevice device) {
        Log.d(TAG, "onConnect==>>");
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.postDelayed(this::getGpsVersion, 200);
        runOnUiThread(() -> {
            tvBleState.setTextColor(Color.BLACK);
            tvBleState.setText("已连接");
        });
    }

    /**
     * Asks the device for its status; on code 0 the status JSON's GPSversion is shown, and in
     * automatic mode it drives yunweiUpdate; a null reply or other code changes nothing.
     */
    private void getGpsVersion() {
        apiClient.getStatus2A(response -> {
            if (response != null) {
                if (response.code == 0) {
                    try {
                        JSONObject object = new JSONObject(response.status);
                        runOnUiThread(() -> {
                            String version = (String) object.opt("GPSversion");
                            tvVersion.setText(version);
                            if (mIsYunwei) {
                                yunweiUpdate(version);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Automatic mode only lists OSS files for a supported hardware and tail whose third version
     * part is at least 67, e.g. "8.11.66" is refused and "32.1.70" goes on to the listing.
     */
    private void yunweiUpdate(String version) {
        String[] vTuple = version.split("\\.");
        String deviceVersion = vTuple[0];
        String tail = vTuple[1];
        String smallVersion = vTuple[2];
        if (judgeVersion(deviceVersion, tail)) {
            if (Integer.parseInt(smallVersion) < 67) {
                Toast.makeText(OTAActivity.this, "该设备版本过低，暂不支持蓝牙升级", Toast.LENGTH_LONG).show();
            } else {
                getFileListFormOss();
            }

        } else {
            Toast.makeText(OTAActivity.this, "暂不支持蓝牙升级", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hardware 8 is supported only with tails 11, 18, 19, 21 or 22; hardware 32 and 33 with any
     * tail.
     */
    private boolean judgeVersion(String deviceVersion, String tail) {
        return ("8".equals(deviceVersion) && "11".equals(tail))
                || ("8".equals(deviceVersion) && "18".equals(tail))
                || ("8".equals(deviceVersion) && "19".equals(tail))
                || ("8".equals(deviceVersion) && "21".equals(tail))
                || ("8".equals(deviceVersion) && "22".equals(tail))
                || ("32".equals(deviceVersion))
                || ("33".equals(deviceVersion));
    }

    /**
     * Stamps stopTransTime so a reconnect within 30 s can resume the transfer.
     */
    @Override
    public void onDisConnect(BluetoothDevice device) {
        Log.d(TAG, "onDisConnect==>>");
        runOnUiThread(() -> {
            tvBleState.setTextColor(Color.RED);
            tvBleState.setText("已断开");
            stopTransTime = System.currentTimeMillis();
        });

    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        Log.d(TAG, "onDeviceReady==>>");
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Log.d(TAG, "onError==>>");

    }

    @Override
    public void onBleAdapterStateChanged(int state) {
        Log.d(TAG, "onBleAdapterStateChanged==>>" + state);
    }

    /**
     * Order of release: stop the worker, close and drop the BLE client, unregister the receiver,
     * clear pending handler work, then detach the keyboard listener.
     */
    @Override
    public void onDestroy() {
        // A transfer still running stops: its worker finds the interrupt and leaves its loop.
        if (mThread != null) mThread.interrupt();
        if (apiClient != null) {
            apiClient.disConnect();
            apiClient.onDestroy();
            apiClient = null;
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mSoftKeyBroadManager != null) {
            mSoftKeyBroadManager.removeSoftKeyboardStateListener(mListener);
            mListener = null;
        }
        super.onDestroy();
    }

    public void onRlClick(View view) {
    }


    /**
     * Chunk timeout posted 1 s after each send; it acts only while the worker is still parked
     * waiting for that chunk's reply.
     */
    public class UpdateTimeoutRunnable implements Runnable {

        private final int mIndex;
        private final Thread thread;

        public UpdateTimeoutRunnable(int index, Thread thread) {
            mIndex = index;
            this.thread = thread;
        }

        @Override
        public void run() {
            // A worker that is not WAITING has already been woken, so the timeout is ignored.
            if (thread.getState() == Thread.State.WAITING) {
                int retryCount = mSparseArray.get(mIndex);
                Log.d(TAG, "transPackage timeout mIndex===>>>" + mIndex);
                // Counts 0→1→2→3 over three timeouts, each followed by a resend; the fourth
                // timeout finds 3 ≥ RETRY_TIMES and interrupts, which the worker reports as a
                // failure.
                if (retryCount == 0) {
                    mSparseArray.put(mIndex, 1);
                } else if (retryCount >= RETRY_TIMES) {
                    mThread.interrupt();
                } else {
                    mSparseArray.put(mIndex, retryCount + 1);
                }
                // Wakes the worker either to resend the same chunk or to see the interrupt at the
                // top of its loop.
                LockSupport.unpark(thread);
            }
        }
    }
}

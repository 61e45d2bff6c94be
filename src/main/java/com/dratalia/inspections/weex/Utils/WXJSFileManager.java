package com.dratalia.inspections.weex.Utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dratalia.inspections.Utils.HttpUtils;
import com.dratalia.inspections.Utils.XCAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXJSFileManager {

    /**
     * Created on the first getInstance call; the private constructor leaves jsFileDictionary null
     * until init.
     */
    private static WXJSFileManager instance;


    /** The setting (a JVM system property) that points the bundle update check at another server. */
    public static final String UPDATE_URL_SETTING = "inspections.jsfiles.url";
    /**
     * Default base for the update check; fileCheckUpdate appends the page name directly, so it
     * must end with a slash.
     */
    private static final String Weex_JSFile_Check_Update_Url = "https://api.weexfiles.example/v1/jsFiles/";
    /**
     * Page name to {version, filePath}; versions are digit strings parsed with Long.parseLong
     * whenever compared, so a name like XC_home_.js, whose digit run is empty, makes that parse
     * throw NumberFormatException.
     */
    private HashMap<String, HashMap<String, String>> jsFileDictionary;
    private static final String KDicKeyFilePath = "filePath";
    private static final String KDicKeyVersion = "version";


    private WXJSFileManager() {

    }

    public static WXJSFileManager getInstance() {
        if (instance == null) {
            synchronized (WXJSFileManager.class) {
                if (instance == null) {
                    instance = new WXJSFileManager();
                }
            }
        }
        return instance;
    }


    /**
     * Calling it again rescans and merges into the existing map instead of replacing it.
     */
    public void init(Context context) {

        WXJSFileManager.getInstance().initLocalFileMap(context);

    }

    private void initLocalFileMap(Context context) {
        if (jsFileDictionary == null) {
            jsFileDictionary = new HashMap<>();
        }
        try {
            //读到assets里的文件
            String[] assetJSFiles = context.getAssets().list("jsFile");

            // Asset entries are stored with an assets/jsFile/ prefix, and the two-argument
            // overload does not delete the older file of a pair that share a page.
            HashMap<String, HashMap<String, String>> assetsInfo = searchJSFileInList(assetJSFiles, "assets/jsFile/");
            //读到下载的文件
            String[] internalJSFiles = new File(context.getFilesDir().getPath() + "/jsFile").list();
            // The deletion flag is true here, so of two downloads for one page the lower version
            // is deleted whatever order they are listed in; e.g. XC_home_5.js and XC_home_7.js
            // leave only version 7.
            HashMap<String, HashMap<String, String>> internalInfo = searchJSFileInList(internalJSFiles, context.getFilesDir().getPath() + "/jsFile/", true);

            Log.d("JSFile", internalInfo.toString());
            Log.d("JSFile assets", assetsInfo.toString());

            //先加载assets
            addJSFileInfoWithMap(assetsInfo);
            //然后在加载下载目录
            addJSFileInfoWithMap(internalInfo);


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * An unknown page is added; a known page is replaced only by a strictly higher version, so on
     * a tie the entry merged first stays. Since assets are merged before downloads, a download
     * with the same version as an asset keeps the asset path, while asset 100 and download 120
     * resolve to the download.
     */
    private void addJSFileInfoWithMap(HashMap<String, HashMap<String, String>> infoMap) {

        //保存并进行去重
        for (String page : infoMap.keySet()) {
            if (!jsFileDictionary.containsKey(page)) {
                jsFileDictionary.put(page, infoMap.get(page));
            } else {
                Long oldVersion = Long.parseLong(jsFileDictionary.get(page).get(KDicKeyVersion));
                HashMap<String, String> ele = infoMap.get(page);
                Long newVersion = Long.parseLong(ele.get(KDicKeyVersion));

                if (newVersion > oldVersion) {
                    jsFileDictionary.put(page, ele);
                }
            }
        }
    }


    //从文件数组中检索文件 根据命名规则 XC_XXX_ok.js 检索出XXX和ok
    private HashMap<String, HashMap<String, String>> searchJSFileInList(String[] fileList, String folderName) {
        return searchJSFileInList(fileList, folderName, false);
    }

    //se 表示是否删除旧版本
    private HashMap<String, HashMap<String, String>> searchJSFileInList(String[] fileList, String folderName, boolean se) {
        // Matches any name ending in XC_<page>_<digits>.js, optionally after a path: group 1 is
        // the page, taken lazily so XC_a_b_9.js gives a_b, and group 2 is the digit run, which may
        // be empty.
        Pattern p = Pattern.compile("^.*?\\/?XC_(.*?)_(\\d*)\\.js$");
        HashMap<String, HashMap<String, String>> resMap = new HashMap<>();


        if (fileList == null) {
            return resMap;
        }

        for (String ele : fileList) {
            Matcher matcher = p.matcher(ele);
            if (matcher.find() && matcher.groupCount() == 2) {

                // Folder prefix plus listed name, e.g. assets/jsFile/ + XC_home_12.js.
                String eleFullPath = folderName + ele;
                String key = matcher.group(1);
                String version = matcher.group(2);
                HashMap<String, String> infoMap = new HashMap<>();
                infoMap.put(KDicKeyVersion, version);
                infoMap.put(KDicKeyFilePath, eleFullPath);

                //保存并进行去重
                if (resMap.keySet().contains(key)) {
                    HashMap<String, String> oldInfoMap = resMap.get(key);
                    //用时间戳进行比较
                    if (Long.parseLong(version) < (Long.parseLong(oldInfoMap.get(KDicKeyVersion)))) {
                        //如果受到的版本比收到的还旧就删除
                        deleteFile(eleFullPath);
                    } else {
                        // Equal versions also land here, so the later-listed file replaces the
                        // earlier one.
                        if (se) {
                            //se 表示是否删除旧版本
                            deleteFile(oldInfoMap.get(KDicKeyFilePath));
                        }
                        //如果大于旧版本
                        resMap.put(key, infoMap);
                    }

                } else {
                    resMap.put(key, infoMap);
                }

            }
        }

        return resMap;
    }


    public String getFilePathWithPage(String pageName) {

        if (jsFileDictionary.keySet().contains(pageName)) {
            return "file://" + jsFileDictionary.get(pageName).get(KDicKeyFilePath);
        }
        return null;
    }


    //下载JS文件到本地
    public void downLoadJSFile(String url, Context context) {
        // The file keeps the last segment of the URL as its name, so the server name must follow
        // the XC_<page>_<digits>.js pattern for the download to be indexed.
        String path = context.getFilesDir().getAbsolutePath() + "/jsFile";
        String fileName = getFileName(url);
        //确保文件夹存在
        isExistDir(path);

        XCAnalytics.JSFileEvent(XCAnalytics.XCJSFileOperationType.XC_JSFile_Start_DownLoad, fileName);
        // On success only the new file is parsed, with deletion off, and merged, so it replaces
        // the index entry only if its version is higher; an older download stays on disk until the
        // next init scan removes it.
        HttpUtils.downFile(url, path + "/" + fileName, new HttpUtils.HttpUtilCallback() {
            @Override
            public void callback(Boolean res) {
                if (res) {
                    XCAnalytics.JSFileEvent(XCAnalytics.XCJSFileOperationType.XC_JSFile_Success_DownLoad, fileName);

                    String[] fileNames = {fileName};

                    HashMap<String, HashMap<String, String>> infoMap = searchJSFileInList(fileNames, path + "/");

                    //加载刚刚下载的文件
                    addJSFileInfoWithMap(infoMap);
                } else {
                    XCAnalytics.JSFileEvent(XCAnalytics.XCJSFileOperationType.XC_JSFile_Fail_DownLoad, fileName);
                }
            }
        });
    }

    /**
     * mkdir creates only the last folder level; when it fails, for example because the folder
     * exists, createNewFile returns false on an existing path rather than throwing.
     */
    private void isExistDir(String saveDir) {
        try {
            File downFile = new File(saveDir);
            if (!downFile.mkdir()) {
                downFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * res is true only when a newer bundle exists, and JSFileUrl is then its download URL;
     * otherwise JSFileUrl is null.
     */
    public interface WXJSFileCallBack {
        void httpResult(boolean res, String JSFileUrl);
    }


    public void fileCheckUpdate(String page, WXJSFileCallBack callback) {

        // The system property, when set, replaces the default base; the page name is appended as
        // is.
        String url = System.getProperty(UPDATE_URL_SETTING, Weex_JSFile_Check_Update_Url) + page;
        HttpUtils.doGet(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.httpResult(false, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    int code = response.code();
                    String data = response.body().string();


                    // Only HTTP 200 with a JSON code of 0 leads to a callback from here; other
                    // statuses or codes end without calling back at all.
                    if (code == 200) {
                        JSONObject jsonObject = new JSONObject(data);
                        int code1 = jsonObject.getInt("code");
                        if (code1 == 0) {
                            JSONObject dataObj = jsonObject.getJSONObject("jsFile");
                            Long remoteTS = dataObj.getLong("timeStamp");
                            // local is null for a page not in the index, which is treated as
                            // needing an update.
                            HashMap<String, String> local = jsFileDictionary.get(page);

                            if (callback != null) {
                                if (local != null) {
                                    // Compares the local version digits with the server's
                                    // timeStamp as longs, e.g. local 1700 against remote 1800
                                    // means an update; equal values do not.
                                    if (Long.parseLong(local.get(KDicKeyVersion)) < remoteTS) {
                                        //远程版本较新，需要更新
                                        String JSFileUrl = dataObj.getString("url");
                                        XCAnalytics.JSFileEvent(XCAnalytics.XCJSFileOperationType.XC_JSFile_NeedUpdate, getFileName(JSFileUrl), getFileName(local.get(KDicKeyFilePath)));

                                        callback.httpResult(true, JSFileUrl);
                                    } else {
                                        callback.httpResult(false, null);
                                    }
                                } else {
                                    //没有本地文件就是需要更新
                                    String JSFileUrl = dataObj.getString("url");
                                    callback.httpResult(true, JSFileUrl);

                                    XCAnalytics.JSFileEvent(XCAnalytics.XCJSFileOperationType.XC_JSFile_NeedUpdate, getFileName(JSFileUrl), "no pre");

                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A malformed body or missing field reports no update, the same answer as a
                    // network failure.
                    if (callback != null) {
                        callback.httpResult(false, null);
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only pages that ship in assets are checked, so a page known only from downloads is never
     * checked; if the asset list cannot be read, the empty array leads to no checks.
     */
    public void fetchAllUpdate(Application context) {
        //读到assets里的文件
        String[] assetJSFiles = new String[0];
        try {
            assetJSFiles = context.getAssets().list("jsFile");
        } catch (IOException e) {
            e.printStackTrace();
        }
        HashMap<String, HashMap<String, String>> assetsInfo = searchJSFileInList(assetJSFiles, "assets/jsFile/");

        for (String page : assetsInfo.keySet()) {
            Log.d("update : ", page + " info: " + assetsInfo.get(page).toString());

            // Each page sends its own request; a positive answer starts downLoadJSFile with the
            // application context, which merges the new file into the index.
            fileCheckUpdate(page, new WXJSFileCallBack() {
                @Override
                public void httpResult(boolean res, String JSFileUrl) {
                    if (res) {
                        //需要更新
                        downLoadJSFile(JSFileUrl, context);
                    }
                }
            });

        }

    }

    /**
     * Success means the path does not exist afterwards, so a path that never existed also counts
     * as deleted, while a directory is never removed and is logged as a failure.
     */
    private boolean deleteFile(String filepath) {
        File file = new File(filepath);
        if (file.isFile()) {
            file.delete();
        }
        boolean res = !file.exists();
        if (res) {
            XCAnalytics.JSFileEvent(XCAnalytics.XCJSFileOperationType.XC_JSFile_Success_Delete, getFileName(filepath));
        } else {
            XCAnalytics.JSFileEvent(XCAnalytics.XCJSFileOperationType.XC_JSFile_Fail_Delete, getFileName(filepath), "not found");
        }
        return res;
    }

    /**
     * Everything after the last slash, e.g. a/b/XC_home_3.js gives XC_home_3.js; a string without
     * a slash is returned whole because lastIndexOf gives -1.
     */
    private String getFileName(String link) {
        return link.substring(link.lastIndexOf("/") + 1);
    }
}

/*
 * Starts the Weex engine once per process with the image adapter. It then registers the native
 * modules and the map component under the names the JS pages use, and sets up the local store of
 * JS bundles and starts its update check.
 */
package com.dratalia.inspections;

import android.app.Application;

import com.dratalia.inspections.weex.Adapter.ImageAdapter;
import com.dratalia.inspections.weex.Component.WXMapViewComponent;
import com.dratalia.inspections.weex.Module.WXAnalysisModule;
import com.dratalia.inspections.weex.Module.WXEventModule;
import com.dratalia.inspections.weex.Module.WXHttpModule;
import com.dratalia.inspections.weex.Module.WXLocalData;
import com.dratalia.inspections.weex.Module.WXToastModule;
import com.dratalia.inspections.weex.Module.WXlsxWriterModule;
import com.dratalia.inspections.weex.Module.WxCryptoModule;
import com.dratalia.inspections.weex.Module.WxSocketModule;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;

/**
 * Sets the app going: Weex with the image adapter, the native modules and the map component the
 * pages call by name, and the index of JS bundles with their update check.
 */
public class InspectionsApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialization comes first; the module and component registrations and the bundle
        // manager set-up follow it.
        WXSDKEngine.initialize(this, new InitConfig.Builder().setImgAdapter(new ImageAdapter()).build());
        // Each string is the name a page passes to weex.requireModule, for example "http", so
        // renaming one breaks every page that requires it.
        WXSDKEngine.registerModule("event", WXEventModule.class);
        WXSDKEngine.registerModule("http", WXHttpModule.class);
        WXSDKEngine.registerModule("localData", WXLocalData.class);
        WXSDKEngine.registerModule("toast", WXToastModule.class);
        WXSDKEngine.registerModule("xlsxWriter", WXlsxWriterModule.class);
        WXSDKEngine.registerModule("crypto", WxCryptoModule.class);
        WXSDKEngine.registerModule("socket", WxSocketModule.class);
        WXSDKEngine.registerModule("analysis", WXAnalysisModule.class);
        // Lets pages use map as a custom element tag.
        WXSDKEngine.registerComponent("map", WXMapViewComponent.class);
        // init runs before fetchAllUpdate, so the bundle manager is set up before the update check
        // starts.
        WXJSFileManager.getInstance().init(this);
        WXJSFileManager.getInstance().fetchAllUpdate(this);
    }
}

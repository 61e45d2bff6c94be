/* Stand-in for the Weex SDK (a renderer and JS bridge, not served): see README. */
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Initialises the SDK and keeps the registered modules and components by name. */
public class WXSDKEngine {
    static final Map<String, Class<? extends WXModule>> MODULES = new ConcurrentHashMap<>();
    static final Map<String, Class<? extends WXComponent>> COMPONENTS = new ConcurrentHashMap<>();

    public static void initialize(Application application, InitConfig config) {
        WXEnvironment.sApplication = application;
        WXSDKManager.getInstance().imgLoaderAdapter = config == null ? null : config.imgAdapter;
    }

    public static boolean registerModule(String name, Class<? extends WXModule> moduleClass) {
        MODULES.put(name, moduleClass);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> componentClass) {
        COMPONENTS.put(type, componentClass);
        return true;
    }
}

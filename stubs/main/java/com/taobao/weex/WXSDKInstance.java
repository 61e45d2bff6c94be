/* Stand-in for the Weex SDK (a renderer and JS bridge, not served): see README. */
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One page. The stand-in renders it as one plain view naming the page, keeps its modules and
 * components, forwards the activity's lifecycle and results to them, and records the events
 * fired at the page. A run calls a module's {@link JSMethod} by names, as the page's script would.
 */
public class WXSDKInstance {
    /**
     * Every Weex page below renders as one centred TextView, and its events are only recorded,
     * where Weex runs the page's script.
     */
    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, WXModule> modules = new LinkedHashMap<>();
    private final List<WXComponent> components = new ArrayList<>();
    private final List<FiredEvent> firedEvents = Collections.synchronizedList(new ArrayList<>());
    private IWXRenderListener renderListener;
    private String bundleUrl;
    private Map<String, Object> renderOptions;

    /** An event fired at the page: a global event with its data, or an element's event. */
    public static final class FiredEvent {
        public final String name;
        public final Object data;

        FiredEvent(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + (data == null ? "" : " " + data);
        }
    }

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        this.renderListener = listener;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public Map<String, Object> getRenderOptions() {
        return renderOptions;
    }

    /**
     * The bundle at the url is not fetched or run, and pageName, jsonInitData and flag are
     * ignored, unlike Weex, which loads the page's script and renders it; the listener is given
     * one centred TextView naming the page.
     */
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        this.bundleUrl = url;
        this.renderOptions = options;
        uiHandler.post(() -> {
            if (renderListener == null) return;
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setText("Weex page " + pageName(url));
            renderListener.onViewCreated(this, view);
            // The view has not been laid out when this runs, so the size reported is 0 by 0, where
            // Weex reports the size of the rendered page.
            renderListener.onRenderSuccess(this, view.getWidth(), view.getHeight());
        });
    }

    /** "…/XC_toolChoose_1700000000.js" names the page toolChoose. */
    static String pageName(String url) {
        if (url == null) return "";
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\.js$", "");
        return name.replaceAll("^XC_", "").replaceAll("_[^_]*$", "");
    }

    /**
     * The event only goes into the list that getFiredEvents returns, unlike Weex, which delivers
     * it to the page's script.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        firedEvents.add(new FiredEvent(eventName, params));
    }

    /**
     * Recorded the same way, with the element's ref as the data, instead of reaching the element's
     * handlers.
     */
    public void fireEvent(String elementRef, String type) {
        firedEvents.add(new FiredEvent(type, elementRef));
    }

    public List<FiredEvent> getFiredEvents() {
        return firedEvents;
    }

    /** The page's instance of a registered module, made on first use. */
    public WXModule getModule(String name) {
        WXModule module = modules.get(name);
        if (module == null) {
            Class<? extends WXModule> type = WXSDKEngine.MODULES.get(name);
            if (type == null) throw new IllegalArgumentException("no module registered as " + name);
            try {
                module = type.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            module.mWXSDKInstance = this;
            modules.put(name, module);
        }
        return module;
    }

    /** Calls a registered module's JSMethod with the page's arguments. */
    public Object callModuleMethod(String moduleName, String methodName, Object... args) {
        WXModule module = getModule(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(JSMethod.class)
                    && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(module, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
        throw new IllegalArgumentException(moduleName + " has no JSMethod " + methodName);
    }

    /** Places a registered component on the page and makes its view. */
    public WXComponent createComponent(String type) {
        Class<? extends WXComponent> componentClass = WXSDKEngine.COMPONENTS.get(type);
        if (componentClass == null) throw new IllegalArgumentException("no component registered as " + type);
        try {
            WXComponent component = componentClass.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class)
                    .newInstance(this, new WXDomObject(), null);
            component.getHostView();
            components.add(component);
            return component;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void onActivityCreate() {
        for (WXModule m : modules.values()) m.onActivityCreate();
        for (WXComponent c : components) c.onActivityCreate();
    }

    public void onActivityResume() {
        for (WXModule m : modules.values()) m.onActivityResume();
        for (WXComponent c : components) c.onActivityResume();
    }

    public void onActivityPause() {
        for (WXModule m : modules.values()) m.onActivityPause();
        for (WXComponent c : components) c.onActivityPause();
    }

    public void onActivityStop() {
        for (WXModule m : modules.values()) m.onActivityStop();
        for (WXComponent c : components) c.onActivityStop();
    }

    public void onActivityDestroy() {
        for (WXModule m : modules.values()) m.onActivityDestroy();
        for (WXComponent c : components) c.onActivityDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule m : new ArrayList<>(modules.values())) m.onActivityResult(requestCode, resultCode, data);
        for (WXComponent c : components) c.onActivityResult(requestCode, resultCode, data);
    }
}

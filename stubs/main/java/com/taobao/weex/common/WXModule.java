/* Stand-in for the Weex SDK (a renderer and JS bridge, not served): see README. */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/** A native module: one instance a page, told of its activity's lifecycle and results. */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

/* Stand-in for the Weex SDK (a renderer and JS bridge, not served): see README. */
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    static Application sApplication;

    /** The application the SDK was initialised with. */
    public static Application getApplication() {
        return sApplication;
    }
}

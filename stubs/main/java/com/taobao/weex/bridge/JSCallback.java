/* Stand-in for the Weex SDK (a renderer and JS bridge, not served): see README. */
package com.taobao.weex.bridge;

/** A page's callback: invoke answers once, invokeAndKeepAlive may answer again. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}

/* Stand-in for the Weex SDK (a renderer and JS bridge, not served): see README. */
package com.taobao.weex.dom;

/** A node of a page's tree; the stand-in keeps none of its content. */
public class WXDomObject {
}

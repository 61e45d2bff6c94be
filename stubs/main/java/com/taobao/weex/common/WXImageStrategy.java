/* Stand-in for the Weex SDK (a renderer and JS bridge, not served): see README. */
package com.taobao.weex.common;

import android.widget.ImageView;

import java.util.Map;

/** How a page wants an image: its placeholder and the listener told of the load. */
public class WXImageStrategy {
    public String placeHolder;
    private ImageListener imageListener;

    public interface ImageListener {
        void onImageFinish(String url, ImageView imageView, boolean result, Map extra);
    }

    public ImageListener getImageListener() {
        return imageListener;
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }
}

package com.dratalia.inspections.weex.Adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import java.lang.reflect.Field;

public class ImageAdapter implements IWXImgLoaderAdapter {
    public ImageAdapter() {
    }

    /**
     * Work is posted with a 0 ms delay, so the ImageView is only touched on the UI thread even
     * when Weex calls from another thread.
     */
    public void setImage(final String url, final ImageView view, WXImageQuality quality, final WXImageStrategy strategy) {
        WXSDKManager.getInstance().postOnUiThread(new Runnable() {
            public void run() {
                if (view != null && view.getLayoutParams() != null) {
                    if (TextUtils.isEmpty(url)) {
                        view.setImageBitmap(null);
                    } else {
                        // images without an explicit size are not loaded
                        if (view.getLayoutParams().width <= 0 || view.getLayoutParams().height <= 0) {
                            return;
                        }

                        String temp = url;
                        if (!TextUtils.isEmpty(strategy.placeHolder)) {
                            String[] pointItems = strategy.placeHolder.split("\\/");
                            String imgName = pointItems[pointItems.length - 1].split("\\.")[0];
                            int resId = ImageAdapter.this.getDrawableResId(view.getContext(), imgName);
                            if (resId > 0) {
                                Glide.with(WXEnvironment.getApplication()).load(resId).into(view);
                            }
                        }

                        if (url.startsWith("file")) {
                            String[] pointItems = url.split("\\/");
                            String imgName = pointItems[pointItems.length - 1].split("\\.")[0];
                            int resId = ImageAdapter.this.getDrawableResId(view.getContext(), imgName);
                            if (resId <= 0) {
                                return;
                            }


                            Glide.with(WXEnvironment.getApplication()).load(resId).into(view);
                        } else if (url.startsWith("nat://static/image")) {
                            temp = "file://" + url.substring("nat://static/image".length());
                            Glide.with(WXEnvironment.getApplication()).load(temp).into(view);
                        } else {
                            Glide.with(WXEnvironment.getApplication()).load(temp).listener(new RequestListener<Drawable>() {
                                // Returning false from either callback lets Glide go on with its
                                // own handling, such as setting the drawable or the error image.
                                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                                    if (strategy.getImageListener() != null) {
                                        strategy.getImageListener().onImageFinish(url, view, false, null);
                                    }
                                    return false;
                                }

                                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                    if (strategy.getImageListener() != null) {
                                        strategy.getImageListener().onImageFinish(url, view, true, null);
                                    }

                                    return false;
                                }
                            }).into(view);
                        }

                    }
                }
            }
        }, 0L);
    }

    /**
     * Reads a static int field by name from class c via reflection; getInt ignores its argument
     * for a static field. Any failure, such as a missing field, returns -1.
     */
    private int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * getIdentifier returns 0 when no mipmap has that name, and this method returns -1 only when
     * Resources is null. Callers test for a value greater than 0, so both mean not found.
     */
    private int getDrawableResId(Context context, String icon) {
        Resources res = context.getResources();
        if (res != null) {
            return res.getIdentifier(icon, "mipmap", context.getPackageName());
        } else {
            Log.d("imageadapter", "not found : " + icon);
            return -1;
        }
    }
}

// Stand-in for xUtils' BitmapLoadCallBack (outside code, not served): the outcome of BitmapUtils.display, on the main thread.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends View> {

    /** While downloading; total is -1 when the length is unknown. Hook for subclasses. */
    public void onLoading(T container, String uri, BitmapDisplayConfig config, long total, long current) {
    }

    public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
            BitmapLoadFrom from);

    /** drawable is the configured load-failed drawable, or null. */
    public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}

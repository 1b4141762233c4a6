// Stand-in for xUtils' UrlDrawable (outside code, not served): a placeholder drawable in a TextView that takes the image once loaded.
package com.lidroid.xutils.bitmap.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class UrlDrawable extends Drawable {

    private final WeakReference<TextView> containerReference;
    private final String url;
    private Drawable baseDrawable;

    public UrlDrawable(TextView container, String url) {
        this.containerReference = new WeakReference<TextView>(container);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** The TextView showing this drawable, or null once it is gone. */
    public TextView getContainerReference() {
        return containerReference.get();
    }

    public void setBaseDrawable(Drawable baseDrawable) {
        this.baseDrawable = baseDrawable;
        if (baseDrawable != null) {
            baseDrawable.setBounds(getBounds());
        }
        invalidateSelf();
    }

    /** The loaded image's width, 0 before it is loaded. */
    public int getWidth() {
        return baseDrawable == null ? 0 : baseDrawable.getIntrinsicWidth();
    }

    public int getHeight() {
        return baseDrawable == null ? 0 : baseDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return getHeight();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (baseDrawable != null) {
            baseDrawable.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (baseDrawable != null) {
            baseDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (baseDrawable != null) {
            baseDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (baseDrawable != null) {
            baseDrawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return baseDrawable == null ? PixelFormat.TRANSPARENT : baseDrawable.getOpacity();
    }
}

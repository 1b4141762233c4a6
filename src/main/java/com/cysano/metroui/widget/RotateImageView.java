/*
 * Image view that shrinks to 92% of its size while pressed and returns to full size on release, by
 * hooking setPressed, which the view system calls as the touch state changes.
 */
package com.cysano.metroui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button in the metro style: it sinks a little while it is pressed.
 */
public class RotateImageView extends ImageView {

    private static final float PRESSED_SCALE = 0.92f;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Both axes take the same factor, so the image shrinks without distortion.
        float scale = pressed ? PRESSED_SCALE : 1f;
        setScaleX(scale);
        setScaleY(scale);
    }
}

/*
 * Forwards two view callbacks to optional listeners after LinearLayout has handled them: size
 * changes go to OnResizeListener and every layout pass goes to onKybdsChangeListener. Only
 * geometry is reported; the listener decides whether the keyboard is open, for example when h
 * drops well below oldh. There is one listener of each kind, setting another replaces it, and null
 * removes it.
 */
package com.cysano.foxui.widget.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports its size changes and layout passes, so a screen can follow the soft
 * keyboard opening and closing (with adjustResize the keyboard shrinks this layout).
 */
public class ChatMsgLinearLayout extends LinearLayout {

    private OnResizeListener onResizeListener;
    private onKybdsChangeListener onKybdsChangeListener;

    public ChatMsgLinearLayout(Context context) {
        super(context);
    }

    public ChatMsgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMsgLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.onResizeListener = listener;
    }

    public void setOnkbdStateListener(onKybdsChangeListener listener) {
        this.onKybdsChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onResizeListener != null) {
            // Called after super, so the new size is already in effect when the listener runs.
            onResizeListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (onKybdsChangeListener != null) {
            // Called on every layout pass, not only when the size changed; changed tells which
            // case it is.
            onKybdsChangeListener.onKeyBoardStateChange(changed, l, t, r, b);
        }
    }

    public interface OnResizeListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public interface onKybdsChangeListener {
        void onKeyBoardStateChange(boolean changed, int l, int t, int r, int b);
    }
}

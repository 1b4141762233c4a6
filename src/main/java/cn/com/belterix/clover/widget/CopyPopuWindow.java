/*
 * A small popup with a text action and a "reset password" row that stays hidden until
 * getPasscodeResetText is called. show measures the content and places it centred over the anchor,
 * above it or below it. Closing by any route calls the optional WindowDismissListener.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.belterix.clover_mmjy.R;

/**
 * Small popup shown just above (or, without room, below) a view. It holds a text row ("Copy" by
 * default) and a "reset password" row that appears once getPasscodeResetText() is asked for.
 */
public class CopyPopuWindow extends PopupWindow {

    private View anchor;
    private TextView tvText;
    private TextView tvPasscodeReset;
    /**
     * Optional; called on every dismiss, including outside touches and Back.
     */
    private WindowDismissListener dismissListener;

    public CopyPopuWindow(Context context, View anchor) {
        super(context);
        this.anchor = anchor;
        View content = LayoutInflater.from(context).inflate(R.layout.widget_copy_popup, null);
        tvText = (TextView) content.findViewById(R.id.copy_popup_text);
        tvPasscodeReset = (TextView) content.findViewById(R.id.copy_popup_passcode_reset);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background is needed for outside touches and Back to close the popup.
        setBackgroundDrawable(new ColorDrawable(0));
        // One platform dismiss listener is set here and forwards to dismissListener, so
        // setDismissListener can be called at any time.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.dismiss();
                }
            }
        });
    }

    public void setTvText(String text) {
        tvText.setText(text);
    }

    public void setTvOnClickListener(View.OnClickListener listener) {
        tvText.setOnClickListener(listener);
    }

    /**
     * Makes the "reset password" row visible and returns it for its click listener.
     */
    public TextView getPasscodeResetText() {
        tvPasscodeReset.setVisibility(View.VISIBLE);
        return tvPasscodeReset;
    }

    public void setDismissListener(WindowDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Shows the popup centred over the anchor, above it if there is room, else below it.
     */
    public void show() {
        View content = getContentView();
        // The content has not been laid out yet, so it is measured unbounded to get its natural
        // size before placing it.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = content.getMeasuredWidth();
        int popupHeight = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Centred horizontally: for an anchor at x 100 that is 200 wide and a popup 120 wide, x is
        // 100 + 40 = 140. A popup wider than the space to the left gives a negative x, which is
        // clamped to 0.
        int x = location[0] + (anchor.getWidth() - popupWidth) / 2;
        if (x < 0) {
            x = 0;
        }
        // Above the anchor if it fits. For an anchor top of 300 and a popup 80 high, y is 220.
        // With a top of 50, y would be -30, so the popup goes below the anchor at 50 plus the
        // anchor's height.
        int y = location[1] - popupHeight;
        if (y < 0) {
            y = location[1] + anchor.getHeight();
        }
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Set through setDismissListener; dismiss runs each time the popup closes.
     */
    public interface WindowDismissListener {
        void dismiss();
    }
}

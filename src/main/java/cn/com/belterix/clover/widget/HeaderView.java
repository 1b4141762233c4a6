/*
 * Wires up the shared header bar that an activity's layout includes, once onCreate has looked up
 * its views. Any of these views may be missing from a given layout, so each is null-checked when
 * it is used, and the getters can return null. The back button asks the optional listener first
 * and finishes the activity only if the listener does not handle the click. The viewType given at
 * construction decides, once, whether the close text is shown.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover_mmjy.R;

import com.cysano.metroui.widget.RotateImageView;

/**
 * Drives the header bar of an activity whose layout includes @layout/widget_header: back button,
 * title, operate text, plus and setting buttons and a close text. Back finishes the activity
 * unless an OnButtonClickListener returns true. The close text is shown only for screens opened
 * from a homework or exam flow.
 */
public class HeaderView {

    private Activity activity;
    private ViewType viewType;
    private RotateImageView rivBack;
    private RotateImageView rivPlus;
    private RotateImageView rivSetting;
    private TextView tvTitle;
    private TextView tvOperate;
    private TextView tvClose;
    private OnButtonClickListener onButtonClickListener;

    public HeaderView(Activity activity) {
        // With no viewType the close text is hidden.
        this(activity, null);
    }

    public HeaderView(Activity activity, ViewType viewType) {
        this.activity = activity;
        this.viewType = viewType;
    }

    /**
     * Must run after the activity's setContentView; until then every view field is null and
     * setTitle does nothing.
     */
    public void onCreate(Bundle savedInstanceState) {
        rivBack = (RotateImageView) activity.findViewById(R.id.header_back);
        rivPlus = (RotateImageView) activity.findViewById(R.id.header_plus);
        rivSetting = (RotateImageView) activity.findViewById(R.id.header_setting);
        tvTitle = (TextView) activity.findViewById(R.id.header_title);
        tvOperate = (TextView) activity.findViewById(R.id.header_operate);
        tvClose = (TextView) activity.findViewById(R.id.header_close);
        if (rivBack != null) {
            rivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the click happens, so it may be set before or
                    // after onCreate.
                    if (onButtonClickListener == null || !onButtonClickListener.onClick(v)) {
                        activity.finish();
                    }
                }
            });
        }
        if (tvClose != null) {
            // Visibility is decided only here, so changing viewType later would have no effect.
            boolean fromFlow = viewType == ViewType.FROM_HOMEWORK || viewType == ViewType.FROM_EXAM;
            tvClose.setVisibility(fromFlow ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(int resId) {
        // The resource is resolved through the activity and then follows the same null check as
        // the text form.
        setTitle(activity.getString(resId));
    }

    public void setTitle(CharSequence title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.onButtonClickListener = listener;
    }

    public RotateImageView getRivBack() {
        return rivBack;
    }

    public RotateImageView getRivPlus() {
        return rivPlus;
    }

    public RotateImageView getRivSetting() {
        return rivSetting;
    }

    public TextView getTitleTv() {
        return tvTitle;
    }

    public TextView getOperateTextView() {
        return tvOperate;
    }

    public TextView getTvClose() {
        return tvClose;
    }

    /**
     * Back button callback. Return true when the click is handled; false lets the header finish
     * the activity.
     */
    public interface OnButtonClickListener {
        boolean onClick(View view);
    }
}

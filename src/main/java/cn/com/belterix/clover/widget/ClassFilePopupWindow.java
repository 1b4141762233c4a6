/*
 * Drops a menu of file, picture and video rows below an anchor view. The rows get a click listener
 * only when the context itself implements View.OnClickListener. Otherwise the clicks must be wired
 * elsewhere, or the rows do nothing. The video row can be hidden for screens that take no video.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.com.belterix.clover_mmjy.R;

/**
 * The "add a file / picture / video" menu under a button. Its rows (respondFile, respondPic,
 * respondVideo) are clicked through to the context when that is a View.OnClickListener.
 */
public class ClassFilePopupWindow extends PopupWindow {

    private final View anchor;
    private final View videoView;

    public ClassFilePopupWindow(Context context, View anchor) {
        super(context);
        this.anchor = anchor;
        View content = LayoutInflater.from(context).inflate(R.layout.widget_class_file_popup, null);
        videoView = content.findViewById(R.id.respondVideo);
        // All three rows share the one listener, which tells them apart by view id.
        if (context instanceof View.OnClickListener) {
            View.OnClickListener listener = (View.OnClickListener) context;
            content.findViewById(R.id.respondFile).setOnClickListener(listener);
            content.findViewById(R.id.respondPic).setOnClickListener(listener);
            videoView.setOnClickListener(listener);
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Hides the video row; calling it before show keeps the popup sized without that row.
     */
    public void hideVideoView() {
        videoView.setVisibility(View.GONE);
    }

    public void show() {
        // Placed just below the anchor, left-aligned with it.
        showAsDropDown(anchor);
    }
}

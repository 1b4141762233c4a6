// Stand-in for the multiselectalbum library's LoadingWindow (outside code, not served): a centred progress popup.
package com.sslcs.multiselectalbum;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

public class LoadingWindow extends PopupWindow {

    private final View anchor;

    public LoadingWindow(Context context, View anchor) {
        super(new ProgressBar(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.anchor = anchor;
        setFocusable(false);
        setOutsideTouchable(false);
    }

    /** Shows the spinner in the middle of the anchor's window. */
    public void show() {
        if (!isShowing() && anchor.getWindowToken() != null) {
            showAtLocation(anchor.getRootView(), Gravity.CENTER, 0, 0);
        }
    }
}

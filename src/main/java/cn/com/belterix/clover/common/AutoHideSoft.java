/*
 * Hides the soft keyboard for an activity, using the window token of its focused view.
 */
package cn.com.belterix.clover.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard of an activity.
 */
public class AutoHideSoft {

    private Activity activity;

    public AutoHideSoft(Activity activity) {
        this.activity = activity;
    }

    public void hideSoftInput() {
        // A null activity makes the call do nothing.
        if (activity == null) {
            return;
        }
        // With no focused view, the decor view's token is used instead. It belongs to the same
        // window, so the keyboard is still hidden.
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}

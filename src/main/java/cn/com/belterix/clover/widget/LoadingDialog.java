/*
 * Provides a modal dialog shown while a request is running.
 */
package cn.com.belterix.clover.widget;

import android.app.Dialog;
import android.content.Context;

import cn.com.belterix.clover_mmjy.R;

/**
 * Small modal dialog with a spinner and a "loading" text, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        // The theme has to be passed to the dialog's constructor; the layout supplies the spinner
        // and the text.
        super(context, R.style.WidgetsDialog);
        setContentView(R.layout.widget_loading_dialog);
    }
}

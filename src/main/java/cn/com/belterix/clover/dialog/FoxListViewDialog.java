/*
 * Shows a titled list backed by a ListDialogAdapter that the caller fills. show(true) displays a
 * progress bar, which stays until flush posts to the main thread to hide it and refresh the
 * adapter. show(false) refreshes the list at once. hide and dismiss tell the display listener only
 * when the dialog was actually showing, so a second dismiss reports nothing.
 */
package cn.com.belterix.clover.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover_mmjy.R;

/**
 * Dialog with a title and a list of TagItems. show() displays a loading indicator until flush()
 * refreshes the list; show(false) shows the list at once.
 */
public class FoxListViewDialog extends Dialog {

    private TextView tvTitle;
    private ListView lvContent;
    private ProgressBar pbLoading;
    private ListDialogAdapter adapter;
    private String title;
    private OnDialogDisplayListener onDialogDisplayListener;
    /**
     * Bound to the main looper, so flush can be called from a worker thread that has just filled
     * the adapter's data.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public FoxListViewDialog(Context context, int titleId, ListDialogAdapter adapter) {
        super(context, R.style.WidgetsDialog);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.widget_list_dialog);
        tvTitle = (TextView) findViewById(R.id.list_dialog_title);
        lvContent = (ListView) findViewById(R.id.list_dialog_listview);
        pbLoading = (ProgressBar) findViewById(R.id.list_dialog_loading);
        // The title text is kept so that flush can write it back to the title view.
        this.title = context.getString(titleId);
        tvTitle.setText(title);
        this.adapter = adapter;
        // With a null adapter the list stays empty and the refresh calls are skipped.
        if (adapter != null) {
            lvContent.setAdapter(adapter);
        }
        int margin = context.getResources().getDimensionPixelSize(R.dimen.widgets_dialog_margin);
        int width = context.getResources().getDisplayMetrics().widthPixels - margin * 2;
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public FoxListViewDialog setOnDialogDisplayListener(OnDialogDisplayListener listener) {
        this.onDialogDisplayListener = listener;
        return this;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        lvContent.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Refreshes the list and hides the loading indicator. Safe to call from any thread.
     */
    public void flush() {
        // All view work runs inside the posted Runnable on the main thread; flush itself returns
        // at once.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pbLoading.setVisibility(View.GONE);
                tvTitle.setText(title);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void show() {
        // A plain show() asks for the loading indicator.
        show(true);
    }

    /**
     * @param anim whether to show the loading indicator until flush() is called
     */
    public void show(boolean anim) {
        pbLoading.setVisibility(anim ? View.VISIBLE : View.GONE);
        // With anim false the adapter is refreshed now, as flush would do, so the list shows its
        // current data at once.
        if (!anim && adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.show();
        // onDialogShow runs after super.show, once the dialog has been asked to appear.
        if (onDialogDisplayListener != null) {
            onDialogDisplayListener.onDialogShow();
        }
    }

    @Override
    public void hide() {
        // Read before the super call, so the flag reflects the state before hiding.
        boolean wasShowing = isShowing();
        super.hide();
        notifyHidden(wasShowing);
    }

    @Override
    public void dismiss() {
        boolean wasShowing = isShowing();
        super.dismiss();
        notifyHidden(wasShowing);
    }

    private void notifyHidden(boolean wasShowing) {
        // Skips the callback when the dialog was not showing, so a dismiss after a dismiss reports
        // nothing.
        if (wasShowing && onDialogDisplayListener != null) {
            onDialogDisplayListener.onDialogHide();
        }
    }

    /**
     * Lets the owner react when the dialog appears or goes away.
     */
    public static interface OnDialogDisplayListener {
        public void onDialogShow();

        public void onDialogHide();
    }
}

/*
 * Gives an expandable list the same PullHeader pull-to-refresh plus a text footer row, with the
 * refresh callback going to an OnTaskDoingListener. A released pull runs the listener's
 * refreshingData; the list's users call refreshingDataComplete to fold the header. The footer has
 * no click handling of its own here; removeFooterView takes it away.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.com.belterix.clover_mmjy.R;

/**
 * An ExpandableListView with a pull-to-refresh header (PullHeader) and a load-more footer row,
 * which its users remove; its listener does the refreshing.
 */
public class RefreshExpListView extends ExpandableListView {

    public interface OnTaskDoingListener {
        void refreshingData(RefreshExpListView view);

        void loadMoreData(RefreshExpListView view);
    }

    private final PullHeader pull;
    private final TextView footer;
    private OnTaskDoingListener listener;
    /**
     * Runs only from a pull that was allowed, which needs the listener to be set at that time.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            listener.refreshingData(RefreshExpListView.this);
        }
    };

    public RefreshExpListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created first so it is the list's first header.
        pull = new PullHeader(this);
        footer = PullHeader.padded(new TextView(context));
        footer.setText(R.string.refresh_list_load_more);
        addFooterView(footer);
    }

    public void setOnTaskDoingListener(OnTaskDoingListener listener) {
        this.listener = listener;
    }

    public void removeFooterView() {
        removeFooterView(footer);
    }

    /** Opens the refresh header fully, at the top of the list. */
    public void showHeaderView() {
        // This opens the header without changing its state; startLoadingAnimation sets the
        // refreshing look.
        pull.setTop(0);
        setSelection(0);
    }

    /** Shows the header's refreshing state, as a refresh the caller started itself. */
    public void startLoadingAnimation() {
        // The header stays folded or open as it is; pair it with showHeaderView for an open
        // refreshing header.
        pull.showRefreshing();
    }

    public void refreshingDataComplete() {
        pull.fold();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Pulling is allowed only while a listener is set.
        return pull.onTouchEvent(ev, listener != null, refresh) || super.onTouchEvent(ev);
    }
}

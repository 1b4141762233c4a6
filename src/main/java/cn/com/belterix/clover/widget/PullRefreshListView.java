/*
 * Gives list subclasses a pull-to-refresh header and a load-more footer row that they can add
 * themselves. Every touch is offered to the PullHeader first; a released pull calls the abstract
 * refresh through a Runnable. The list listens to its own scrolling: onScroll records whether the
 * last row is on screen, and onScrollStateChanged calls loadMore when scrolling stops there.
 * Subclasses decide whether refreshing is allowed and what refresh and loadMore do, and report the
 * end of a refresh with foldHeader.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView whose first header row is a pull-to-refresh header (PullHeader). It also makes a
 * load-more footer row (a tap on it, or a scroll that stops with the last row on screen, loads
 * more), which the subclass adds to the list.
 */
public abstract class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

    private final PullHeader pull;
    /**
     * The measured header height, copied so subclasses can open or fold the header by hand with
     * setHeaderTop.
     */
    protected final int headerHeight;
    protected final LinearLayout footerRow;
    protected final ProgressBar footerProgress;
    protected final TextView footerText;

    private boolean lastRowVisible;
    /**
     * Lets PullHeader call the subclass's refresh without knowing about this class.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    protected PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Made in the constructor so the pull header is always the list's first header; headers
        // that subclasses add come after it.
        pull = new PullHeader(this);
        headerHeight = pull.height;
        footerRow = new LinearLayout(context);
        footerRow.setGravity(Gravity.CENTER);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerText = PullHeader.padded(new TextView(context));
        footerRow.addView(footerProgress);
        footerRow.addView(footerText);
        // The footer row itself is clickable; a tap loads more without any scrolling.
        footerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        // The list listens to its own scrolling so that it can load more when scrolling stops at
        // the end.
        super.setOnScrollListener(this);
    }

    /** Whether a pull may refresh now (a listener is set). */
    protected abstract boolean canRefresh();

    /** Asks the listener for fresh data; the header shows its refreshing state meanwhile. */
    protected abstract void refresh();

    /** Asks the listener for more data, when it may. */
    protected abstract void loadMore();

    /** Whether a scroll that stops with the last row on screen loads more. */
    protected boolean loadsOnScrollStop() {
        return true;
    }

    /** Whether the header shows a refresh under way. */
    protected boolean refreshing() {
        return pull.state == PullHeader.REFRESHING;
    }

    /** The header shows its refreshing state (folded or open as it is). */
    protected void showRefreshing() {
        pull.showRefreshing();
    }

    /** The header opens in its refreshing state. */
    protected void openRefreshing() {
        pull.openRefreshing();
    }

    /** The refresh has ended: the header folds. */
    protected void foldHeader() {
        pull.fold();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Uses the value from the latest onScroll, so the last row must have been visible when
        // scrolling settled.
        if (scrollState == SCROLL_STATE_IDLE && lastRowVisible && loadsOnScrollStop()) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts include header and footer rows: first 5, visible 6, total 11 gives 11 ≥ 11, so
        // true; an empty list gives false.
        lastRowVisible = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pull header sees the touch first; the list scrolls only when no pull takes it.
        return pull.onTouchEvent(ev, canRefresh(), refresh) || super.onTouchEvent(ev);
    }

    protected void setHeaderTop(int top) {
        pull.setTop(top);
    }
}

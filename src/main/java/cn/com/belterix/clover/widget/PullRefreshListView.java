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

import cn.com.belterix.clover_mmjy.R;

/**
 * A ListView whose first header row is a pull-to-refresh header: pulling the list down past the
 * header's height and letting go refreshes. It also makes a load-more footer row (a tap on it, or
 * a scroll that stops with the last row on screen, loads more), which the subclass adds to the list.
 */
public abstract class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

    protected static final int IDLE = 0;
    protected static final int PULL = 1;
    protected static final int RELEASE = 2;
    protected static final int REFRESHING = 3;

    private final LinearLayout header;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    protected final int headerHeight;
    protected final LinearLayout footerRow;
    protected final ProgressBar footerProgress;
    protected final TextView footerText;

    protected int state = IDLE;
    private boolean lastRowVisible;
    /** y where the current pull started; -1 while not pulling */
    private float pullStartY = -1;

    protected PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerText = new TextView(context);
        headerText.setPadding(pad, pad, pad, pad);
        header.addView(headerProgress);
        header.addView(headerText);
        showHeader();
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        setHeaderTop(-headerHeight);
        addHeaderView(header, null, false);

        footerRow = new LinearLayout(context);
        footerRow.setGravity(Gravity.CENTER);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerText = new TextView(context);
        footerText.setPadding(pad, pad, pad, pad);
        footerRow.addView(footerProgress);
        footerRow.addView(footerText);
        footerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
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

    /** The header opens in its refreshing state. */
    protected void openRefreshing() {
        state = REFRESHING;
        setHeaderTop(0);
        showHeader();
    }

    /** The refresh has ended: the header folds. */
    protected void foldHeader() {
        state = IDLE;
        pullStartY = -1;
        setHeaderTop(-headerHeight);
        showHeader();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && lastRowVisible && loadsOnScrollStop()) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastRowVisible = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (state == REFRESHING || !canRefresh()) {
                break;
            }
            // The folded header has no height, so the list may start at row 1 while at the top.
            boolean atTop = getFirstVisiblePosition() <= 1 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
            if (pullStartY < 0) {
                if (!atTop) {
                    break;
                }
                pullStartY = ev.getY();
            }
            // Half of the finger's travel opens the header.
            int pulled = (int) ((ev.getY() - pullStartY) / 2);
            if (pulled <= 0) {
                if (state != IDLE) {
                    state = IDLE;
                    setHeaderTop(-headerHeight);
                }
                if (!atTop) {
                    pullStartY = -1;
                }
                break;
            }
            state = pulled >= headerHeight ? RELEASE : PULL;
            setHeaderTop(pulled - headerHeight);
            showHeader();
            if (getFirstVisiblePosition() != 0) {
                setSelection(0);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pullStartY = -1;
            if (state == RELEASE || state == PULL) {
                // A pull is no tap: the list sees it as cancelled.
                ev.setAction(MotionEvent.ACTION_CANCEL);
                if (state == RELEASE) {
                    openRefreshing();
                    refresh();
                } else {
                    state = IDLE;
                    setHeaderTop(-headerHeight);
                }
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    protected void setHeaderTop(int top) {
        header.setPadding(0, top, 0, 0);
    }

    protected void showHeader() {
        headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        headerText.setText(state == REFRESHING ? R.string.refresh_list_refreshing
                : state == RELEASE ? R.string.refresh_list_release : R.string.refresh_list_pull);
    }
}

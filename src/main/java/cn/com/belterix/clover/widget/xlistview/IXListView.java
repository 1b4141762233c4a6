package cn.com.belterix.clover.widget.xlistview;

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
 * A ListView with a pull-to-refresh header and a load-more footer, each working only while its
 * listener is set (setPullRefreshEnable, setPullLoadEnable). Pulling the list down past the
 * header's height and letting go refreshes; tapping the footer, or a scroll that stops with the
 * last row on screen, loads more. After setLoadFailed only a tap on the footer tries again.
 */
public class IXListView extends ListView implements AbsListView.OnScrollListener {

    private static final int IDLE = 0;
    private static final int PULL = 1;
    private static final int RELEASE = 2;
    private static final int REFRESHING = 3;

    private final LinearLayout header;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    private final int headerHeight;
    private final LinearLayout footerContent;
    private final ProgressBar footerProgress;
    private final TextView footerText;

    private IXListViewRefreshListener refreshListener;
    private IXListViewLoadMore loadListener;
    private int state = IDLE;
    private boolean loadingMore;
    private boolean loadFailed;
    private boolean lastRowVisible;
    /** y where the current pull started; -1 while not pulling */
    private float pullStartY = -1;

    public IXListView(Context context, AttributeSet attrs) {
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

        // The footer row stays in the list; its content is hidden while loading more is off.
        LinearLayout footer = new LinearLayout(context);
        footerContent = new LinearLayout(context);
        footerContent.setGravity(Gravity.CENTER);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerText = new TextView(context);
        footerText.setPadding(pad, pad, pad, pad);
        footerContent.addView(footerProgress);
        footerContent.addView(footerText);
        footerContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        footer.addView(footerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        showFooter();
        addFooterView(footer, null, false);
        super.setOnScrollListener(this);
    }

    public void setPullRefreshEnable(IXListViewRefreshListener listener) {
        refreshListener = listener;
    }

    /** Pulling no longer refreshes; a refresh still shown ends. */
    public void disablePullRefreash() {
        refreshListener = null;
        stopRefresh();
    }

    public void setPullLoadEnable(IXListViewLoadMore listener) {
        loadListener = listener;
        showFooter();
    }

    /** The footer goes and nothing more is loaded until setPullLoadEnable. */
    public void disablePullLoad() {
        loadListener = null;
        loadingMore = false;
        showFooter();
    }

    /** Opens the header in its refreshing state and asks the refresh listener for data. */
    public void startRefresh() {
        if (refreshListener == null) {
            return;
        }
        state = REFRESHING;
        setHeaderTop(0);
        showHeader();
        refreshListener.onRefresh();
    }

    /** The refresh started at the beginning runs without the header on screen. */
    public void NotRefreshAtBegin() {
        setHeaderTop(-headerHeight);
    }

    public void stopRefresh() {
        state = IDLE;
        pullStartY = -1;
        setHeaderTop(-headerHeight);
        showHeader();
    }

    public void stopLoadMore() {
        loadingMore = false;
        loadFailed = false;
        showFooter();
    }

    /** The last load failed: the footer says so and a tap on it tries again. */
    public void setLoadFailed() {
        loadingMore = false;
        loadFailed = true;
        showFooter();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && lastRowVisible && !loadFailed && getAdapter() != null
                && getAdapter().getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastRowVisible = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    private void loadMore() {
        if (loadListener == null || loadingMore || state == REFRESHING) {
            return;
        }
        loadingMore = true;
        loadFailed = false;
        showFooter();
        loadListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (state == REFRESHING || refreshListener == null) {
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
                    startRefresh();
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

    private void setHeaderTop(int top) {
        header.setPadding(0, top, 0, 0);
    }

    private void showHeader() {
        headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        headerText.setText(state == REFRESHING ? R.string.refresh_list_refreshing
                : state == RELEASE ? R.string.refresh_list_release : R.string.refresh_list_pull);
    }

    private void showFooter() {
        footerContent.setVisibility(loadListener != null ? View.VISIBLE : View.GONE);
        footerProgress.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
        footerText.setText(loadingMore ? R.string.refresh_list_loading
                : loadFailed ? R.string.xlistview_load_failed : R.string.refresh_list_load_more);
    }
}

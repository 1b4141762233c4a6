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
 * A ListView with a pull-to-refresh header (its first header row) and a load-more footer. Pulling
 * the list down past the header's height and letting go refreshes; stopping a scroll with the last
 * row on screen loads more. Callers that set their own scroll listener pass the events on to
 * onScroll and onScrollStateChanged.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnTaskDoingListener {
        void refreshingData(RefreshListView view);

        void loadMoreData(RefreshListView view);
    }

    private static final int IDLE = 0;
    private static final int PULL = 1;
    private static final int RELEASE = 2;
    private static final int REFRESHING = 3;

    private final LinearLayout header;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    private final int headerHeight;
    private final LinearLayout footer;
    private final ProgressBar footerProgress;
    private final TextView footerText;
    private boolean footerAttached = true;

    private OnTaskDoingListener listener;
    private int state = IDLE;
    private boolean loadingMore;
    private boolean existMoreData = true;
    private boolean lastRowVisible;
    private boolean horizontalScroll;
    private boolean hasOnClick;
    private float downX;
    private float downY;
    /** y where the current pull started; -1 while not pulling */
    private float pullStartY = -1;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(View.GONE);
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

        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerText = new TextView(context);
        footerText.setPadding(pad, pad, pad, pad);
        footer.addView(footerProgress);
        footer.addView(footerText);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        showFooter();
        addFooterView(footer, null, false);
        super.setOnScrollListener(this);
    }

    public void setOnTaskDoingListener(OnTaskDoingListener listener) {
        this.listener = listener;
    }

    /** With true, mostly sideways drags are left to the rows (e.g. a pager in a header). */
    public void setHorizontalScroll(boolean horizontalScroll) {
        this.horizontalScroll = horizontalScroll;
    }

    /** A row's own view has taken the click, so the next item click of the list is dropped. */
    public void setHasOnClick(boolean hasOnClick) {
        this.hasOnClick = hasOnClick;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (hasOnClick) {
            hasOnClick = false;
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    public boolean isRefreshing() {
        return state == REFRESHING;
    }

    /** Opens the refresh header fully, at the top of the list. */
    public void showHeaderView() {
        setHeaderTop(0);
        setSelection(0);
    }

    /** Shows the header's refreshing state, as a refresh the caller started itself. */
    public void startLoadingAnimation() {
        state = REFRESHING;
        showHeader();
    }

    public void refreshingDataComplete() {
        state = IDLE;
        pullStartY = -1;
        setHeaderTop(-headerHeight);
        showHeader();
    }

    /** The list's own footer goes; load-more still starts when a scroll stops at the end. */
    public void removeFooterView() {
        if (footerAttached) {
            footerAttached = false;
            removeFooterView(footer);
        }
    }

    /** A page has been loaded and more may follow. */
    public void loadMoreDataComplete() {
        loadingMore = false;
        existMoreData = true;
        showFooter();
    }

    /** The last page has been loaded: no more load-more until setExistMoreData(true). */
    public void noMoreDataToBeLoaded() {
        loadingMore = false;
        existMoreData = false;
        showFooter();
    }

    public void setExistMoreData(boolean existMoreData) {
        this.existMoreData = existMoreData;
    }

    /** Marks a load-more as running (no other starts) or as ended. */
    public void setLoadingMoreDataState(boolean loading) {
        loadingMore = loading;
        showFooter();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && lastRowVisible) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastRowVisible = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    private void loadMore() {
        // Only when rows beyond the headers and footers exist, nothing else is loading and the
        // last page has not been reached.
        if (listener == null || loadingMore || !existMoreData || state == REFRESHING || getAdapter() == null
                || getAdapter().getCount() <= getHeaderViewsCount() + getFooterViewsCount()) {
            return;
        }
        loadingMore = true;
        showFooter();
        listener.loadMoreData(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (horizontalScroll && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (state == REFRESHING || listener == null) {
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
                    startLoadingAnimation();
                    setHeaderTop(0);
                    listener.refreshingData(this);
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
        footerProgress.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
        footerText.setText(loadingMore ? R.string.refresh_list_loading
                : existMoreData ? R.string.refresh_list_load_more : R.string.refresh_list_no_more);
    }
}

package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.belterix.clover_mmjy.R;

/**
 * A PullRefreshListView whose listener refreshes and loads more pages until the last one.
 * Callers that set their own scroll listener pass the events on to onScroll and
 * onScrollStateChanged.
 */
public class RefreshListView extends PullRefreshListView {

    public interface OnTaskDoingListener {
        void refreshingData(RefreshListView view);

        void loadMoreData(RefreshListView view);
    }

    private boolean footerAttached = true;

    private OnTaskDoingListener listener;
    private boolean loadingMore;
    private boolean existMoreData = true;
    private boolean horizontalScroll;
    private boolean hasOnClick;
    private float downX;
    private float downY;
    private MsgEditView msgEditView;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showFooter();
        addFooterView(footerRow, null, false);
    }

    /** The input bar of the list's screen: a touch of the list folds its attachments and keyboard. */
    public void attachMsgEditView(MsgEditView msgEditView) {
        this.msgEditView = msgEditView;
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
        return refreshing();
    }

    /** Opens the refresh header fully, at the top of the list. */
    public void showHeaderView() {
        setHeaderTop(0);
        setSelection(0);
    }

    /** Shows the header's refreshing state, as a refresh the caller started itself. */
    public void startLoadingAnimation() {
        showRefreshing();
    }

    public void refreshingDataComplete() {
        foldHeader();
    }

    /** The list's own footer goes; load-more still starts when a scroll stops at the end. */
    public void removeFooterView() {
        if (footerAttached) {
            footerAttached = false;
            removeFooterView(footerRow);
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
    protected boolean canRefresh() {
        return listener != null;
    }

    @Override
    protected void refresh() {
        listener.refreshingData(this);
    }

    @Override
    protected void loadMore() {
        // Only when rows beyond the headers and footers exist, nothing else is loading and the
        // last page has not been reached.
        if (listener == null || loadingMore || !existMoreData || refreshing() || getAdapter() == null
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
            if (msgEditView != null) {
                msgEditView.fold();
            }
            downX = ev.getX();
            downY = ev.getY();
        } else if (horizontalScroll && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void showFooter() {
        footerProgress.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
        footerText.setText(loadingMore ? R.string.refresh_list_loading
                : existMoreData ? R.string.refresh_list_load_more : R.string.refresh_list_no_more);
    }
}

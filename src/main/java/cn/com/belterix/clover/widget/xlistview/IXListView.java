package cn.com.belterix.clover.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.belterix.clover.widget.PullRefreshListView;
import cn.com.belterix.clover_mmjy.R;

/**
 * A PullRefreshListView whose refresh and load-more each work only while its listener is set
 * (setPullRefreshEnable, setPullLoadEnable). After setLoadFailed only a tap on the footer tries
 * again.
 */
public class IXListView extends PullRefreshListView {

    private IXListViewRefreshListener refreshListener;
    private IXListViewLoadMore loadListener;
    private boolean loadingMore;
    private boolean loadFailed;

    public IXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The footer row stays in the list; its content is hidden while loading more is off.
        LinearLayout footer = new LinearLayout(context);
        footer.addView(footerRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        showFooter();
        addFooterView(footer, null, false);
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
        openRefreshing();
        refresh();
    }

    /** The refresh started at the beginning runs without the header on screen. */
    public void NotRefreshAtBegin() {
        setHeaderTop(-headerHeight);
    }

    public void stopRefresh() {
        foldHeader();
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
    protected boolean canRefresh() {
        return refreshListener != null;
    }

    @Override
    protected void refresh() {
        refreshListener.onRefresh();
    }

    @Override
    protected boolean loadsOnScrollStop() {
        return !loadFailed && getAdapter() != null
                && getAdapter().getCount() > getHeaderViewsCount() + getFooterViewsCount();
    }

    @Override
    protected void loadMore() {
        if (loadListener == null || loadingMore || refreshing()) {
            return;
        }
        loadingMore = true;
        loadFailed = false;
        showFooter();
        loadListener.onLoadMore();
    }

    private void showFooter() {
        footerRow.setVisibility(loadListener != null ? View.VISIBLE : View.GONE);
        footerProgress.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
        footerText.setText(loadingMore ? R.string.refresh_list_loading
                : loadFailed ? R.string.xlistview_load_failed : R.string.refresh_list_load_more);
    }
}

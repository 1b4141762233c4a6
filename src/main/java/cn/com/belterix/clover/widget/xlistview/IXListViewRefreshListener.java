package cn.com.belterix.clover.widget.xlistview;

/**
 * Called by IXListView when the list is pulled down and let go (or startRefresh is called).
 */
public interface IXListViewRefreshListener {

    void onRefresh();
}

package cn.com.belterix.clover.widget.xlistview;

/**
 * Called by IXListView when its footer is tapped or a scroll stops at the end of the list.
 */
public interface IXListViewLoadMore {

    void onLoadMore();
}

/*
 * Base class for the list adapters here. It reads the rows from mList, which setList replaces
 * (followed by a redraw), and counts a null list as empty. It also carries a flag for whether
 * tapping a row's link opens it.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A BaseAdapter over a list that setList hands in (kept itself, not copied); subclasses build the
 * rows in getView from mList, inflating with mContext.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	protected Activity mContext;
	protected List<T> mList;
	/** Whether a tap on a row's link opens it (off while a row's menu is open). */
	private boolean linkViewClick = true;

	public ArrayListAdapter(Activity context) {
		this.mContext = context;
	}

	public void setList(List<T> list) {
		this.mList = list;
		// Redraws the views attached to this adapter with the new rows.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setList is called.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		// Unlike getCount, this has no null check, so it needs a list to be set.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isLinkViewClick() {
		return linkViewClick;
	}

	public void setLinkViewClick(boolean linkViewClick) {
		this.linkViewClick = linkViewClick;
	}
}

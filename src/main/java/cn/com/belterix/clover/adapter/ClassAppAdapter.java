/*
 * Feeds the grid of the class's web apps, one TextView cell per app showing its name.
 * PaClassAdapter shows this grid in its first row and uses nameOf to turn a situation's type id
 * into its app's name.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belterix.appstore.bean.ClassApp;

import java.util.List;

/**
 * The grid of the class's web apps: each cell shows the app's name.
 */
public class ClassAppAdapter extends ArrayListAdapter<ClassApp> {

	public ClassAppAdapter(Activity context, List<ClassApp> apps) {
		super(context);
		// Set directly and not through setList, since nothing observes the adapter yet while it is
		// being built.
		mList = apps;
	}

	/** The name of the app of that id, or null when the grid has none. */
	public String nameOf(String appId) {
		// Returns the first app whose id equals appId; a null appId never matches. The list and
		// each app's id must not be null.
		for (ClassApp app : mList) {
			if (app.getId().equals(appId)) {
				return app.getName();
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			// a quarter of the row: the name centred, without the list item's side padding, so that it stays whole
			((TextView) convertView).setGravity(Gravity.CENTER);
			convertView.setPadding(0, 0, 0, 0);
		}
		((TextView) convertView).setText(getItem(position).getName());
		return convertView;
	}
}

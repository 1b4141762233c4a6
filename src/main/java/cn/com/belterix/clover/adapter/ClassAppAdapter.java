package cn.com.belterix.clover.adapter;

import android.app.Activity;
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
		mList = apps;
	}

	/** The name of the app of that id, or null when the grid has none. */
	public String nameOf(String appId) {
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
		}
		((TextView) convertView).setText(getItem(position).getName());
		return convertView;
	}
}

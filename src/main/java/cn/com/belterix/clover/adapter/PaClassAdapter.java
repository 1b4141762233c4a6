/*
 * Shows the class-apps page as one list. Position 0 is a GridView over a ClassAppAdapter, and
 * every later position is a situation (a TweetItem) taken from the base list, shifted by one. An
 * observer on the grid's adapter redraws this list whenever the apps change, so the grid row's
 * height follows the app count. Each situation row uses the grid's adapter to name the app it came
 * from and loads the owner's avatar from the server host.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The class-apps page: its first row is the grid of the class's apps, the rest are the class's
 * situations (who, from which app, what, when).
 */
public class PaClassAdapter extends ArrayListAdapter<TweetItem> {

	private final HttpUtils httpUtils;
	private final ClassAppAdapter gridAdapter;
	private AdapterView.OnItemClickListener appItemListener;

	public PaClassAdapter(Activity context, HttpUtils httpUtils, ClassAppAdapter gridAdapter) {
		super(context);
		this.httpUtils = httpUtils;
		this.gridAdapter = gridAdapter;
		// the grid row grows with the apps
		gridAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	/** Told when an app of the grid is tapped (position: the app's in the grid). */
	public void setOnAppItemListener(AdapterView.OnItemClickListener listener) {
		appItemListener = listener;
	}

	@Override
	public int getCount() {
		// One extra row for the grid, so with no situations the count is 1.
		return super.getCount() + 1;
	}

	@Override
	public TweetItem getItem(int position) {
		// Shifts past the grid row: position 3 is situation 2 of the list, and position 0 has no
		// item.
		return position == 0 ? null : super.getItem(position - 1);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, so the list never hands a situation row to the grid position or the grid
		// to a situation row.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			GridView grid = (GridView) convertView;
			// The grid is made once and then recycled. Its item listener is set only here, so
			// setOnAppItemListener must come before the grid row is first drawn.
			if (grid == null) {
				grid = new GridView(mContext);
				grid.setNumColumns(4);
				grid.setAdapter(gridAdapter);
				grid.setOnItemClickListener(appItemListener);
			}
			// Rounds up to whole rows of four: 5 apps give (5+3)/4 = 2 rows, 4 give 1, and none
			// give 0, so the row's height is 0.
			int rows = (gridAdapter.getCount() + 3) / 4;
			grid.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					rows * mContext.getResources().getDimensionPixelSize(R.dimen.row_height)));
			return grid;
		}
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.item_situation, parent, false);
		}
		TweetItem item = getItem(position);
		// A situation whose type id matches no app in the grid shows only the owner's name.
		String app = gridAdapter.nameOf(item.getTypeId());
		text(convertView, R.id.item_situation_name, app == null ? item.getOwenerName()
				: mContext.getString(R.string.situation_from, item.getOwenerName(), app));
		List<String> lines = new ArrayList<String>();
		// Title, words and extras are joined with line breaks and empty ones are skipped, so a
		// title plus extras gives two lines.
		for (String line : new String[] {item.getTitle(), item.getWords(), item.getExtras()}) {
			if (!TextUtils.isEmpty(line)) {
				lines.add(line);
			}
		}
		text(convertView, R.id.item_situation_words, TextUtils.join("\n", lines));
		text(convertView, R.id.item_situation_time, DateUtils.getDateToStr(item.getCreateDate().getTime()));
		// The avatar address is built from the server host and the owner's uid.
		AppContext.getInstance().getBitmapManager().loadAvatarBitmap(mContext,
				Constants.buildLoadAvatarUrl(httpUtils.getHost(), item.getUid()), item.getUid(), item.getRole(),
				(ImageView) convertView.findViewById(R.id.item_situation_avatar));
		return convertView;
	}

	private static void text(View row, int id, String text) {
		((TextView) row.findViewById(id)).setText(text);
	}
}

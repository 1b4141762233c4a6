/*
 * Shared skeleton for the group screens. onCreate reads the group from the intent, fills the
 * header and text line, attaches the single adapter to the list and then calls reload().
 * Subclasses supply the title and the request made in reload(), and their answer reaches show(),
 * which replaces items. The adapter reads items directly, so items changed without show() are not
 * redrawn until something else refreshes the list.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat group's screen (opened with "key_forum_dto"): a title, a line of words (the group's name) and a list
 * that the server answers, a row each (its words: toString()).
 */
public abstract class GroupScreen<T> extends FoxIocActivity {

	/** An answer with a list. */
	public static class Answer<T> extends MsgResult {
		/**
		 * May be null; show() then empties the list rather than failing.
		 */
		List<T> list;
	}

	protected ForumDTO forum;
	protected HeaderView header;
	protected ListView listView;
	protected final List<T> items = new ArrayList<T>();
	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, since rows carry no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return row(items.get(position), convertView, parent);
		}
	};

	protected abstract int titleRes();

	/** Asks the server for the list; show() puts it on the screen. */
	protected abstract void reload();

	protected String text() {
		return forum == null ? null : forum.getName();
	}

	protected long forumId() {
		// Needs a ForumDTO in the intent. GroupMemberActivity overrides this to read a plain extra
		// instead.
		return forum.getId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_group_screen);
		// Read before text() and reload(), which both depend on it.
		forum = getIntent().getParcelableExtra("key_forum_dto");
		header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(titleRes());
		((TextView) findViewById(R.id.group_screen_text)).setText(text());
		listView = (ListView) findViewById(R.id.group_screen_list);
		listView.setAdapter(adapter);
		// Called last, after listView and its adapter exist, so an answer can always be put on
		// screen.
		reload();
	}

	protected void show(List<T> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
		// Tells the list to redraw from items.
		adapter.notifyDataSetChanged();
	}

	protected View row(T item, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: getLayoutInflater().inflate(R.layout.textview, parent, false));
		row.setText(item.toString());
		return row;
	}

	/** The signed-in user's id. */
	static String uid() {
		return AppContext.getInstance().getHost().getId();
	}
}

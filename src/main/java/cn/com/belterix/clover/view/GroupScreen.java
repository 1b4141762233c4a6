package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A chat group's screen (opened with "key_forum_dto"): a title, a line of words (the group's name) and a list
 * that the server answers, a row each (its words: toString()).
 */
public abstract class GroupScreen<T> extends FoxIocActivity {

	/** An answer with a list. */
	public static class Answer<T> extends MsgResult {
		List<T> list;
	}

	/** A call of the server: its answer. */
	interface Call {
		String answer(AlbumApiImpl api) throws Exception;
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
		return forum.getId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_group_screen);
		forum = getIntent().getParcelableExtra("key_forum_dto");
		header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(titleRes());
		((TextView) findViewById(R.id.group_screen_text)).setText(text());
		listView = (ListView) findViewById(R.id.group_screen_list);
		listView.setAdapter(adapter);
		reload();
	}

	protected void show(List<T> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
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

	/** Asks the server in the background; a successful answer goes to done, a refusal or failure shows. */
	static <R extends MsgResult> void ask(Activity activity, Class<R> type, final Call call, Consumer<R> done) {
		MsgResultTask<R> task = new MsgResultTask<R>(activity, type) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				return call.answer(service);
			}
		};
		task.setTaskListener(then(activity, done));
		task.execute();
	}

	/** Hands a successful answer to done; a refusal or failure shows its words. */
	static <R extends MsgResult> BaseTask.TaskListener<R> then(final Context context, final Consumer<R> done) {
		return new BaseTask.TaskListener<R>() {
			@Override
			public void onSucess(R result) {
				if (result.isSuccess()) {
					done.accept(result);
				} else {
					FoxToast.showWarning(context, result.getMsg(), Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(context, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		};
	}
}

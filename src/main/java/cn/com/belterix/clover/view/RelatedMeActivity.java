/*
 * Lists actions others took on the signed-in user's posts and opens the actor's card when a row is
 * tapped. onCreate wires the adapter and click listener, then runs one task that fetches the host
 * user's related entries. The task's listener fills the adapter on success or toasts the error,
 * and in both cases only then attaches the empty view. The task is kept in a field so onDestroy
 * can cancel it.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What others did with the user's tweets and comments, newest first (GET u/{uid}/related):
 * comments, replies, praises, forwards. A tap opens the other user's card.
 */
public class RelatedMeActivity extends FoxIocActivity {

	@ViewInject(id = R.id.class_listview)
	private ListView listView;
	@ViewInject(id = R.id.emptyView)
	private View emptyView;
	private QuickAdapter<Related> adapter;
	private BaseTask<String, RelatedResult> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.related_me_title);
		adapter = new QuickAdapter<Related>(this, R.layout.profile_list_item, new ArrayList<Related>()) {
			@Override
			protected void convert(BaseAdapterHelper helper, Related item) {
				// Any kind other than comment, reply or praise, including null, falls through to
				// the transmit wording, so an unknown kind is shown as a forward.
				int action = "comment".equals(item.kind) ? R.string.related_me_comment
						: "reply".equals(item.kind) ? R.string.related_me_reply
						: "praise".equals(item.kind) ? R.string.related_me_praise : R.string.related_me_transmit;
				helper.setText(R.id.profile_item_title, getString(action, item.name));
				// Shows the actor's own words when present and non-empty, else the words of the
				// tweet acted on; e.g. a praise that carries no words shows the tweet's text.
				helper.setText(R.id.profile_item_sub, item.words != null && item.words.length() > 0
						? item.words : item.tweetWords);
				helper.setText(R.id.profile_item_extra, DateUtils.getDateToStr(item.time));
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Related item = adapter.getItem(position);
				UIhelper.toSinature(RelatedMeActivity.this, item.uid, null, item.name);
			}
		});
		task = new MsgResultTask<RelatedResult>(this, RelatedResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				HttpUtils http = AppContext.getInstance().getHttpUtils();
				Map<String, Object> query = new HashMap<String, Object>();
				// The limit of 50 goes through formatUrl as a query parameter on the related URL.
				query.put("limit", 50);
				return http.httpGetForString(mContext, HttpUtils.formatUrl(
						http.getHost() + "services/lexin/u/" + params[0] + "/related", query));
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<RelatedResult>() {
			@Override
			public void onSucess(RelatedResult result) {
				// A missing list is replaced by an empty one, so replaceAll still runs and clears
				// any old rows.
				adapter.replaceAll(result.list != null ? result.list : new ArrayList<Related>());
				// The empty view is attached only after an answer, so the placeholder does not
				// show while the first load is running.
				listView.setEmptyView(emptyView);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(RelatedMeActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
				listView.setEmptyView(emptyView);
			}
		});
		// The uid in the path is the signed-in host's id, read by call as params[0].
		task.execute(AppContext.getInstance().getHost().getId());
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps a late answer from updating the list of a screen that is gone.
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}

	static class RelatedResult extends MsgResult {
		List<Related> list;
	}

	/** One thing someone did: kind comment, reply, praise or transmit; time in ms. */
	static class Related {
		String uid;
		String name;
		String kind;
		String words;
		String tweetWords;
		long time;
	}
}

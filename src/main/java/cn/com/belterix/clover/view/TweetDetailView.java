/*
 * Shows one tweet as a fixed list header above its comments. onCreate reads the tweet through
 * UIUtils.tweetOf and finishes at once when there is none. Otherwise it builds the header and
 * starts loadComments with the host user id and the optional comment id. The background task
 * fetches the comments in one Pager request, and show turns each comment into a formatted line in
 * the String adapter, then scrolls to the requested one. The task is kept in a field so onDestroy
 * can cancel a load still running.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.service.TweetCommentService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.DateUtils;

import java.util.List;

/**
 * A tweet with its comments from the server, newest first, scrolled to "key_comment_id" when
 * given. The tweet is "key_tweet_index" in the list of "key_view_type": SQUARE the square,
 * otherwise the class feed.
 */
public class TweetDetailView extends FoxIocActivity {

	/** Comments asked for at least, more when the tweet counts more. */
	private static final int COMMENTS_PAGE = 15;

	@ViewInject(id = R.id.class_listview)
	private ListView listView;
	@Inject
	private TweetCommentService tweetCommentService;
	/**
	 * Non-null whenever the load runs; the early-finish path leaves it null but never starts the
	 * task.
	 */
	private TweetItem tweet;
	private ArrayAdapter<String> adapter;
	private BaseTask<Void, List<TweetComment>> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tweet = UIUtils.tweetOf(getIntent());
		// With no tweet in the intent the screen closes before any layout is set, and the rest of
		// onCreate is skipped.
		if (tweet == null) {
			finish();
			return;
		}
		setContentView(R.layout.single_listview);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.tweet_comments);
		View head = getLayoutInflater().inflate(R.layout.tweet_detail_head, listView, false);
		((TextView) head.findViewById(R.id.item_tweet_username)).setText(tweet.getOwenerName());
		if (tweet.getCreateDate() != null) {
			((TextView) head.findViewById(R.id.item_tweet_publish_date))
					.setText(DateUtils.getDateToStr(tweet.getCreateDate().getTime()));
		}
		TextView title = (TextView) head.findViewById(R.id.item_tweet_title);
		title.setText(tweet.getTitle());
		// A null title hides the row instead of leaving an empty line.
		title.setVisibility(tweet.getTitle() == null ? View.GONE : View.VISIBLE);
		((TextView) head.findViewById(R.id.item_tweet_words)).setText(tweet.getWords());
		// Added as not selectable and before setAdapter, the order older ListView versions
		// require; comment rows are shifted down by the header count.
		listView.addHeaderView(head, null, false);
		adapter = new ArrayAdapter<String>(this, R.layout.commen_text);
		listView.setAdapter(adapter);
		loadComments(AppContext.getInstance().getHost().getId(), getIntent().getStringExtra("key_comment_id"));
	}

	private void loadComments(final String userId, final String commentId) {
		task = new BaseTask<Void, List<TweetComment>>(this) {
			@Override
			protected List<TweetComment> doInBackground(Void... params) {
				// The requested size is the larger of the two values: a tweet counting 40 comments
				// asks for 40, one counting 3 still asks for 15.
				Pager<TweetComment> pager = new Pager<TweetComment>(
						Math.max(COMMENTS_PAGE, tweet.getCommentsCount()), 1);
				try {
					tweetCommentService.loadTweetComments(userId, tweet.getId(), pager, mContext);
				} catch (Exception e) {
					// On failure the exception goes to publishProgress and null is returned
					// instead of a partial page.
					publishProgress(e);
					return null;
				}
				// loadTweetComments fills the pager in place, and its content is the task's
				// result.
				return pager.getContent();
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<TweetComment>>() {
			@Override
			public void onSucess(List<TweetComment> comments) {
				show(comments, commentId);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(TweetDetailView.this, R.string.check_network_status, Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private void show(List<TweetComment> comments, String commentId) {
		int selected = -1;
		// Comments are added in the order received, so index i is also the adapter row before the
		// header offset.
		for (int i = 0; i < comments.size(); i++) {
			TweetComment c = comments.get(i);
			// Voice comments show a fixed label instead of their content.
			String content = c.getVoice() != null ? getString(R.string.view_conversation_content_voice) : c.getContent();
			// A reply names both the publisher and the person replied to; other comments name only
			// the publisher.
			adapter.add(c.getReplyName() != null
					? getString(R.string.item_tweet_comment_reply_content_user, c.getPublisherName(), c.getReplyName(), content)
					: getString(R.string.item_tweet_content, c.getPublisherName(), content));
			// A null commentId never matches, and if several ids match, the last one wins.
			if (c.getId() != null && c.getId().equals(commentId)) {
				selected = i;
			}
		}
		if (selected >= 0) {
			// With one header view, the comment at index 2 is list position 3.
			listView.setSelection(selected + listView.getHeaderViewsCount());
		}
	}

	@Override
	protected void onDestroy() {
		// task stays null when onCreate finished early.
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}
}

/*
 * Shows the tweet being forwarded and posts the user's words with it to the server. onCreate takes
 * the tweet from the intent, closing if there is none, and fills the preview. send runs a task
 * that, on success, toasts, broadcasts and closes, or on failure shows the error and stays open.
 * The latest task is cancelled in onDestroy.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.Tweet;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards a tweet to the user's class with a few words of their own (POST tweet/{id}/transmit;
 * a forward of a forward passes the original on). The tweet is "key_tweet_index" in the list of
 * "key_view_type": MAIN the class feed, SQUARE the square. A forward announces TWEET_HAS_NEW so
 * the feed refreshes.
 */
public class ShareView extends FoxIocActivity {

	@ViewInject(id = R.id.share_words)
	private EditText words;
	@ViewInject(id = R.id.share_original)
	private TextView original;
	private Tweet tweet;
	private BaseTask<String, MsgResult> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TweetItem item = UIUtils.tweetOf(getIntent());
		if (item == null) {
			finish();
			return;
		}
		// A forward is swapped for the tweet it refers to, so the preview and the transmit request
		// both use the referred tweet rather than the forward.
		tweet = item.getReferedTweet() != null ? item.getReferedTweet() : item;
		setContentView(R.layout.screen_share);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.share_title);
		TextView operate = header.getOperateTextView();
		operate.setVisibility(View.VISIBLE);
		operate.setText(R.string.share_send);
		operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(v);
			}
		});
		// The preview falls back from the words to the title to an empty string, so a tweet with
		// neither still shows its owner's name.
		original.setText(getString(R.string.share_original, tweet.getOwenerName(),
				tweet.getWords() != null ? tweet.getWords() : tweet.getTitle() != null ? tweet.getTitle() : ""));
	}

	private void send(View anchor) {
		task = new MsgResultTask<MsgResult>(this, MsgResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				HttpUtils http = AppContext.getInstance().getHttpUtils();
				Map<String, Object> form = new HashMap<String, Object>();
				// The sender is always the signed-in host user, not the tweet's owner.
				form.put("uid", AppContext.getInstance().getHost().getId());
				form.put("words", params[0]);
				return http.httpPostForString(mContext,
						http.getHost() + "services/lexin/tweet/" + tweet.getId() + "/transmit", form);
			}
		};
		task.setFeedListener(new DefaultFeedListener(anchor));
		task.setTaskListener(new BaseTask.TaskListener<MsgResult>() {
			@Override
			public void onSucess(MsgResult result) {
				FoxToast.showToast(ShareView.this, R.string.share_sent, Toast.LENGTH_SHORT);
				// Sent before finish, so the feed hears of the new forward even though this screen
				// is closing.
				sendBroadcast(new Intent("cn.com.belterix.Message.TWEET_HAS_NEW"));
				finish();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(ShareView.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		// The words are trimmed and sent even when empty; nothing checks their length before the
		// request.
		task.execute(words.getText().toString().trim());
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps a late answer from toasting, broadcasting or finishing after the screen
		// is gone.
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}
}

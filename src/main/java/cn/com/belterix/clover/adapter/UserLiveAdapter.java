/*
 * Builds item_ring rows for the posts on a user's space. Each bind resets every part of the row
 * (texts, pictures, voice, attachments, vote, praise, comments) and sets new listeners that refer
 * to that row's item, because rows are recycled. Praise runs on the app's executor and its result
 * is applied on the UI thread. A comment takes over AppContext's message receiver until the input
 * screen's words come back to onSend, which hands the receiver back. Vote choices are kept in a
 * map by vote id across redraws, and the other taps go to the OnTweetActionListener, which must be
 * set before rows are tapped.
 */
package cn.com.belterix.clover.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.PubCommentTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.common.comment.OnSendMessageListener;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.view.UserCenterRoom;
import cn.com.belterix.clover.view.ViewSoftInput;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.model.Vote;
import cn.com.belterix.tweet.service.TweetService;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.model.FoxBitmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The posts of a user's space (UserCenterRoom) in item_ring rows: owner, date, title, words or mood,
 * pictures, voice, attachments, vote, praise and comments. Praise and comments go to the server from
 * here; the other actions go to the OnTweetActionListener, and a long press offers the operations
 * that the tweet allows.
 */
public class UserLiveAdapter extends ArrayListAdapter<TweetItem> implements OnSendMessageListener {

	/**
	 * The screen that handles what this adapter does not do itself: opening, playing, links,
	 * files, votes, the operations menu and the picture gallery.
	 */
	public interface OnTweetActionListener {
		void onTweetClicked(TweetItem tweetItem, int pos);

		void onStartPlayButtonClicked(TweetItem tweetItem, int pos);

		void onPauseButtonClicked(TweetItem tweetItem, int pos);

		void onPlayButtonClicked(TweetItem tweetItem, int pos);

		void onLinkButtonClicked(Attachment link);

		void onFileButtonClicked(Attachment file);

		/** selectedVoteId: the chosen answers' ids, each followed by ','. */
		void onVoteButtonClicked(String currentVoteId, String selectedVoteId, TweetItem item, int pos);

		void onOperationsShow(TweetItem tweetItem, int pos);

		void onGalleryItemClicked(int pictureIndex, String pictureJson);
	}

	private final UserCenterRoom room;
	private OnTweetActionListener listener;
	/** The chosen answers of each vote, by vote id. */
	private final Map<String, String> chosen = new HashMap<String, String>();
	/** The tweet being commented on, and who got the input screen's words before. */
	private TweetItem commented;
	/**
	 * The receiver that was in AppContext before this adapter took over; onSend puts it back.
	 */
	private OnSendMessageListener previous;

	public UserLiveAdapter(UserCenterRoom room) {
		super(room);
		this.room = room;
	}

	public void setOnTweetActionListener(OnTweetActionListener listener) {
		this.listener = listener;
	}

	/** The tweet, taken out of the list at index, is gone from the server: the feeds drop it too. */
	public void notifyTweetDeleted(TweetItem item, int index) {
		// The file is rewritten only when the class feed held the tweet; the index is not used
		// here.
		if (AppContext.getInstance().refreshDeletedCache(item)) {
			AppContext.getInstance().flushTweetCache();
		}
		notifyDataSetChanged();
		FoxToast.showToast(room, R.string.item_tweet_delete_successful, Toast.LENGTH_SHORT);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflated without a parent, so the root layout parameters of item_ring come from the
		// list.
		View row = convertView != null ? convertView : LayoutInflater.from(room).inflate(R.layout.item_ring, null);
		final TweetItem item = mList.get(position);
		((TextView) row.findViewById(R.id.item_tweet_username)).setText(item.getOwenerName());
		((TextView) row.findViewById(R.id.item_tweet_publish_date)).setText(DateUtils.getDateToStr(item.getCreateDate().getTime()));
		// Requires a photo on every item.
		room.getBitmapManager().loadAvatarBitmap(room, item.getPhoto().getUrl(), item.getPhoto().getId(), item.getRole(),
				(ImageView) row.findViewById(R.id.item_tweet_photo));
		// A vote's title is shown instead of the tweet's own title.
		String title = item.getVote() != null ? item.getVote().getTitle() : item.getTitle();
		show(row, R.id.item_tweet_title, title).setText(title);
		TextView words = show(row, R.id.item_tweet_words, item.getWords());
		// Only non-null words go through the image-span formatting.
		if (item.getWords() != null) {
			room.getImageSpanUtils().setImgTextView(words, item.getWords());
		}
		showPictures(row, item);
		showVoice(row, item, position);
		showAttachments(row, item);
		showVote(row, item, position);
		((ImageView) row.findViewById(R.id.item_tweet_praise_icon)).setImageResource(item.isLove() ? R.drawable.ic_praise_p
				: R.drawable.ic_praise_n);
		((TextView) row.findViewById(R.id.item_tweet_praise)).setText(String.valueOf(item.getPraiseCount()));
		((TextView) row.findViewById(R.id.item_tweet_comment_count)).setText(String.valueOf(item.getCommentsCount()));
		// The praise and comment taps both go through mayAct, which shows the join-class dialog
		// instead when the host may not act.
		row.findViewById(R.id.item_tweet_praise_lay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mayAct()) {
					praise(item);
				}
			}
		});
		row.findViewById(R.id.item_tweet_comment_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mayAct()) {
					comment(item);
				}
			}
		});
		View card = row.findViewById(R.id.item_tweet_card);
		card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// listener must be set before the row is tapped.
				listener.onTweetClicked(item, position);
			}
		});
		card.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showOperations(item, position);
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
		return row;
	}

	/** The view of that id, shown when there is a text for it. */
	private static TextView show(View row, int id, String text) {
		TextView view = (TextView) row.findViewById(id);
		// Both null and empty text hide the view, but the caller still sets the text on it.
		view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		return view;
	}

	/** The pictures (a tap opens them from that one), or the mood's picture. */
	private void showPictures(View row, final TweetItem item) {
		ViewGroup cells = (ViewGroup) row.findViewById(R.id.item_tweet_pictures);
		final List<FoxBitmap> thumbs = item.getThumbPictures();
		// A mood is an emotion id in [FIRST_MOOD, FIRST_MOOD + EMOTIONS_NORMAL.length); it maps to
		// EMOTIONS_NORMAL[id - FIRST_MOOD].
		boolean mood = item.getEmotionId() >= EmotionUtils.FIRST_MOOD && item.getEmotionId() < EmotionUtils.FIRST_MOOD + EmotionUtils.EMOTIONS_NORMAL.length;
		// A mood takes precedence and shows exactly one cell, even if the tweet also has pictures.
		int count = mood ? 1 : thumbs == null ? 0 : thumbs.size();
		row.findViewById(R.id.item_tweet_picture_gallery).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		// The cells are fixed children of the layout, so at most that many pictures are shown.
		for (int i = 0; i < cells.getChildCount(); i++) {
			ImageView cell = (ImageView) cells.getChildAt(i);
			cell.setVisibility(i < count ? View.VISIBLE : View.GONE);
			// The listener is cleared first, so a recycled cell never opens another tweet's
			// pictures.
			cell.setOnClickListener(null);
			if (mood && i == 0) {
				cell.setImageResource(EmotionUtils.EMOTIONS_NORMAL[item.getEmotionId() - EmotionUtils.FIRST_MOOD]);
			} else if (i < count) {
				FoxBitmap thumb = thumbs.get(i);
				room.getBitmapManager().loadBitmap(Constants.buildThumbPictureUrl(room.getHttpUtils().getHost(), thumb),
						thumb.getFilePath(), thumb.getId(), cell);
				final int index = i;
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The gallery gets all the pictures as JSON and the index of the one that
						// was tapped.
						listener.onGalleryItemClicked(index, AppContext.getInstance().expandGson().toJson(item.getPictures()));
					}
				});
			}
		}
	}

	/** The voice's button: play (fetched first), pause, go on. */
	private void showVoice(View row, final TweetItem item, final int position) {
		row.findViewById(R.id.item_tweet_voice).setVisibility(item.getVoice() == null ? View.GONE : View.VISIBLE);
		if (item.getVoice() == null) {
			return;
		}
		((TextView) row.findViewById(R.id.item_tweet_voice_length)).setText(item.getVoice().getLength() + "\"");
		ImageView play = (ImageView) row.findViewById(R.id.item_tweet_voice_play);
		play.setImageResource(item.getVoiceState() == MediaState.PLAYING ? R.drawable.ic_tweet_voice_pause
				: R.drawable.ic_tweet_voice_play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PLAYING pauses, PAUSED resumes, and any other state except PREPARING starts
				// playback; a tap while the voice is preparing does nothing.
				if (item.getVoiceState() == MediaState.PLAYING) {
					listener.onPauseButtonClicked(item, position);
				} else if (item.getVoiceState() == MediaState.PAUSED) {
					listener.onPlayButtonClicked(item, position);
				} else if (item.getVoiceState() != MediaState.PREPARING) {
					listener.onStartPlayButtonClicked(item, position);
				}
			}
		});
	}

	/** Links open in the browser screen, files download. */
	private void showAttachments(View row, TweetItem item) {
		LinearLayout box = (LinearLayout) row.findViewById(R.id.item_tweet_attachments);
		// Cleared because a recycled row still holds the last tweet's attachments.
		box.removeAllViews();
		box.setVisibility(item.getAttachments() == null || item.getAttachments().isEmpty() ? View.GONE : View.VISIBLE);
		if (item.getAttachments() == null) {
			return;
		}
		for (final Attachment attachment : item.getAttachments()) {
			View view = LayoutInflater.from(room).inflate(R.layout.item_attachment, box, false);
			((TextView) view.findViewById(R.id.item_tweet_attachment_title)).setText(attachment.getText());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every type other than LINK is treated as a file.
					if (attachment.getType() == Attachment.Type.LINK) {
						listener.onLinkButtonClicked(attachment);
					} else {
						listener.onFileButtonClicked(attachment);
					}
				}
			});
			box.addView(view);
		}
	}

	/** A vote's answers to choose (one, or several) and its button, or its results once voted. */
	private void showVote(View row, final TweetItem item, final int position) {
		final Vote vote = item.getVote();
		row.findViewById(R.id.item_tweet_vote).setVisibility(vote == null ? View.GONE : View.VISIBLE);
		if (vote == null) {
			return;
		}
		LinearLayout checks = (LinearLayout) row.findViewById(R.id.item_tweet_vote_items);
		RadioGroup radios = (RadioGroup) row.findViewById(R.id.item_tweet_vote_radio_buttons);
		// Both containers are emptied so that the answers of a recycled row's previous vote don't
		// stay.
		checks.removeAllViews();
		radios.removeAllViews();
		row.findViewById(R.id.item_tweet_vote_refresh).setVisibility(View.GONE);
		TextView total = (TextView) row.findViewById(R.id.item_tweet_vote_total_count);
		total.setVisibility(vote.isShowResult() ? View.VISIBLE : View.GONE);
		total.setText(room.getString(R.string.item_tweet_vote_total_count, vote.getCount()));
		row.findViewById(R.id.item_tweet_vote_button_box).setVisibility(vote.isShowResult() ? View.GONE : View.VISIBLE);
		// Once results are shown, each answer becomes a text line with its count, and no choices
		// or button are offered.
		for (final Vote.VoteItem answer : vote.getAnswerList()) {
			if (vote.isShowResult()) {
				TextView result = new TextView(room);
				result.setText(answer.getTitle() + " (" + answer.getCount() + room.getString(R.string.vote_item_title_suffix) + ")");
				checks.addView(result);
				continue;
			}
			// Type 0 is single choice: radio buttons in the RadioGroup. Any other type uses check
			// boxes in the linear container.
			CompoundButton choice = vote.getType() == 0 ? new RadioButton(room) : new CheckBox(room);
			choice.setText(answer.getTitle());
			String ids = chosen.get(vote.getId());
			// The check state is restored from chosen before the listener is attached, so
			// restoring it doesn't write back into the map.
			choice.setChecked(ids != null && ids.contains(answer.getId() + ","));
			choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// For check boxes the new id is added to or removed from the stored list: "3,"
					// plus checking 7 gives "3,7,", and unchecking 3 then gives "7,". For type 0
					// it starts from empty, so checking an answer keeps only that answer.
					String ids = vote.getType() == 0 || chosen.get(vote.getId()) == null ? "" : chosen.get(vote.getId());
					ids = ids.replace(answer.getId() + ",", "");
					chosen.put(vote.getId(), isChecked ? ids + answer.getId() + "," : ids);
				}
			});
			(vote.getType() == 0 ? radios : checks).addView(choice);
		}
		((TextView) row.findViewById(R.id.item_tweet_vote_limit)).setText(vote.getAnswerLimit() == -1 ? ""
				: room.getString(R.string.item_tweet_vote_limit, vote.getType() == 0 ? 1 : vote.getAnswerLimit()));
		TextView button = (TextView) row.findViewById(R.id.item_tweet_vote_button);
		// While a vote is being sent, the button is disabled and shows the voting text.
		button.setEnabled(!item.isVoting());
		button.setText(item.isVoting() ? R.string.item_tweet_voting : R.string.item_tweet_vote);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// voting is set here and never cleared in this class; the listener has to clear it
				// and redraw.
				item.setVoting(true);
				notifyDataSetChanged();
				// selectedVoteId is null when no answer has been chosen.
				listener.onVoteButtonClicked(vote.getId(), chosen.get(vote.getId()), item, position);
			}
		});
	}

	/** Deleting one's own post, reporting another's, forwarding an essay or a share. */
	private void showOperations(TweetItem item, int position) {
		// The room's operations list is rebuilt from empty for each long press.
		room.getOperationsList().clear();
		Tweet.TweetType type = item.getTweetType();
		// Only the host's own tweet without a metal, and not an activity, can be deleted. Anyone
		// else's non-activity, non-album tweet can be reported, and an activity gets neither. A
		// host must be set.
		if (AppContext.getInstance().getHost().getId().equals(item.getUid()) && item.getMetal() == null
				&& type != Tweet.TweetType.ACTIVITY) {
			room.addDeleteOper();
		} else if (type != Tweet.TweetType.ACTIVITY && type != Tweet.TweetType.CLASS_ALBUM) {
			room.addAccusationOper();
		}
		// Forwarding is added on top of delete or report for essays and shares.
		if (type == Tweet.TweetType.ESSAY || type == Tweet.TweetType.SHARE) {
			room.addTransOper();
		}
		listener.onOperationsShow(item, position);
	}

	/** Praise and comments as in the feed: for an account in a class. */
	private boolean mayAct() {
		AppContext app = AppContext.getInstance();
		// Either check is enough, so a teacher whose status is still 0 may praise and comment.
		if (app.OperAuthorVerify() || app.isAuthTeacherAccount()) {
			return true;
		}
		UIhelper.showJoinClassDialog(room, null);
		return false;
	}

	/** Praises the tweet, or takes the praise back. */
	private void praise(final TweetItem item) {
		final AppContext app = AppContext.getInstance();
		// The server call runs on the executor, and its result or error is handed back to the UI
		// thread.
		app.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					final int count = ((TweetService) BeanFactoryProxy.getBean("tweetService")).praise(app.getHost().getId(),
							item.getModule(), item.getId(), room);
					room.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The love flag is flipped locally, while the count is taken from the
							// server's answer.
							item.setLove(!item.isLove());
							item.setPraiseCount(count);
							notifyDataSetChanged();
						}
					});
				} catch (final Exception e) {
					room.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FoxToast.showWarning(room, e.getMessage(), Toast.LENGTH_SHORT);
						}
					});
				}
			}
		});
	}

	/** Opens the input screen, whose words come back to onSend. */
	private void comment(TweetItem item) {
		AppContext app = AppContext.getInstance();
		// The adapter is not saved as its own previous receiver, so commenting again before the
		// words come back keeps the real earlier receiver.
		if (app.getOnSendMessageListener() != this) {
			previous = app.getOnSendMessageListener();
		}
		app.setOnSendMessageListener(this);
		commented = item;
		Intent intent = new Intent(room, ViewSoftInput.class);
		intent.putExtra("id", item.getId());
		intent.putExtra("sendType", 1);
		room.startActivity(intent);
	}

	/** Words for the tweet commented on go to the server; others go back to the listener before. */
	@Override
	public void onSend(Map<String, Object> datas) {
		// The earlier receiver is put back first, whatever happens next, so this adapter handles
		// only one send per comment.
		AppContext.getInstance().setOnSendMessageListener(previous);
		// Words are matched to the comment by the tweet id sent to the input screen; anything else
		// is passed on to the earlier receiver.
		if (commented == null || !commented.getId().equals(datas.get("id"))) {
			if (previous != null) {
				previous.onSend(datas);
			}
			return;
		}
		PubCommentTask task = new PubCommentTask(room);
		task.setTaskListener(new BaseTask.TaskListener<Boolean>() {
			@Override
			public void onSucess(Boolean result) {
				notifyDataSetChanged();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(room, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		// The task gets the words and the commented tweet; its result only triggers a redraw.
		task.execute(datas.get("words"), commented, null);
		// Cleared so that later words, not matched to this comment, go to the earlier receiver.
		commented = null;
	}
}

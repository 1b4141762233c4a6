/*
 * Shows the square feed of tweets in a pull-to-refresh list and handles every action on a row:
 * praise, comment and reply, delete, report, repost, voice playback, attachment download and
 * voting. Network work runs on background executors and sends its results to the UI thread through
 * a handler, which then changes the shared square list held by the application context and
 * refreshes the adapter. The adapter reads that shared list directly, so only the handler and UI
 * callbacks should change it. Several fields hold the state of the action in progress, such as the
 * item being operated on, the active audio item, the current vote selection and the current
 * download, and later callbacks read them.
 */
package cn.com.belterix.clover.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.task.PubCommentTask;
import cn.com.belterix.clover.album.task.RefreshVoteTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.OnTweetActionAdapter;
import cn.com.belterix.clover.common.comment.OnSendMessageListener;
import cn.com.belterix.clover.common.listener.OnTweetActionListener;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.entity.VoteBean;
import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.media.FleafMediaPlayer;
import cn.com.belterix.clover.media.MediaplayerListener;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.model.ThreadStatus;
import cn.com.belterix.clover.model.TweetCommentItem;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.CopyPopuWindow;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.LinkTextView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.model.Vote;
import cn.com.belterix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.dorrolor.foxui.menu.gallery.GoogleGallery;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Registers itself as the send-message listener so that comment text typed in the separate input
 * screen comes back through onSend and is published against activeTweetItem and parentComment.
 */
public class SquareView extends FoxIocFragment implements OnSendMessageListener {

	public static final String TAG = "Clover-SquareViewTweetView";

	/**
	 * Page size for every tweet request. A refresh whose server total is above this count replaces
	 * the whole list instead of prepending to it.
	 */
	private static final int TWEETSLIMIT = 15;

	@ViewInject(id = R.id.view_tweets_listview)
	private RefreshListView lvTweets;
	/**
	 * Created lazily on the first successful refresh or load, so notifyDataSetChanged calls before
	 * then do nothing.
	 */
	private TweetAdapter adtTweets;

	/**
	 * Set by setTweetType, but both load methods below always ask for the SQUARE type, whatever
	 * this field holds.
	 */
	private Tweet.TweetType tweetType;

	HeaderView headerView;

	/**
	 * Holds the full-screen loading animation only while it runs for an empty list; it is cleared
	 * after the first adapter is attached.
	 */
	private AnimationDrawable animCloverLoading;
	@ViewInject(id = R.id.pull_to_refresh_header_view)
	private View vRefreshHeaderView;
	@ViewInject(id = R.id.pull_to_refresh_header_view_icon)
	private View vCloverLoading;

	/**
	 * Server total count taken from the first tweet of the last refresh. It decides whether the
	 * refresh clears the list and how far the playing audio index shifts.
	 */
	private int newTweetCount = 0;

	@ViewInject(id = R.id.view_http_err)
	private View httpErrView;
	@ViewInject(id = R.id.refresh_page)
	private View refreshView;

	/**
	 * Position of the row last clicked or long-pressed. The report and repost actions read it; -1
	 * means no row has been chosen yet.
	 */
	private int operateTweetItemIndex = -1;
	/**
	 * The item itself from the last long press. deleteRunnable uses it so that a refresh that
	 * shifts positions cannot make the delete remove the wrong row.
	 */
	private TweetItem operateTweetItem;
	private TagItem deleteTag;
	private List<TagItem> operationsList;
	private FoxListViewDialog dialogOperater;
	private TagItem transTag;
	private View footerView;

	private FoxConfirmDialog dialogTweetDeleteConfirm;

	@ViewInject(id = R.id.download_box)
	private View vFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;
	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;
	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;
	private FoxConfirmDialog dialogCancelDownload;
	private MediaDownloadManager mediaDownloadManager;

	/**
	 * The attachment being downloaded. It is set by an attachment click and reset to null on
	 * success or cancel; onKeyDown reads its file name while the download box is visible.
	 */
	private FoxMedia currFile;
	/**
	 * Bytes saved so far. The file-save callback adds to it and flushDownloadRate turns it into a
	 * percentage of currFileTotalLength.
	 */
	private long currFileLength = 0;
	private long currFileTotalLength = 0;

	private OnTweetActionListener mListener;
	private Bitmap bmpErrorBitmap;
	private BitmapManager bitmapManager;
	private AppContext appContext;
	@Inject
	private HttpUtils httpUtils;
	@Inject
	private CacheUtils cacheUtilsForTweet;
	@Inject
	private TweetService tweetService;

	/**
	 * Volatile because background refresh tasks reset it and the UI thread reads it to skip
	 * starting a second refresh from loadTweetsFromCache.
	 */
	private volatile boolean isRefreshing;
	private boolean isTweetTypeChanged;

	private PauseOnScrollListener scrollListener;

	private ExecutorService executorService;
	private Future<?> mFuture;
	private Animation praiseAnim;

	/**
	 * Position of the row whose vote is being submitted, or -1 when no vote is pending. Vote
	 * success and failure both use it to find the item again.
	 */
	private int currentVoteTweetIndex = -1; // 当前正在投票的view
	private String currentVoteId = null; // 当前投票的id
	/**
	 * Chosen option ids. Single choice holds one id; multiple choice builds a comma-terminated
	 * list such as "a,b,". voteRunnable strips the trailing comma before sending and onVoteFail
	 * adds it back.
	 */
	private String selectedVoteIds = null; // 已选择的投票项id

	private boolean isRefreshVote;

	final int COMMENT_SIZE = 3; // 最多显示三条评论

	/**
	 * Comment being replied to. It is null for a top-level comment and is passed to pubComment
	 * when the input screen reports a send.
	 */
	TweetComment parentComment;

	/**
	 * Every background task sends its result here, so list and view changes happen on the main
	 * thread.
	 */
	private SquareHandler squareHandler = new SquareHandler(this);

	/**
	 * Forwards list scroll events to the RefreshListView itself. State changes are passed on only
	 * when scrolling becomes idle, while every scroll position update is passed on.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				lvTweets.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			lvTweets.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	};

	/**
	 * Public retry entry, also used by the network error page. It scrolls to the top, shows the
	 * loading indicator and starts a refresh that keeps the current tweet type.
	 */
	public void refreshTweetItems() {
		showRefreshView();
		refreshTweetItems(false);
	}

	/**
	 * When the page becomes visible it takes over the app-wide player and send listeners, so audio
	 * callbacks and comment sends reach this view and not another page. It reloads only if the
	 * list has already been injected, because lvTweets is null before the view is created.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		LogUtils.e("squareView setUserVisibleHint...");
		if (isVisibleToUser) {
			AppContext.getInstance().bindPlayerListener(mediaplayerListener);
			AppContext.getInstance().setOnSendMessageListener(this);
		}
		if (isVisibleToUser) {
			if (lvTweets != null) {
				loadTweetsFromCache();
				syncRefreshTweetView();
			}
		}
	}

	/**
	 * Clears both the list's own footer and the custom "load more" footer. The extra count check
	 * avoids removing a footer that was never added.
	 */
	private void removeAllFooterView() {
		lvTweets.removeFooterView();
		int count = lvTweets.getFooterViewsCount();
		if (count > 0) {
			lvTweets.removeFooterView(footerView);
		}
	}

	/**
	 * The download listener is registered once per fragment instance on the shared download
	 * manager. Finished downloads are sent to the handler so that file opening and audio playback
	 * run on the UI thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediaDownloadManager = MediaDownloadManager.getInstance(getActivity());
		mediaDownloadManager.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {

			@Override
			public void onMediaDownloaded(FoxMedia foxMedia) {
				Message msg = new Message();
				msg.obj = foxMedia;
				if (foxMedia instanceof FoxAudio) {
					msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				} else {
					msg.what = R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
				}
				squareHandler.sendMessage(msg);
			}

			// A file already on disk needs no progress box, so the view is hidden first. Audio
			// still goes through the handler to start playback; any other file is opened at once
			// from this callback.
			@Override
			public void onMediaAlreadyExist(FoxMedia foxMedia) {
				hideDownloadView();
				if (foxMedia instanceof FoxAudio) {
					Message msg = new Message();
					msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
					msg.obj = foxMedia;
					squareHandler.sendMessage(msg);
				} else {
					try {
						FileUtils.openFile(foxMedia.getUri(), getActivity());
					} catch (FileNotFoundException e) {
						FoxToast.showWarning(getActivity(), R.string.ex_file_not_found, Toast.LENGTH_SHORT);
					} catch (ActivityNotFoundException e) {
						FoxToast.showWarning(appContext, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.e("square oncreateview");
		View view = inflater.inflate(R.layout.view_tweets, null);
		footerView = inflater.inflate(R.layout.list_footerview_layout, null);
		appContext = (AppContext) getActivity().getApplication();
		imageSpanUtils = new ImageSpanUtils(appContext, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(),
				getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium),
				getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium));

		bitmapManager = appContext.getBitmapManager();

		cacheUtilsForTweet.setContext(this.getActivity());

		// The square list lives in the application context and survives this fragment, so it is
		// emptied here; the first refresh then prepends into an empty list.
		appContext.getSquareTweetItems().clear();

		dialogTweetDeleteConfirm = new FoxConfirmDialog(getActivity(), R.string.item_tweet_delete_confirm_title,
				R.string.item_tweet_delete_confirm);
		// Confirming the dialog deletes operateTweetItem on a background executor; cancelling only
		// hides the dialog.
		dialogTweetDeleteConfirm.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteTweet();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogTweetDeleteConfirm.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now)
				.setNegativeButtonText(R.string.sys_delete_cancel);

		dialogCancelDownload = new FoxConfirmDialog(getActivity(), R.string.file_download_cancel_title,
				R.string.file_download_cancel_content);
		// Confirming stops the current download and deletes its partial file; see
		// cancelFileDownload.
		dialogCancelDownload.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelFileDownload();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogCancelDownload.hide();
			}
		}).setPositiveButtonText(R.string.file_download_cancel_yes)
				.setNegativeButtonText(R.string.file_download_cancel_no);

		// Pull-down refreshes keep the current tweet type; reaching the bottom loads the next page
		// after the oldest tweet shown.
		lvTweets.setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener() {
			@Override
			public void refreshingData(RefreshListView view) {
				refreshTweetItems(false);
			}

			@Override
			public void loadMoreData(RefreshListView view) {
				loadTweetItems();
			}
		});
		// The operation dialog shows this list. It is rebuilt on every long press with only the
		// actions allowed for that tweet, and the tags below are fixed instances compared with
		// equals when an item is clicked.
		operationsList = new ArrayList<TagItem>();
		transTag = new TagItem(getString(R.string.item_tweet_operation_republish_tweet));
		deleteTag = new TagItem(getString(R.string.item_tweet_operation_delete));
		accusationTag = new TagItem(getString(R.string.item_tweet_operation_accusation));
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList, false, getActivity(), false);
		dialogOperater = new FoxListViewDialog(getActivity(), R.string.operation, adtReceiver);
		// Flushing on show makes the dialog pick up the entries the long-press listener has just
		// put into operationsList.
		dialogOperater.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {
			@Override
			public void onDialogShow() {
				dialogOperater.flush();
			}

			@Override
			public void onDialogHide() {
			}
		}).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TagItem operationItem = operationsList.get(position);
				dialogOperater.dismiss();
				// The size check keeps a position saved before a refresh or delete from indexing
				// past the end of the list. For example, size 5 allows indexes 0 to 4. The
				// poster's photo id is sent as the reported user id.
				if (accusationTag.equals(operationItem)) {
					if (appContext.getSquareTweetItems().size() - 1 >= operateTweetItemIndex) {
						TweetItem tweetItem = appContext.getSquareTweetItems().get(operateTweetItemIndex);
						toReportView(tweetItem.getId(), tweetItem.getPhoto().getId(), tweetItem.getTweetType()
								.toString().toLowerCase());
					}
				} else if (transTag.equals(operationItem)) {
					doTransmit();
				} else if (deleteTag.equals(operationItem)) {
					dialogTweetDeleteConfirm.show();
				}
			}
		});

		// Tapping the custom footer removes it, ends the list's load-more state and loads the next
		// page directly.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lvTweets.removeFooterView(footerView);
				lvTweets.loadMoreDataComplete();
				loadTweetItems();
			}
		});

		loadTweetsFromCache();
		syncRefreshTweetView();

		return view;
	}

	/**
	 * Repost needs an authorised user; otherwise the join-class dialog is shown. The target tweet
	 * is passed as its index in the square list, together with the SQUARE view type.
	 */
	private void doTransmit() {
		if (appContext.OperAuthorVerify()) {
			Intent intent = new Intent(getActivity(), ShareView.class);
			intent.putExtra("key_view_type", ViewType.SQUARE.toString());
			intent.putExtra("key_tweet_index", operateTweetItemIndex);
			startActivity(intent);
		} else {
			UIhelper.showJoinClassDialog(getActivity(), null);
		}
	}

	/**
	 * Always scrolls to the top through the handler. An empty list gets the full-screen animated
	 * header; a list with rows uses the list's own pull header animation instead.
	 */
	private void showRefreshView() {
		squareHandler.sendEmptyMessage(R.id.VIEW_TWEETS_REFRESH_TOP);
		if (CollectionUtils.isEmpty(appContext.getSquareTweetItems())) {
			vRefreshHeaderView.setVisibility(View.VISIBLE);
			animCloverLoading = (AnimationDrawable) vCloverLoading.getBackground();
			animCloverLoading.start();
		} else {
			lvTweets.showHeaderView();
			lvTweets.startLoadingAnimation();
		}
	}

	/**
	 * Stops the full-screen animation only if it is still running, then hides its container.
	 * Calling it twice is harmless.
	 */
	private void hideRefreshView() {
		if ((animCloverLoading != null) && animCloverLoading.isRunning()) {
			animCloverLoading.stop();
		}
		vRefreshHeaderView.setVisibility(View.GONE);
	}

	/**
	 * Starts a refresh unless one is already running, so visibility changes and view creation
	 * don't queue duplicate requests.
	 */
	private void loadTweetsFromCache() {
		if (!isRefreshing) {
			showRefreshView();
			refreshTweetItems(false);
		}
	}

	/**
	 * Loads the next page of older tweets: the id of the last shown tweet is the cursor, and a
	 * null cursor on an empty list asks for the first page. It runs on the single-thread executor,
	 * so it waits behind any refresh queued before it.
	 */
	private void loadTweetItems() {
		getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits three seconds before the request. Because the executor has one thread,
					// a refresh queued meanwhile also waits for this pause.
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				String lastId = null;
				if (!CollectionUtils.isEmpty(appContext.getSquareTweetItems())) {
					lastId = appContext.getSquareTweetItems().get(appContext.getSquareTweetItems().size() - 1).getId();
				}
				try {
					List<Tweet> tweets = tweetService.loadTweets(appContext.getHost().getId(), null, lastId, -1L,
							TWEETSLIMIT, Tweet.TweetType.SQUARE, getActivity());
					List<TweetItem> list = new ArrayList<TweetItem>();
					if (!CollectionUtils.isEmpty(tweets)) {
						for (Tweet tweet : tweets) {
							// Comment items are de-duplicated with contains, so a comment the
							// server returns twice is shown once. The list stays null when the
							// tweet has no comments, and the adapter treats null as empty.
							List<TweetCommentItem> tweetCommentItems = null;
							if (!CollectionUtils.isEmpty(tweet.getComments())) {
								tweetCommentItems = new ArrayList<TweetCommentItem>();
								for (TweetComment comment : tweet.getComments()) {
									TweetCommentItem commentItem = new TweetCommentItem(comment);
									if (!tweetCommentItems.contains(commentItem)) {
										tweetCommentItems.add(commentItem);
									}
								}
							}
							TweetItem tweetItem = new TweetItem(tweet);
							tweetItem.setTweetCommentItems(tweetCommentItems);

							// Tweets already in the shared list are dropped, so overlapping pages
							// do not add duplicate rows.
							if (!appContext.getSquareTweetItems().contains(tweetItem)) {
								list.add(tweetItem);
							}
						}

						// A non-empty server page always sends LOAD_SUCCESS, even if every tweet
						// was a duplicate and the list is empty; only an empty server page reports
						// that no more data exists.
						Message msg = squareHandler.obtainMessage(R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS, list);
						msg.sendToTarget();
					} else {
						squareHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_NO_MORE);
					}
				} catch (HttpException e) {
					squareHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_FAILED);
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
				} catch (TweetException e) {
					squareHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_FAILED);
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches tweets newer than the first shown one and hands them to the handler for prepending.
	 * A type change or a server total above the page size marks the message so the handler clears
	 * the list first. isRefreshing is set here and reset by the background task when it finishes
	 * or fails.
	 */
	private synchronized void refreshTweetItems(final boolean isTweetTypeChange) {
		isRefreshing = true;
		isTweetTypeChanged = isTweetTypeChange;
		newTweetCount = 0;

		getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				List<Tweet> tweets;
				try {
					String preId = null;
					// With a type change the cursor stays null, so the first page of the new type
					// is fetched from scratch instead of only newer tweets.
					if (!isTweetTypeChange && !CollectionUtils.isEmpty(appContext.getSquareTweetItems())) {
						preId = appContext.getSquareTweetItems().get(0).getId();
					}
					tweets = tweetService.loadTweets(appContext.getHost().getId(), preId, null, -1L, TWEETSLIMIT,
							Tweet.TweetType.SQUARE, getActivity());
				} catch (Exception e) {
					isRefreshing = false;
					Message msg = squareHandler.obtainMessage(R.id.SHOW_NET_ERROR_PAGE, e.getMessage());
					msg.sendToTarget();
					return;
				}

				List<TweetItem> tempTweetItems = new ArrayList<TweetItem>();
				if (!CollectionUtils.isEmpty(tweets)) {
					// The first tweet's total count stands for the number of new tweets on the
					// server. For example, 20 with a page size of 15 means the page cannot cover
					// the gap, so the list is cleared and not patched.
					newTweetCount = tweets.get(0).getTotalCount();
					for (Tweet tweet : tweets) {
						List<TweetCommentItem> tweetCommentItems = null;
						if (!CollectionUtils.isEmpty(tweet.getComments())) {
							tweetCommentItems = new ArrayList<TweetCommentItem>();
							for (TweetComment comment : tweet.getComments()) {
								TweetCommentItem commentComment = new TweetCommentItem(comment);
								if (!tweetCommentItems.contains(commentComment)) {
									tweetCommentItems.add(commentComment);
								}
							}
						}
						TweetItem tweetItem = new TweetItem(tweet);
						tweetItem.setTweetCommentItems(tweetCommentItems);
						if (!tempTweetItems.contains(tweetItem)) {
							/** 如果tweet type 不同,就添加到truelist中,若tweet type类型相同,就看是否超过一个屏幕值 */
							if (isTweetTypeChange || (newTweetCount > TWEETSLIMIT)
									|| (!appContext.getSquareTweetItems().contains(tweetItem))) {
								tempTweetItems.add(tweetItem);
							}
						}
					}
					Message msg = squareHandler.obtainMessage(R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS, tempTweetItems);
					// Prepending shifts every row down by the number of new tweets, so the playing
					// audio position moves with them. For example, position 2 with 4 new tweets
					// becomes 6.
					if (!isTweetTypeChange && (newTweetCount <= TWEETSLIMIT)) {
						currentAudioPosition = currentAudioPosition + newTweetCount;
					} else {
						msg.arg1 = NEED_CLEAR;
					}

					msg.sendToTarget();
				} else {
					// An empty response only ends the pull-to-refresh state; the current list
					// stays as it is.
					squareHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_COMPLETE);
				}
				isRefreshing = false;
			}
		});
	}

	/**
	 * The first success attaches a new adapter and removes the full-screen loader; later ones only
	 * notify the adapter. It then ends both list loading states, tells other components through a
	 * broadcast that tweets were refreshed (only when rows exist), and updates the footer.
	 */
	private void onTweetsRefreshedSuccess() {
		if (adtTweets == null) {
			adtTweets = new TweetAdapter();
			lvTweets.setAdapter(adtTweets);
			// Unlike showTweetView, this path sets the plain scroll listener without the
			// pause-on-scroll image wrapper.
			lvTweets.setOnScrollListener(onScrollListener);
			if (animCloverLoading != null) {
				vRefreshHeaderView.setVisibility(View.GONE);
				animCloverLoading.stop();
				animCloverLoading = null;
			}
		} else {
			syncRefreshTweetView();
		}
		lvTweets.refreshingDataComplete();
		lvTweets.loadMoreDataComplete();

		if (!CollectionUtils.isEmpty(appContext.getSquareTweetItems())) {
			// Sent only if the fragment is still attached, because getActivity() is null once it
			// has detached.
			Intent intent = new Intent("cn.com.belterix.Message.TWEET_REFRESHED");
			if (getActivity() != null) {
				getActivity().sendBroadcast(intent);
			}
		}
		hideRefreshView();
		appContext.dismissMsgState(0);
		showLoadFooterView();
	}

	/**
	 * Shows rows after a load-more, a failed load or a cache load. On first use the scroll
	 * listener is wrapped in PauseOnScrollListener, which pauses image loading while the list is
	 * scrolled.
	 */
	private void showTweetView() {
		if (adtTweets == null) {
			adtTweets = new TweetAdapter();
			lvTweets.setAdapter(adtTweets);
			scrollListener = new PauseOnScrollListener(this.bitmapManager.getBitmapTools(), true, true, onScrollListener);
			lvTweets.setOnScrollListener(scrollListener);
			if (animCloverLoading != null) {
				vRefreshHeaderView.setVisibility(View.GONE);
				animCloverLoading.stop();
				animCloverLoading = null;
			}
		} else {
			syncRefreshTweetView();
		}
		lvTweets.loadMoreDataComplete();
		showLoadFooterView();
	}

	/**
	 * Adds the custom "load more" footer only when the last visible row reaches the end of the
	 * data. For example, 10 items with last visible position 9 gives 10 >= 10, so the footer is
	 * added. Existing footers are removed first so that only one is attached.
	 */
	private void showLoadFooterView() {
		if ((lvTweets.getLastVisiblePosition() + 1) >= appContext.getSquareTweetItems().size()) {
			lvTweets.removeFooterView();
			int count = lvTweets.getFooterViewsCount();
			if (count > 0) {
				lvTweets.removeFooterView(footerView);
			}
			lvTweets.addFooterView(footerView);
		}
	}

	/**
	 * Tells the adapter the shared list changed; it does nothing before the first adapter exists.
	 */
	private void syncRefreshTweetView() {
		if (adtTweets != null) {
			adtTweets.notifyDataSetChanged();
		}
	}

	/**
	 * Uses the single media player owned by the application context, so only one voice plays
	 * across all pages.
	 */
	private FleafMediaPlayer<TweetItem> getMediaPlayerInstance() {
		return appContext.getOpenMediaPlayer();
	}

	private TweetItem activeTweetItem;
	private String replyStr;
	/**
	 * Value put in arg1 of a refresh-success message to tell the handler to clear the list before
	 * adding.
	 */
	private static final int NEED_CLEAR = 1;
	private int currentAudioPosition = -1;
	private int currentProgress;

	/**
	 * Plays or toggles the voice of activeTweetItem. If another source is playing, this one is
	 * rebound and started; if the bound source is this item, or none is bound, playback is paused.
	 * The data type tag is set before binding so that the player listener accepts callbacks for
	 * it.
	 */
	private void playAudio() {
		appContext.stopPlayOtherVoice();
		if (getMediaPlayerInstance().isPlaying()) {
			if (getMediaPlayerInstance().getBindedAudioSource() != null
					&& (getMediaPlayerInstance().getBindedAudioSource() != activeTweetItem)) {
				activeTweetItem.setDataType("type_square");
				getMediaPlayerInstance().bindAudioSource(activeTweetItem);
				getMediaPlayerInstance().play();
			} else {
				getMediaPlayerInstance().pause();
			}
		} else {
			activeTweetItem.setDataType("type_square");
			getMediaPlayerInstance().bindAudioSource(activeTweetItem);
			getMediaPlayerInstance().play();
		}
	}

	/**
	 * Submits a praise toggle only when no praise for this tweet id is in flight: the status must
	 * be missing or FINISHED. The Future is kept so onDestroyView can cancel it.
	 */
	private void praise(final TweetItem praiseItem, final int position) {
		ThreadStatus status = appContext.getPraiseIdMap().get(praiseItem.getId());
		if ((praiseItem != null)
				&& ((status == null) || (status == ThreadStatus.FINISHED))) {
			mFuture = appContext.getExecutor().subit(new Praise(position, praiseItem));
		}
	}

	/**
	 * Runs the delete in the background only once a row has been chosen; the item comes from
	 * operateTweetItem, which the long-press listener sets.
	 */
	private void deleteTweet() {
		if (operateTweetItemIndex >= 0) {
			appContext.getExecutor().execute(deleteRunnable);
		}
	}

	/**
	 * Runs on the UI thread after Praise has flipped the item's love flag, so the toast reflects
	 * the new state. Marking the id FINISHED allows the next praise on this tweet.
	 */
	private void onTweetPraisedSuccessful(TweetItem praisedTweetItem, int position) {
		showPraiseAnimation(praisedTweetItem, position);

		if (praisedTweetItem.isLove()) {
			FoxToast.showToast(getActivity(), R.string.item_tweet_praise_success, Toast.LENGTH_SHORT);
		} else {
			FoxToast.showToast(getActivity(), R.string.item_tweet_cancel_praise_success, Toast.LENGTH_SHORT);
		}
		appContext.getPraiseIdMap().put(praisedTweetItem.getId(), ThreadStatus.FINISHED);
	}

	/**
	 * Removes the row locally, lets the application context mirror the removal in its other tweet
	 * lists, and then redraws.
	 */
	private void onTweetDeletedSuccessful(TweetItem item) {
		appContext.getSquareTweetItems().remove(item);
		appContext.syncDeleteTweet(ViewType.SQUARE, item);
		syncRefreshTweetView();
		FoxToast.showToast(getActivity(), R.string.item_tweet_delete_successful, Toast.LENGTH_SHORT);
	}

	/**
	 * Posts the error text to the handler, so background tasks can show a toast without touching
	 * views themselves.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = R.id.VIEW_STATE_TWEETS_ERROR;
		msg.obj = errorMsg;
		squareHandler.sendMessage(msg);
	}

	/**
	 * Ends the pull-to-refresh state and hides the loader even when the message is empty. The
	 * toast is shown only while the fragment is attached.
	 */
	private void showErrorMessage(String errorMsg) {
		lvTweets.refreshingDataComplete();
		if (!StringUtils.isEmpty(errorMsg) && this.getActivity() != null) {
			FoxToast.showWarning(this.getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}
		hideRefreshView();
	}

	/**
	 * Drops queued handler messages so none of them reach views that are gone, unregisters from
	 * comment sends, and interrupts a praise request that is still running.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtils.e("square ondestoryview");
		squareHandler.removeCallbacksAndMessages(null);
		appContext.setOnSendMessageListener(null);
		if ((mFuture != null) && (!mFuture.isDone())) {
			mFuture.cancel(true);
		}

	}

	/**
	 * Static, and holds the fragment only through a weak reference, so messages still queued after
	 * the fragment is gone neither keep it alive nor run against it.
	 */
	private static class SquareHandler extends Handler {
		WeakReference<SquareView> reference;

		public SquareHandler(SquareView activity) {
			reference = new WeakReference<SquareView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SquareView activity = reference.get();
			if (activity != null) {
				// Any incoming result first hides the network error page, so a later success or a
				// toast replaces it.
				activity.hideHttpErrPage();
				switch (msg.what) {
				case R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS:// 进入新的页面加载数据更多
					@SuppressWarnings("unchecked")
					List<TweetItem> list = (List<TweetItem>) msg.obj;
					if (!CollectionUtils.isEmpty(list)) {
						activity.appContext.getSquareTweetItems().addAll(list);
					}
					activity.showTweetView();
					break;
				case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:// 刷新数据成功
					// The clear runs before the containment test, so after a clear the new page is
					// always added.
					if (msg.arg1 == NEED_CLEAR) {
						AppContext.getInstance().getSquareTweetItems().clear();
					}
					@SuppressWarnings("unchecked")
					List<TweetItem> tempTweetItems = (List<TweetItem>) msg.obj;

					// New items go in only if they are not all shown already. An empty list counts
					// as contained, so nothing is added, but the success handling below still
					// runs.
					if (!AppContext.getInstance().getSquareTweetItems().containsAll(tempTweetItems)) {
						AppContext.getInstance().getSquareTweetItems().addAll(0, tempTweetItems);
					}
					activity.onTweetsRefreshedSuccess();
					// With fewer rows than a page, both footers are removed and the list is still
					// marked as possibly having more data.
					if (AppContext.getInstance().getSquareTweetItems().size() < TWEETSLIMIT) {
						activity.removeAllFooterView();
						activity.lvTweets.setExistMoreData(true);
					}
					break;
				case R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
					FoxAudio audio = (FoxAudio) msg.obj;
					// Starts playback only if the finished download belongs to the row the user
					// last tapped, so late downloads for other rows don't play.
					if (activity.activeTweetItem.getVoice().getUrl().equals(audio.getUrl())) {
						activity.playAudio();
					}
					break;
				case R.id.VIEW_STATE_PRAISE_SUCCESS:
					TweetItem item = (TweetItem) msg.obj;
					activity.onTweetPraisedSuccessful(item, msg.arg1);
					break;
				case R.id.VIEW_STATE_DELETE_SUCCESS:
					activity.onTweetDeletedSuccessful((TweetItem) msg.obj);
					break;
				case R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
					FoxMedia file = (FoxMedia) msg.obj;
					activity.onFileDownloadSuccess(file);
					break;
				case R.id.VIEW_STATE_FILE_FLUSH_RATE:
					activity.flushDownloadRate();
					break;
				case R.id.VIEW_STATE_TWEETS_ERROR:
					String errorMsg = (String) msg.obj;
					activity.showErrorMessage(errorMsg);
					break;
				case R.id.VIEW_STATE_TWEETS_LOAD_FAILED:
					activity.showTweetView();
					break;
				case R.id.VIEW_STATE_VOTE_SUCCESS:
					Vote vote = (Vote) msg.obj;
					activity.onVoteSuccess(vote);
					break;
				case R.id.VIEW_STATE_TWEETS_NO_MORE:
					activity.lvTweets.noMoreDataToBeLoaded();
					/** 如果有更多的进行标记,供以后使用 */
					activity.lvTweets.setExistMoreData(true);
					break;
				case R.id.VIEW_STATE_VOTE_FAIL:
					String voteErrorMsg = (String) msg.obj;
					activity.onVoteFail(voteErrorMsg);
					break;
				case R.id.VIEW_TWEETS_REFRESH_TOP:
					activity.lvTweets.setSelection(0);
					break;
				case R.id.VIEW_STATE_TWEETS_LOAD_CHCHE_SUCCESS:
					activity.showTweetView();
					activity.showRefreshView();
					activity.refreshTweetItems(false);
					break;
				case R.id.VIEW_STATE_TWEETS_REFRESH_COMPLETE:
					activity.lvTweets.refreshingDataComplete();
					break;
				case R.id.SHOW_NET_ERROR_PAGE:
					// The full error page is used only when there is nothing to show; otherwise
					// the rows stay and the error appears as a toast.
					if (AppContext.getInstance().getSquareTweetItems().size() == 0) {
						activity.showNetErrPage();
					} else {
						String err = (String) (msg.obj);
						activity.showErrorMessage(err);
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Removing the retry listener together with the page stops taps on the hidden view from
	 * starting refreshes.
	 */
	private void hideHttpErrPage() {
		if (httpErrView.getVisibility() == View.VISIBLE) {
			httpErrView.setVisibility(View.GONE);
			refreshView.setOnClickListener(null);
		}
	}

	/**
	 * The retry listener is attached only when the page becomes visible, so repeated errors don't
	 * attach it again.
	 */
	private void showNetErrPage() {

		if (httpErrView.getVisibility() == View.GONE) {
			httpErrView.setVisibility(View.VISIBLE);
			refreshView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshTweetItems();
				}
			});
		}
	}

	/**
	 * Shows saved and total sizes and sets the bar from their ratio. For example, 300 KB of 1200
	 * KB gives 300*100/1200 = 25. A total of zero or less, meaning the length is not known yet,
	 * leaves the bar at 0.
	 */
	private void flushDownloadRate() {
		String strTotal = FileUtils.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, strCurr, strTotal));
		int progress = 0;
		if (currFileTotalLength > 0) {
			progress = (int) ((currFileLength * 100) / currFileTotalLength);
		}
		pbFileDownload.setProgress(progress);
	}

	/**
	 * Picks the icon for five document types; for any other type the icon shown before stays. The
	 * size text is reset to zero of zero.
	 */
	private void showDownloadView(Attachment.Type type, String fileName) {
		vFileDownload.setVisibility(View.VISIBLE);
		if (type == Attachment.Type.DOC) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_doc);
		} else if (type == Attachment.Type.PPT) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_ppt);
		} else if (type == Attachment.Type.XLS) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_xls);
		} else if (type == Attachment.Type.TXT) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_txt);
		} else if (type == Attachment.Type.ZIP) {
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_rar);
		}
		tvFileDownloadTitle.setText(fileName);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
	}

	private void hideDownloadView() {
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
		vFileDownload.setVisibility(View.GONE);
	}

	/**
	 * Opens the report screen with the tweet id, the target user id and the tweet type in lower
	 * case.
	 */
	private void toReportView(String targetTweetId, String targetUid, String type) {
		Intent intent = new Intent(getActivity(), ReportView.class);
		intent.putExtra("key_tweet_id", targetTweetId);
		intent.putExtra("key_target_uid", targetUid);
		intent.putExtra("key_tweet_type", type);
		startActivity(intent);
	}

	/**
	 * Returns true, consuming the key, only while a download box is shown; then it asks whether to
	 * cancel that download. Otherwise it returns false and the host handles the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bProcess = false;
		if (vFileDownload.getVisibility() == View.VISIBLE) {
			dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
			dialogCancelDownload.show();
			bProcess = true;
		}
		return bProcess;
	}

	/**
	 * Runs on the UI thread. It tries to open the file with an app that can handle it, shows a
	 * warning if the file is missing or no app can open it, and then resets the download state and
	 * hides the box.
	 */
	private void onFileDownloadSuccess(FoxMedia file) {
		FoxToast.showToast(getActivity(), getString(R.string.file_download_success, file.getFileName()), Toast.LENGTH_SHORT);
		try {
			FileUtils.openFile(file.getUri(), this.getActivity());
		} catch (FileNotFoundException e) {
			FoxToast.showWarning(getActivity(), R.string.ex_file_not_found, Toast.LENGTH_SHORT);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(appContext, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
		}
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
		vFileDownload.setVisibility(View.GONE);
	}

	/**
	 * Cancels the download manager's task 0, removes the partial file if a download is active, and
	 * resets the same state as a finished download.
	 */
	private void cancelFileDownload() {
		mediaDownloadManager.cancelDownload(0);
		if (currFile != null) {
			FileUtils.deleteFile(currFile.getUri());
		}

		hideDownloadView();
		dialogCancelDownload.hide();
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
	}

	private TagItem accusationTag;

	/**
	 * Runs on the app executor. On failure the error is posted as a toast and nothing is removed
	 * from the list.
	 */
	private Runnable deleteRunnable = new Runnable() {

		public void run() {
			TweetItem item = operateTweetItem;
			try {
				tweetService.deleteTweet(appContext.getHost().getId(),
						item, getActivity());

			} catch (Exception e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			// The long-pressed item itself, not a stored index that a refresh may have shifted, is
			// removed on the UI thread, and only after the server has confirmed the delete.
			squareHandler.obtainMessage(R.id.VIEW_STATE_DELETE_SUCCESS, item).sendToTarget();
		}
	};

	/**
	 * Submits only when both a vote id and a selection are set. Otherwise the row's voting flag is
	 * cleared so its button is enabled again, and a warning is shown.
	 */
	private void vote() {
		if (!(StringUtils.isEmpty(currentVoteId) || StringUtils.isEmpty(selectedVoteIds))) {
			appContext.getExecutor().execute(voteRunnable);
		} else {
			if (currentVoteTweetIndex >= 0) {
				appContext.getSquareTweetItems().get(currentVoteTweetIndex).setVoting(false);
				syncRefreshTweetView();
			}
			FoxToast.showWarning(getActivity(), R.string.ex_vote_msg_not_found, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Runs in the background and changes selectedVoteIds directly. Sends VOTE_SUCCESS with the
	 * returned Vote or VOTE_FAIL with the error text.
	 */
	private Runnable voteRunnable = new Runnable() {

		@Override
		public void run() {
			// Multiple choice builds ids with a trailing comma, for example "a,b,", so the last
			// comma is cut off to send "a,b".
			if (selectedVoteIds.endsWith(",")) {
				selectedVoteIds = selectedVoteIds.substring(0, selectedVoteIds.length() - 1);
			}
			try {
				Vote vote = tweetService.vote(appContext.getHost().getId(),
						currentVoteId, selectedVoteIds, getActivity());
				Message msg = new Message();
				msg.obj = vote;
				msg.what = R.id.VIEW_STATE_VOTE_SUCCESS;
				squareHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = R.id.VIEW_STATE_VOTE_FAIL;
				squareHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Stores the new vote on the square row and copies it to the matching item in the main tweet
	 * list, flushing that cache, so both pages agree. It then clears the vote state so the next
	 * vote starts fresh.
	 */
	private void onVoteSuccess(Vote vote) {
		if (currentVoteTweetIndex >= 0) {
			appContext.getSquareTweetItems().get(currentVoteTweetIndex).setVoting(false);
			appContext.getSquareTweetItems().get(currentVoteTweetIndex).setVote(vote);
			syncRefreshTweetView();
			if (appContext.getTweetItems()
					.contains(appContext.getSquareTweetItems().get(currentVoteTweetIndex))) {
				for (TweetItem item : appContext.getTweetItems()) {
					if (item.equals(appContext.getSquareTweetItems().get(currentVoteTweetIndex))) {
						item.setVote(vote);
						appContext.flushTweetCache();
						break;
					}
				}
			}
			selectedVoteIds = null;
			currentVoteId = null;
			currentVoteTweetIndex = -1;
		}
	}

	/**
	 * Puts back the trailing comma that voteRunnable removed, so "a,b" becomes "a,b," again and
	 * the checkbox listeners can still add and remove "id," entries. The selection is kept for a
	 * retry.
	 */
	private void onVoteFail(String errorMsg) {
		if (currentVoteTweetIndex >= 0) {
			appContext.getSquareTweetItems().get(currentVoteTweetIndex).setVoting(false);
			syncRefreshTweetView();
			selectedVoteIds = selectedVoteIds + ",";
			FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Gets appContext again if this runs before onCreateView, starts page tracking for the
	 * statistics service, and creates the gallery click handler on first resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (appContext == null) {
			appContext = (AppContext) this.getActivity().getApplication();
		}
		syncRefreshTweetView();
		StatService.trackBeginPage(appContext, getString(R.string.widget_footer_tweet));

		if (mListener == null) {
			mListener = new OnTweetActionAdapter(this.getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtils.e("square onpause");
		StatService.trackEndPage(appContext, getString(R.string.widget_footer_tweet));
	}

	/**
	 * Recycles the error bitmap if one was created, and empties the shared square list so stale
	 * rows are not left for the next instance.
	 */
	@Override
	public void onDestroy() {

		LogUtils.e("square ondestory");

		if (bmpErrorBitmap != null && !bmpErrorBitmap.isRecycled()) {
			bmpErrorBitmap.recycle();
			bmpErrorBitmap = null;
		}
		appContext.getSquareTweetItems().clear();
		super.onDestroy();
	}

	/**
	 * Reads rows directly from the shared square list, so every change to that list must be
	 * followed by notifyDataSetChanged on the UI thread.
	 */
	public class TweetAdapter extends BaseAdapter {

		private static final int DIRECT = 0;
		private static final int TRANSMIT = 1;
		/**
		 * Loaded once per adapter and reused for every row, for the praised and not-praised icons.
		 */
		private Drawable paiseLikedImage = appContext.getResources().getDrawable(R.drawable.ic_praise_p);
		private Drawable paiseImage = appContext.getResources().getDrawable(R.drawable.ic_praise_n);

		@Override
		public int getCount() {
			return appContext.getSquareTweetItems().size();
		}

		@Override
		public Object getItem(int position) {
			return appContext.getSquareTweetItems().get(position);
		}

		/**
		 * Uses the position as the row id, so ids are not stable across refreshes that prepend
		 * rows.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reposts, which have a referred tweet, use a separate layout. Keeping two view types
		 * stops a recycled direct row from being bound as a repost, which would have no
		 * referred-name view.
		 */
		@Override
		public int getItemViewType(int position) {
			TweetItem item = appContext.getSquareTweetItems().get(position);
			return (item.getReferedTweet() == null) ? DIRECT : TRANSMIT;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Rebinds every part of a recycled row, showing or hiding each one, because a reused view
		 * still carries the last tweet's state.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContentHolder holder;
			if (convertView == null) {
				if (getItemViewType(position) == DIRECT) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.item_ring, null);
				} else if (getItemViewType(position) == TRANSMIT) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.item_ring_transmit, null);
				}

				holder = new ContentHolder();
				holder.btnCommentCount = (Button) convertView.findViewById(R.id.item_tweet_comment_count);
				holder.viewComment = convertView.findViewById(R.id.item_tweet_comment_layout);
				holder.btnPraise = (Button) convertView.findViewById(R.id.item_tweet_praise);
				holder.imagePraise = (ImageView) convertView.findViewById(R.id.item_tweet_praise_icon);
				holder.viewPraise = convertView.findViewById(R.id.item_tweet_praise_lay);
				holder.loveText = (TextView) convertView.findViewById(R.id.love_text);
				holder.ggPictures = (GoogleGallery) convertView.findViewById(R.id.item_tweet_pictures);
				holder.hrImageView = convertView.findViewById(R.id.comment_and_love_hr);
				holder.commentPanel = (LinearLayout) convertView.findViewById(R.id.comment_panel);
				holder.ivMetal = (ImageView) convertView.findViewById(R.id.item_tweet_metal);
				holder.llAttachments = (LinearLayout) convertView.findViewById(R.id.item_tweet_attachments);
				holder.llCard = (LinearLayout) convertView.findViewById(R.id.item_tweet_card);
				holder.rivOwenerPhoto = (ImageView) convertView.findViewById(R.id.item_tweet_photo);
				holder.rivVoicePlay = (ImageView) convertView.findViewById(R.id.item_tweet_voice_play);
				holder.rivVoiceAnim = (ImageView) convertView.findViewById(R.id.item_tweet_voice_anim_image);
				holder.rlPictureGallery = (RelativeLayout) convertView.findViewById(R.id.item_tweet_picture_gallery);
				holder.rlVoice = convertView.findViewById(R.id.item_tweet_voice);
				holder.tvOwenerName = (TextView) convertView.findViewById(R.id.item_tweet_username);
				holder.rivOwenerRole = (ImageView) convertView.findViewById(R.id.item_tweet_role_tip);
				holder.tvPublishDate = (TextView) convertView.findViewById(R.id.item_tweet_publish_date);
				holder.tvVisual = (TextView) convertView.findViewById(R.id.item_tweet_publish_visual);
				holder.tvVoiceLength = (TextView) convertView.findViewById(R.id.item_tweet_voice_length);
				holder.tvVoicePlayCount = (TextView) convertView.findViewById(R.id.item_tweet_voice_play_count);
				holder.tvWords = (LinkTextView) convertView.findViewById(R.id.item_tweet_words);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.item_tweet_title);
				holder.tvClassName = (TextView) convertView.findViewById(R.id.class_name);
				// Only the repost layout has the referred-name view, so this field stays null in
				// direct rows.
				if (getItemViewType(position) == TRANSMIT) {
					holder.tvReferedName = (TextView) convertView.findViewById(R.id.item_tweet_transmit_username);
				}
				holder.vVote = convertView.findViewById(R.id.item_tweet_vote);
				holder.llVoteItems = (LinearLayout) convertView.findViewById(R.id.item_tweet_vote_items);
				holder.rgVoteItems = (RadioGroup) convertView.findViewById(R.id.item_tweet_vote_radio_buttons);
				holder.tvVoteTotalCount = (TextView) convertView.findViewById(R.id.item_tweet_vote_total_count);
				holder.vVoteButtonBox = convertView.findViewById(R.id.item_tweet_vote_button_box);
				holder.tvVoteLimit = (TextView) convertView.findViewById(R.id.item_tweet_vote_limit);
				holder.btnVote = (Button) convertView.findViewById(R.id.item_tweet_vote_button);
				holder.btnRefresh = (Button) convertView.findViewById(R.id.item_tweet_vote_refresh);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}

			if (holder != null) {
				// Because the long-press listener returns false, a click can still fire after a
				// long press; the isShowing check stops it from opening the detail view over the
				// operations dialog.
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!dialogOperater.isShowing()) {
							UIUtils.toTweetDetailView(position, null, ViewType.SQUARE, getActivity());
							operateTweetItemIndex = position;
						}
					}
				};
				if (getItemViewType(position) == TRANSMIT) {
					holder.tvReferedName.setOnClickListener(clickListener);
				}

				final TweetItem tweetItem = appContext.getSquareTweetItems().get(position);

				// Every bind clears the name's compound drawables, so an icon from a recycled row
				// does not stay.
				holder.tvOwenerName.setText(tweetItem.getOwenerName() + " ");
				if ("student".equals(tweetItem.getRole()) && !StringUtils.isEmpty(tweetItem.getClassName())) {
					holder.tvClassName.setVisibility(View.VISIBLE);
					holder.tvClassName.setText(tweetItem.getClassName());
				} else {
					holder.tvClassName.setVisibility(View.GONE);
				}

				Vote vote = tweetItem.getVote();

				holder.tvOwenerName.setCompoundDrawables(null, null, null, null);

				if ("teacher".equals(tweetItem.getRole())) {
					holder.rivOwenerRole.setVisibility(View.VISIBLE);
				} else {
					holder.rivOwenerRole.setVisibility(View.GONE);
				}

				holder.rivOwenerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

				bitmapManager.loadAvatarBitmap(appContext, tweetItem.getPhoto().getUrl(), tweetItem.getPhoto().getId(),
						tweetItem.getRole(), holder.rivOwenerPhoto);

				holder.rivOwenerPhoto.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UIhelper.toSinature(getActivity(), tweetItem.getUid(), tweetItem.getRole(),
								tweetItem.getOwenerName());
					}
				});

				// The word view shares one long-press copy listener, one link listener and the row
				// click listener, so tapping the text opens the detail view.
				holder.tvWords.setOnLongClickListener(copyLongClickListener);
				holder.tvWords.setLinkClickListener(linkListener);
				holder.tvWords.setOnClickListener(clickListener);
				if (StringUtils.isEmpty(tweetItem.getWords())) {
					holder.tvWords.setVisibility(View.GONE);
				} else {
					// A truncated text gets "..." and a coloured "more" label, written as HTML
					// font markup that the link view renders.
					if (!tweetItem.isMore()) {
						holder.tvWords.setLinkText(imageSpanUtils, tweetItem.getWords());
					} else {
						holder.tvWords.setLinkText(imageSpanUtils, tweetItem.getWords()
								+ ("...<font color=\"#0088cc\">" + getString(R.string.more) + "</font>"));
					}
					holder.tvWords.setVisibility(View.VISIBLE);
				}

				// Records whether a vote title is shown, so the medal branch below hides the title
				// only when no vote title took it.
				boolean titleVis = false;
				if ((vote != null) && !StringUtils.isEmpty(vote.getTitle())) {
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(vote.getTitle());
					titleVis = true;
				} else {
					holder.tvTitle.setVisibility(View.GONE);
				}
				String dateStr = DateUtils.getDateToStr(tweetItem.getCreateDate().getTime());
				final FoxBitmap metal = tweetItem.getMetal();

				// A medal replaces the title text with the medal label, even if a vote title was
				// set just above.
				if ((metal != null) && !StringUtils.isEmpty(metal.getUrl())) {
					holder.ivMetal.setVisibility(View.VISIBLE);
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(R.string.item_tweet_get_medal);
					bitmapManager.loadBitmap(metal.getUrl(), Constants.buildMetalPath(), metal.getId(), holder.ivMetal);
				} else {
					if (!titleVis) {
						holder.tvTitle.setVisibility(View.GONE);
					}
					holder.ivMetal.setVisibility(View.GONE);
				}

				holder.tvPublishDate.setText(dateStr);

				if (!CollectionUtils.isEmpty(tweetItem.getThumbPictures())) {
					holder.rlPictureGallery.setVisibility(View.VISIBLE);
					for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
						ImageView view = (ImageView) holder.ggPictures.getChildAt(i);
						view.setScaleType(ImageView.ScaleType.CENTER_CROP);

						final int pictureIndex = i;
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mListener.onGalleryItemClicked(pictureIndex, tweetItem);
							}
						});

						// A single picture is shown through the full picture URL instead of the
						// thumbnail; for more pictures, each gallery child up to the count gets a
						// thumbnail and the rest are hidden. For example, 3 thumbnails in a
						// 9-child gallery show children 0 to 2.
						if (tweetItem.getThumbPictures().size() == 1) {
							if (i == 0) {
								view.setVisibility(View.VISIBLE);
								setCacheImage(view, tweetItem.getPictures().get(0), false);
							} else {
								view.setVisibility(View.GONE);
							}
						} else {
							if (i < tweetItem.getThumbPictures().size()) {
								view.setVisibility(View.VISIBLE);
								setCacheImage(view, tweetItem.getThumbPictures().get(i), true);
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
					holder.ggPictures.postInvalidate();
				} else {
					holder.rlPictureGallery.setVisibility(View.GONE);
					// Tweets without pictures but with an emotion id from 51 to 59 show one large
					// emotion; the id selects EMOTIONS_NORMAL[id - 51], so 53 gives index 2. Its
					// click listener is removed because it is not a picture to open.
					if (tweetItem.getEmotionId() >= 51 && tweetItem.getEmotionId() <= 59) {
						holder.rlPictureGallery.setVisibility(View.VISIBLE);
						holder.ggPictures.setVisibility(View.VISIBLE);
						for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
							ImageView view = (ImageView) holder.ggPictures.getChildAt(i);
							view.setScaleType(ImageView.ScaleType.FIT_CENTER);
							if (i == 0) {
								view.setVisibility(View.VISIBLE);
								view.setImageResource(EmotionUtils.EMOTIONS_NORMAL[tweetItem.getEmotionId() - 51]);
								view.setOnClickListener(null);
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
				}

				holder.btnPraise.setText(tweetItem.getPraiseCount() + "");
				if (tweetItem.isLove()) {
					holder.imagePraise.setImageDrawable(paiseLikedImage);
				} else {
					holder.imagePraise.setImageDrawable(paiseImage);
				}
				holder.viewPraise.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Praise needs an authorised user; others are shown the join-class dialog.
						if (appContext.OperAuthorVerify()) {
							praise(tweetItem, position);
						} else {
							UIhelper.showJoinClassDialog(getActivity(), null);
						}
					}
				});

				if (CollectionUtils.isEmpty(tweetItem.getTweetCommentItems())) {
					holder.commentPanel.setVisibility(View.GONE);
				} else {
					holder.commentPanel.setVisibility(View.VISIBLE);
					// The comment panel has COMMENT_SIZE fixed children. Fewer comments fill the
					// first children and hide the rest; for example, 2 comments show children 0
					// and 1 and hide child 2. Three or more show only the first three.
					if (tweetItem.getTweetCommentItems().size() < COMMENT_SIZE) {
						for (int i = 0; i < tweetItem.getTweetCommentItems().size(); i++) {
							TextView childText = (TextView) holder.commentPanel.getChildAt(i);
							childText.setVisibility(View.VISIBLE);

							TweetCommentItem item = tweetItem.getTweetCommentItems().get(i);
							String content = item.getContent();
							// A voice comment is shown as a placeholder text in place of its
							// content.
							if (item.getVoice() != null) {
								content = getString(R.string.view_conversation_content_voice);
							}
							// Replying is offered only on comments by other users; a comment whose
							// publisher photo id equals the host id gets no listener.
							if (!(appContext.getHost().getId().equals(item.getPhoto().getId()))) {

								childText.setOnClickListener(new ReplyOnclickListener(item, tweetItem));
							} else {
								childText.setOnClickListener(null);
							}
							String text;
							// A comment that replies to someone uses the "A reply B: text" format;
							// others use "A: text".
							if (!StringUtils.isEmpty(item.getReplyName())) {

								text = getString(R.string.item_tweet_comment_reply_content_user,
										item.getPublisherName(), item.getReplyName(), content);

							} else {
								text = getString(R.string.item_tweet_content, item.getPublisherName(), content);
							}

							imageSpanUtils.setImgTextView(childText, text);
						}

						for (int i = tweetItem.getTweetCommentItems().size(); i < COMMENT_SIZE; i++) {
							holder.commentPanel.getChildAt(i).setVisibility(View.GONE);
						}
					} else {
						for (int i = 0; i < COMMENT_SIZE; i++) {
							TextView childText = (TextView) holder.commentPanel.getChildAt(i);
							childText.setVisibility(View.VISIBLE);
							TweetCommentItem item = tweetItem.getTweetCommentItems().get(i);
							String content = item.getContent();
							if (item.getVoice() != null) {
								content = getString(R.string.view_conversation_content_voice);
							}
							if (!(appContext.getHost().getId().equals(item.getPhoto().getId()))) {
								childText.setOnClickListener(new ReplyOnclickListener(item, tweetItem));
							} else {
								childText.setOnClickListener(null);
							}

							String text;
							if (!StringUtils.isEmpty(item.getReplyName())) {

								text = getString(R.string.item_tweet_comment_reply_content_user,
										item.getPublisherName(), item.getReplyName(), content);

							} else {
								text = getString(R.string.item_tweet_content, item.getPublisherName(), content);
							}

							imageSpanUtils.setImgTextView(childText, text);
						}
					}
				}
				holder.btnCommentCount.setText(tweetItem.getCommentsCount() + "");
				// Starts a top-level comment: parentComment is cleared so the send is not attached
				// to an earlier reply target.
				holder.viewComment.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activeTweetItem = tweetItem;
						parentComment = null;
						doComment(false);
					}
				});
				if (!CollectionUtils.isEmpty(tweetItem.getLikeUsers())) {
					holder.loveText.setVisibility(View.VISIBLE);
					holder.loveText.setText(appContext.getPraiseString(tweetItem));
					// The divider between praises and comments is shown only when both sections
					// have content.
					if (!CollectionUtils.isEmpty(tweetItem.getTweetCommentItems())) {
						holder.hrImageView.setVisibility(View.VISIBLE);
					}
				} else {
					holder.loveText.setVisibility(View.GONE);
					holder.hrImageView.setVisibility(View.GONE);
				}

				if (tweetItem.getVoice() != null) {
					holder.rlVoice.setVisibility(View.VISIBLE);
					holder.tvVoicePlayCount.setText(getActivity().getString(R.string.item_tweet_voice_play_count,
							tweetItem.getVoicePlayCount()));
					String voiceLengthStr = DateUtils.formatTimeLong(tweetItem.getVoice().getLength(), Calendar.MINUTE);
					holder.tvVoiceLength.setText(voiceLengthStr);

					// Records the row position and the item before playing. A tap while the voice
					// is still preparing is ignored.
					holder.rivVoicePlay.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							activeTweetItem = tweetItem;
							currentAudioPosition = position;
							if (activeTweetItem.getVoiceState() != MediaState.PREPARING) {
								playAudio();
							}
						}

					});
					// Sets the play icon and animation from the item's saved voice state, so a
					// recycled row shows the correct state for this tweet.
					if (tweetItem.getVoiceState() == MediaState.READY) {
						holder.rivVoicePlay.setImageResource(R.drawable.ic_tweet_voice_play);
						AnimationDrawable animVoicePlay = tweetItem.getVoicePlayAnimation(getActivity(),
								holder.rivVoiceAnim);
						animVoicePlay.stop();
						animVoicePlay.selectDrawable(0);
					} else if (tweetItem.getVoiceState() == MediaState.PREPARING) {
						holder.rivVoicePlay.setImageResource(R.drawable.icon_media_loading_round_black);
						Animation animLoading = tweetItem.getAnimCircle(getActivity());
						holder.rivVoicePlay.startAnimation(animLoading);
					} else if (tweetItem.getVoiceState() == MediaState.PLAYING) {
						holder.rivVoicePlay.clearAnimation();
						holder.rivVoicePlay.setImageResource(R.drawable.ic_tweet_voice_pause);
						AnimationDrawable animVoicePlay = tweetItem.getVoicePlayAnimation(getActivity(),
								holder.rivVoiceAnim);
						animVoicePlay.start();
					} else if (tweetItem.getVoiceState() == MediaState.PAUSED) {
						holder.rivVoicePlay.setImageResource(R.drawable.ic_tweet_voice_play);
						AnimationDrawable animVoicePlay = tweetItem.getVoicePlayAnimation(getActivity(),
								holder.rivVoiceAnim);
						animVoicePlay.stop();
					}
				} else {
					holder.rlVoice.setVisibility(View.GONE);
				}
				// Attachment views are rebuilt on every bind, because the number of attachments
				// differs between tweets.
				List<Attachment> attachments = tweetItem.getAttachments();
				if (!CollectionUtils.isEmpty(attachments)) {
					holder.llAttachments.setVisibility(View.VISIBLE);
					holder.llAttachments.removeAllViews();

					for (int i = 0; i < attachments.size(); i++) {
						boolean isLast = (i == (attachments.size() - 1));
						holder.llAttachments.addView(createAttachmentView(attachments.get(i), isLast));
					}
				} else {
					holder.llAttachments.setVisibility(View.GONE);
				}
				if (tweetItem.getReferedTweet() != null) {
					// When the referred tweet has this text set, it is shown alone in black in
					// place of the owner name and words.
					if (!StringUtils.isEmpty(tweetItem.getReferedTweet().getNone())) {
						holder.tvReferedName.setText(tweetItem.getReferedTweet().getNone());
						holder.tvReferedName.setTextColor(Color.BLACK);
					} else {
						holder.tvReferedName.setText(tweetItem.getReferedTweet().getOwenerName());
						if (!StringUtils.isEmpty(tweetItem.getReferedTweet().getWords())) {
							if (!tweetItem.getReferedTweet().isMore()) {
								imageSpanUtils.setImgTextView(
										holder.tvReferedName,
										"<font color=\"#336633\">" + tweetItem.getReferedTweet().getOwenerName()
												+ "</font>: <font color=\"#000\">" + tweetItem.getReferedTweet().getWords()
												+ "</font>");
							} else {
								imageSpanUtils.setImgTextView(holder.tvReferedName,
										"<font color=\"#336633\">" + tweetItem.getReferedTweet().getOwenerName()
												+ "</font>: " + tweetItem.getReferedTweet().getWords()
												+ "...<font color=\"#0088cc\">" + getString(R.string.more) + "</font>");
							}
							holder.tvReferedName.setOnLongClickListener(copyLongClickListener);
						} else {
							holder.tvReferedName.setOnLongClickListener(null);
							holder.tvReferedName.setText(tweetItem.getReferedTweet().getOwenerName());
							holder.tvReferedName.setTextColor(getResources().getColor(R.color.item_tweet_name_color));
						}
					}
				}
				// The vote block is hidden when there is no vote or the vote has no options; the
				// null check keeps this safe for layouts without the block.
				if ((vote == null) || CollectionUtils.isEmpty(vote.getAnswerList())) {
					if (holder.vVote != null) {
						holder.vVote.setVisibility(View.GONE);
					}
				} else {
					holder.vVote.setVisibility(View.VISIBLE);

					// In result mode the block shows read-only result bars and a refresh button;
					// the vote button loses its listener.
					if (vote.isShowResult()) {
						holder.vVoteButtonBox.setVisibility(View.GONE);
						holder.tvVoteTotalCount.setVisibility(View.VISIBLE);
						holder.btnRefresh.setVisibility(View.VISIBLE);
						holder.rgVoteItems.setVisibility(View.GONE);
						holder.llVoteItems.setVisibility(View.VISIBLE);
						holder.btnVote.setOnClickListener(null);

						holder.llVoteItems.removeAllViews();
						for (Vote.VoteItem voteItem : vote.getAnswerList()) {
							View voteItemView = createVoteItemView(vote.getId(), voteItem.getId(), voteItem.getTitle(),
									voteItem.getCount(), vote.getCount(), vote.isShowResult(), false);
							if (voteItemView != null) {
								holder.llVoteItems.addView(voteItemView);
							}
						}

						// Remembers the row for this vote id so that the refresh task's result can
						// be written back to the right item.
						holder.btnRefresh.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								tweetItemMap.put(tweetItem.getVote().getId(), tweetItem);
								createTask(tweetItem.getVote().getId());

							}
						});
						holder.tvVoteTotalCount.setText(getString(R.string.item_tweet_vote_total_count,
								vote.getCount()));
					} else {
						// Single choice uses a RadioGroup, so checking one option clears the
						// others, and the limit label always says 1.
						if (vote.getType() == 0) { // 单选
							holder.vVoteButtonBox.setVisibility(View.VISIBLE);
							holder.tvVoteTotalCount.setVisibility(View.GONE);
							holder.btnRefresh.setVisibility(View.GONE);
							holder.llVoteItems.setVisibility(View.GONE);
							holder.rgVoteItems.setVisibility(View.VISIBLE);
							holder.tvVoteLimit.setText(getString(R.string.item_tweet_vote_limit, 1));

							holder.rgVoteItems.removeAllViews();
							for (Vote.VoteItem voteItem : vote.getAnswerList()) {
								View voteItemView = createVoteItemView(vote.getId(), voteItem.getId(),
										voteItem.getTitle(), voteItem.getCount(), vote.getCount(), vote.isShowResult(),
										false);
								if (voteItemView != null) {
									holder.rgVoteItems.addView(voteItemView);
								}
							}
							// While a submit is in flight the button is disabled and its listener
							// removed, so a second tap cannot send the vote twice.
							if (tweetItem.isVoting()) { // 正在投票
								holder.btnVote.setEnabled(false);
								holder.btnVote.setText(R.string.item_tweet_voting);
								holder.btnVote.setOnClickListener(null);
							} else {
								holder.btnVote.setEnabled(true);
								holder.btnVote.setText(R.string.item_tweet_vote);
								holder.btnVote.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										currentVoteTweetIndex = position;
										tweetItem.setVoting(true);
										syncRefreshTweetView();
										vote();
									}
								});
							}
						} else if (vote.getType() == 1) { // 多选
							holder.vVoteButtonBox.setVisibility(View.VISIBLE);
							holder.tvVoteTotalCount.setVisibility(View.GONE);
							holder.btnRefresh.setVisibility(View.GONE);
							holder.llVoteItems.setVisibility(View.VISIBLE);
							holder.rgVoteItems.setVisibility(View.GONE);
							// An answer limit of -1 means no limit, so the label is left empty.
							if (vote.getAnswerLimit() == -1) {
								holder.tvVoteLimit.setText("");
							} else {
								holder.tvVoteLimit.setText(getString(R.string.item_tweet_vote_limit,
										vote.getAnswerLimit()));
							}

							holder.llVoteItems.removeAllViews();
							for (Vote.VoteItem voteItem : vote.getAnswerList()) {
								View voteItemView = createVoteItemView(vote.getId(), voteItem.getId(),
										voteItem.getTitle(), voteItem.getCount(), vote.getCount(), vote.isShowResult(),
										true);
								if (voteItemView != null) {
									holder.llVoteItems.addView(voteItemView);
								}
							}
							if (tweetItem.isVoting()) { // 正在投票
								holder.btnVote.setEnabled(false);
								holder.btnVote.setText(R.string.item_tweet_voting);
								holder.btnVote.setOnClickListener(null);
							} else {
								holder.btnVote.setEnabled(true);
								holder.btnVote.setText(R.string.item_tweet_vote);
								holder.btnVote.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// With a limit set, the number of chosen ids must equal
										// it. For example, limit 2 and "a,b,c," splits into three
										// ids, so a warning is shown. An empty selection passes
										// here and vote() then shows its own warning.
										int count = tweetItem.getVote().getAnswerLimit();
										if ((count != -1) && !StringUtils.isEmpty(selectedVoteIds)
												&& (selectedVoteIds.split(",").length != count)) {
											FoxToast.showWarning(
													getActivity(),
													getString(
															R.string.item_tweet_vote_warning,
															count),
													Toast.LENGTH_SHORT);
										} else {
											tweetItem.setVoting(true);
											syncRefreshTweetView();
											currentVoteTweetIndex = position;
											vote();
										}
									}
								});
							}
						}
					}
				}

				holder.llCard.setOnClickListener(clickListener);
				holder.llCard.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// The operations dialog shows delete only for the host's own tweets
						// without a medal; other tweets can be reported, except activity and
						// class-album tweets. Essays and shares can also be reposted.
						operationsList.clear();
						if (appContext.getHost().getId().equals(tweetItem.getPhoto().getId())
								&& (tweetItem.getMetal() == null)) {
							operationsList.add(deleteTag);
						} else if (tweetItem.getTweetType() != Tweet.TweetType.ACTIVITY
								&& tweetItem.getTweetType() != Tweet.TweetType.CLASS_ALBUM) {
							operationsList.add(accusationTag);
						}
						if (tweetItem.getTweetType() == Tweet.TweetType.ESSAY
								|| tweetItem.getTweetType() == Tweet.TweetType.SHARE) {
							operationsList.add(transTag);
						}
						// Decoration tweets never show the dialog, and neither do tweets for which
						// no action was added.
						if (tweetItem.getTweetType() != Tweet.TweetType.DECORATION) {
							if (operationsList.size() > 0) {
								dialogOperater.show();
							}
						}
						// The index and the item are recorded after the menu is built; the
						// dialog's item click reads them. Returning false lets a click follow the
						// long press.
						operateTweetItemIndex = position;
						operateTweetItem = tweetItem;
						return false;
					}
				});

				if (!StringUtils.isEmpty(tweetItem.getVisual())) {
					// Visibility scope text is shown only to a teacher host, and only on the
					// host's own tweets; a key of -1 hides it.
					if ((appContext.getHostRole() == "teacher")) {

						int key = tweetItem.getVisual();

						if (key != -1) {
							holder.tvVisual.setVisibility(View.VISIBLE);
						} else {
							holder.tvVisual.setVisibility(View.GONE);
						}

						if (!StringUtils.isEmpty(tweetItem.getUid())
								&& tweetItem.getUid().equals(appContext.getHost().getId())) {
							// Keys 0 to 4 choose a scope phrase followed by the shared suffix; any
							// other key shows empty text.
							switch (key) {
							case 0:
								holder.tvVisual.setText(getString(R.string.view_note_publish_visual_for_me)
										+ getString(R.string.view_note_publish_visual));
								break;

							case 1:
								holder.tvVisual.setText(getString(R.string.view_note_publish_visual_for_my_friend)
										+ getString(R.string.view_note_publish_visual));
								break;

							case 2:
								holder.tvVisual.setText(getString(R.string.view_note_publish_teacher_visual_for_all_teacher)
										+ getString(R.string.view_note_publish_visual));
								break;

							case 3:
								holder.tvVisual.setText(getString(R.string.view_note_publish_teacher_visual_for_my_student)
										+ getString(R.string.view_note_publish_visual));
								break;

							case 4:
								holder.tvVisual.setText(getString(R.string.view_note_publish_teacher_visual_for_parent)
										+ getString(R.string.view_note_publish_visual));
								break;
							default:
								holder.tvVisual.setText("");
								break;
							}

						} else {
							holder.tvVisual.setVisibility(View.GONE);
						}

					}
				}
			}
			return convertView;
		}

		/**
		 * Builds a new row for one attachment. A link opens a web view; any other type starts a
		 * download whose progress is shown in the shared download box.
		 */
		private View createAttachmentView(final Attachment attachment, boolean isLast) {
			View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_attachment, null);

			ImageView icon = (ImageView) convertView.findViewById(R.id.item_tweet_attachment_icon);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.item_tweet_attachment_title);
			tvTitle.setText(attachment.getText());

			if (attachment.getType() == Attachment.Type.LINK) {
				icon.setBackgroundResource(R.drawable.icon_link_green);
			} else if (attachment.getType() == Attachment.Type.DOC) {
				icon.setBackgroundResource(R.drawable.icon_file_doc);
			} else if (attachment.getType() == Attachment.Type.PPT) {
				icon.setBackgroundResource(R.drawable.icon_file_ppt);
			} else if (attachment.getType() == Attachment.Type.XLS) {
				icon.setBackgroundResource(R.drawable.icon_file_xls);
			} else if (attachment.getType() == Attachment.Type.TXT) {
				icon.setBackgroundResource(R.drawable.icon_file_txt);
			} else if (attachment.getType() == Attachment.Type.ZIP) {
				icon.setBackgroundResource(R.drawable.icon_file_rar);
			}

			if (attachment.getType() == Attachment.Type.LINK) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), WebViewActivity.class);
						intent.putExtra("key_url", attachment.getUrl());
						intent.putExtra("key_title", attachment.getText());
						startActivity(intent);
					}
				});
			} else {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The download state is kept in fragment fields, so starting a new file
						// replaces the current one. The download URL comes from the HTTP host and
						// the media object's obj field.
						currFile = attachment.toFoxMedia();
						currFile.setFileName(attachment.getText());
						currFile.setFilePath(Constants.buildFilePath());
						currFile.setUrl(Constants.buildFileUrl(httpUtils.getHost(), (String) currFile.obj));
						showDownloadView(attachment.getType(), attachment.getText());
						// The total length is set once the download starts; each saved chunk adds
						// to currFileLength and asks the handler to redraw the progress on the UI
						// thread.
						mediaDownloadManager.setOnFileDownloadListener(new FileUtils.OnFileDownloadListener() {
							@Override
							public void onFileDownloading(long totalLength) {
								currFileTotalLength = totalLength;
							}
						}).setOnFileSaveListener(new FileUtils.OnFileSaveListener() {
							@Override
							public void onFileSaving(long savingLength) {
								currFileLength += savingLength;
								squareHandler.sendEmptyMessage(R.id.VIEW_STATE_FILE_FLUSH_RATE);
							}
						});
						mediaDownloadManager.download(currFile);
					}
				});
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			// Every attachment but the last gets a small bottom margin, so the rows are spaced
			// without extra space after the last one.
			if (!isLast) {
				params.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_small);
			} else {
				params.bottomMargin = 0;
			}

			convertView.setLayoutParams(params);
			return convertView;
		}

		/**
		 * Returns a result bar in result mode, or otherwise a radio button (single choice) or a
		 * checkbox (multiple choice). The buttons are pre-checked from selectedVoteIds, so a
		 * rebind during a submit keeps the user's choices.
		 */
		private View createVoteItemView(final String voteId, final String voteItemId,
				String voteItemTitle, int voteItemCount, int voteTotalCount, boolean showResult, boolean isMultiple) {
			View convertView = null;

			if (showResult) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_vote, null);
				TextView tvTitle = (TextView) convertView.findViewById(R.id.item_vote_title);
				ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.item_vote_pb);
				TextView tvPersent = (TextView) convertView.findViewById(R.id.item_vote_persent);

				tvTitle.setText(getString(R.string.item_tweet_vote_item_title, voteItemTitle, voteItemCount));
				// The percentage is rounded down by integer division; for example, 7 of 20 gives
				// 35. A zero total shows 0% so there is no division by zero.
				if (voteTotalCount > 0) {
					int persent = (voteItemCount * 100) / voteTotalCount;
					pb.setProgress(persent);
					tvPersent.setText(persent + "%");
				} else {
					pb.setProgress(0);
					tvPersent.setText("0%");
				}
			} else {
				if (!isMultiple) {
					RadioButton rb = (RadioButton) LayoutInflater.from(getActivity()).inflate(
							R.layout.item_horizontal_radiobutton, null);
					rb.setText(voteItemTitle);
					rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					// The match is a substring test on the selection string, so an id that is
					// contained in another selected id also shows as checked.
					if (!StringUtils.isEmpty(selectedVoteIds) && selectedVoteIds.contains(voteItemId)) {
						rb.setChecked(true);
					}
					rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Any change records which vote is being answered; single choice
							// replaces the selection with the newly checked id.
							currentVoteId = voteId;
							if (isChecked) {
								selectedVoteIds = voteItemId;
							}

						}
					});
					convertView = rb;
				} else if (isMultiple) {
					CheckBox cb = (CheckBox) LayoutInflater.from(getActivity()).inflate(
							R.layout.item_horizontal_checkbox, null);
					cb.setText(voteItemTitle);
					cb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					if (!StringUtils.isEmpty(selectedVoteIds) && selectedVoteIds.contains(voteItemId)) {
						cb.setChecked(true);
					}
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							currentVoteId = voteId;
							if (isChecked) {
								// Each checked id is added with a trailing comma and only once;
								// unchecking removes "id,". For example, checking a then b gives
								// "a,b,", and unchecking a leaves "b,".
								if (StringUtils.isEmpty(selectedVoteIds)) {
									selectedVoteIds = voteItemId + ",";
								} else {
									if (!selectedVoteIds.contains(voteItemId + ",")) {
										selectedVoteIds = selectedVoteIds + voteItemId + ",";
									}
								}
							} else {
								selectedVoteIds = selectedVoteIds.replace(voteItemId + ",", "");
							}
						}
					});
					convertView = cb;
				}
			}

			return convertView;
		}

	}

	/**
	 * Caches the child views of one row so recycled rows are bound without findViewById calls.
	 */
	private static class ContentHolder {
		public ImageView rivOwenerPhoto, rivVoicePlay, rivVoiceAnim, rivOwenerRole, ivMetal;
		public GoogleGallery ggPictures;
		private ImageView imagePraise;
		public TextView tvOwenerName, tvPublishDate, tvVisual, tvVoicePlayCount;
		public LinkTextView tvWords;
		public TextView tvVoiceLength, tvReferedName;
		public TextView tvVoteTotalCount, tvVoteLimit, tvClassName;
		private TextView tvTitle;
		public LinearLayout llVoteItems;
		public RadioGroup rgVoteItems;
		public RelativeLayout rlPictureGallery;
		public LinearLayout llCard, llAttachments;
		private LinearLayout commentPanel;
		public View rlVoice;
		public Button btnPraise;
		public Button btnCommentCount;
		private TextView loveText;
		public View vVote;
		public View vVoteButtonBox;
		private View hrImageView;
		public Button btnRefresh, btnVote;
		public View viewComment;
		private View viewPraise;

	}

	/**
	 * Opens the input screen to reply to one comment. parentComment is set before the
	 * authorisation check, so it stays set even when the join dialog is shown.
	 */
	class ReplyOnclickListener implements View.OnClickListener {

		TweetComment comment;

		TweetItem tweetItem;

		public ReplyOnclickListener(TweetComment comment, TweetItem tweetItem) {
			this.comment = comment;
			this.tweetItem = tweetItem;
		}

		@Override
		public void onClick(View v) {

			parentComment = comment;

			if (appContext.OperAuthorVerify()) {
				// Tells the list that a row child was clicked before the input screen opens.
				lvTweets.setHasOnClick(true);
				replyStr = getString(R.string.item_tweet_comment_reply, comment.getPublisherName());
				activeTweetItem = tweetItem;
				doComment(true);
			} else {
				UIhelper.showJoinClassDialog(getActivity(), null);
			}
		}

	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * Maps a filter code from 0 to 9 to a tweet type (0 means no type); other codes leave the type
	 * as it was. isTweetTypeChanged starts as true, so every call clears and reloads except the
	 * call with code 0 while no type was set. For example, calling with 2 twice still clears on
	 * the second call.
	 */
	public void setTweetType(int type) {
		isTweetTypeChanged = true;
		Tweet.TweetType currentType = tweetType;
		switch (type) {
		case 0:
			tweetType = null;
			break;
		case 1:
			tweetType = Tweet.TweetType.ESSAY;
			break;
		case 2:
			tweetType = Tweet.TweetType.SHARE;
			break;
		case 3:
			tweetType = Tweet.TweetType.VOTE;
			break;
		case 4:
			tweetType = Tweet.TweetType.DECORATION;
			break;
		case 5:
			tweetType = Tweet.TweetType.ME;
			break;
		case 6:
			tweetType = Tweet.TweetType.STUDENT;
			break;
		case 7:
			tweetType = Tweet.TweetType.TEACHER;
			break;
		case 8:
			tweetType = Tweet.TweetType.ACTIVITY;
			break;
		case 9:
			tweetType = Tweet.TweetType.SQUARE;
			break;
		}
		// A real type change also resets the list's load-more state, so paging starts again for
		// the new type.
		if (tweetType != currentType) {
			isTweetTypeChanged = true;
			lvTweets.setLoadingMoreDataState(true);
			lvTweets.setExistMoreData(true);
		}
		if ((type == 0) && (currentType == null)) {
			isTweetTypeChanged = false;
		}
		refreshTweetItems(isTweetTypeChanged);
		showRefreshView();
	}

	/**
	 * Returns null for a position outside the shared list instead of throwing.
	 */
	public synchronized TweetItem getTweetItemByPosition(int positon) {
		return (!CollectionUtils.isEmpty(appContext.getSquareTweetItems())
				&& (appContext.getSquareTweetItems().size() > positon)) ? appContext.getSquareTweetItems().get(
				positon) : null;
	}

	/**
	 * Reports the list widget's own refresh state, which is separate from the isRefreshing field
	 * that guards background refreshes.
	 */
	public boolean isRefreshing() {
		return lvTweets.isRefreshing();
	}

	/**
	 * Thumbnails and full pictures are fetched from different URLs, both built from the HTTP host,
	 * and are cached under the bitmap's file path and id.
	 */
	public void setCacheImage(ImageView view, FoxBitmap foxBitmap, boolean isThumb) {
		if (isThumb) {
			bitmapManager.loadBitmap(Constants.buildThumbPictureUrl(httpUtils.getHost(), foxBitmap),
					foxBitmap.getFilePath(), foxBitmap.getId(), view);
		} else {
			bitmapManager.loadBitmap(Constants.buildPictureUrl(httpUtils.getHost(), foxBitmap),
					foxBitmap.getFilePath(), foxBitmap.getId(), view);
		}
	}

	/**
	 * Created lazily with a single thread, so refresh and load-more tasks run one after another
	 * and never at the same time.
	 */
	public ExecutorService getExecutorService() {
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		return executorService;
	}

	/**
	 * Writes a refreshed vote back to the row saved under its vote id and then removes that entry.
	 */
	private BaseTask.TaskListener<VoteBean> mTaskListener = new BaseTask.TaskListener<VoteBean>() {

		@Override
		public void onSucess(VoteBean result) {
			FoxToast.showToast(getActivity(), R.string.classfile_over, 1000);
			isRefreshVote = false;
			Vote vote = result.getVote();
			if (vote != null) {
				TweetItem item = tweetItemMap.get(vote.getId());
				item.setVote(vote);
				tweetItemMap.remove(vote.getId());
				syncRefreshTweetView();
			}
		}

		// Clears the in-progress flag so another refresh can start, and shows the message of the
		// exception's cause.
		@Override
		public void onFailed(AlbumConnectException exception) {
			isRefreshVote = false;
			FoxToast.showWarning(getActivity(), exception.getCause().getMessage(), 1000);
		}
	};

	/**
	 * Maps a vote id to the row waiting for its vote refresh result.
	 */
	private Map<String, TweetItem> tweetItemMap = new HashMap<String, TweetItem>();

	/**
	 * Skips the request only when a refresh is running and this vote id is already waiting; a
	 * different vote id still starts a new task. The factory task for key 7 is cast to
	 * RefreshVoteTask.
	 */
	private void createTask(String voteId) {
		if (!(isRefreshVote && tweetItemMap.containsKey(voteId))) {
			RefreshVoteTask mTask = (RefreshVoteTask) TaskFactory.getTaskInstance(getActivity(), 7);
			mTask.setTaskListener(mTaskListener);
			mTask.execute(voteId);
			isRefreshVote = true;
		}

	}

	/**
	 * Finds the row's view from its data position: the offset from the first visible position plus
	 * one. For example, item 5 with first visible 3 looks up child 3. Rows that are off screen are
	 * skipped, and the next bind shows the new state.
	 */
	private void showPraiseAnimation(TweetItem praisedTweetItem, int position) {

		int vis = lvTweets.getFirstVisiblePosition();
		int viewIndex = position - vis + 1;
		View view = lvTweets.getChildAt(viewIndex);
		if (view != null) {
			ImageView praiseView = (ImageView) view.findViewById(R.id.item_tweet_praise_icon);
			Button textView = (Button) view.findViewById(R.id.item_tweet_praise);
			TextView likeUserText = (TextView) view.findViewById(R.id.love_text);
			if (praiseView != null) {
				if (praisedTweetItem.isLove()) {
					praiseView.setImageResource(R.drawable.ic_praise_p);
					praiseView.startAnimation(getPraiseAnimtion());
				} else {
					praiseView.setImageResource(R.drawable.ic_praise_n);
				}
				textView.setText(praisedTweetItem.getPraiseCount() + "");
				if (CollectionUtils.isEmpty(praisedTweetItem.getLikeUsers())) {
					likeUserText.setVisibility(View.GONE);
				} else {
					likeUserText.setVisibility(View.VISIBLE);
					likeUserText.setText(appContext.getPraiseString(praisedTweetItem));
				}
			}

		}
	}

	/**
	 * Loads the praise animation once and reuses it for every row.
	 */
	private Animation getPraiseAnimtion() {
		if (praiseAnim == null) {
			praiseAnim = AnimationUtils.loadAnimation(appContext, R.anim.applaud_anim);
		}
		return praiseAnim;
	}

	/**
	 * Opens the input screen for the active tweet, with a reply prefix when replying. The text
	 * comes back through onSend, which publishes it.
	 */
	private void doComment(boolean isReply) {

		if (appContext.OperAuthorVerify()) {
			Intent intent = new Intent(getActivity(), ViewSoftInput.class);
			intent.putExtra("id", activeTweetItem.getId());
			intent.putExtra("sendType", 1);
			if (isReply) {
				
				intent.putExtra("replyStr", replyStr);
			}
			startActivity(intent);
		} else {
			UIhelper.showJoinClassDialog(getActivity(), null);
		}
	}

	/**
	 * Sends one praise toggle in the background, changes the item in place, flushes the tweet
	 * caches and sends the position back so the row can be animated.
	 */
	private class Praise implements Runnable {
		private int position;
		private TweetItem praiseItem;

		private Praise(int position, TweetItem praiseItem) {
			this.position = position;
			this.praiseItem = praiseItem;
		}

		public void run() {
			// Marked RUNNING before the request so praise() rejects repeat taps; a failure removes
			// the mark so the user can try again.
			appContext.getPraiseIdMap().put(praiseItem.getId(), ThreadStatus.RUNNING);
			int praiseCount;

			try {
				praiseCount = tweetService.praise(appContext.getHost().getId(),
						praiseItem.getModule(), praiseItem.getId(), getActivity());
			} catch (TweetException e) {
				appContext.getPraiseIdMap().remove(praiseItem.getId());
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				return;
			} catch (HttpException e) {
				appContext.getPraiseIdMap().remove(praiseItem.getId());
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
				return;
			}
			// The server call toggles the praise, so the local love flag is flipped to match and
			// the count is taken from the server's reply.
			boolean isLove = (praiseItem.isLove()) ? false : true;

			praiseItem.setLove(isLove);
			praiseItem.setPraiseCount(praiseCount);
			if (isLove) {
				// The host is shown first among the likers when praising, and removed by equality
				// when the praise is taken back.
				praiseItem.getLikeUsers().add(0,
						new LikeUser(appContext.getHost().getId(), appContext.getHost().getName(), null));
			} else {
				praiseItem.getLikeUsers().remove(
						new LikeUser(appContext.getHost().getId(), appContext.getHost().getName(), null));
			}
			appContext.flushTweetCache(praiseItem);

			appContext.flushTweetCache();

			Message msg = squareHandler.obtainMessage(R.id.VIEW_STATE_PRAISE_SUCCESS, praiseItem);
			msg.arg1 = position;
			msg.sendToTarget();
		}
	}

	/**
	 * Called when the input screen sends. The text is published only when sendFlag is true, and
	 * attached to parentComment (null for a top-level comment).
	 */
	@Override
	public void onSend(Map<String, Object> datas) {
		final String words = (String) datas.get("words");
		boolean sendFlag = (Boolean) datas.get("sendFlag");
		if (sendFlag) {
			pubComment(words, parentComment);
		}
	}

	private ImageSpanUtils imageSpanUtils;

	/**
	 * Consumes every link click; it opens the web view only when no copy popup is showing.
	 */
	private LinkTextView.OnLinkClickListener linkListener = new LinkTextView.OnLinkClickListener() {

		@Override
		public boolean onLinkClick(String url) {
			if (isLinkViewClick) {
				Intent intent = new Intent(getActivity(), FleafWebView.class);
				intent.putExtra("key_title", url);
				intent.putExtra("key_url", url);
				startActivity(intent);
			}

			return true;
		}
	};

	/**
	 * Set to false while the copy popup is open, so the link click that can follow a long press
	 * does not open a page.
	 */
	private boolean isLinkViewClick = true;

	/**
	 * Opens a copy popup for the pressed text view and blocks link clicks until the popup is
	 * dismissed. The repost name view passes true to the span-to-text conversion.
	 */
	private View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View tv) {
			isLinkViewClick = false;
			final CopyPopuWindow copyPopuWindow = new CopyPopuWindow(getActivity(), tv);
			copyPopuWindow.setDismissListener(new CopyPopuWindow.WindowDismissListener() {

				@Override
				public void dismiss() {
					isLinkViewClick = true;

				}
			});
			copyPopuWindow.setTvOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(
							Context.CLIPBOARD_SERVICE);
					if (tv.getId() == R.id.item_tweet_transmit_username) {
						clipboardManager.setText(imageSpanUtils.getImageSpan((TextView) tv, true));
					} else {
						clipboardManager.setText(imageSpanUtils.getImageSpan((TextView) tv, false));
					}

					copyPopuWindow.dismiss();

				}
			});
			copyPopuWindow.show();
			return false;
		}
	};

	/**
	 * On success only redraws the list; a false result or a task failure shows a warning.
	 */
	private BaseTask.TaskListener<Boolean> mPubCommentListener = new BaseTask.TaskListener<Boolean>() {

		@Override
		public void onSucess(Boolean resultOk) {
			if (resultOk) {
				syncRefreshTweetView();
			} else {
				FoxToast.showWarning(appContext, R.string.send_weike_comment_error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showWarning(appContext, exception.getMessage(), Toast.LENGTH_SHORT);
		}
	};

	/**
	 * Tags the active item as a square item and publishes the comment in the background; the feed
	 * listener is given the list.
	 */
	private void pubComment(String words, TweetComment comment) {
		PubCommentTask mTask = new PubCommentTask(getActivity());
		mTask.setFeedListener(new DefaultFeedListener(lvTweets));
		mTask.setTaskListener(mPubCommentListener);
		activeTweetItem.setDataType("type_square");
		mTask.execute(words, activeTweetItem, comment);
	}

	/**
	 * Receives player events for whatever item is playing and redraws only matching rows that are
	 * on screen, so the whole list is not rebuilt during playback.
	 */
	private MediaplayerListener<TweetItem> mediaplayerListener = new MediaplayerListener<TweetItem>() {

		// Resets the voice to READY with progress 0, and on screen shows the play icon with the
		// animation stopped on its first frame.
		public void onVoiceStop(TweetItem audioSource) {
			if (needIgnore(audioSource)) {

			} else {
				audioSource.setVoiceState(MediaState.READY);
				audioSource.getVoice().setProgress(0);
				int index = appContext.getSquareTweetItems().indexOf(audioSource);

				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();

					int viewIndex = index - vis + 1;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
						if (play != null) {
							play.clearAnimation();
							play.setImageResource(R.drawable.ic_tweet_voice_play);
							AnimationDrawable animVoicePlay = audioSource.getVoicePlayAnimation(appContext,
									animImage);
							animVoicePlay.stop();
							animVoicePlay.selectDrawable(0);
						}
					}
				}
			}
		}

		public void onVoiceStreamError() {
			FoxToast.showException(getActivity(), R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
		}

		public void onVoiceProgress(int progressCount) {
		}

		// Returns false for sources this page does not own, so another listener can handle them;
		// otherwise it shows the loading spinner.
		public boolean onVoicePrepare() {
			boolean bProcess = true;
			TweetItem audioSource = AppContext.getInstance().getCurrentAudioSource();
			if (needIgnore(audioSource)) {
				bProcess = false;
			} else {
				audioSource.setVoiceState(MediaState.PREPARING);
				int index = appContext.getSquareTweetItems().indexOf(audioSource);

				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();

					int viewIndex = index - vis + 1;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						if (play != null) {
							play.setImageResource(R.drawable.icon_media_loading_round_black);
							Animation animLoading = audioSource.getAnimCircle(appContext);
							play.startAnimation(animLoading);
						}
					}
				}
			}
			return bProcess;
		}

		// Resets progress, marks the item PLAYING and starts the wave animation with the pause
		// icon.
		public boolean onVoiceStart() {
			boolean bProcess = true;
			TweetItem audioSource = appContext.getCurrentAudioSource();
			if (needIgnore(audioSource)) {
				bProcess = false;
			} else {
				currentProgress = 0;
				audioSource.setVoiceState(MediaState.PLAYING);
				audioSource.getVoice().setProgress(currentProgress);
				int index = appContext.getSquareTweetItems().indexOf(audioSource);

				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();

					int viewIndex = index - vis + 1;
					View view = lvTweets.getChildAt(viewIndex);

					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
						if (play != null) {
							play.clearAnimation();
							play.setImageResource(R.drawable.ic_tweet_voice_pause);
							AnimationDrawable animVoicePlay = audioSource.getVoicePlayAnimation(appContext,
									animImage);
							animVoicePlay.start();
						}
					}
				}
			}

			return bProcess;
		}

		// Marks the item PAUSED and stops the animation on its current frame, without selecting
		// frame 0.
		public void onVoicePause() {
			TweetItem audioSource = AppContext.getInstance().getCurrentAudioSource();
			if (needIgnore(audioSource)) {

			} else {
				audioSource.setVoiceState(MediaState.PAUSED);
				int index = appContext.getSquareTweetItems().indexOf(audioSource);
				if (needNotify(index)) {
					int vis = lvTweets.getFirstVisiblePosition();

					int viewIndex = index - vis + 1;
					View view = lvTweets.getChildAt(viewIndex);
					if (view != null) {
						ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
						ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
						if (play != null) {
							play.setImageResource(R.drawable.ic_tweet_voice_play);
							AnimationDrawable animVoicePlay = audioSource.getVoicePlayAnimation(appContext,
									animImage);
							animVoicePlay.stop();
						}
					}
				}
			}
		}

		public void onVoiceChanged() {
		}

		// Ignores events for a null source, one not in the square list, or one whose data type
		// differs from the "type_square" tag that playAudio and pubComment set.
		private boolean needIgnore(TweetItem audioSource) {
			return null == audioSource || !appContext.getSquareTweetItems().contains(audioSource)
					|| audioSource.getDataType() != "type_square";
		}

		// Uses the same plus-one shift as the child lookup, so an index counts as visible when
		// index + 1 lies between the first and last visible positions.
		private boolean needNotify(int index) {
			return index + 1 <= lvTweets.getLastVisiblePosition() && index + 1 >= lvTweets.getFirstVisiblePosition();
		}
	};

}

/*
 * Shows a feed of tweets in a pull-to-refresh list with three header rows (an ad carousel, a
 * related-to-me entry and an upload status row), and handles the row actions: praise, comment and
 * reply, voting, voice playback, attachment download, delete, report and repost. The tweets live
 * in the list returned by appContext.getTweetItems(). The adapter reads that list directly, and
 * several methods here change it, so it is shared state. Service calls run on a single-thread
 * executor or the app's executor proxy and report back by sending Messages to MyHandler, which
 * changes the shared list and redraws on the main thread. onCreateView clears the list and loads
 * the cache, falling back to a network refresh when the cache is empty; later refreshes come from
 * pull-down, broadcasts, visibility changes and type filters, while observers for uploads,
 * MsgObservable and the shared media player update the cache, the ad pager and the voice icons.
 */
package cn.com.belterix.clover.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import cn.com.belterix.clover.album.task.UpdateDropBoxManager;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.ExecutorProxy;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.common.OnTweetActionAdapter;
import cn.com.belterix.clover.common.comment.OnSendMessageListener;
import cn.com.belterix.clover.common.listener.OnTweetActionListener;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.entity.Advertisement;
import cn.com.belterix.clover.entity.CommentExtra;
import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.entity.PraiseExtra;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.entity.VoteBean;
import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.dto.TweetCommentDTO;
import cn.com.belterix.clover.manager.dto.UpdateData;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.media.FleafMediaPlayer;
import cn.com.belterix.clover.media.MediaplayerListener;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.model.ThreadStatus;
import cn.com.belterix.clover.model.TweetCommentItem;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.model.TweetModel;
import cn.com.belterix.clover.receiver.MessageReceiver;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.utils.upload.UploadObserver;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.widget.CopyPopuWindow;
import cn.com.belterix.clover.widget.FleafTextView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.RelationView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.model.XmppMsgController;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.model.ClassActivity;
import cn.com.belterix.tweet.model.Vote;
import cn.com.belterix.tweet.service.TweetCommentService;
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
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.stat.StatService;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TweetView extends FoxIocFragment implements UploadObserver<Tweet>, Observer, OnSendMessageListener {
    
	/**
	 * After a pull-down refresh, if the shared tweet list holds fewer than this many items, the
	 * handler removes the load-more footer and resets the list's more-data flag.
	 */
	public static final int LIMIT = 6;
	
	/**
	 * Message code read in update(); a message with this code carries the ad list for the carousel
	 * header.
	 */
	private static final int NEED_REFRESH = 1;
	
	public static final String TAG = "Clover-TweetView";
	
	/**
	 * Page size sent with every load request. A refresh also compares it with the total count the
	 * server reports: above it, the local list is cleared and replaced instead of having new
	 * tweets prepended.
	 */
	private final int TWEETSLIMIT = 15;
	
	@ViewInject(id = R.id.add_class)
	private TextView addTextView; //添加班级
	@ViewInject(id = R.id.tv1)
	private TextView addTtitle; //添加班级
	@ViewInject(id = R.id.create_class)
	private TextView createTextView;  //创建班级
	@ViewInject(id = R.id.view_load_fail)
	private View loadFailView;
	@ViewInject(id = R.id.topBar)
	private View topBar;
	@ViewInject(id = R.id.view_http_err)
	private View httpErrView;
	
	@ViewInject(id = R.id.refresh_page)
	private View refreshView;
	
	@ViewInject(id = R.id.tweet_layout)
	private View tweetLayout;
	
	@ViewInject(id = R.id.add_layout)
	private View addLayout;
	
	@ViewInject(id = R.id.pull_to_refresh_header_view)
	private View vRefreshHeaderView;
	@ViewInject(id = R.id.pull_to_refresh_header_view_icon)
	private View vCloverLoading;
	
	@ViewInject(id = R.id.guide_view)
	private View guideView;
	@ViewInject(id = R.id.guide_view_message)
	private TextView guideMsg;
	@ViewInject(id = R.id.guide_view_close)
	private ImageView guideClose;
	
	/*-------------附件下载控件---------------*/
	
	@ViewInject(id = R.id.download_box)
	private View vFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;
	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;
	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;
	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_cancel)
	private ImageView tvFileDownloadCancel;
	
	/**
	 * Long-press menu for a row; its adapter is built on operationsList, which the long-press
	 * handler clears and refills before each show.
	 */
	private FoxListViewDialog dialogOperater;
	private FoxConfirmDialog dialogTweetDeleteConfirm;//删除帖子确认对话框
	private FoxConfirmDialog dialogCancelDownload;
	private RefreshListView lvTweets;
	private AppContext appContext;
	private BitmapManager bitmapManager;
	private TweetAdapter adtTweets;
	
	/**
	 * Attachment being downloaded, or null when none is in progress; the cancel icon and the back
	 * key read its file name while the download box is visible.
	 */
	private FoxMedia currFile;
	/**
	 * Filter sent with every load and refresh; null means no filter, which is what setTweetType(0)
	 * selects.
	 */
	private Tweet.TweetType tweetType;
	/**
	 * Prefix text handed to the comment input when replying to a comment; set by
	 * ReplyOnclickListener just before doComment(true).
	 */
	private String replyStr;
	/**
	 * Added to a tweet's index when mapping it to a list row in needNotify, the voice callbacks
	 * and showPraiseAnimation. Closing the ad header sets it to 3, one less, so those mappings
	 * keep pointing at the right rows.
	 */
	private int headerCount = 4;

	private View newTweetIcon;
	private MediaDownloadManager mediaDownloadManager;
	private SharedPreferenceUtils preferences = AppContext.getSharedPreferenceUtils();
	private AnimationDrawable animCloverLoading;
	/**
	 * Total new-tweet count reported by the first tweet of the last refresh; reset to 0 at the
	 * start of each refresh.
	 */
	private int newTweetCount = 0;
	/**
	 * Adapter position of the row last clicked or long-pressed, -1 until one is. Report and repost
	 * read the tweet through it, and deleteTweet uses it only as a guard that some row was chosen.
	 */
	private int operateTweetItemIndex = -1;
	/**
	 * The tweet long-pressed last; the delete takes it, not the index, which a refresh may shift.
	 */
	private TweetItem operateTweetItem;
	/**
	 * Bytes saved so far for currFile, summed chunk by chunk in the save listener; reset to 0
	 * after success or cancel.
	 */
	private long currFileLength = 0;
	private long currFileTotalLength = 0;
	/**
	 * Entries of the long-press menu; the same instance must be kept because the dialog's adapter
	 * was built on it in onCreateView.
	 */
	private List<TagItem> operationsList;
	private TagItem transTag;
	private TagItem deleteTag;
	private TagItem accusationTag;
	
	/**
	 * Position of the row whose vote button was pressed; -1 means no vote is pending, and every
	 * vote callback checks this before touching the list.
	 */
	private int currentVoteTweetIndex = -1;
	/**
	 * Id of the vote whose option was touched last; set by the option listeners in
	 * createVoteItemView and cleared after a successful vote.
	 */
	private String currentVoteId = null;
	/**
	 * Selected option ids. Single choice holds one id such as "a"; multiple choice holds a
	 * comma-terminated list such as "a,b,". null when nothing is selected.
	 */
	private String selectedVoteIds = null;
	/**
	 * Tweet targeted by the last comment, reply or voice tap; playAudio, doComment and pubComment
	 * all act on it.
	 */
	private TweetItem activeTweetItem;
	/**
	 * Tweet of the upload last reported as RUNNING, kept so that repeated RUNNING reports for the
	 * same id do not show the send row again.
	 */
	private TweetItem curTweetItem;
	/**
	 * Comment being replied to, or null for a top-level comment; onSend passes it to pubComment.
	 */
	TweetComment parentComment;


	private ImageSpanUtils imageSpanUtils;
	
	/**
	 * Recycled in onDestroy if it is set and not yet recycled.
	 */
	private Bitmap bmpErrorBitmap;
	/**
	 * Load-more footer; clicking it removes it and loads the next page.
	 */
	private View footerView;
	
	@Inject
	private TweetCommentService tweetCommentService;
	@Inject
	private TweetService tweetService;
	@Inject
	private HttpUtils httpUtils;
	@Inject
	private CacheUtils cacheUtilsForTweet;
	
	
	/**
	 * receiver
	 */
	private MessageReceiver broadcastReceiver = new MessageReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter also registers MESSAGE_RECEIVED and AT_HAS_NO, but only TWEET_HAS_NEW
			// triggers a refresh here.
			if("cn.com.belterix.Message.TWEET_HAS_NEW".equals(intent.getAction())){
                showRefreshView();
				refreshTweetItems(false,false);
			}
		}
       
		@Override
		protected ViewType getViewType() {
			return ViewType.TWEET;
		}
	};
    
	/**
	 * Public entry for an incremental refresh: shows the loading indicator, then fetches tweets
	 * newer than the list head without a type change or a forced cache write.
	 */
	public void refreshTweetItems(){
		showRefreshView();
		refreshTweetItems(false,false);
	}
	/**
	 * The adapter is created only when data is first shown, so calls made before then do nothing.
	 */
	private void syncRefreshTweetView(){
		if(adtTweets != null)
			adtTweets.notifyDataSetChanged();
	}
	/****
	 * 指引页面
	 */
	private  void showGuidePage(){
		// The guide appears only for accounts with neither a mobile number nor an email, and only
		// when the host is a parent, teacher or student; parents get a different hint text.
		if(StringUtils.isBlank(appContext.getUserMobile()) && StringUtils.isBlank(appContext.getUserEmail())){
			boolean isParent = appContext.getHost().isParent();
			boolean isTeacher = appContext.getHost().isTeacher();
			boolean isStudent = appContext.getHost().isStudent(); 
			if(isParent || isTeacher || isStudent){
				guideView.setVisibility(View.VISIBLE);
				if(isParent){
					guideMsg.setText(getResources().getString(R.string.tips_when_parent_only_username));
				} else if(isTeacher || isStudent){
					guideMsg.setText(getResources().getString(R.string.tips_when_stu_and_teacher_only_username));
				}
				guideMsg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tel = appContext.getUserMobile();
						Fragment fragment = PerfectInfoFragment.newInstance(tel,appContext.getHost().getUserName());
						((Main)getActivity()).addFragmentToStack(fragment);
					}
				});
				guideClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						guideView.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	private void removeAllFooterView(){
		// The no-argument call is the list's own footer removal; footerView is then removed only
		// while the list still reports a footer.
		lvTweets.removeFooterView();
		int count = lvTweets.getFooterViewsCount();
		if(count > 0){
			lvTweets.removeFooterView(footerView);
		}
	}
	
	/**
	 * The retry click listener exists only while the error page is visible, so it is cleared
	 * together with the page.
	 */
	private void hideHttpErrPage(){
		if(httpErrView.getVisibility() == View.VISIBLE){
			httpErrView.setVisibility(View.GONE);
			refreshView.setOnClickListener(null);
		}
	}
	
	/**
	 * The GONE check keeps a second call from attaching another listener while the page is already
	 * shown.
	 */
	private void showNetErrPage(){
		if(httpErrView.getVisibility() == View.GONE){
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
	 * 刷新最新数据，更新部分信息
	 */
	private boolean  refreshTweetDatas(){
		// Merges pending updates, keyed by tweet id, into the shared list: comment count, love
		// flag, praise count, like users and comments. Returns true whenever the update map is
		// non-empty, even if no id matched, and callers then flush the cache; the map itself is
		// left as it is.
		Map<String, UpdateData> updateDataMaps = appContext.getUpdataMaps();
		for(TweetItem item : appContext.getTweetItems()){
			if(updateDataMaps.containsKey(item.getId())){
				UpdateData updata = updateDataMaps.get(item.getId());
				item.setCommentsCount(updata.getCommentCount()); // 刷新评论数量
				// The server sends love as 1 for liked; any other value counts as not liked.
				item.setLove(updata.getLove() == 1 ? true : false);
				item.setPraiseCount(updata.getLikeCount()); // 刷新点赞情况
				// 刷新赞过的人
				if(!StringUtils.isEmpty(updata.getLikeUsers())){
					List<LikeUser> users = new ArrayList<LikeUser>();
					// Like users arrive as one comma-separated string of names; "Ann,Bo" becomes
					// two LikeUser entries that carry only a name.
					for(String name : updata.getLikeUsers().split(",")){
						LikeUser user  = new LikeUser();
						user.setName(name);
						users.add(user);
					}
					item.setLikeUsers(users);
				}
				
				// 刷新评论
				if(!CollectionUtils.isEmpty(updata.getComments())){
					List<TweetComment> commentList = new ArrayList<>();
					for(TweetCommentDTO dto : updata.getComments()){
						TweetComment comment = dto.toTweetComment(httpUtils.getHost());
						commentList.add(comment);
						TweetCommentItem _item = new TweetCommentItem(comment);
						// The contains check relies on TweetCommentItem equality, so merging the
						// same update twice does not duplicate rows, while the plain comment list
						// is replaced wholesale.
						if(!item.getTweetCommentItems().contains(_item)){
							item.getTweetCommentItems().add(_item);
						}
					}
					item.setComments(commentList);
				}
			}
		}
		// True means updates were present, not that any tweet changed.
		return (updateDataMaps.size() > 0);
	}
	
	/**
	 * 初始化控件数据
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the download listener is set up here; views do not exist yet. Successful downloads
		// are forwarded to the handler as messages, so the view work happens in its callbacks.
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
		
		mediaDownloadManager = MediaDownloadManager.getInstance(getActivity());
		// The manager is an app-wide instance; setting the listener here replaces any listener set
		// before.
		mediaDownloadManager.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {
			@Override
			public void onMediaDownloaded(FoxMedia foxMedia) {
			    // The message code separates voice clips, which may start playback, from files,
			    // which are opened.
			    Message msg = new Message();
                msg.obj = foxMedia;
				if (foxMedia instanceof FoxAudio) {
					msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				} else {
					msg.what = R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
				}
                tweetHandler.sendMessage(msg);
			}
			
			@Override
			public void onMediaAlreadyExist(FoxMedia foxMedia) {
				// When the file is already on disk no download runs: audio takes the same path as
				// a finished download, and any other file is opened straight away.
				hideDownloadView();
				if (foxMedia instanceof FoxAudio) {
					Message msg = new Message();
					msg.what = R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
					msg.obj = foxMedia;
					tweetHandler.sendMessage(msg);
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

	/**
	 * Order matters: the shared tweet list is cleared before the cache is read, so cached tweets
	 * are not appended to stale ones. The cache load only sends a message, so the three header
	 * views added further down are in place before the handler sets the adapter.
	 */
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.e("tweetView onCreateView");
		view = inflater.inflate(R.layout.view_tweets,null);
		
		lvTweets = (RefreshListView)view.findViewById(R.id.view_tweets_listview);
		
		footerView = inflater.inflate(R.layout.list_footerview_layout, null);
		// Paired with deregisterRemoteObserver in onDestroyView.
		appContext.getUploadManager().registerRemoteObserver(this);
		imageSpanUtils = new ImageSpanUtils(appContext, 
		        EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(), 
		        getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium), 
		        getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium));
		
		
		bitmapManager = appContext.getBitmapManager();
		cacheUtilsForTweet.setContext(getActivity());
		
		appContext.getTweetItems().clear();
		
		// If the cache holds tweets they are shown first; otherwise a network refresh starts at
		// once.
		loadTweetsFromCache();//一开始就去先从缓存中获取数据
		
		dialogTweetDeleteConfirm = new FoxConfirmDialog(getActivity(), R.string.item_tweet_delete_confirm_title,R.string.item_tweet_delete_confirm);
		// Confirming runs deleteTweet on the tweet captured at the last long press; cancelling
		// only hides the dialog.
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
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
		
		dialogCancelDownload = new FoxConfirmDialog(getActivity(), R.string.file_download_cancel_title,R.string.file_download_cancel_content);
		// Confirming cancels the download and deletes its partial files; cancelling keeps the
		// download running.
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
		}).setPositiveButtonText(R.string.file_download_cancel_yes).setNegativeButtonText(R.string.file_download_cancel_no);
			
		
		lvTweets.setHorizontalScroll(true);
		// Pull-down refreshes from the list head; reaching the end loads the page after the last
		// tweet.
		lvTweets.setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener() {
			
			@Override
			public void refreshingData(RefreshListView view) {
				refreshTweetItems(false,false);
			}
			
			@Override
			public void loadMoreData(RefreshListView view) {
				loadTweetItems();
			}
		});
		
		// The receiver is registered with the activity here and unregistered in onDestroy, not in
		// onDestroyView.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.belterix.Message.TWEET_HAS_NEW");
		filter.addAction("cn.com.belterix.Message.MESSAGE_RECEIVED");
		filter.addAction("cn.com.belterix.Message.AT_HAS_NO");
		getActivity().registerReceiver(broadcastReceiver, filter);
		operationsList = new ArrayList<TagItem>();
		// Each tag is created once; the menu click handler compares the chosen entry with these
		// instances using equals.
		transTag = new TagItem(getString(R.string.item_tweet_operation_republish_tweet));
		deleteTag = new TagItem(getString(R.string.item_tweet_operation_delete));
		accusationTag = new TagItem(getString(R.string.item_tweet_operation_accusation));
		
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList,false,getActivity(),false);
		dialogOperater = new FoxListViewDialog(getActivity(), R.string.operation, adtReceiver);
		dialogOperater.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {
			
			@Override
			public void onDialogShow() {
				// Flushing on show makes the dialog pick up the entries that the long-press
				// handler has just put in operationsList.
				dialogOperater.flush();
			}
			
			@Override
			public void onDialogHide() {
				
			}
		}).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				TagItem operationItem = operationsList.get(position);
				dialogOperater.dismiss();
				if(accusationTag.equals(operationItem)){
					// The report goes through the stored index, so it is used only while that
					// index still falls within the shared list.
					if(appContext.getTweetItems().size()- 1 >= operateTweetItemIndex){
						TweetItem tweetItem = appContext.getTweetItems().get(operateTweetItemIndex);
						toReportView(tweetItem.getId(),tweetItem.getPhoto().getId(),tweetItem.getTweetType().toString().toLowerCase(Locale.ENGLISH));
					}
				} else if(transTag.equals(operationItem)){
					doTransmit();
				} else if(deleteTag.equals(operationItem)){
					dialogTweetDeleteConfirm.show();
				}
			}
		});	
		// Clicking the footer takes it away and ends the list's load-more state before loading, so
		// the footer can be added again afterwards.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lvTweets.removeFooterView(footerView);
				lvTweets.loadMoreDataComplete();
				loadTweetItems();
			}
		});
		
		// Ad header. It stays empty until update() receives an ad list; closing it removes the
		// header and lowers headerCount.
		adLay = View.inflate(appContext, R.layout.view_ad, null);
		llDots = (LinearLayout)adLay.findViewById(R.id.view_introduce_ll);
		adContiner =  adLay.findViewById(R.id.ad_continer);
		adPicture = (ViewPager)adLay.findViewById(R.id.ad_picture);
		adClose = (ImageView) adLay.findViewById(R.id.right_ad_close);
		adClose.setOnClickListener(onAdClosedListener);
		lvTweets.addHeaderView(adLay);
		
		showGuidePage();
		// Related-to-me header; the thumbnails are filled by LoadPic and a click opens the related
		// screen.
		relateMeView = View.inflate(appContext, R.layout.item_relate_home, null);
		
		linLayout = relateMeView.findViewById(R.id.linear_relate);
		relateMePhoto1 = (ImageView) relateMeView.findViewById(R.id.photo1);
		relateMePhoto2 = (ImageView) relateMeView.findViewById(R.id.photo2);
		relateMePhoto3 = (ImageView) relateMeView.findViewById(R.id.photo3);
		numberTv = (TextView) relateMeView.findViewById(R.id.number_tv);
		relateMeView.setOnClickListener(mRelateListener);
		lvTweets.addHeaderView(relateMeView);
		
		
		// Upload status header; its container is shown and hidden by onUploadStatusChanged.
		tweetSendView = View.inflate(appContext, R.layout.view_send_tweet, null);
		sendviewContiner = tweetSendView.findViewById(R.id.view_send_continer);
		userFace = (ImageView) tweetSendView.findViewById(R.id.view_send_photo);
		userName = (TextView) tweetSendView.findViewById(R.id.view_send_username);
		sendTips = (TextView)tweetSendView.findViewById(R.id.view_send_tips);
		lvTweets.addHeaderView(tweetSendView);
		
		// Asks before cancelling and names the file being downloaded in the prompt.
		tvFileDownloadCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
				dialogCancelDownload.show();
			}
		});
		// The top bar is visible only when scrolled past the ninth row; tapping it scrolls back to
		// the top through the handler.
		topBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tweetHandler.sendEmptyMessage(R.id.VIEW_TWEETS_REFRESH_TOP);
            }
		});	
		
		// Receives praise, comment, tweet and ad messages in update(); removed again in
		// onDestroyView.
		MsgObservable.getInstance().addObserver(this);
		// The host's new-tweet mark; setUserVisibleHint refreshes when it is visible.
		newTweetIcon = ((Main) getActivity()).getTweetNewMark();
		return view;
	}
	
	/**
	 * Passes the list index, not the tweet, to ShareView, so the index must still match the shared
	 * list when ShareView reads it.
	 */
	private void doTransmit(){
		if(isAuth()){
			Intent intent = new Intent(getActivity(),ShareView.class);
			intent.putExtra("key_tweet_index",operateTweetItemIndex);
			intent.putExtra("key_view_type", ViewType.MAIN.toString());
			startActivity(intent);
		} else {
			UIhelper.showJoinClassDialog(getActivity(), null);
		}
	}
	
	/**
	 * Actions that change data need either verified operation rights or a verified teacher
	 * account; the callers show the join-class dialog otherwise.
	 */
	private boolean isAuth(){
		return (appContext.OperAuthorVerify() || appContext.isAuthTeacherAccount());
	}
	
	/**
	 * The callback only calls the default behaviour, which displays the loaded bitmap.
	 */
	private void loadAdPicture(String url, ImageView view) {
		bitmapManager.loadAdBmp(view, url, new DefaultBitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				super.onLoadCompleted(container, uri, bitmap, config, from);
			}
		});
	}
	/**
	 * Scrolls to the top first. With an empty list the full-page clover animation runs, otherwise
	 * the list's own header animation.
	 */
	private void showRefreshView(){
	    if(lvTweets != null){
	        tweetHandler.sendEmptyMessage(R.id.VIEW_TWEETS_REFRESH_TOP);
	        if(CollectionUtils.isEmpty(appContext.getTweetItems())){
	        	vRefreshHeaderView.setVisibility(View.VISIBLE);
				animCloverLoading = (AnimationDrawable)vCloverLoading.getBackground();
				animCloverLoading.start();
	        } else {
	        	lvTweets.showHeaderView();
	        	lvTweets.startLoadingAnimation();
	        }
		}
	}
	
	/**
	 * Stops the clover animation only if it runs, then hides its header; safe to call when nothing
	 * was shown.
	 */
	private void hideRefreshView(){
		if(animCloverLoading != null && animCloverLoading.isRunning()){
			animCloverLoading.stop();
		}
		vRefreshHeaderView.setVisibility(View.GONE);
	}
	/**
	 * Builds TweetItems from cached tweets. Null comments are skipped, and a comment is skipped
	 * when its id equals the one just before it, so only adjacent repeats go: ids a, a, b, a give
	 * a, b, a.
	 */
	private void loadTweetsFromCache(){
		List<Tweet> tweets = tweetService.loadTweetFromCache(appContext.getTweetCacheName(),appContext);
		if(!CollectionUtils.isEmpty(tweets)){
			for(Tweet tweet : tweets){
				List<TweetCommentItem> tweetCommentItems = null;
				if(!CollectionUtils.isEmpty(tweet.getComments())){
					tweetCommentItems = new ArrayList<TweetCommentItem>();
					String id = "";
					for(TweetComment comment : tweet.getComments()){							
						if(comment!=null&&!comment.getId().equals(id)){
							id = comment.getId();
							tweetCommentItems.add(new TweetCommentItem(comment));
						}
					}
				}
				
				TweetItem tweetItem = new TweetItem(tweet);
				tweetItem.setTweetCommentItems(tweetCommentItems);
				appContext.addTweetItem(tweetItem);
			}
			tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_CHCHE_SUCCESS);
		} else {
		    // Empty cache: the refresh result, not the cache message, will create the adapter.
		    showRefreshView();
			refreshTweetItems(false,false);
		}
	}
	
	/**
	 * Last refresh time from preferences; 'key_refresh_date' is sent with each refresh request.
	 */
	private long getLastUpdateTime(){
		return preferences.getLong("key_refresh_date");
	}
	
	/**
	 * Loads the page older than the last tweet on the single-thread executor. Tweets already in
	 * the shared list are dropped. An empty server reply means no more data, while a reply made
	 * only of known tweets still reports success with an empty list.
	 */
	private void loadTweetItems(){
		getExecutorService().execute(new Runnable() {
			
			@Override
			public void run() {
				// With an empty list nextId stays null, so the request starts from the newest
				// tweets.
				String nextId = null;
				if(!CollectionUtils.isEmpty(appContext.getTweetItems()))
					nextId = appContext.getTweetItems().get(appContext.getTweetItems().size() - 1).getId();
				try {
					List<Tweet> tweets = tweetService.loadTweets(appContext.getHost().getId(), null, nextId, -1, TWEETSLIMIT, tweetType,getActivity());
					List<TweetItem> list = new ArrayList<TweetItem>();
					if(!CollectionUtils.isEmpty(tweets)){
						for(Tweet tweet : tweets){
							List<TweetCommentItem> tweetCommentItems = null;
							if(!CollectionUtils.isEmpty(tweet.getComments())){
								tweetCommentItems = new ArrayList<TweetCommentItem>();
								for(TweetComment comment : tweet.getComments()){	
									TweetCommentItem commentItem = new TweetCommentItem(comment);
									if(!tweetCommentItems.contains(commentItem)){
										tweetCommentItems.add(commentItem);
									}
								}
							}
							
							TweetItem tweetItem = new TweetItem(tweet);
							tweetItem.setTweetCommentItems(tweetCommentItems);
							// Tweets already on screen are dropped so that a page overlapping the
							// current list adds no duplicates.
							if(!appContext.getTweetItems().contains(tweetItem)){
								list.add(tweetItem);
							} 
						}
						// The list is only built here; the handler appends it to the shared list
						// on the main thread.
						Message msg = tweetHandler.obtainMessage(R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS,list);
						msg.sendToTarget();
					} else {
						tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_NO_MORE);
					}
				} catch (HttpException e) {
					tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_FAILED);
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
				} catch (TweetException e) {
					tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOAD_FAILED);
					sendErrorMessage(e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Future of the running refresh. A new refresh starts only when this is null or done, so
	 * triggers that arrive during a refresh, including type changes, are ignored.
	 */
	private Future<?> refreshTask;
	private OnTweetActionListener mListener;
	/**
	 * Fetches tweets newer than the list head; on a type change it sends no head id and fetches
	 * from scratch. arg1 = 1 tells the handler to clear the list before inserting, and arg2 = 1
	 * tells it to write the cache. Example: 20 tweets shown and a reply of 3 with total count 3
	 * gives arg1 0, arg2 1, and the missing ones are prepended; a total of 40 exceeds 15, so arg1
	 * is 1 and the list is replaced.
	 */
	private void refreshTweetItems(final boolean isTweetTypeChange,final boolean foceRefreshCache){
		if(refreshTask == null || refreshTask.isDone()){
			// The field copy is read later when the reply is empty, to decide whether to report a
			// failed type switch.
			isTweetTypeChanged = isTweetTypeChange;
			LogUtils.d("refreshTweetItems");
			newTweetCount = 0;
			refreshTask = getExecutorService().submit(new Runnable() {

				@Override
				public void run() {
					// The head id is read on the executor thread while the shared list stays on
					// screen.
					String preId = null;
					List<Tweet> tweets;
					try {
						if(!isTweetTypeChange && !CollectionUtils.isEmpty(appContext.getTweetItems()))
							preId = appContext.getTweetItems().get(0).getId();
						// Any exception, not only network ones, ends in the net-error handling in
						// the handler.
						tweets = tweetService.loadTweets(appContext.getHost().getId(), preId, null, getLastUpdateTime(), TWEETSLIMIT, tweetType,getActivity());
					} catch (Exception e) {
						Message msg = tweetHandler.obtainMessage(R.id.SHOW_NET_ERROR_PAGE,e.getMessage());
						msg.sendToTarget();
						return;
					}
					List<TweetItem> tempTweetItems = new ArrayList<TweetItem>();
					if(!CollectionUtils.isEmpty(tweets)){
						// Only the first returned tweet carries the total count used below.
						newTweetCount = tweets.get(0).getTotalCount();
						for(Tweet tweet : tweets){
							List<TweetCommentItem> tweetCommentItems = null;
							if(!CollectionUtils.isEmpty(tweet.getComments())){
								tweetCommentItems = new ArrayList<TweetCommentItem>();
								for(TweetComment comment : tweet.getComments()){
									TweetCommentItem commentComment = new TweetCommentItem(comment);
									if(!tweetCommentItems.contains(commentComment)){
										tweetCommentItems.add(commentComment);
									}
								}
							}
							
							TweetItem  tweetItem = new TweetItem(tweet);
							tweetItem.setTweetCommentItems(tweetCommentItems);
							// Duplicates within one reply are skipped. A tweet already in the
							// shared list is kept only when the list is about to be cleared.
							if(!tempTweetItems.contains(tweetItem)){
								if(isTweetTypeChange || newTweetCount > TWEETSLIMIT || !appContext.getTweetItems().contains(tweetItem))
									tempTweetItems.add(tweetItem);
							}
						}
						// Runs before the handler inserts the new tweets, so it records the head
						// of the list as it was before this refresh.
						initLatestTweetId();
						Message msg = tweetHandler.obtainMessage(R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS, tempTweetItems);
						if(isTweetTypeChange || newTweetCount > TWEETSLIMIT) // 类型改变和推送消息总数大于TWEETSLIMIT需要将本地缓存清空
							msg.arg1 = 1;
						// Any non-empty reply without a type change asks for a cache write.
						if(!CollectionUtils.isEmpty(tweets)&&!isTweetTypeChange&&appContext.getTweetItems() !=null)
						    msg.arg2 = 1;
						// foceRefreshCache forces the cache write even for a type change.
						if (foceRefreshCache)
						    msg.arg2 = 1;
						tweetHandler.sendMessage(msg);
					} else {
						// An empty reply after a type change means the chosen type has no tweets;
						// the 100 ms delay makes the failure message arrive after the completion
						// message sent just below, so its load-fail view is not hidden by the
						// handler's first step.
						if(isTweetTypeChanged)
							tweetHandler.sendEmptyMessageDelayed(R.id.VIEW_STATE_TWEETS_REFRESH_FAILED,100);
						// Even without new tweets, pending updates to shown tweets still need
						// merging.
						if(appContext.getUpdataMaps().size() > 0){//刷新最新数据
							tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_NEED_UPDATE);
						} else {
							tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_COMPLETE);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Creates the adapter and scroll listener on first use, otherwise redraws. It then ends both
	 * refresh and load-more states and records the newest id, resets the new-feed notice, and
	 * rechecks whether the footer belongs.
	 */
	private void onTweetsRefreshedSuccess(){
		hideRefreshView();
		if(adtTweets == null){
			adtTweets = new TweetAdapter();
			lvTweets.setAdapter(adtTweets);
			// Wraps onScrollListener so image loading pauses while scrolling and flinging; the
			// wrapped listener still gets every event.
			scrollListener = new PauseOnScrollListener(bitmapManager.getBitmapTools(),true,true,onScrollListener);
			lvTweets.setOnScrollListener(scrollListener);
			// The full-page clover header is used only before the first adapter exists, so it is
			// torn down once here.
			if(animCloverLoading != null){
				vRefreshHeaderView.setVisibility(View.GONE);
				animCloverLoading.stop();
				animCloverLoading = null;
			}
		}else{
			syncRefreshTweetView();
		}
		lvTweets.refreshingDataComplete();
		lvTweets.loadMoreDataComplete();
		// The newest id and the feed notice are only touched when there is at least one tweet.
		if(!CollectionUtils.isEmpty(appContext.getTweetItems())){
			initLatestTweetId();
			sendRefreshedAction();
		}
		// Called with 0 after every successful refresh.
		appContext.dismissMsgState(0);
		showLoadFooterView();
	}
	
	/**
	 * Resets the NEW_FEED count on the controller created with 0, then refreshes that controller.
	 */
	private void sendRefreshedAction() {
		XmppMsgController.Factory.create(0).resert(SysType.NEW_FEED);
		XmppMsgController.Factory.create(0).refresh();
	}
	
	/**
	 * Same lazy adapter setup as after a refresh, but it leaves the refresh state and the feed
	 * notice alone; used after loading the cache, loading more and a failed load.
	 */
	private void showTweetView(){
		//总是移除后添加footerview
		if(adtTweets == null){
			adtTweets = new TweetAdapter();
			lvTweets.setAdapter(adtTweets);
			scrollListener = new PauseOnScrollListener(bitmapManager.getBitmapTools(),true,true,onScrollListener);
			lvTweets.setOnScrollListener(scrollListener);
			if(animCloverLoading != null){
				vRefreshHeaderView.setVisibility(View.GONE);
				animCloverLoading.stop();
				animCloverLoading = null;
			}
		}else{
			syncRefreshTweetView();
		}
		lvTweets.loadMoreDataComplete();
		showLoadFooterView();
	}
	
	/**
	 * The footer is attached only when the end of the list is on screen. Example: 15 tweets and
	 * last visible position 14 give 15 >= 15, so the footer is removed and added again, never
	 * twice.
	 */
	private void showLoadFooterView(){
		if((lvTweets.getLastVisiblePosition() + 1)>= appContext.getTweetItems().size()){
			lvTweets.removeFooterView();
			if(lvTweets.getFooterViewsCount() > 0)
				lvTweets.removeFooterView(footerView);
			lvTweets.addFooterView(footerView);
		}
	}
	
	/**
	 * Toggles playback for activeTweetItem: another source playing is replaced by this one, this
	 * one playing is paused, and nothing playing starts it. The "type_tweet" data type is what
	 * lets mediaplayerListener accept the item.
	 */
	private void playAudio() {
		appContext.stopPlayOtherVoice();
		if (getMediaPlayerInstance().isPlaying()) {
			// A null bound source while playing falls to pause.
			if (getMediaPlayerInstance().getBindedAudioSource() != null
					&& getMediaPlayerInstance().getBindedAudioSource() != activeTweetItem) {
				activeTweetItem.setDataType("type_tweet");
				getMediaPlayerInstance().bindAudioSource(activeTweetItem);
				getMediaPlayerInstance().play();
			} else {
				getMediaPlayerInstance().pause();
			}
		} else {
			activeTweetItem.setDataType("type_tweet");
			getMediaPlayerInstance().bindAudioSource(activeTweetItem);
			getMediaPlayerInstance().play();
		}
	}
	
	/**
	 * Called when the fragment is hidden and when the playing row scrolls out of view.
	 */
	public void pause() {
		if (getMediaPlayerInstance().isPlaying()) {
			getMediaPlayerInstance().pause();
		}
	}
	
	/**
	 * Asks the app to rewrite its tweet cache; called after local changes to tweets such as
	 * praise, delete, vote and merged updates.
	 */
	private void flushCache() {
		LogUtils.e("flushCache");
		appContext.flushTweetCache(); // 刷新缓存
	}

	
	/****
	 * 赞
	 * @param praiseItem
	 * @param position
	 */
	private void praise(final TweetItem praiseItem,final int position){
		// At most one praise request per tweet: a RUNNING entry in the praise map blocks further
		// taps until the handler marks it FINISHED, and a failed request removes the entry.
		ThreadStatus status = appContext.getPraiseIdMap().get(praiseItem.getId());
		if(praiseItem != null && (status == null || status == ThreadStatus.FINISHED)){
			mFuture = getExecutor().subit(new Praise(position, praiseItem));
		}
	}
	/**
	 * Last praise task; cancelled in onDestroyView if it has not finished.
	 */
	private Future<?> mFuture;
	private ExecutorProxy execProxy;
	/**
	 * Created lazily from the app's shared executor.
	 */
	private ExecutorProxy getExecutor() {
        if (execProxy == null)
            execProxy = appContext.getExecutor();
        return execProxy;
    }
	
	/**
	 * Runs the praise request off the main thread, flips the local love flag, takes the count from
	 * the server's reply, updates the like users, writes both tweet caches and hands the tweet and
	 * its position to the handler.
	 */
	private class Praise implements Runnable {
		private int position;
		private TweetItem praiseItem;
		
		private Praise(int position, TweetItem praiseItem) {
			this.position = position;
			this.praiseItem = praiseItem;
		}

		@Override
		public void run() {
			// Marked RUNNING when the task starts, not when it is queued.
			appContext.getPraiseIdMap().put(praiseItem.getId(), ThreadStatus.RUNNING);
			int praiseCount ;
			try {
				praiseCount = tweetService.praise(appContext.getHost().getId(),
										praiseItem.getModule(),praiseItem.getId(),getActivity());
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
			// The love flag is toggled locally; only the count comes from the server.
			boolean isLove = praiseItem.isLove() ? false : true;
			praiseItem.setLove(isLove);
			praiseItem.setPraiseCount(praiseCount);
			
			if(isLove){
				LikeUser love = new LikeUser(appContext.getHost().getId(),appContext.getHost().getName(),null);
				// The host is put first among the like users on a like; an unlike removes the
				// host, which relies on LikeUser equality.
				praiseItem.getLikeUsers().add(0, love);
			} else {
				praiseItem.getLikeUsers().remove(new LikeUser(appContext.getHost().getId(),appContext.getHost().getName(),null));
			}
			
			// Both the tweet cache and the square cache are written, so the square view also shows
			// the new state.
			flushCache();
			appContext.flushSquareCache(praiseItem);
			Message msg = tweetHandler.obtainMessage(R.id.VIEW_STATE_PRAISE_SUCCESS, praiseItem);
            msg.arg1 = position;
            msg.sendToTarget();
		}
	}
	
	/***-------------------------------删除start-------------------------------------*/
	private class DeleteRunnable implements Runnable{
		
		TweetItem operItem;
		
		/**
		 * The tweet is captured when the task is created, so a later long press on another row
		 * cannot change which tweet is deleted.
		 */
		DeleteRunnable(TweetItem operItem){
		    this.operItem = operItem;
		}
		
		@Override
		public void run() {
			// Any exception becomes a toast through sendErrorMessage; on success the handler
			// removes the captured tweet from the list.
			try {
				tweetService.deleteTweet(appContext.getHost().getId(), 
				        operItem,getActivity());
			} catch(Exception e){
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			tweetHandler.obtainMessage(R.id.VIEW_STATE_DELETE_SUCCESS, operItem).sendToTarget();
		}
	}
	
	
	private void deleteTweet(){
		// The index only acts as a guard that some row was chosen.
		if(operateTweetItemIndex >= 0){
			getExecutor().execute(new DeleteRunnable(operateTweetItem));
		}
	}
	/***-------------------------------删除end-------------------------------------*/
	
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// On show, this fragment becomes the target of the shared player's callbacks and of the
		// comment input's send callback, and it refreshes when the new-tweet mark is visible. On
		// hide, playback is paused; appContext is null before onCreate, so nothing happens then.
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
		    AppContext.getInstance().bindPlayerListener(mediaplayerListener);
		    AppContext.getInstance().setOnSendMessageListener(this);
			if(newTweetIcon != null && newTweetIcon.getVisibility() == View.VISIBLE){
			    showRefreshView();
				refreshTweetItems(false,false);
			}
		}else{
			if (appContext != null) {
				pause();
			}
		}
	}
	
	/**
	 * Marks the praise FINISHED last, which unblocks further taps on this tweet.
	 */
	private void onTweetPraisedSuccessful(TweetItem praisedTweetItem,int position){
		showPraiseAnimation(praisedTweetItem,position);
		if(praisedTweetItem.isLove()){
			FoxToast.showToast(appContext, R.string.item_tweet_praise_success, Toast.LENGTH_SHORT);
		} else {
			FoxToast.showToast(appContext, R.string.item_tweet_cancel_praise_success, Toast.LENGTH_SHORT);
		}
		appContext.getPraiseIdMap().put(praisedTweetItem.getId(), ThreadStatus.FINISHED);
	}
	
	/**
	 * Removal uses TweetItem equality. The cache write and redraw happen only when the tweet was
	 * still present, for example not already replaced by a refresh; the success toast shows either
	 * way.
	 */
	private void onTweetDeletedSuccessful(TweetItem item){
		if(appContext.getTweetItems().remove(item)){
			flushCache();
			adtTweets.notifyDataSetChanged();
		}
		FoxToast.showToast(appContext, R.string.item_tweet_delete_successful, Toast.LENGTH_SHORT);
	}
	
	/**
	 * May be called from worker threads; the handler shows the text as a toast on the main thread.
	 */
	private void sendErrorMessage(String errorMsg){
		Message msg = new Message();
		msg.what = R.id.VIEW_STATE_TWEETS_ERROR;
		msg.obj = errorMsg;
		tweetHandler.sendMessage(msg);
	}
	
	 /**
	  * Ends the pull-down state and hides the clover animation. The toast is skipped when the text
	  * is empty or the fragment is detached.
	  */
	 private void showErrorMessage(String errorMsg){
	    lvTweets.refreshingDataComplete();
		if(!StringUtils.isEmpty(errorMsg)&&getActivity()!=null){
			FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}
		hideRefreshView();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (timer != null) {
			timer.cancel();
		}
		appContext.getUploadManager().deregisterRemoteObserver(this);
		MsgObservable.getInstance().deleteObserver(this);
		appContext.setOnSendMessageListener(null);
		if (mFuture != null && !mFuture.isDone()) {
			mFuture.cancel(true);
		}
		LogUtils.e("tweetView onDestroyView");
	}
	
	/**
	 * Progress is currentLength * 100 / totalLength in long arithmetic before the cast; 512000 of
	 * 2048000 bytes gives 25. A total of 0 leaves it at 0 instead of dividing by zero.
	 */
	private void flushDownloadRate(){
		String strTotal = FileUtils.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, strCurr, strTotal));
		int progress = 0;
		if(currFileTotalLength > 0){
			progress = (int)(currFileLength * 100 / currFileTotalLength);
		}
		pbFileDownload.setProgress(progress);
	}
	
	/**
	 * Picks the icon by type; types not listed keep the icon from the previous download. The size
	 * text restarts at 0B of 0B.
	 */
	private void showDownloadView(Attachment.Type type,String fileName){
		vFileDownload.setVisibility(View.VISIBLE);
		if(type == Attachment.Type.DOC){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_doc);
		} else if(type == Attachment.Type.PPT){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_ppt);
		} else if(type == Attachment.Type.XLS){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_xls);
		} else if(type == Attachment.Type.TXT){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_txt);
		} else if(type == Attachment.Type.ZIP){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_rar);
		}
		tvFileDownloadTitle.setText(fileName);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
	}
	
	/**
	 * Resets the size text so the next download starts from zero.
	 */
	private void hideDownloadView(){
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
		vFileDownload.setVisibility(View.GONE);
	}

	/**
	 * Cached child views of one row. The activity fields are set only for DIRECT rows and
	 * tvReferedName only for TRANSMIT rows, so those stay null on the other row type.
	 */
	private static class ContentHolder {		
	    FleafTextView tvWords;
	    private TextView tvTitle;
        public TextView tvClassName;
        public LinearLayout llVoteItems;
        public RadioGroup rgVoteItems;
        public LinearLayout llCard;
        public LinearLayout llAttachments;
        public Button btnRefresh;
        public TextView tvVoteTotalCount;
        public ImageView rivVoicePlay;
        public ImageView rivVoiceAnim;
        public ImageView rivOwenerPhoto;
        public GoogleGallery ggPictures;
        private Button btnCommentCount;
        private View viewComment;
        private Button btnPraise;
        private View viewPraise;
        private ImageView imagePraise;
        private LinearLayout commentPanel;
        public RelativeLayout rlPictureGallery;
		public View rlVoice;
		private ImageView hrImageView;
		private ImageView ivMetal;
		public TextView tvOwenerName;
		public TextView tvPublishDate;
		public TextView tvVoiceLength;
		public TextView tvVoicePlayCount;
		public TextView tvVoteLimit;
		public View vVote;
		public View vVoteButtonBox;
		private TextView loveText;
		public Button btnVote;
		//活动相关信息
		public TextView tvActivityContent;
		public LinearLayout llActivity;
		public TextView tvActivityTitle;
		public ImageView ivActivity;
		public TextView tvVisual;
		public TextView tvReferedName;
		private TextView preview;
		RelationView relationView;
	}
	
	
	/**
	 * Maps the menu index to a type filter: 0 none, 1 essay, 2 share, 3 vote, 4 decoration, 5
	 * activity, 6 class album, 7 me, 8 student, 9 teacher. Other values keep the current type.
	 */
	public void setTweetType(int type){
		isTweetTypeChanged = true;
		// Kept so the code below can tell whether the filter really changed.
		Tweet.TweetType currentType = tweetType;
		switch(type){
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
				tweetType = Tweet.TweetType.ACTIVITY;
				break;
			case 6:
				tweetType = Tweet.TweetType.CLASS_ALBUM;
				break;
			case 7:
				tweetType = Tweet.TweetType.ME;
				break;
			case 8:
				tweetType = Tweet.TweetType.STUDENT;
				break;
			case 9:
				tweetType = Tweet.TweetType.TEACHER;
				break;
		}
		// A real change resets the list's load-more state so older pages can load again for the
		// new type.
		if(tweetType != currentType){
			isTweetTypeChanged = true;
			lvTweets.setLoadingMoreDataState(true);
			lvTweets.setExistMoreData(true);
		}
		
		// Choosing 0 while already unfiltered is not a type change. Any other call keeps the flag
		// true even if the type is the same, e.g. ESSAY then 1 again, so the list is fetched again
		// from scratch.
		if(type == 0 && currentType == null){
			isTweetTypeChanged = false;
		}
		refreshTweetItems(isTweetTypeChanged,false);
		showRefreshView();
	}
	
	/**
	 * 记录已加载的最大帖子id
	 */
	private void initLatestTweetId(){
		// Keeps the largest head id seen, comparing ids as longs: stored "120" with head "118"
		// stays "120". The value goes to the static field and to the 'key_max_tweet_id'
		// preference.
		if(!CollectionUtils.isEmpty(appContext.getTweetItems())){
			String newTweetId = appContext.getTweetItems().get(0).getId();
			if(!StringUtils.isEmpty(newTweetId)){
				if(StringUtils.isEmpty(AppContext.latestTweetId)){
					AppContext.latestTweetId = newTweetId;
				} else {
					// Ids are parsed as numbers, so "99" and "100" compare by value, not as
					// strings.
					AppContext.latestTweetId = String.valueOf(Math.max(Long.parseLong(AppContext.latestTweetId), Long.parseLong(newTweetId)));
				}
			}
			AppContext.getSharedPreferenceUtils().put("key_max_tweet_id", AppContext.latestTweetId);
		}
	}
	
	/**
	 * While the download box is visible the key is consumed and the cancel dialog is shown; false
	 * lets the host handle the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(vFileDownload.getVisibility() == View.VISIBLE){
			dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
			dialogCancelDownload.show();
			return true;
		}
		return false;
	}
	
	/**
	 * Opens the finished file and resets the download state; a missing file or a missing viewer
	 * app only shows a warning.
	 */
	private void onFileDownloadSuccess(FoxMedia file){
		FoxToast.showToast(appContext, appContext.getString(R.string.file_download_success, file.getFileName()), Toast.LENGTH_SHORT);
		try {
			FileUtils.openFile(file.getUri(), getActivity());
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
	 * Cancels through the manager, then deletes both the target file and its ".tmp" partial file,
	 * and resets the state.
	 */
	private void cancelFileDownload(){
		mediaDownloadManager.cancelDownload(0);
		if(currFile != null){
			FileUtils.deleteFile(currFile.getUri());
			FileUtils.deleteFile(currFile.getUri() + ".tmp");
		}
		hideDownloadView();
		dialogCancelDownload.hide();
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
	}
	
	
	/**
	 * Sends a vote only when both a vote id and a selection exist. Otherwise it clears the voting
	 * flag on the pressed row, which its click handler had set, and warns.
	 */
	private void vote(){
		if(!StringUtils.isEmpty(currentVoteId) && !StringUtils.isEmpty(selectedVoteIds)){
			getExecutor().execute(voteRunnable);
		} else {
			if(currentVoteTweetIndex >= 0){
				appContext.getTweetItems().get(currentVoteTweetIndex).setVoting(false);
				syncRefreshTweetView();
			}
			FoxToast.showWarning(getActivity(), R.string.ex_vote_msg_not_found, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Writes the returned vote into the pressed row and into the matching tweet of the square
	 * list, then clears all vote state so the next vote starts fresh.
	 */
	private void onVoteSuccess(Vote vote){
		if(currentVoteTweetIndex >= 0){
			appContext.getTweetItems().get(currentVoteTweetIndex).setVoting(false);
			appContext.getTweetItems().get(currentVoteTweetIndex).setVote(vote);
			syncRefreshTweetView();
			flushCache();
			// Square items are matched by TweetItem equality, so the square list shows the result
			// without reloading.
			if(appContext.getSquareTweetItems().contains(appContext.getTweetItems().get(currentVoteTweetIndex))){
				for(TweetItem item : appContext.getSquareTweetItems()){
					if(item.equals(appContext.getTweetItems().get(currentVoteTweetIndex))){
						item.setVote(vote);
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
	 * Clears the voting flag so the button can be pressed again, and keeps the selection for a
	 * retry.
	 */
	private void onVoteFail(String errorMsg){
		if(currentVoteTweetIndex >= 0){
			appContext.getTweetItems().get(currentVoteTweetIndex).setVoting(false);
			syncRefreshTweetView();
			// Puts back the trailing comma that voteRunnable removed before sending, e.g. "a,b"
			// becomes "a,b," again, so unchecking, which removes "b,", still finds the id. A
			// single-choice "a" becomes "a,", which the next send strips.
			selectedVoteIds += ",";
			FoxToast.showWarning(getActivity(), errorMsg, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Runs on the app executor and strips the trailing comma from the shared selection in place:
	 * "a,b," is sent as "a,b". The result or the error text goes to the handler.
	 */
	private Runnable voteRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(selectedVoteIds.endsWith(","))
				selectedVoteIds = selectedVoteIds.substring(0, selectedVoteIds.length() - 1);
			try {
				Vote vote = tweetService.vote(appContext.getHost().getId(), currentVoteId, selectedVoteIds,getActivity());
				Message msg = new Message();
				msg.obj = vote;
				msg.what = R.id.VIEW_STATE_VOTE_SUCCESS;
				tweetHandler.sendMessage(msg);
			} catch (TweetException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = R.id.VIEW_STATE_VOTE_FAIL;
				tweetHandler.sendMessage(msg);
			} catch (HttpException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = R.id.VIEW_STATE_VOTE_FAIL;
				tweetHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Holds the fragment weakly so queued messages do not keep it alive. Every message first hides
	 * the load-fail and net-error views, then changes the shared list and the views on the main
	 * thread.
	 */
	private static class MyHandler extends Handler{
		WeakReference<TweetView> reference;
		public MyHandler(TweetView activity){
			reference = new WeakReference<TweetView>(activity);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Null once the fragment has been collected; the message is then dropped.
			TweetView activity = reference.get();
			if(activity!=null){
	            activity.hideLoadFail();
	            activity.hideHttpErrPage();
				switch(msg.what){
					// Timer tick: moves to pagerCurrentPage, which onPageSelected keeps one page
					// ahead of the shown one; with a single ad nothing moves.
					case R.id.VIEW_STATE_TWEETS_PAGER:
	                    if(!CollectionUtils.isEmpty(activity.ads) && activity.ads.size() > 1)
	                        activity.adPicture.setCurrentItem(activity.pagerCurrentPage);
						break;
					case R.id.VIEW_STATE_TWEETS_ERROR: // ui操作异常时执行的操作
					{
						String errorMsg = (String)msg.obj;
						activity.showErrorMessage(errorMsg);
						break;
					}
					case R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS: // 数据加载完成需要更新ui
					{
						List<TweetItem> list = (List<TweetItem>)msg.obj;
						if(!CollectionUtils.isEmpty(list)){
							activity.appContext.getTweetItems().addAll(list);
						}
						activity.showTweetView();
						break;
					}
					case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS: // 下拉刷新时成功返回数据
					{
						// arg1 = 1 comes from a type change or a large backlog; the list is
						// cleared before the new tweets go in.
						if(msg.arg1 == 1)
							AppContext.getInstance().getTweetItems().clear();
						List<TweetItem> tempTweetItems = (List<TweetItem>) msg.obj;
						// Tweets are put at the head only when at least one of them is missing; an
						// empty batch or one made only of known tweets adds nothing.
						if (!AppContext.getInstance().getTweetItems().containsAll(tempTweetItems)) {
                            List<TweetItem> items = AppContext.getInstance().getTweetItems();
                            items.addAll(0, tempTweetItems);
                        }
						// refreshTweetDatas is the left operand, so pending updates are always
						// merged; the cache is written when that merge found updates or the
						// refresh asked for it.
						if(activity.refreshTweetDatas() ||msg.arg2 == 1){ //刷新缓存
							activity.flushCache();
						}
						activity.onTweetsRefreshedSuccess();
						// Applies the small-list rule described on LIMIT.
						if(AppContext.getInstance().getTweetItems().size() < LIMIT){
							activity.removeAllFooterView();
							activity.lvTweets.setExistMoreData(true);
						}
						break;
					}
					// The refresh found nothing new and had no pending updates: the pull-down
					// state ends and the feed notice resets, with no redraw.
					case R.id.VIEW_STATE_TWEETS_REFRESH_COMPLETE: // 下拉刷新没有获取到数据，下拉刷新动作完成
						activity.hideRefreshView();
						activity.lvTweets.refreshingDataComplete();
						activity.sendRefreshedAction();
						break;
					// A failed load-more only rechecks the footer; the error text arrives as its
					// own message through sendErrorMessage.
					case R.id.VIEW_STATE_TWEETS_LOAD_FAILED:
						activity.showTweetView();
						break;
					// No new tweets but pending updates: merge them, write the cache if any were
					// found, and finish like a normal refresh.
					case R.id.VIEW_STATE_NEED_UPDATE:
						if(activity.refreshTweetDatas()) {
							activity.flushCache();
						}
						activity.onTweetsRefreshedSuccess();
						break;
					// Both calls come from the list itself; the server returned an empty page.
					case R.id.VIEW_STATE_TWEETS_NO_MORE:
						activity.lvTweets.noMoreDataToBeLoaded();
						activity.lvTweets.setExistMoreData(true);
						break;
					case R.id.VIEW_STATE_NO_NEW_TWEETS:
						activity.onTweetsRefreshedSuccess();
						break;
					case R.id.VIEW_STATE_TWEETS_LOAD_CHCHE_SUCCESS:
						activity.showTweetView();
						break;
					// A full-page error only when there is nothing to show; otherwise the cached
					// list stays and a toast is shown.
					case R.id.SHOW_NET_ERROR_PAGE:
					    if(AppContext.getInstance().getTweetItems().size() == 0)
					        activity.showNetErrPage();
					    else {
							String errorMsg = (String)msg.obj;
							activity.showErrorMessage(errorMsg);
						}
						break;
					// Sent only after a type change returned no tweets, so the load-fail view
					// stays visible until the next message hides it.
					case R.id.VIEW_STATE_TWEETS_REFRESH_FAILED:
					    activity.hideRefreshView();
						activity.showLoadFail();
						activity.removeAllFooterView();
						
						// 先清空帖子列表再刷新，避免切换类型后帖子重复显示
						AppContext.getInstance().getTweetItems().clear();
						activity.syncRefreshTweetView();
						
						break;
					case R.id.VIEW_STATE_PRAISE_SUCCESS: // 点赞成功
					{
						TweetItem item = (TweetItem) msg.obj;
						activity.onTweetPraisedSuccessful(item, msg.arg1);
						break;
					}
					// Marks the tweet as expanded and redraws; a null tweet is ignored.
					case R.id.VIEW_STATE_LOAD_TWEET_COMMENTS_SUCCESS:
					{
						TweetItem _item = (TweetItem) msg.obj;
						if (_item != null) {
							_item.setExpanded(true);
							activity.adtTweets.notifyDataSetChanged();
						}
						break;
					}
					case R.id.VIEW_STATE_DELETE_SUCCESS: // 删除成功
						activity.onTweetDeletedSuccessful((TweetItem) msg.obj);
						break;
					case R.id.VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
					{
						FoxMedia file = (FoxMedia)msg.obj;
						activity.onFileDownloadSuccess(file);
						break;
					}
					// Plays only when the finished clip belongs to the active tweet's voice,
					// compared by URL, so a late download for another row does not start playback.
					case R.id.VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
					{
					    FoxAudio audio = (FoxAudio) msg.obj;
					    if (audio != null && activity.activeTweetItem != null && activity.activeTweetItem.getVoice() != null
					            && activity.activeTweetItem.getVoice().getUrl().equals(audio.getUrl())) {
					        activity.playAudio();
                        }
						break;
					}
					// Sent by the save listener after each saved chunk.
					case R.id.VIEW_STATE_FILE_FLUSH_RATE:
						activity.flushDownloadRate();
						break;
					case R.id.VIEW_STATE_VOTE_SUCCESS:
					{
						Vote vote = (Vote)msg.obj;
						activity.onVoteSuccess(vote);
						break;
					}	
					case R.id.VIEW_STATE_VOTE_FAIL:
					{
						String errorMsg = (String)msg.obj;
						activity.onVoteFail(errorMsg);
						break;
					}
					case R.id.VIEW_TWEETS_REFRESH_TOP:
					    activity.lvTweets.setSelection(0);
					  break;
				}
			}
		}
	}
	
	private void showLoadFail() {
		loadFailView.setVisibility(View.VISIBLE);
	}

	private void hideLoadFail() {
	    if(loadFailView.getVisibility() == View.VISIBLE)
	        loadFailView.setVisibility(View.GONE);
	}
	
	/**
	 * The player is app-wide and shared with other views; this fragment's callbacks are bound to
	 * it in setUserVisibleHint.
	 */
	private FleafMediaPlayer<TweetItem> getMediaPlayerInstance() {
        return AppContext.getInstance().getOpenMediaPlayer();
    }
	
	/**
	 * Loaded on first praise and reused afterwards.
	 */
	private Animation praiseAnim;
	private PauseOnScrollListener scrollListener;
	/**
	 * Current ad list; null after the ad header is closed.
	 */
	private List<Advertisement> ads;
	/*-----------广告调用--------------*/
	private View adLay;
	private View adContiner;
	private ViewPager adPicture;
	private ImageView adClose;
	private LinearLayout llDots;
	// 广告图片
	private List<View> imageViews;
	// 广告切换定时器
	Timer timer = new Timer(); 
	/**
	 * The ad pager has Integer.MAX_VALUE pages and page p shows ad p % n. Starting in the middle
	 * leaves room in both directions; with three ads the start 1073741823 is divisible by 3, so
	 * the first ad is shown.
	 */
	private int pagerCurrentPage = Integer.MAX_VALUE / 2;
	private View sendviewContiner;
	private ImageView userFace;
	private TextView userName;
	private TextView sendTips;
	/**
	 * True while a vote refresh task is in flight; cleared by both task callbacks.
	 */
	private boolean isRefreshVote = false;
	
	private View.OnClickListener onAdClosedListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A cancelled java.util.Timer cannot schedule new tasks, so after the ad is closed the
			// carousel stays stopped until an ad list arrives again and brings a new Timer.
			if (timer != null) {
				timer.cancel();
			}
			ads = null;
			imageViews.clear();
			imageViews = null;
			lvTweets.removeHeaderView(adLay);
			// One header fewer, so row positions shift by one for the index-to-row mapping.
			headerCount = 3;
		}
	};
	
	/**
	 * Shows the top bar once the first visible row is past the eighth, and forwards the scroll
	 * events to the list.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {  
	        // Only the idle state is forwarded to the list.
	        case SCROLL_STATE_IDLE:
	        	lvTweets.onScrollStateChanged(view, scrollState);
	            break;  
	        }
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(firstVisibleItem > 8){
				topBar.setVisibility(View.VISIBLE);
			}else{
				topBar.setVisibility(View.GONE);
			}
			// Forwarded on every scroll, after the top bar is updated.
			lvTweets.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

	
	};
	
	/**
	 * Lazily loaded praise animation shared by all rows.
	 */
	private Animation getPraiseAnimtion(){
		if (praiseAnim == null) {
			praiseAnim = AnimationUtils.loadAnimation(appContext, R.anim.applaud_anim);
		}
		return praiseAnim;
	}
	
	private View  tweetSendView;
	
	private RadioGroup rg;
	private View relateMeView;
	private View linLayout;
	private ImageView relateMePhoto1,relateMePhoto2,relateMePhoto3;
	private TextView numberTv;
	
	/**
	 * Broadcasts AT_HAS_NO before opening the related screen. This fragment's receiver registers
	 * that action but takes no action on it.
	 */
	private View.OnClickListener mRelateListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			//发送广播
			Intent intent = new Intent("cn.com.belterix.Message.AT_HAS_NO");
			getActivity().sendBroadcast(intent);
			Intent intent2 = new Intent();
			intent2.setClass(getActivity(), RelatedMeActivity.class);
			startActivity(intent2);
		}
	};
	
	/**
	 * Lists of one or two ids show that many thumbnails; the else branch shows all three and loads
	 * the first three ids. Every avatar is loaded with the role "teacher".
	 */
	private void LoadPic(List<Long> list){
		if(list.size() == 1){
			relateMePhoto1.setVisibility(View.VISIBLE);
			relateMePhoto2.setVisibility(View.GONE);
			relateMePhoto3.setVisibility(View.GONE);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost(), String.valueOf(list.get(0))), 
					String.valueOf(list.get(0)), "teacher", relateMePhoto1);
		} else if(list.size() == 2){
			relateMePhoto1.setVisibility(View.VISIBLE);
			relateMePhoto2.setVisibility(View.VISIBLE);
			relateMePhoto3.setVisibility(View.GONE);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost(), String.valueOf(list.get(0))), 
					String.valueOf(list.get(0)), "teacher", relateMePhoto1);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost(), String.valueOf(list.get(1))), 
					String.valueOf(list.get(1)), "teacher", relateMePhoto2);
		} else {
			relateMePhoto1.setVisibility(View.VISIBLE);
			relateMePhoto2.setVisibility(View.VISIBLE);
			relateMePhoto3.setVisibility(View.VISIBLE);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost(), String.valueOf(list.get(0))), 
					String.valueOf(list.get(0)), "teacher", relateMePhoto1);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost(), String.valueOf(list.get(1))), 
					String.valueOf(list.get(1)), "teacher", relateMePhoto2);
			bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost(), String.valueOf(list.get(2))), 
					String.valueOf(list.get(2)), "teacher", relateMePhoto3);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.e("tweetView onresume");
		if(appContext == null){
			appContext = (AppContext)getActivity().getApplication();
		}
		
		// Without the rights checked in isAuth the feed is hidden and the join layout shown.
		// Parents only get a text; other roles get a join-by-code link, and teachers also a create
		// link when the 'key_createClass' preference is true.
		if(!isAuth()){
			tweetLayout.setVisibility(View.GONE);
			addLayout.setVisibility(View.VISIBLE);
			if(appContext.getHost().isParent()){
				addTextView.setText(R.string.child_no_classid);
				addTtitle.setText("");
			}else{
				addTtitle.setText(R.string.no_class_id_warning);
				addTextView.setText(Html.fromHtml("<u>"+getString(R.string.join_code_title)+"</u>"));
				addTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), JoinClassByCodeActivity.class);
						startActivity(intent);
					}
				});
				if(appContext.getHost().isTeacher()){
					// The preference defaults to false, so the create link stays hidden unless it
					// was stored as true.
					if(AppContext.getSharedPreferenceUtils().getBoolean("key_createClass",false)){
						createTextView.setVisibility(View.VISIBLE);
						createTextView.setText(Html.fromHtml("<u>"+getString(R.string.create_class_title)+"</u>"));
						createTextView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(getActivity(), ClassCreateActivity.class);
								startActivity(intent);
							}
						});
					}
				}
			}
		}else{
			addLayout.setVisibility(View.GONE);
			tweetLayout.setVisibility(View.VISIBLE);
		}
		
		// Redraws on every resume because other screens may have changed the shared list.
		syncRefreshTweetView(); // 刷新数据
		initLatestTweetId();
		StatService.trackBeginPage(appContext, getString(R.string.widget_footer_tweet));
		// Created once, on the first resume; the gallery picture clicks in the adapter go through
		// it.
		if (mListener == null) mListener = new OnTweetActionAdapter(getActivity());
	}
	
    /**
     * Ends the page tracking that onResume began, under the same page name.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtils.e("tweetView onPause");
        StatService.trackEndPage(appContext, getString(R.string.widget_footer_tweet));
    }
	/**
	 * Recycles the bitmap, unregisters the receiver registered in onCreateView, empties the shared
	 * list and drops all queued messages and posted runnables, so no handler callback runs after
	 * destruction.
	 */
	@Override
	public void onDestroy() {
	    if(bmpErrorBitmap != null && !bmpErrorBitmap.isRecycled()){
            bmpErrorBitmap.recycle();
            bmpErrorBitmap = null;
        }
        getActivity().unregisterReceiver(broadcastReceiver);
        appContext.getTweetItems().clear();
        tweetHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		LogUtils.e("tweetView onDestroy");
	}
	/**
	 * Created when the fragment is constructed, so it already exists when onCreate sets the
	 * download listener.
	 */
	private MyHandler tweetHandler = new MyHandler(this);
	
    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }
    
    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }
    
	/**
	 * Reads appContext.getTweetItems() directly, so every change to that list must be followed by
	 * a redraw on the main thread. Tweets with a referred tweet use the repost layout and the rest
	 * the plain one, which keeps a recycled row's holder fields matching its layout.
	 */
	public class TweetAdapter extends BaseAdapter {
        /**
         * Number of comments shown under a tweet; the rest are counted in the preview line.
         */
        private final int COMMENT_SIZE = 3;
		private static final int DIRECT = 0;
		private static final int TRANSMIT = 1;
		private Drawable paiseLikedImage;
		private Drawable paiseImage;
		
		public TweetAdapter(){
			paiseLikedImage = appContext.getResources().getDrawable(R.drawable.ic_praise_p);
			paiseImage = appContext.getResources().getDrawable(R.drawable.ic_praise_n);
		}
		
		@Override
		public int getCount() {
			return appContext.getTweetItems().size();
		}

		@Override
		public Object getItem(int position) {
			return appContext.getTweetItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so ids change when tweets are inserted or removed.
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			TweetItem item = appContext.getTweetItems().get(position);
			return item.getReferedTweet() != null? TRANSMIT : DIRECT;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		/**
		 * The type decides the layout here and again below, where the holder fields specific to
		 * each type are looked up.
		 */
		@SuppressLint("NewApi")
        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContentHolder holder;
			if (convertView == null) {
			    if(getItemViewType(position) == DIRECT){
			        convertView = getActivity().getLayoutInflater().inflate(R.layout.item_ring, null);
			    } else if(getItemViewType(position) == TRANSMIT){
			        convertView = getActivity().getLayoutInflater().inflate(R.layout.item_ring_transmit, null);
			    }
			    holder = new ContentHolder();
				holder.btnCommentCount = (Button) convertView.findViewById(R.id.item_tweet_comment_count);
				holder.viewComment = convertView.findViewById(R.id.item_tweet_comment_layout);
				holder.btnPraise = (Button) convertView.findViewById(R.id.item_tweet_praise);
				holder.imagePraise = (ImageView) convertView.findViewById(R.id.item_tweet_praise_icon);
				holder.viewPraise = convertView.findViewById(R.id.item_tweet_praise_lay);
				holder.loveText = (TextView) convertView.findViewById(R.id.love_text);
				holder.hrImageView = (ImageView) convertView.findViewById(R.id.comment_and_love_hr);
              	holder.ggPictures = (GoogleGallery) convertView.findViewById(R.id.item_tweet_pictures);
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
				holder.relationView = (RelationView) convertView.findViewById(R.id.relation_view);
				holder.tvPublishDate = (TextView) convertView.findViewById(R.id.item_tweet_publish_date);
				holder.tvVisual = (TextView) convertView.findViewById(R.id.item_tweet_publish_visual);
				holder.tvVoiceLength = (TextView) convertView.findViewById(R.id.item_tweet_voice_length);
				holder.tvVoicePlayCount = (TextView) convertView.findViewById(R.id.item_tweet_voice_play_count);
				holder.tvWords = (FleafTextView) convertView.findViewById(R.id.item_tweet_words);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.item_tweet_title);
				holder.tvClassName = (TextView) convertView.findViewById(R.id.class_name);
				if(getItemViewType(position) == TRANSMIT)
					holder.tvReferedName = (TextView) convertView.findViewById(R.id.item_tweet_transmit_username);
				else if(getItemViewType(position) == DIRECT){
					holder.llActivity = (LinearLayout) convertView.findViewById(R.id.item_tweet_activity);
					holder.ivActivity = (ImageView) convertView.findViewById(R.id.iv_activity);
					holder.tvActivityTitle = (TextView) convertView.findViewById(R.id.tv_activity_title);
					holder.tvActivityContent = (TextView) convertView.findViewById(R.id.tv_activity_content);
				}	
				holder.vVote = convertView.findViewById(R.id.item_tweet_vote);
				holder.llVoteItems = (LinearLayout) convertView.findViewById(R.id.item_tweet_vote_items);
				holder.rgVoteItems = (RadioGroup) convertView.findViewById(R.id.item_tweet_vote_radio_buttons);
				holder.tvVoteTotalCount = (TextView) convertView.findViewById(R.id.item_tweet_vote_total_count);
				holder.vVoteButtonBox = convertView.findViewById(R.id.item_tweet_vote_button_box);
				holder.tvVoteLimit = (TextView) convertView.findViewById(R.id.item_tweet_vote_limit);
				holder.btnVote = (Button) convertView.findViewById(R.id.item_tweet_vote_button);
				holder.btnRefresh = (Button) convertView.findViewById(R.id.item_tweet_vote_refresh);
				holder.preview = (TextView) convertView.findViewById(R.id.preview);
				
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}
			
			// Opens the detail view by position and records it as the operated row. Ignored while
			// the long-press menu is showing, because an unconsumed long press can still be
			// followed by a click.
			View.OnClickListener clickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!dialogOperater.isShowing()){
						UIUtils.toTweetDetailView(position, null, ViewType.MAIN, getActivity());
						operateTweetItemIndex = position;
					}
				}
			}; 
			if(getItemViewType(position) == TRANSMIT)
				holder.tvReferedName.setOnClickListener(clickListener);
			// Final so the listeners created below keep the tweet this row was bound to.
			final TweetItem tweetItem = appContext.getTweetItems().get(position);
							
			// The activity card exists only in the DIRECT layout.
			if(getItemViewType(position) == DIRECT && Tweet.TweetType.ACTIVITY == tweetItem.getTweetType()){
				holder.llActivity.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// The activity JSON is parsed only when it is valid JSON; otherwise
							// the click does nothing.
							if(StringUtils.isJson(tweetItem.getActivityJson())){
								Gson gson = new Gson();
								ClassActivity classActivity = gson.fromJson(tweetItem.getActivityJson(), new TypeToken<ClassActivity>(){}.getType());
								Intent intent = new Intent(getActivity(), ActivityCommentsActivity.class);
					        	intent.putExtra("activity_bean", classActivity.toActivityListItemBean());
					        	startActivity(intent);
							}
					}
				});
				if (!CollectionUtils.isEmpty(tweetItem.getThumbPictures())) {
	                setCacheImage(holder.ivActivity, tweetItem.getThumbPictures().get(0), true);
	            } else {
	            	holder.ivActivity.setImageResource(R.drawable.activity_no_picture_thumb);
	            }
				holder.tvActivityTitle.setText(tweetItem.getTitle());
				holder.tvActivityContent.setText(tweetItem.getWords());
				holder.llActivity.setVisibility(View.VISIBLE);
			}else{
				// Null on repost rows, which have no activity card.
				if(null!=holder.llActivity)
				holder.llActivity.setVisibility(View.GONE);
			}
			// The title is hidden by default; a vote title, a medal or a class-album title turns
			// it on further down.
			holder.tvTitle.setVisibility(View.GONE);
			holder.tvOwenerName.setText(tweetItem.getOwenerName() + " ");
			final Vote vote = tweetItem.getVote();
			
			
			
			
			holder.relationView.attachRelation(tweetItem);
			
			holder.rivOwenerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
			bitmapManager.loadAvatarBitmap(appContext, tweetItem.getPhoto().getUrl(), 
					tweetItem.getPhoto().getId(), tweetItem.getRole(), holder.rivOwenerPhoto);
			
		  holder.rivOwenerPhoto.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) { 
                	UIhelper.toSinature(getActivity(), tweetItem.getUid(), tweetItem.getRole(),tweetItem.getOwenerName());
                }
		  });
			// Long press copies the text through a popup; a plain click opens the detail view.
			holder.tvWords.setOnLongClickListener(copyLongClickListener);
			holder.tvWords.setOnClickListener(clickListener);
			// Activity tweets show their title in a fixed format instead of the text.
			if(Tweet.TweetType.ACTIVITY == tweetItem.getTweetType()){
				holder.tvWords.setMText(String.format(getString(R.string.view_tweet_activity_title), tweetItem.getTitle()));
				holder.tvWords.setVisibility(View.VISIBLE);
			}else if(StringUtils.isEmpty(tweetItem.getWords())){
				holder.tvWords.setVisibility(View.GONE);
				holder.tvWords.setOnClickListener(null);
			}else{
				// Cut-off text gets a coloured 'more' marker after the ellipsis.
				if(!tweetItem.isMore()){
					imageSpanUtils.setImgTextView(holder.tvWords, tweetItem.getWords());
				}else{
					imageSpanUtils.setImgTextView(holder.tvWords, tweetItem.getWords()+"...<font color=\"#0088cc\">"+getString(R.string.more)+"</font>");
				}
				holder.tvWords.setVisibility(View.VISIBLE);
			}
			// Records whether the vote title is shown so that the medal branch does not hide it.
			boolean titleVis = false;
			if(vote != null && !StringUtils.isEmpty(vote.getTitle())){
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.tvTitle.setText(vote.getTitle());
				titleVis = true;
			}else{
				holder.tvTitle.setVisibility(View.GONE);
			}
			String dateStr = DateUtils.getDateToStr(tweetItem.getCreateDate().getTime());
			FoxBitmap metal = tweetItem.getMetal();
			// A medal shows its icon and replaces the title text with the medal label.
			if(metal != null && !StringUtils.isEmpty(metal.getUrl())){
				holder.ivMetal.setVisibility(View.VISIBLE);
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.tvTitle.setText(R.string.item_tweet_get_medal);
				bitmapManager.loadBitmap(metal.getUrl(), Constants.buildMetalPath(), 
						metal.getId(), holder.ivMetal);
			} else {
				if(!titleVis)
					holder.tvTitle.setVisibility(View.GONE);
				holder.ivMetal.setVisibility(View.GONE);
			}
			holder.tvPublishDate.setText(dateStr);
			
			// Without pictures, an emotion id between 51 and 59 shows one built-in emotion image
			// in the first gallery slot: id 53 shows EMOTIONS_NORMAL[2].
			if (CollectionUtils.isEmpty(tweetItem.getThumbPictures())) {
				holder.rlPictureGallery.setVisibility(View.GONE);
				if(tweetItem.getEmotionId() >= 51 && tweetItem.getEmotionId() <= 59){
					holder.rlPictureGallery.setVisibility(View.VISIBLE);
					holder.ggPictures.setVisibility(View.VISIBLE);
					for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
				        ImageView view = (ImageView) holder.ggPictures.getChildAt(i);
				        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				        if(i == 0){
				        	view.setVisibility(View.VISIBLE);
				        	view.setImageResource(EmotionUtils.EMOTIONS_NORMAL[tweetItem.getEmotionId() - 51]);
				        	view.setOnClickListener(null);
				        } else {
				        	view.setVisibility(View.GONE);
				        }
				    }
				}
			} else {
				// Activity tweets keep their picture in the card, so the gallery is hidden.
				if(Tweet.TweetType.ACTIVITY == tweetItem.getTweetType()){
					holder.rlPictureGallery.setVisibility(View.GONE);
				}else{
				holder.rlPictureGallery.setVisibility(View.VISIBLE);
			    for (int i = 0; i < holder.ggPictures.getChildCount(); i++) {
			        ImageView view = (ImageView) holder.ggPictures.getChildAt(i);
			        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			        
			        /* Onclick pictures */
			        final int pictureIndex = i;
			        view.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            mListener.onGalleryItemClicked(pictureIndex, tweetItem);
                        }
                    });
			          
		            // A single picture is loaded at full size through getPictures(); several
		            // pictures load thumbnails into as many slots, and the other slots are hidden.
		            if (tweetItem.getThumbPictures().size() == 1) {
		                if(i == 0){
		                    view.setVisibility(View.VISIBLE);
		                    setCacheImage(view,tweetItem.getPictures().get(0),false);
		                } else {
		                    view.setVisibility(View.GONE);
		                }
		            } else {
		                if (i < tweetItem.getThumbPictures().size()) {
		                    view.setVisibility(View.VISIBLE);
		                    setCacheImage(view,tweetItem.getThumbPictures().get(i),true);
		                } else {
		                    view.setVisibility(View.GONE);
		                }
		            }
		          }
			    }
			}
			
			// The counts are set on every bind because rows are recycled.
			holder.btnPraise.setText(tweetItem.getPraiseCount() + "");// 设置赞文本
			if (tweetItem.isLove()) {
				holder.imagePraise.setImageDrawable(paiseLikedImage);
			} else {
				holder.imagePraise.setImageDrawable(paiseImage);
			}
			// Praise needs the rights checked in isAuth; otherwise the join-class dialog appears.
			holder.viewPraise.setOnClickListener(new View.OnClickListener() {// 赞
				
				@Override
				public void onClick(View v) {
					if(isAuth())
						praise(tweetItem,position);
					else
						UIhelper.showJoinClassDialog(getActivity(), null);
				}
			});
            // The comment rows are rebuilt on every bind because the panel may hold views from a
            // recycled row.
            holder.commentPanel.removeAllViews();
            holder.preview.setVisibility(View.GONE);
            if (CollectionUtils.isEmpty(tweetItem.getTweetCommentItems())) {
                holder.commentPanel.setVisibility(View.GONE);
            } else {
                holder.commentPanel.setVisibility(View.VISIBLE);
                // 最多显示三条
                int commentSize = tweetItem.getCommentsCount();
                // Example: a count of 7 with 5 held items shows the "all 7" preview and 3 rows,
                // min(min(7, 3), 5); a count of 2 with 4 held items shows 2 rows and no preview.
                if (commentSize > COMMENT_SIZE) {
                    holder.preview.setVisibility(View.VISIBLE);
                    holder.preview.setText(getString(R.string.format_review_all_comment, commentSize));
                }
                commentSize = Math.min(Math.min(commentSize, COMMENT_SIZE), tweetItem.getTweetCommentItems().size());
                for (int j = 0; j < commentSize; j++) {
                    FleafTextView childText = (FleafTextView) View.inflate(getActivity(),R.layout.commen_text, null);
                    holder.commentPanel.addView(childText);
                    final TweetCommentItem item = tweetItem.getTweetCommentItems().get(j);
                    String content = item.getContent();
                    // Voice comments are shown as a fixed placeholder text.
                    if (item.getVoice() != null) {
                        content = getString(R.string.view_conversation_content_voice);
                    }
                    // No reply listener on the host's own comments, so nobody replies to
                    // themselves.
                    if(!appContext.getHost().getId().equals(item.getPhoto().getId())){//防止回复自己
                    	childText.setOnClickListener(new ReplyOnclickListener(item,tweetItem));
                    }
                    String text ;
                    // A reply shows both names; a plain comment shows the publisher only.
                    if (!StringUtils.isEmpty(item.getReplyName())) {
                        text = getString(R.string.item_tweet_comment_reply_content_user,item.getPublisherName(), item.getReplyName(), content);                        
                    } else {
                         text = getString(R.string.item_tweet_content, item.getPublisherName(), content);
                    }
                    imageSpanUtils.setImgTextView(childText, text);
                }
            }
            
            // The like text comes from appContext.getPraiseString; showPraiseAnimation builds its
            // own version when a praise succeeds.
            if (!CollectionUtils.isEmpty(tweetItem.getLikeUsers())) {
            	holder.loveText.setVisibility(View.VISIBLE);
                String loves = appContext.getPraiseString(tweetItem);
                holder.loveText.setText(loves);
            } else {
                holder.loveText.setVisibility(View.GONE);
            }
			holder.btnCommentCount.setText(tweetItem.getCommentsCount() + "");
			// 评论
			holder.viewComment.setOnClickListener(new View.OnClickListener() {
				
				// A tap on the comment button starts a top-level comment, so any remembered reply
				// target is cleared.
				@Override
				public void onClick(View v) {
					activeTweetItem = tweetItem;
					parentComment = null;
					doComment(false);
				}
			});
			// 语音
			if (tweetItem.getVoice() != null) {
				// The voice icons follow the tweet's MediaState, which the player callbacks keep
				// up to date.
				holder.rlVoice.setVisibility(View.VISIBLE);
				holder.tvVoicePlayCount.setText(getActivity().getString(R.string.item_tweet_voice_play_count, tweetItem.getVoicePlayCount()));
				String voiceLengthStr = DateUtils.formatTimeLong(tweetItem.getVoice().getLength(), Calendar.MINUTE);
				holder.tvVoiceLength.setText(voiceLengthStr);

				holder.rivVoicePlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activeTweetItem = tweetItem;
						// Taps are ignored while the clip is still preparing.
						if(activeTweetItem.getVoiceState() != MediaState.PREPARING)
							playAudio();
					}
				});
				// READY resets the wave animation to its first frame; PREPARING spins the loading
				// icon; PLAYING shows pause and runs the wave; PAUSED stops it where it is.
				if (tweetItem.getVoiceState() == MediaState.READY) {
					holder.rivVoicePlay.setImageResource(R.drawable.ic_tweet_voice_play);
					AnimationDrawable animVoicePlay = tweetItem.getVoicePlayAnimation(getActivity(), holder.rivVoiceAnim);
					animVoicePlay.stop();
					animVoicePlay.selectDrawable(0);
				} else if (tweetItem.getVoiceState() == MediaState.PREPARING) {
					holder.rivVoicePlay.setImageResource(R.drawable.icon_media_loading_round_black);
				    Animation animLoading = tweetItem.getAnimCircle(getActivity());
				    holder.rivVoicePlay.startAnimation(animLoading);
		        } else if (tweetItem.getVoiceState() == MediaState.PLAYING) {
					holder.rivVoicePlay.clearAnimation();
					holder.rivVoicePlay.setImageResource(R.drawable.ic_tweet_voice_pause);
					tweetItem.getVoicePlayAnimation(getActivity(), holder.rivVoiceAnim).start();
				} else if (tweetItem.getVoiceState() == MediaState.PAUSED) {
					holder.rivVoicePlay.setImageResource(R.drawable.ic_tweet_voice_play);
					tweetItem.getVoicePlayAnimation(getActivity(), holder.rivVoiceAnim).stop();
				}
			} else {
				holder.rlVoice.setVisibility(View.GONE);
			}
			
			
			
			// 附件
			List<Attachment> attachments = tweetItem.getAttachments();
			// Attachment rows are rebuilt on each bind; the last one gets no bottom margin.
			if(!CollectionUtils.isEmpty(attachments)){
				holder.llAttachments.setVisibility(View.VISIBLE);
				holder.llAttachments.removeAllViews();
				for(int i = 0; i < attachments.size(); i ++){
					boolean isLast = (i == attachments.size() - 1);
					holder.llAttachments.addView(createAttachmentView(attachments.get(i), isLast));
				}
			}else{
				holder.llAttachments.setVisibility(View.GONE);
			}
			
			// 转发的原帖
			if(tweetItem.getReferedTweet()!=null){
			  // Shown in order of priority: getNone in black, else the original text with its
			  // coloured owner name, else the owner name alone. Only the text case offers copy on
			  // long press.
			  if(!StringUtils.isEmpty(tweetItem.getReferedTweet().getNone())){
			      holder.tvReferedName.setText(tweetItem.getReferedTweet().getNone());
	              holder.tvReferedName.setTextColor(Color.BLACK);
              }else if(!StringUtils.isEmpty(tweetItem.getReferedTweet().getWords())){
                  // Cut-off text gets the same coloured 'more' marker as the tweet's own text.
                  if(!tweetItem.getReferedTweet().isMore()){
                      imageSpanUtils.setImgTextView(holder.tvReferedName, "<font color=\"#336633\">"+tweetItem.getReferedTweet().getOwenerName()+"</font>: <font color=\"#000\">"+tweetItem.getReferedTweet().getWords()+"</font>");
                  }else{
                      imageSpanUtils.setImgTextView(holder.tvReferedName, "<font color=\"#336633\">"+tweetItem.getReferedTweet().getOwenerName()+"</font>: "+tweetItem.getReferedTweet().getWords()+"...<font color=\"#0088cc\">"+getString(R.string.more)+"</font>");
                  }
                  holder.tvReferedName.setOnLongClickListener(copyLongClickListener);
              }else{
                  holder.tvReferedName.setOnLongClickListener(null);
                  holder.tvReferedName.setText(tweetItem.getReferedTweet().getOwenerName());
                  holder.tvReferedName.setTextColor(getResources().getColor(R.color.item_tweet_name_color));
              }
            }
			// 投票
			if(vote != null && !CollectionUtils.isEmpty(vote.getAnswerList())){
				// Results mode shows bars and a refresh button. Otherwise type 0 shows radio
				// buttons with a limit of 1, and type 1 shows checkboxes with the answer limit,
				// where -1 shows no limit text.
				holder.vVote.setVisibility(View.VISIBLE);
				if(vote.isShowResult()){
					holder.vVoteButtonBox.setVisibility(View.GONE);
					holder.tvVoteTotalCount.setVisibility(View.VISIBLE);
					holder.btnRefresh.setVisibility(View.VISIBLE);
					holder.rgVoteItems.setVisibility(View.GONE);
					holder.llVoteItems.setVisibility(View.VISIBLE);
					holder.btnVote.setOnClickListener(null);
					holder.llVoteItems.removeAllViews();
					for(Vote.VoteItem voteItem : vote.getAnswerList()){
						View voteItemView = createVoteItemView(vote.getId(), voteItem.getId(), voteItem.getTitle(),
								voteItem.getCount(), vote.getCount(), vote.isShowResult(),false);
						if(voteItemView != null)
							holder.llVoteItems.addView(voteItemView);
					}
					holder.btnRefresh.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Remembers the tweet under its vote id, so the task listener can put
							// the refreshed vote back into it.
							tweetItemMap.put(tweetItem.getVote().getId(), tweetItem);
							createTask(tweetItem.getVote().getId());
						}
					});
					holder.tvVoteTotalCount.setText(getString(R.string.item_tweet_vote_total_count, vote.getCount()));
				} else {
					if(vote.getType() == 0){ // 单选
						holder.vVoteButtonBox.setVisibility(View.VISIBLE);
						holder.tvVoteTotalCount.setVisibility(View.GONE);
						holder.btnRefresh.setVisibility(View.GONE);
						holder.llVoteItems.setVisibility(View.GONE);
						holder.rgVoteItems.setVisibility(View.VISIBLE);
						holder.tvVoteLimit.setText(getString(R.string.item_tweet_vote_limit, 1));
						holder.rgVoteItems.removeAllViews();
						
						for(Vote.VoteItem voteItem : vote.getAnswerList()){
							View voteItemView = createVoteItemView(vote.getId(), voteItem.getId(), voteItem.getTitle(),
									voteItem.getCount(), vote.getCount(), vote.isShowResult(),false);
							if(voteItemView != null)
								holder.rgVoteItems.addView(voteItemView);
						}
						// While a vote is being sent the button is disabled, which blocks a second
						// send.
						if(tweetItem.isVoting()){
							holder.btnVote.setEnabled(false);
							holder.btnVote.setText(R.string.item_tweet_voting);
							holder.btnVote.setOnClickListener(null);
						} else {
							holder.btnVote.setEnabled(true);
							holder.btnVote.setText(R.string.item_tweet_vote);
							holder.btnVote.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The row index is stored before vote() runs, because the vote
									// callbacks find the row through it.
									currentVoteTweetIndex = position;
									tweetItem.setVoting(true);
									syncRefreshTweetView();
									vote();
								}
							});
						}
					} else if(vote.getType() == 1){ // 多选
						holder.vVoteButtonBox.setVisibility(View.VISIBLE);
						holder.tvVoteTotalCount.setVisibility(View.GONE);
						holder.btnRefresh.setVisibility(View.GONE);
						holder.llVoteItems.setVisibility(View.VISIBLE);
						holder.rgVoteItems.setVisibility(View.GONE);
						// -1 means no limit, so no limit text is shown.
						if(vote.getAnswerLimit() == -1)
							holder.tvVoteLimit.setText("");
						else
							holder.tvVoteLimit.setText(getString(R.string.item_tweet_vote_limit, vote.getAnswerLimit()));
						holder.llVoteItems.removeAllViews();
						
						for(Vote.VoteItem voteItem : vote.getAnswerList()){
							View voteItemView = createVoteItemView(vote.getId(), voteItem.getId(), voteItem.getTitle(),
									voteItem.getCount(), vote.getCount(), vote.isShowResult(),true);
							if(voteItemView != null)
								holder.llVoteItems.addView(voteItemView);
						}
						
						if(tweetItem.isVoting()){
							holder.btnVote.setEnabled(false);
							holder.btnVote.setText(R.string.item_tweet_voting);
							holder.btnVote.setOnClickListener(null);
						} else {
							holder.btnVote.setEnabled(true);
							holder.btnVote.setText(R.string.item_tweet_vote);
							holder.btnVote.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The number of selected options must equal the limit exactly.
									// String.split drops the trailing empty part, so "a,b," counts
									// 2; with a limit of 2, "a,b,c," counts 3 and only warns. An
									// empty selection skips the check and vote() warns instead.
									int count = tweetItem.getVote().getAnswerLimit();
									if(count != -1 && !StringUtils.isEmpty(selectedVoteIds) && selectedVoteIds.split(",").length != count)
										FoxToast.showWarning(getActivity(), getString(R.string.item_tweet_vote_warning, count), Toast.LENGTH_SHORT);
									else{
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
			} else {
				// Rows of both layouts may lack the vote view, so it is checked before hiding.
				if(holder.vVote != null)
					holder.vVote.setVisibility(View.GONE);
			}
			// The click opens the detail view; the long press builds the menu for this tweet.
			holder.llCard.setOnClickListener(clickListener);
			holder.llCard.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					tweetItem.getVoiceState();
					// Menu rules: delete for the host's own tweet without a medal that is not an
					// activity; otherwise report, except for activities and class albums; repost
					// for essays and shares. Decoration tweets never show the menu.
					operationsList.clear();
					if(appContext.getHost().getId().equals(tweetItem.getPhoto().getId()) 
							&& tweetItem.getMetal() == null && Tweet.TweetType.ACTIVITY != tweetItem.getTweetType())
						operationsList.add(deleteTag);
					else if(tweetItem.getTweetType() != Tweet.TweetType.ACTIVITY && tweetItem.getTweetType() != Tweet.TweetType.CLASS_ALBUM){
						operationsList.add(accusationTag);
					}
					if(tweetItem.getTweetType() == Tweet.TweetType.ESSAY 
							|| tweetItem.getTweetType() == Tweet.TweetType.SHARE){
						operationsList.add(transTag);
					}
					if(tweetItem.getTweetType() != Tweet.TweetType.DECORATION && operationsList.size() > 0)
						dialogOperater.show();
					// Index and tweet are recorded even when no menu appears.
					operateTweetItemIndex = position;
					operateTweetItem = tweetItem;
					// Returning false leaves the long press unconsumed, so the row click may still
					// fire; the click listener checks whether the menu is showing.
					return false;
				}
			});
				// The visibility label appears only when the host role is "teacher" and the tweet
				// has a value; -1 hides it.
				if(!StringUtils.isEmpty(tweetItem.getVisual()) && appContext.getHostRole() == "teacher"){
		            int key = tweetItem.getVisual();
		            if(key!=-1)
		            holder.tvVisual.setVisibility(View.VISIBLE);
		            else
		            holder.tvVisual.setVisibility(View.GONE);
		    		// The text is filled only for the host's own tweets: 0 me, 1 my friends, 2 all
		    		// teachers, 3 my students, 4 parents, and any other value leaves it empty.
		    		if(!StringUtils.isEmpty(tweetItem.getUid())&&(tweetItem.getUid().equals(appContext.getHost().getId()))){
		    			
		    			switch(key){
		    			case 0:
		    				holder.tvVisual.setText(getString(R.string.view_note_publish_visual_for_me)+getString(R.string.view_note_publish_visual));
		                    break;
		                case 1:
		                	holder.tvVisual.setText(getString(R.string.view_note_publish_visual_for_my_friend)+getString(R.string.view_note_publish_visual));
		                    break;
		                case 2:
		                	holder.tvVisual.setText(getString(R.string.view_note_publish_teacher_visual_for_all_teacher)+getString(R.string.view_note_publish_visual));
		    				break;
		    			case 3:
		    				holder.tvVisual.setText(getString(R.string.view_note_publish_teacher_visual_for_my_student)+getString(R.string.view_note_publish_visual));
		    				break;
		    			case 4:
		    				holder.tvVisual.setText(getString(R.string.view_note_publish_teacher_visual_for_parent)+getString(R.string.view_note_publish_visual));
		    				break;
		    			default:
		    				holder.tvVisual.setText("");
		    				break;
		    			}
		    		}else{
		    		 holder.tvVisual.setVisibility(View.GONE);
		    		}
					
				}
				
			  // Class-album tweets use their own title and override whatever the vote or medal
			  // code set above.
			  if(Tweet.TweetType.CLASS_ALBUM.equals(tweetItem.getTweetType())){
				    if(StringUtils.isEmpty(tweetItem.getTitle())){
					holder.tvTitle.setVisibility(View.GONE);
				    }else{
					holder.tvTitle.setVisibility(View.VISIBLE);
					holder.tvTitle.setText(tweetItem.getTitle()); 
				    }
				}
			
			return convertView;
		}

	    
        /**
         * Builds one attachment row. Links open in a web view; files start a download whose
         * listeners store the total size and add each saved chunk, so chunks of 4096 and 4096
         * bytes give 8192. Each file click sets new listeners on the shared manager, so progress
         * follows the latest file.
         */
        private View createAttachmentView(final Attachment attachment, boolean isLast){
			View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_attachment, null);
			ImageView icon = (ImageView) convertView.findViewById(R.id.item_tweet_attachment_icon);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.item_tweet_attachment_title);
			String attachmentTitle = attachment.getText();
			tvTitle.setText(attachmentTitle);
			
			if(attachment.getType() == Attachment.Type.LINK){
				icon.setBackgroundResource(R.drawable.icon_link_green);
			} else if(attachment.getType() == Attachment.Type.DOC){
				icon.setBackgroundResource(R.drawable.icon_file_doc);
			} else if(attachment.getType() == Attachment.Type.PPT){
				icon.setBackgroundResource(R.drawable.icon_file_ppt);
			} else if(attachment.getType() == Attachment.Type.XLS){
				icon.setBackgroundResource(R.drawable.icon_file_xls);
			} else if(attachment.getType() == Attachment.Type.TXT){
				icon.setBackgroundResource(R.drawable.icon_file_txt);
			} else if(attachment.getType() == Attachment.Type.ZIP){
				icon.setBackgroundResource(R.drawable.icon_file_rar);
			}
			// Only links open a page; every other type is downloaded.
			if(attachment.getType() == Attachment.Type.LINK){
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), WebViewActivity.class);
						intent.putExtra("key_url", attachment.getUrl());
						intent.putExtra("key_title", attachment.getText());
						startActivity(intent);
					}
				});
			} else{
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Overwrites currFile on every click, so the cancel prompt and the
						// progress always refer to the latest file.
						currFile = attachment.toFoxMedia();
						currFile.setFileName(attachment.getText());
						currFile.setFilePath(Constants.buildFilePath());
						// The download URL is built from the host and the value the attachment put
						// in currFile.obj.
						currFile.setUrl(Constants.buildFileUrl(httpUtils.getHost(), (String)currFile.obj));
						showDownloadView(attachment.getType(), attachment.getText());
						mediaDownloadManager.setOnFileDownloadListener(new FileUtils.OnFileDownloadListener() {
							@Override
							public void onFileDownloading(long totalLength) {
								currFileTotalLength = totalLength;
							}
						}).setOnFileSaveListener(new FileUtils.OnFileSaveListener() {
							@Override
							public void onFileSaving(long savingLength) {
								// Each saved chunk adds to the running total and asks the handler
								// to redraw the rate.
								currFileLength += savingLength;
								tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_FILE_FLUSH_RATE);
							}
						});
						mediaDownloadManager.download(currFile);
					}
				});
			}
			// The row is inflated with a null parent, so it usually has no layout params yet and
			// new ones are created.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.getLayoutParams();
			if(params == null){
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			if(!isLast){
				params.bottomMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_small);
			} else {
				params.bottomMargin = 0;
			}
			convertView.setLayoutParams(params);
			return convertView;
		}
        
        /**
         * Builds one vote option. Results show an integer percent, itemCount * 100 / totalCount: 7
         * of 30 gives 23%, and a total of 0 shows 0%. Otherwise a radio button or checkbox is
         * checked when selectedVoteIds contains the option id as a substring.
         */
        private View createVoteItemView(final String voteId,final String voteItemId, String voteItemTitle, int voteItemCount, int voteTotalCount, boolean showResult, boolean isMultiple){
        	View convertView = null;
        	if(showResult){
        		convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_vote, null);
        		TextView tvTitle = (TextView) convertView.findViewById(R.id.item_vote_title);
        		ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.item_vote_pb);
        		TextView tvPersent = (TextView) convertView.findViewById(R.id.item_vote_persent);
        		String voteTitle = voteItemTitle + "<font color=\"#56CAB2\"> ( "+ voteItemCount + getString(R.string.vote_item_title_suffix) + " )</font>"; 
        		tvTitle.setText(Html.fromHtml(voteTitle));
        		if(voteTotalCount > 0){
        			// Integer division, so the percentages of all options can add up to less than
        			// 100.
        			int persent = voteItemCount * 100 / voteTotalCount;
        			pb.setProgress(persent);
        			tvPersent.setText(persent + "%");
        		} else {
        			pb.setProgress(0);
        			tvPersent.setText("0%");
        		}
        		
        	} else {
        		if(!isMultiple){
        			convertView = RadioButton.inflate(getActivity(), R.layout.item_horizontal_radiobutton, null);
        			RadioButton rb = (RadioButton) convertView;
        			rb.setText(voteItemTitle);
        			rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        			// The substring match keeps the check marks after a redraw, since the
        			// selection lives in the fragment and not in the recycled views.
        			if(!StringUtils.isEmpty(selectedVoteIds) && selectedVoteIds.contains(voteItemId))
        				rb.setChecked(true);
        			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							currentVoteId = voteId;
							if(isChecked){
								// Single choice keeps just the checked id, without a comma.
								selectedVoteIds = voteItemId;
							}
						}
					});
        		} else {
        			if(isMultiple){
        				convertView = CheckBox.inflate(getActivity(), R.layout.item_horizontal_checkbox, null);
        				CheckBox cb = (CheckBox) convertView;
        				cb.setText(voteItemTitle);
        				cb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        				if(!StringUtils.isEmpty(selectedVoteIds) && selectedVoteIds.contains(voteItemId))
        					cb.setChecked(true);
        				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    						
    						@Override
    						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    							currentVoteId = voteId;
    							if(isChecked){
    								// Checking appends "id," once: "a," then checking b gives
    								// "a,b,".
    								if(StringUtils.isEmpty(selectedVoteIds)){
    									selectedVoteIds = voteItemId + ",";
    								} else {
    									if(!selectedVoteIds.contains(voteItemId + ",")){
    										selectedVoteIds += voteItemId + ",";
    									} 
    								}
    							} else {
    								// Unchecking removes "id,": "a,b," then unchecking a gives
    								// "b,".
    								selectedVoteIds = selectedVoteIds.replace(voteItemId + ",", "");
    							}
    						}
    					});
        			}
        		}
        	}
        	return convertView;
        }
	}

	/**
	 * Carousel adapter. With several ads the page count is Integer.MAX_VALUE and page p reuses ad
	 * view p % n, so the same view object serves many positions.
	 */
	class ViewPagerAdapter extends PagerAdapter {
	    
	    List<Advertisement> ads;
	    List<View> imageViews;

	    public ViewPagerAdapter(List<Advertisement> ads, List<View> imageViews) {
            this.ads = ads;
            this.imageViews = imageViews;
        }
	    
		@Override
		public int getCount() {
		    // A single ad gives exactly one page, which neither scrolls nor ticks.
		    return ads.size() > 1 ? Integer.MAX_VALUE : 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Views are left in the container; instantiateItem detaches a view from its current parent
		 * before adding it again.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			try {
			    // The modulo maps a very large page number to one of the ad views.
			    View view = imageViews.get(position % ads.size());
				ViewParent vp = view.getParent();
				if (vp != null) {
					ViewGroup parent = (ViewGroup) vp;
					parent.removeView(view);
				}
				container.addView(view);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageViews.get(position % ads.size());
		}

	}

	/**
	 * Ads that the setting manager marks as the activeness rank open that screen; others with a
	 * URL open it in a web view; an ad without a URL does nothing.
	 */
	private class AdOnClickListener implements View.OnClickListener{
	    private Advertisement ad;

	    public AdOnClickListener(Advertisement ad) {
	        this.ad = ad;
	    }

	    @Override
		public void onClick(View v) {
	        if (appContext.getSettingManager().isActivenessRank(ad.getIsMobileClient(), ad.getUrl())) {
	            Intent intent = new Intent();
	            intent.setClass(getActivity(), ActivenessMainView.class);
	            startActivity(intent);
	        } else if (!StringUtils.isEmpty(ad.getUrl())) {
                Intent intent = new Intent(getActivity(), FleafWebView.class);
                intent.putExtra("key_title", ad.getTitle());
                intent.putExtra("key_url", ad.getUrl());
                startActivity(intent);
	        }
        }
	}
	
	/**
	 * Created lazily; being single-threaded, refreshes and page loads run one at a time in
	 * submission order.
	 */
	public ExecutorService getExecutorService() {
        if (executorService == null) executorService = Executors.newSingleThreadExecutor();
        return executorService;
    }

	private void createTask(String voteId) {
		/**
		 * 防止重复执行更新一条广播的请求
		 * 不能防止重复执行不同条广播的请求
		 */
		if (!isRefreshVote || !tweetItemMap.containsKey(voteId)) {
			// The only caller, the results refresh button, puts the vote id into tweetItemMap just
			// before calling, so in practice a request starts whenever no vote refresh is in
			// flight.
			RefreshVoteTask mTask = (RefreshVoteTask)
					TaskFactory.getTaskInstance
					(getActivity(), 7);
			mTask.setTaskListener(mTaskListener);
			mTask.execute(voteId);
			// Cleared again by both task callbacks.
			isRefreshVote = true;
		}
	}

	/**
	 * On success the returned vote replaces the one on the remembered tweet and the mapping is
	 * removed; both paths clear the in-flight flag.
	 */
	private BaseTask.TaskListener<VoteBean> mTaskListener = new BaseTask.TaskListener<VoteBean>() {

		@Override
		public void onSucess(VoteBean result) {
			isRefreshVote = false;
			Vote vote = result.getVote();
			if(vote != null){
				// The tweet is looked up by the id inside the returned vote.
				TweetItem item = tweetItemMap.get(vote.getId());
				item.setVote(vote);
				tweetItemMap.remove(vote.getId());
				syncRefreshTweetView();
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			// The toast shows the message of the exception's cause.
			isRefreshVote = false;
			FoxToast.showWarning(getActivity(), 
					exception.getCause().getMessage(), 1000);
		}
	};
	/**
	 * Vote id to the tweet waiting for its refreshed vote.
	 */
	private Map<String, TweetItem> tweetItemMap = new HashMap<String, TweetItem>();
	/**
	 * Player callbacks for tweet voice clips. Each one updates the tweet's MediaState and, when
	 * its row is on screen, changes that row's icons directly instead of redrawing the whole list.
	 * Items outside the shared list, or without the "type_tweet" data type, are ignored.
	 */
	private MediaplayerListener<TweetItem> mediaplayerListener = new MediaplayerListener<TweetItem>() {
        
        // The row position is headerCount + index; example: with 4 and index 2 it is 6, which is
        // visible when rows 3 to 9 are on screen.
        private boolean needNotify(int audioPosition) {
            return headerCount + audioPosition <= lvTweets.getLastVisiblePosition()
                    && headerCount + audioPosition >= lvTweets.getFirstVisiblePosition();
        }

        // Only sources bound by this fragment, which playAudio and pubComment mark as
        // "type_tweet", are handled.
        private boolean needIgnore(TweetItem item) {
            return item == null || !appContext.getTweetItems().contains(item)
                    || item.getDataType() != "type_tweet";
        }

        @Override
        public void onVoiceStreamError() {
            FoxToast.showException(getActivity(), R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
        }

        @Override
        public void onVoiceStop(TweetItem item) {
            if (!needIgnore(item)) {
                item.setVoiceState(MediaState.READY);
                item.getVoice().setProgress(0);
                // The state is reset even when the row is off screen, so the next bind draws it as
                // ready.
                int index = appContext.getTweetItems().indexOf(item);
                if (!needNotify(index)) return;
                int vis = lvTweets.getFirstVisiblePosition();
                // The child index counts from the first visible row, so the same offset as in
                // needNotify is added.
                int viewIndex = index - vis + headerCount;
                View view = lvTweets.getChildAt(viewIndex);
                if (view != null) {
                    ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
                    ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
                    if (play != null) {
                        play.clearAnimation();
                        play.setImageResource(R.drawable.ic_tweet_voice_play);
                        AnimationDrawable animVoicePlay = item.getVoicePlayAnimation(appContext, animImage);
                        animVoicePlay.stop();
                        animVoicePlay.selectDrawable(0);
                    }
                }
            }
        }

        private int currentProgress;
        // Returns true only when this listener took the start for one of its tweets.
        @Override
        public boolean onVoiceStart() {
            boolean started = false;
            TweetItem item = appContext.getCurrentAudioSource();
            if (!needIgnore(item)) {
                currentProgress = 0;
                item.setVoiceState(MediaState.PLAYING);
                item.getVoice().setProgress(currentProgress);
                int index = appContext.getTweetItems().indexOf(item);
                if (needNotify(index)) {
                    int vis = lvTweets.getFirstVisiblePosition();
                    int viewIndex = index - vis + headerCount;
                    View view = lvTweets.getChildAt(viewIndex);
                    if (view != null) {
                        ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
                        ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
                        if (play != null) {
                            play.clearAnimation();
                            play.setImageResource(R.drawable.ic_tweet_voice_pause);
                            AnimationDrawable animVoicePlay = item.getVoicePlayAnimation(appContext, animImage);
                            animVoicePlay.start();
                        }
                    }
                }
                started = true;
            }
            return started;
        }

        @Override
        public void onVoiceChanged() {
        }

        // Pauses playback as soon as the playing row leaves the visible range.
        @Override
        public void onVoiceProgress(int seconds) {
            TweetItem item = appContext.getCurrentAudioSource();
            int index = appContext.getTweetItems().indexOf(item);
            // 播放项滑出可见区域时暂停
            if (!needNotify(index)) pause();
        }

        // Returns false for sources this listener does not handle; otherwise it shows the loading
        // spinner on the row.
        @Override
        public boolean onVoicePrepare() {
            boolean prepared = true;

            TweetItem item = AppContext.getInstance().getCurrentAudioSource();
            if (needIgnore(item)) {
                prepared = false;
            } else {
                item.setVoiceState(MediaState.PREPARING);
                int index = appContext.getTweetItems().indexOf(item);
                if (needNotify(index)) {
                    int vis = lvTweets.getFirstVisiblePosition();
                    int viewIndex = index - vis + headerCount;
                    View view = lvTweets.getChildAt(viewIndex);
                    if (view != null) {
                        ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
                        if (play != null) {
                            play.setImageResource(R.drawable.icon_media_loading_round_black);
                            Animation animLoading = item.getAnimCircle(appContext);
                            play.startAnimation(animLoading);
                        }
                    }
                }
            }
            return prepared;
        }

        // Stops the wave animation where it is, without resetting it to the first frame.
        @Override
        public void onVoicePause() {
            TweetItem item = AppContext.getInstance().getCurrentAudioSource();
            if (!needIgnore(item)) {
                item.setVoiceState(MediaState.PAUSED);
                int index = appContext.getTweetItems().indexOf(item);
                if (needNotify(index)) {
                    int vis = lvTweets.getFirstVisiblePosition();
                    int viewIndex = index - vis + headerCount;
                    View view = lvTweets.getChildAt(viewIndex);
                    if (view != null) {
                        ImageView play = (ImageView) view.findViewById(R.id.item_tweet_voice_play);
                        ImageView animImage = (ImageView) view.findViewById(R.id.item_tweet_voice_anim_image);
                        if (play != null) {
                            play.setImageResource(R.drawable.ic_tweet_voice_play);
                            AnimationDrawable animVoicePlay = item.getVoicePlayAnimation(appContext, animImage);
                            animVoicePlay.stop();
                        }
                    }
                }
            }
        }
    };
    
	/**
	 * Updates only the row on screen, using the same index-to-row mapping as the voice callbacks;
	 * an off-screen row is left for the next bind.
	 */
	private void showPraiseAnimation(TweetItem praisedTweetItem,int position){
		int vis = lvTweets.getFirstVisiblePosition();
		int viewIndex = position - vis + headerCount;
		View view = lvTweets.getChildAt(viewIndex);
		if(view != null){
			ImageView praiseView = (ImageView) view.findViewById(R.id.item_tweet_praise_icon);
			Button textView = (Button) view.findViewById(R.id.item_tweet_praise);
			TextView likeUserText = (TextView) view.findViewById(R.id.love_text);
			if(praiseView != null){
				String likeUserString = "";
				if (praisedTweetItem.isLove()) {
					praiseView.setImageResource(R.drawable.ic_praise_p);
					praiseView.startAnimation(getPraiseAnimtion());
				} else {
					praiseView.setImageResource(R.drawable.ic_praise_n);
				}
				textView.setText(praisedTweetItem.getPraiseCount() + "");
				// Shows at most five names, then the suffix. Each name is prefixed with a comma
				// and the first one is cut off: users A and B give ",A,B" and then "A,B".
				if(!CollectionUtils.isEmpty(praisedTweetItem.getLikeUsers())){
					int i = 0;
					for(LikeUser user : praisedTweetItem.getLikeUsers()){
						likeUserString += "," + user.getName();
						if(++i == 5){
							likeUserString += getString(R.string.think_praise);
							break;
						}
					}
					likeUserString = likeUserString.substring(1);
					likeUserText.setVisibility(View.VISIBLE);
					likeUserText.setText(likeUserString);
				} else {
					likeUserText.setVisibility(View.GONE);
				}
			}
		}
	}
	private ExecutorService executorService;
	
	/**
	 * Thumbnails and full pictures use different URLs but the same file path and id, as given by
	 * the FoxBitmap.
	 */
	public void setCacheImage(ImageView view, final FoxBitmap foxBitmap, boolean isThumb) {
		if(isThumb) {
            bitmapManager.loadBitmap(Constants.buildThumbPictureUrl(httpUtils.getHost(), 
            		foxBitmap), foxBitmap.getFilePath(), foxBitmap.getId(), view);
		} else {
            bitmapManager.loadBitmap(Constants.buildPictureUrl(httpUtils.getHost(), 
            		foxBitmap), foxBitmap.getFilePath(), foxBitmap.getId(), view);
		}
	}
	
	/****
	 * 评论
	 * @param isReply
	 */
	private void doComment(boolean isReply){
		// Opens the comment input for activeTweetItem with sendType 1; a reply also passes
		// replyStr. The entered text comes back through onSend.
		if(isAuth()){
            Intent intent = new Intent(getActivity(), ViewSoftInput.class);
            intent.putExtra("id", activeTweetItem.getId());
            intent.putExtra("sendType", 1);
            if(isReply==true)
                intent.putExtra("replyStr", replyStr);
            startActivity(intent);
		} else {
			UIhelper.showJoinClassDialog(getActivity(), null);
		}
    }
	
	/**
	 * Reply click on a comment row: remembers the comment and its tweet, then opens the input with
	 * a reply prefix.
	 */
	class ReplyOnclickListener implements View.OnClickListener{
	    
	    TweetComment comment;
	    TweetItem tweetItem;
	    
	    
	    public ReplyOnclickListener(TweetComment comment,TweetItem tweetItem) {
            this.comment = comment;
            this.tweetItem=tweetItem;
        }

        @Override
	    public void onClick(View v) {
	        // Set before the rights check, so it stays set even when the join dialog appears
	        // instead.
	        parentComment=comment;
            if(isAuth()){
            	lvTweets.setHasOnClick(true);
       		    replyStr = getString(R.string.item_tweet_comment_reply, comment.getPublisherName());
       		    activeTweetItem = tweetItem;
                doComment(true);
            } else {
    			UIhelper.showJoinClassDialog(getActivity(), null);
    		}
	    }
	}

	private View view;

	
	private boolean isTweetTypeChanged = false;
	
	
	/**
	 * Reports true before the list exists.
	 */
	public boolean isRefreshing() {
		return lvTweets != null ? lvTweets.isRefreshing() : true;
	}
	
	/**
	 * Opens the report screen with the tweet id, the owner's id from the photo, and the type in
	 * lower case.
	 */
	private void toReportView(String targetTweetId,String targetuid,String type){
		Intent intent = new Intent(getActivity(),ReportView.class);
		intent.putExtra("key_tweet_id", targetTweetId);
		intent.putExtra("key_target_uid", targetuid);
		intent.putExtra("key_tweet_type", type);
		startActivity(intent);
	}
	
	/**
	 * Upload status of a tweet being posted. A failure while another tab is current also gives a
	 * toast and updates the drop box count. The send row is used only for tweets with emotion id 1
	 * or lower.
	 */
	@Override
	public void onUploadStatusChanged(Tweet item, OperatingStatus status) {
		if(((Main) getActivity()).getCurrentType() != ViewType.TWEET && status == OperatingStatus.ERRED){
			showTipsMessage();
		}
		switch(status){
			// Repeated RUNNING reports for the same tweet id leave the send row as it is.
			case RUNNING:
				if(curTweetItem != null && item.getId().equals(curTweetItem.getId())){
					break;
				}
				curTweetItem = new TweetItem(item);
				if(item.getEmotionId() <= 1){
					showSendView(R.string.send_tweet_msg);
				}
				break;
			// Success hides the row at once.
			case FINISHED:
				HideDelayedSendView(0);
				break;
			// Failure shows the failed text for three seconds before hiding.
			case ERRED:
				if(item.getEmotionId() <= 1){
					showSendView(R.string.send_tweet_failed);
					HideDelayedSendView(3000);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Posted to the handler so the view changes run on the main thread, whatever thread reports
	 * the status.
	 */
	private void showSendView(final int msgId){
		tweetHandler.post(new Runnable() {
			@Override
			public void run() {
				sendviewContiner.setVisibility(View.VISIBLE);
				String uid = appContext.getHost().getId();
				String role = appContext.getHost().getRole();
				String name = appContext.getHost().getName();
				bitmapManager.loadAvatarBitmap(getActivity(), Constants.buildLoadAvatarUrl(httpUtils.getHost(), uid), uid, role, userFace);
				sendTips.setText(msgId);
				userName.setText(name);
			}
		});
	}
	
	private void HideDelayedSendView(long delayedTime){
		tweetHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendviewContiner.setVisibility(View.GONE);
			}
		}, delayedTime);
	}
	
	private void showTipsMessage(){
		tweetHandler.post(new Runnable() {
			@Override
			public void run() {
				FoxToast.showWarning(AppContext.getInstance(), R.string.send_tweet_failed, Toast.LENGTH_SHORT);
				// Updates the drop box count after the failure toast.
				UpdateDropBoxManager.getInstance().freshDropBoxCount();
			}
		});
	}

	/**
	 * Messages from MsgObservable: 4 carries a praise, 2 a comment, 8 a tweet id and NEED_REFRESH
	 * the ad list. The first three update the cache and then post a redraw.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable o, Object data) {
		if (data instanceof Message) {
			Message msg = (Message) data;
			switch (msg.what) {
			case 4:
				this.refreshPraiseCache((XmppMsg) msg.obj);
				break;
			case 2:
				this.refreshTweetCommentCache((String) msg.obj);
				break;
			case 8:
				this.refreshTweetCache((String) msg.obj);
				break;
			case NEED_REFRESH:
				ads = (List<Advertisement>) msg.obj;
				if (!CollectionUtils.isEmpty(ads)) {
				    adContiner.setVisibility(View.VISIBLE);
					imageViews = new ArrayList<View>();
					for (Advertisement ad : ads) {
						// Each ad's image URL is built from its resource module id.
						String url = Constants.buildFileUrl(httpUtils.getHost(), ad.getResourceModuleId() + "");
						View view = View.inflate(getActivity(), R.layout.ad_layout, null);
						ImageView imageView = (ImageView) view.findViewById(R.id.ad_imageview); 
						imageViews.add(view);                                         
						view.setOnClickListener(new AdOnClickListener(ad));
						loadAdPicture(url, imageView);
					}
					// Dots and the timer are needed only for more than one ad.
					if (ads.size() > 1) {
						showRadioGroup(ads.size());
					}
					adPicture.setAdapter(new ViewPagerAdapter(ads, imageViews));
					adPicture.setOnPageChangeListener(onPageChangeListener);
					if (ads.size() > 1) {
						adPicture.setCurrentItem(pagerCurrentPage);
						// TimerTask runs on the Timer's own thread, so it only posts a message.
						// The page change happens in the handler. The first tick comes after 1 s,
						// then one every 5 s. A new Timer replaces the last one, which may be
						// cancelled (ad closed, view destroyed) or still ticking for older ads.
						timer.cancel();
						timer = new Timer();
						timer.schedule(new TimerTask (){
							@Override
							public void run() {
							    tweetHandler.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_PAGER);
							}
						}, 1000, 5000);
					}
				}
				break;
			}
		}
		
	}
	
	/**
	 * Redraws only when the model reports that the tweet changed.
	 */
	private void refreshTweetCache(String id){
		TweetModel model = new TweetModel();
		boolean flag = model.refreshTweet(id);
		if(flag){
			tweetHandler.post(refreshRun);
		}
	}
	
	/**
	 * Comment extras are JSON; a null extra does nothing.
	 */
	private void refreshTweetCommentCache(String extra){
		if(extra != null){
			
			CommentExtra pe = new Gson().fromJson(extra,CommentExtra.class);
			TweetModel model = new TweetModel();
			model.refreshTweetComment(pe,httpUtils.getHost());
			tweetHandler.post(refreshRun);
		}
	}
	
	private void refreshPraiseCache(XmppMsg msg){
		if(msg != null && msg.getExtras() != null){
			PraiseExtra pe = new Gson().fromJson(msg.getExtras(),PraiseExtra.class);
			// The sender's id comes from the message, not from the JSON extras.
			pe.setUid(msg.getFromUid());
			TweetModel model = new TweetModel();
			model.refreshTweetPraise(pe);
			tweetHandler.post(refreshRun);
		}
	}

	
	/**
	 * Redraws only while the fragment is visible; the next resume redraws anyway.
	 */
	public Runnable refreshRun = new Runnable() {
		@Override
		public void run() {
			if(isVisible())	
				syncRefreshTweetView();
		}
	};
	
	/**
	 * Shows a copy popup for the pressed text and consumes the long press. The repost text is
	 * copied with the flag set to true, other text with false, and isLinkViewClick stays false
	 * until the popup closes.
	 */
	private View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {
        
        @Override
        public boolean onLongClick(final View tv) {
            isLinkViewClick = false;
            final CopyPopuWindow copyPopuWindow = new CopyPopuWindow(getActivity(), tv);
            copyPopuWindow.setDismissListener(new CopyPopuWindow.WindowDismissListener() {
                
                @Override
                public void dismiss() {
                    isLinkViewClick  = true;
                }
            });
            copyPopuWindow.setTvOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (tv.getId() == R.id.item_tweet_transmit_username) {
                        clipboardManager.setText(imageSpanUtils.getImageSpan((TextView) tv,true));
                    }else{
                        clipboardManager.setText(imageSpanUtils.getImageSpan((TextView) tv,false));
                    }
                    copyPopuWindow.dismiss();  
                }
            });
            copyPopuWindow.show();
            return true;
        }
    };
    
    /**
     * A false result means the server refused the comment; a thrown error shows its message.
     */
    private BaseTask.TaskListener<Boolean> mPubCommentListener = new BaseTask.TaskListener<Boolean>() {

        @Override
        public void onSucess(Boolean resultOk) {
            if(resultOk){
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
     * Called by the comment input. With sendFlag true the text is published on activeTweetItem as
     * a reply to parentComment, or as a top-level comment when that is null.
     */
    @Override
    public void onSend(Map<String, Object> datas) {
    	String words = (String) datas.get("words");
    	final boolean sendFlag = (Boolean) datas.get("sendFlag");
    	if(sendFlag){
				pubComment(words,parentComment);
    	}
    }
    private void pubComment(String words,TweetComment comment){
        PubCommentTask mTask = new PubCommentTask(getActivity());
        mTask.setFeedListener(new DefaultFeedListener(lvTweets));
        mTask.setTaskListener(mPubCommentListener);
        // Marks the tweet so the media player listener treats it as a tweet source.
        activeTweetItem.setDataType("type_tweet");
        mTask.execute(words,activeTweetItem,comment);
    }
    
	/**
	 * Cleared while a copy popup is open and set again when it closes.
	 */
	private boolean isLinkViewClick = true;
	
	public void showRadioGroup(int totalPages) {
		// Dots are built on the first call and again when the page count changes. Later calls
		// reattach the same group.
		if (rg == null || rg.getChildCount() != totalPages) {
			// The layout root is used as the group and emptied before the dots are added.
			rg = (RadioGroup)View.inflate(getActivity(), R.layout.widget_emotion_dots,null);
			rg.removeAllViews();
			for (int i = 0; i < totalPages; i++) {
				RadioButton dot = createRadioButton();
				rg.addView(dot);
			}
		}
		// The group is taken out of its old slot and reattached, so the dot row never holds two
		// groups.
		llDots.removeAllViews();
		llDots.addView(rg);
		((RadioButton) rg.getChildAt(0)).setChecked(true);
	}
	/**
	 * The dots only show the position; they cannot be clicked.
	 */
	private RadioButton createRadioButton() {
		RadioButton dot = new RadioButton(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.icon_dot_size_medium), 
		        getResources().getDimensionPixelSize(R.dimen.icon_dot_size_medium));
		params.rightMargin = getResources().getDimensionPixelSize(R.dimen.padding_medium);
		dot.setButtonDrawable(R.drawable.icon_dot_small);
		dot.setClickable(false);
		dot.setChecked(false);
		dot.setLayoutParams(params);
		return dot;
	}
	
	/**
	 * Keeps the carousel in step: the dot for position % n is checked and pagerCurrentPage is left
	 * one page ahead for the next timer tick. With three ads, selecting page 1073741824 checks dot
	 * 1 and the next tick goes to 1073741825.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if(ads.size()>1){
				pagerCurrentPage = position;
				((RadioButton) rg.getChildAt(position % ads.size())).setChecked(true);
				pagerCurrentPage ++;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
}

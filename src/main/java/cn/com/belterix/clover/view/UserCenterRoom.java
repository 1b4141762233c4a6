/*
 * Shows one user's personal space: a header, a paged list of that user's tweets, and the actions a
 * reader can take on each row. Pages come from FindUserLiveTask through two task listeners, which
 * merge the results into mList, the list the adapter also draws from. Row actions arrive through
 * the UserLiveAdapter callbacks and either open another screen or start work on the app executor.
 * Workers report back through tweetHandler, which turns each message code into a UI change. The
 * same screen also handles voice playback, attachment download with a progress bar, voting, friend
 * applications and changing the head picture.
 */
package cn.com.belterix.clover.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.adapter.UserLiveAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.FindUserLiveTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.entity.SpaceInfoDTO;
import cn.com.belterix.clover.entity.UserLive;
import cn.com.belterix.clover.entity.UserLiveDTO;
import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.tweet.SettingService;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.ChangeBackPopuWindow;
import cn.com.belterix.clover.widget.FleafUserList;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.entity.Contact;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.exception.SettingException;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.model.Vote;
import cn.com.belterix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sslcs.multiselectalbum.LoadingWindow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UserLiveAdapter calls the On...Clicked and onOperationsShow methods below when a row is used, so
 * those methods take a TweetItem and its list position.
 */
public class UserCenterRoom extends FoxIocActivity implements UserLiveAdapter.OnTweetActionListener {
	
	/**
	 * Message codes for tweetHandler. One switch dispatches on all of them, so each value must
	 * differ from every other code, including VIEW_STATE_VOTE_FAIL (0) and VIEW_STATE_VOTE_SUCCESS
	 * (1).
	 */
	private static final int VIEW_APPLE_ADD_FAIL = 3;
	private static final int VIEW_APPLE_ADD_EXPCETION = 4;
	private static final int VIEW_APPLE_ADD_SUCCESS = 2;
	public final static int VIEW_STATE_PRAISE_SUCCESS = 20;
	public final static int VIEW_STATE_DELETE_SUCCESS = 21;
	public  final static int VIEW_STATE_FILE_DOWNLOAD_SUCCESS = 41;
	public final static int VIEW_STATE_FILE_FLUSH_RATE = 42;
	public final static int VIEW_STATE_SHOW_PICTURES_IN_TWEET = 31;
	public static final int VIEW_STATE_VOTE_FAIL = 0;
	public static final int VIEW_STATE_VOTE_SUCCESS = 1;
	public final static int VIEW_STATE_TWEETS_ERROR = -1;
	public  final static int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 10;
	private final static int VIEW_STATE_SETTING_CHANGE_HEAD_SUCCESS = 5;
	
	/**
	 * Page size sent with each request. A page that returns fewer than LIMIT rows is taken as the
	 * last one, and the load-more footer is removed.
	 */
	private final static int LIMIT = 15;
	/**
	 * Action codes for createTask: ACTION_REFRESH always asks for the first page, and
	 * ACTION_LOAD_MORE asks for the next one.
	 */
	private final static int ACTION_REFRESH = 0;
	private final static int ACTION_LOAD_MORE = 1;
	
	/**
	 * Source image for the crop step. The gallery branch of onActivityResult sets it from the
	 * result data, and getCameraTempFile sets it before a camera capture.
	 */
	private Uri origUri;
	/**
	 * Path of the cropped head picture. It is used both as the crop output and as the file that
	 * updateHeadToServer decodes.
	 */
	private String photoName;
	private Bitmap originPic;
	private SharedPreferenceUtils preferenceUtils;
	private Boolean isDeleteCache = true;
	private FoxListViewDialog changeDialog;
	/**
	 * Logged-in contact. It is refreshed on every onResume, and updateHeadToServer, setHeadPicture
	 * and UpdateHeadToServer all read it.
	 */
	private ContactItem host;
	
	@ViewInject(id = R.anim.circle)
	private Animation animCircle;

	@Inject
	private SettingService settingService;
	
	private FoxConfirmDialog dialogCancelDownload;
	
	private FoxConfirmDialog dialogTweetDeleteConfirm;
	@ViewInject(id = R.id.loading)
	private ImageView ivLoading;

	@ViewInject(id = R.id.loading_box)
	private View vLoading;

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

	@ViewInject(id = R.id.download_box)
	private View vFileDownload;

	@ViewInject(id = R.id.empty_tips)
	private TextView emptyTips;
	
	private FoxListViewDialog dialogOperater;
	
	private TagItem accusationTag;
	private TagItem deleteTag;
	private TagItem transTag;
	/**
	 * Starts empty in initOperationsDialog and is filled only through the add...Oper methods.
	 * onOperationsShow opens the dialog only when the list has at least one entry.
	 */
	private List<TagItem> operationsList;
	//user center header view
	private HeaderView headerView;
	@Inject
	private HttpUtils httpUtils;
	private BitmapManager bitmapManager;
	private ImageSpanUtils imageSpanUtils;
	private MediaPlayer mediaPlayer;
	/**
	 * Selected option ids for the vote in progress, as handed over by the adapter. Voter strips
	 * one trailing comma before sending them, and onVoteSuccess clears the field.
	 */
	private String selectedVoteIds;
	/**
	 * Shared with mAdapter through setList, so any change to it must be followed by an adapter
	 * notify on the UI thread.
	 */
	private List<TweetItem> mList = new ArrayList<TweetItem>();
	private UserLiveAdapter mAdapter;
	/**
	 * Row position picked for the operations dialog or a vote. onVoteFail, onVoteSuccess and
	 * deleteTweet act only while it is 0 or more.
	 */
	private int operateTweetItemIndex;
	private TweetItem operateTweetItem;
	private TweetItem activeTweetItem;
	private String suid;
	private String role;
	/**
	 * Number of the last page loaded. Load-more increments it before the request, so the first
	 * load-more asks for page 2, and a failed load-more decrements it again.
	 */
	private int page = 1;
	private String firstPage = "1";
	/**
	 * Marker for the space background. The "1" default matches the default used when the stored
	 * value is read, so an unset preference is not seen as a change.
	 */
	private String dateLine = "1";
	
	@ViewInject(id = R.id.list_view) 
	private FleafUserList mListView;
	
	private String name;
	public String getSuid() {
		return suid;
	}

	private AppContext appContext;
	private SpaceInfoDTO spaceInfo;

	private MediaDownloadManager mediaDownloadManager;
	/**
	 * State of the one attachment download in progress. It is reset to null and 0 after success or
	 * cancel, so the next download starts its byte count from zero.
	 */
	private FoxMedia currFile;
	private long currFileLength = 0;
	private long currFileTotalLength = 0;
	@Inject
	private TweetService tweetService;
	private LoadingWindow loadingWindow;
	
	public BitmapManager getBitmapManager() {
		return bitmapManager;
	}

	public ImageSpanUtils getImageSpanUtils() {
		return imageSpanUtils;
	}

	public HttpUtils getHttpUtils() {
		return httpUtils;
	}
	
	/**
	 * Each activity instance gets its own head-picture file name, built from a fresh UUID.
	 */
	public UserCenterRoom() {
		photoName=Constants.buildOriginPictureName(StringUtils.getUUID()+".png");
	}

	/**
	 * Opens the privacy settings screen. onCreate attaches this only in the host's own space.
	 */
	private View.OnClickListener settingClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(UserCenterRoom.this, SettingsPrivacyView.class);
			startActivity(intent);
		}
	};
	
	//add friend onClick
	private View.OnClickListener addFriendOnClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Applying requires appContext.OperAuthorVerify() to pass. Otherwise the join-class
			// dialog is shown and no request is sent.
			if(appContext.OperAuthorVerify()){
				createConfirmDialog(v,suid);
			}else{
				UIhelper.showJoinClassDialog(UserCenterRoom.this, null);
			}
		}
	}; 
	
	private Runnable deleteTweetTask = new Runnable() {
		@Override
		public void run() {
			// This runs on an executor thread and takes the tweet chosen in the operations dialog
			// when it starts; mList itself is only read and changed on the UI thread.
			TweetItem item = operateTweetItem;
			try {
				tweetService.deleteTweet(appContext.getHost().getId(), item, UserCenterRoom.this);
			} catch (TweetException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
				return;
			}
			// The tweet is removed, by the handler, only after the server call returns without
			// exception, so a failed delete leaves the list untouched. The removed item is kept in
			// activeTweetItem because the handler needs both it and the old index to tell the
			// adapter which row went away.
			tweetHandler.obtainMessage(VIEW_STATE_DELETE_SUCCESS, item).sendToTarget();
		}
	};
	/**
	 * Every background result and progress tick arrives here on the thread that created the
	 * activity. This keeps all list, adapter and view changes on the main thread.
	 */
	private Handler tweetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This runs for every message, progress flushes included, so the add-friend loading
			// window closes on the first message of any kind.
			if(loadingWindow != null){
				loadingWindow.dismiss();
			}
			switch (msg.what) {
			case VIEW_STATE_SETTING_CHANGE_HEAD_SUCCESS:
				setHeadPicture();
				break;
			case VIEW_STATE_TWEETS_ERROR:
				String errorMsg = (String) msg.obj;
				FoxToast.showException(UserCenterRoom.this, errorMsg, Toast.LENGTH_SHORT);
				break;
			case VIEW_STATE_VOTE_FAIL:
				String voteMsgFail = (String) msg.obj;
				onVoteFail(voteMsgFail);
				break;
			case VIEW_STATE_VOTE_SUCCESS:
				Vote v = (Vote) msg.obj;
				onVoteSuccess(v);
				break;
			case VIEW_APPLE_ADD_SUCCESS:
				// Hides the add-friend button once the application is accepted, and shows the
				// server's message.
				headerView.getOperateTextView().setVisibility(View.INVISIBLE);
				FoxToast.showToast(UserCenterRoom.this,(String)msg.obj,Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_ADD_FAIL:
				FoxToast.showToast(UserCenterRoom.this, getResources().getString(R.string.fail_msg),Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_ADD_EXPCETION:
				FoxToast.showWarning(UserCenterRoom.this, getResources().getString(R.string.ex_network_error),Toast.LENGTH_SHORT);
				break;
			case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
				FoxAudio audio = (FoxAudio) msg.obj;
				// Playback starts only if the finished download matches the voice of the currently
				// active tweet. A late download for a row the user has since left therefore does
				// not start playing.
				if (audio != null) {
					if (activeTweetItem.getVoice().getUrl().equals(audio.getUrl())) {
						playAudio();
					}
				}
				break;
			case VIEW_STATE_DELETE_SUCCESS:
				activeTweetItem = (TweetItem) msg.obj;
				mList.remove(activeTweetItem);
				mAdapter.setList(mList);
				mAdapter.notifyTweetDeleted(activeTweetItem, operateTweetItemIndex);
				break;
			case VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
				FoxMedia file = (FoxMedia) msg.obj;
				onFileDownloadSuccess(file);
				break;
			case VIEW_STATE_FILE_FLUSH_RATE:
				flushDownloadRate();
				break;
						}
		}
	};
	
	/**
	 * Clears the voting flag on the row so the adapter can offer the vote again. It also
	 * re-appends a comma to selectedVoteIds, which Voter strips before the next request.
	 */
	private void onVoteFail(String errorMsg) {
		if (operateTweetItemIndex >= 0) {
			mList.get(operateTweetItemIndex).setVoting(false);
			mAdapter.setList(mList);
			selectedVoteIds += ",";
			FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Stores the server's updated Vote on the row at operateTweetItemIndex and redraws it, so the
	 * new counts appear.
	 */
	private void onVoteSuccess(Vote v) {
		if (operateTweetItemIndex >= 0) {
			mList.get(operateTweetItemIndex).setVoting(false);
			mList.get(operateTweetItemIndex).setVote(v);
			mAdapter.notifyDataSetChanged();
			selectedVoteIds = null;
		}
	}
	
	/**
	 * A new MediaPlayer is created for every play. Its completion callback goes through stopAudio,
	 * which resets the row to READY and releases the player. The play count rises only when
	 * PhoneUtils.playAudio returns without throwing. All four failure types are handled the same
	 * way: stop, then post an error toast.
	 */
	private void playAudio() {
		activeTweetItem.setVoiceState(MediaState.PLAYING);
		mAdapter.notifyDataSetChanged();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopAudio();
			}
		});
		try {
			PhoneUtils.playAudio(mediaPlayer, activeTweetItem.getVoice().getUri());
			activeTweetItem.setVoicePlayCount(activeTweetItem.getVoicePlayCount() + 1);
		} catch (IllegalArgumentException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
		} catch (SecurityException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
		} catch (IllegalStateException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
		} catch (IOException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
		}
	}
	
	/**
	 * Progress is worked out in long arithmetic, multiplying before dividing. For example, 524288
	 * of 2097152 bytes gives 524288 * 100 / 2097152 = 25. While the total length is still 0 (not
	 * reported yet), the bar stays at 0 and no division by zero occurs.
	 */
	private void flushDownloadRate() {
		String strTotal = FileUtils.formatFileSize(currFileTotalLength);
		String strCurr = FileUtils.formatFileSize(currFileLength);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, strCurr, strTotal));
		int progress = 0;
		if (currFileTotalLength > 0)
			progress = (int) (currFileLength * 100 / currFileTotalLength);
		pbFileDownload.setProgress(progress);
	}
	
	/**
	 * The server call runs on the app executor. deleteTweetTask reads operateTweetItem, which was
	 * set when the operations dialog was opened.
	 */
	private void deleteTweet() {
		if (operateTweetItemIndex >= 0) {
			appContext.getExecutor().execute(deleteTweetTask);
		}
	}
	/**
	 * Can be called from worker threads, because the handler delivers the toast on the main
	 * thread.
	 */
	private void sendErrorMessage(String message) {
		Message msg = new Message();
		msg.what = VIEW_STATE_TWEETS_ERROR;
		msg.obj = message;
		tweetHandler.sendMessage(msg);
	}
	
	public List<TagItem> getOperationsList() {
		return operationsList;
	}

	/**
	 * The add...Oper methods decide which entries the operations dialog offers.
	 */
	public void addTransOper() {
		operationsList.add(transTag);
	}

	public void addDeleteOper() {
		operationsList.add(deleteTag);
	}

	public void addAccusationOper() {
		operationsList.add(accusationTag);
	}

	/**
	 * Builds the operations dialog and the two confirm dialogs. The three TagItem instances are
	 * kept in fields so that clicks can be matched with equals against them.
	 */
	private void initOperationsDialog() {
		operationsList = new ArrayList<TagItem>();
		transTag = new TagItem(getString(R.string.item_tweet_operation_republish_tweet));
		deleteTag = new TagItem(getString(R.string.item_tweet_operation_delete));
		accusationTag = new TagItem(getString(R.string.item_tweet_operation_accusation));
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList, false, this, false);
		dialogOperater = new FoxListViewDialog(this, R.string.operation, adtReceiver);
		dialogOperater.setOnDialogDisplayListener(new FoxListViewDialog.OnDialogDisplayListener() {
			@Override
			public void onDialogShow() {
				// Refreshes the list on every show, so entries added to operationsList after the
				// dialog was built still appear.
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
				if (accusationTag.equals(operationItem)) {
					// Checks only the upper bound, because the list can shrink after a delete
					// while the index stays the same.
					if(mList.size() - 1 >= operateTweetItemIndex){
						Tweet mTweet = mList.get(operateTweetItemIndex);
						final TweetItem tweetItem = new TweetItem(mTweet);
						toReportView(tweetItem.getId(), tweetItem.getPhoto().getId(), tweetItem.getTweetType().toString().toLowerCase());
					}
				} else if (transTag.equals(operationItem)) {
					Intent intent = new Intent(UserCenterRoom.this, ShareView.class);
					intent.putExtra("key_view_type", ViewType.USER_CENTER.toString());
					if(mList.size() - 1 >= operateTweetItemIndex){
						Tweet mTweet = mList.get(operateTweetItemIndex);
						TweetItem tweetItem = new TweetItem(mTweet);
						// The tweet reaches ShareView through appContext rather than through the
						// intent.
						appContext.setTempTweetItem(tweetItem);
						startActivity(intent);
					}
				} else if (deleteTag.equals(operationItem)) {
					// Delete is never sent straight away. It goes through
					// dialogTweetDeleteConfirm, whose positive button calls deleteTweet.
					dialogTweetDeleteConfirm.show();
				}
			}
		});
		dialogTweetDeleteConfirm = new FoxConfirmDialog(this, R.string.item_tweet_delete_confirm_title, R.string.item_tweet_delete_confirm);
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
		dialogCancelDownload = new FoxConfirmDialog(this, R.string.file_download_cancel_title, R.string.file_download_cancel_content);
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
	}
	
	/**
	 * Sends the tweet id, the viewed user's suid as the target uid, and the lower-cased tweet type
	 * to the report screen.
	 */
	private void toReportView(String targetTweetId, String targetUid, String type) {
		Intent intent = new Intent(this, ReportView.class);
		intent.putExtra("key_tweet_id", targetTweetId);
		intent.putExtra("key_target_uid", suid);
		intent.putExtra("key_tweet_type", type);
		startActivity(intent);
	}
	
	/**
	 * Removes both the finished file and its ".tmp" partial. The counters are then reset so that
	 * the next download's progress starts from zero.
	 */
	private void cancelFileDownload() {
		// 0: file download slot
		mediaDownloadManager.cancelDownload(0);
		if (currFile != null) {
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
	 * Puts the rate text back to "0B" of "0B" before hiding it, so the next download does not
	 * briefly show the old numbers.
	 */
	private void hideDownloadView() {
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
		vFileDownload.setVisibility(View.GONE);
	}
	
	
	/**
	 * Lays out the screen, reads the viewed user from the intent extras, wires the header, list
	 * and dialogs, and starts the first refresh.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_room);
		
		suid = getIntent().getStringExtra("key_user_center_id");
		role = getIntent().getStringExtra("key_role");
		name = getIntent().getStringExtra(SignatureActivity.NAME);
		// Every later step, and many handlers, call suid.equals or put suid in requests. The
		// activity therefore closes before any of that runs if the extra is missing or empty.
		if(StringUtils.isEmpty(suid)){
			finish();
			return;
		}
		preferenceUtils = SharedPreferenceUtils.getInstances("account_settings", this);
		// The background marker is stored per viewed user under "center_room_update" plus suid.
		dateLine = preferenceUtils.getString("center_room_update"+suid,dateLine);
		
		mediaDownloadManager = MediaDownloadManager.getInstance(this);
		
		initOperationsDialog();
		
		appContext = AppContext.getInstance();
		bitmapManager = appContext.getBitmapManager();
		
		//user center header
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		// The settings entry is shown only in the host's own space, and only for students or for
		// teachers.
		if (suid.equals(appContext.getHost().getId()) && (appContext.getHost().isStudent() || appContext.getHost().isTeacher())) {
			headerView.getRivSetting().setVisibility(View.VISIBLE);
			headerView.getRivSetting().setOnClickListener(settingClickListener);
		}
		headerView.getOperateTextView().setText(R.string.addnewfriends);
		headerView.getOperateTextView().setOnClickListener(addFriendOnClickListener);
		headerView.setTitle(R.string.user_center_header_title);
		
		mListView.setOnTaskListener(new FleafUserList.OnTaskDoingListener() {
			@Override
			public void refreshingData() {
				// After the server has refused the feed, pull-to-refresh only closes the spinner
				// and sends no new request.
				if(!feedError)
					createTask(ACTION_REFRESH);
				else{
					mListView.refreshComplete();
				}
			}
			@Override
			public void loadMoreData() {
				createTask(ACTION_LOAD_MORE);
			}
		});
		// Tapping the background offers a change only in the host's own space (see
		// bgViewClickListener).
		mListView.getVgView().setOnClickListener(bgViewClickListener);// header background
		mListView.loadUserFace(bitmapManager, httpUtils,suid,role);
		mListView.loadBgView(bitmapManager, httpUtils,suid,false);
		mListView.setName(name);
		
		// First load of page 1. Its result is merged by mRefreshListener.
		createTask(ACTION_REFRESH);
		
		imageSpanUtils = new ImageSpanUtils(this, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(), getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small), getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small));
		
		dialogCancelDownload = new FoxConfirmDialog(this, R.string.file_download_cancel_title, R.string.file_download_cancel_content);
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
		
		dialogTweetDeleteConfirm = new FoxConfirmDialog(this, R.string.item_tweet_delete_confirm_title, R.string.item_tweet_delete_confirm);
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
		
		dialogCancelDownload = new FoxConfirmDialog(this, R.string.file_download_cancel_title, R.string.file_download_cancel_content);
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
		
		// The dialog text names the file being downloaded. This relies on currFile being set while
		// the download view is visible.
		tvFileDownloadCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
				dialogCancelDownload.show();
			}
		});
		
		// The adapter gets the same mList instance, so the task listeners can change it and then
		// just call notify.
		mAdapter = new UserLiveAdapter(this);
		mAdapter.setOnTweetActionListener(this);
		mAdapter.setList(mList);
		mListView.setAdapter(mAdapter);
		
		// Opens the user's signature screen and closes this one.
		mListView.getAvatarImage().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIhelper.toSinature(UserCenterRoom.this, suid, null,mListView.getName());
				UserCenterRoom.this.finish();
			}
		});
		
	}

	
	/**
	 * Sends one vote on the app executor and posts either VIEW_STATE_VOTE_SUCCESS with the
	 * returned Vote or VIEW_STATE_VOTE_FAIL with the error text.
	 */
	private class Voter implements Runnable {
		
		String currentVoteId;
		
		private Voter(String currentVoteId) {
			this.currentVoteId = currentVoteId;
		}
		
		@Override
		public void run() {
			// Drops one trailing comma, so "a,b," becomes "a,b" before the request.
			if(selectedVoteIds.endsWith(",")){
				selectedVoteIds = selectedVoteIds.substring(0,selectedVoteIds.length()-1);
			}
			try {
				Vote v = tweetService.vote(appContext.getHost().getId(), currentVoteId, selectedVoteIds,UserCenterRoom.this);
				Message msg = new Message();
				msg.obj = v;
				msg.what = VIEW_STATE_VOTE_SUCCESS;
				tweetHandler.sendMessage(msg);
			} catch (TweetException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = VIEW_STATE_VOTE_FAIL;
				tweetHandler.sendMessage(msg);
			} catch (HttpException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = VIEW_STATE_VOTE_FAIL;
				tweetHandler.sendMessage(msg);
			}
		}
	}
	
	//create task 
	private void createTask(int action) {
		switch (action) {
		case ACTION_REFRESH:
			// 3: user center tweet task
			FindUserLiveTask mTask = (FindUserLiveTask) TaskFactory
					.getTaskInstance(this, 3);
			mTask.setTaskListener(mRefreshListener);
			mTask.execute(new String[] {
					suid, firstPage, LIMIT + ""
			});
			break;
		case ACTION_LOAD_MORE:
			FindUserLiveTask mLoadMoreTask = (FindUserLiveTask) TaskFactory
					.getTaskInstance(this, 3);
			mLoadMoreTask.setTaskListener(mLoadMoreListener);
			mLoadMoreTask.execute(new String[] {
					suid, (++page) + "", LIMIT + ""
			});
			break;
		}
	}

	/**
	 * While true, refresh results are appended in server order. After the first refresh that
	 * changes anything, new items are inserted at the head of the list instead.
	 */
	private boolean isFirstRefresh = true;
	/**
	 * Set once the server refuses access to the feed. From then on, pull-to-refresh no longer
	 * requests anything.
	 */
	private boolean feedError = false;
	/**
	 * Handles page-1 results. It updates the header and background from spaceInfo, then merges the
	 * rows into mList without duplicates.
	 */
	private BaseTask.TaskListener<UserLive> mRefreshListener = new BaseTask.TaskListener<UserLive>() {
		
		@Override
		public void onSucess(UserLive result) {
			mListView.refreshComplete();
			
			spaceInfo = result.getSpaceInfo(); 
			if (spaceInfo != null){
				dateLine = spaceInfo.getDateline();
				// When the server's marker differs from the stored one, the background is reloaded
				// and the new marker is saved, so the next visit with the same marker skips the
				// reload.
				if(dateLine != null && !dateLine.equals(preferenceUtils.getString("center_room_update"+suid,"1"))){
					mListView.loadBgView(bitmapManager, httpUtils,suid,true);
					preferenceUtils.put("center_room_update"+suid, dateLine);
				}
				
				if (!"parent".equals(role) && !"parent".equals(appContext.getHostRole())) {
					// 查看的不是家长空间，且当前用户不是家长
					if (spaceInfo.getFriendStatus() == null && !appContext.isNoticeVersion()) {
						// 设置 添加好友按钮
						headerView.getOperateTextView().setVisibility(View.VISIBLE);
					}
				}
			}
			mListView.initHeaderContent(spaceInfo);  //从服务器获取到数据时候就去刷新。 

			// There are three outcomes: a null list with a feed error shows the refusal text and
			// blocks refreshes; a null or empty list shows the empty tip; anything else is merged.
			if (result.getList() == null && result.isFeedError()) {
				feedError = true;
				emptyTips.setVisibility(View.VISIBLE);
				emptyTips.setText(R.string.visit_user_center_refused);
				mListView.removeFooterView();
			} else if (result.getList() == null || result.getList().size() == 0) {
				emptyTips.setVisibility(View.VISIBLE);
				mListView.removeFooterView();
			} else {
				if (result.getList().size() < LIMIT) mListView.removeFooterView();
				
				boolean needNotify = false;
				
				for (UserLiveDTO dto : result.getList()) {
					Tweet bean = dto.toTweet(httpUtils.getHost());
					TweetItem item = new TweetItem(bean);
					item.setOwenerName(spaceInfo != null ? spaceInfo.getName() : name);
					item.setViewCount(dto.getViewCount());
					// Whether a row counts as a duplicate is decided by TweetItem equality. A row
					// already present keeps its place and only has its view count updated.
					if (!mList.contains(item)) {
						if (isFirstRefresh) {
							mList.add(item);
						} else {
							mList.add(0, item);
						}
						if (!needNotify) needNotify = true;
					} else {
						int position = mList.indexOf(item);
						TweetItem _item = mList.get(position);
						if (_item.getViewCount() != item.getViewCount()) {
							_item.setViewCount(item.getViewCount());
							if (!needNotify) needNotify = true;
						}
					} 
				}
				// The adapter is notified only if a row was added or a view count changed.
				// isFirstRefresh is switched off only in that case too.
				if (needNotify) {
					isFirstRefresh = false;
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		public void onFailed(AlbumConnectException exception) {
			mListView.refreshComplete();
			// With no rows at all, the footer is removed so the empty list does not offer
			// load-more.
			if(mList.size() == 0){
				mListView.removeFooterView();
			}
			FoxToast.showWarning(UserCenterRoom.this, exception.getCause().getMessage(), 1000);
		}
	};

	/**
	 * Handles load-more pages. New rows are always appended at the end, and rows already present
	 * are skipped without updating their view counts.
	 */
	private BaseTask.TaskListener<UserLive> mLoadMoreListener = new BaseTask.TaskListener<UserLive>() {
		
		@Override
		public void onSucess(UserLive result) {
			
			mListView.loadMoreComplete();
			if (result.getList() == null || result.getList().size() == 0) {
				mListView.removeFooterView();
			} else {
				for (UserLiveDTO dto : result.getList()) {
					Tweet bean = dto.toTweet(httpUtils.getHost());
					TweetItem item = new TweetItem(bean);
					item.setOwenerName(spaceInfo != null ? spaceInfo.getName() : name);
					item.setViewCount(dto.getViewCount());
					if (!mList.contains(item)) {
						mList.add(item);
					}
				}
				if(result.getList().size() < LIMIT){
					mListView.removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onFailed(AlbumConnectException exception) {
			mListView.loadMoreComplete();
			// The failed page is asked for again by the next load-more.
			page--;
			FoxToast.showWarning(UserCenterRoom.this, exception.getCause().getMessage(), 1000);
		}
	};
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}
	
	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	public HeaderView getHeaderView() {
		return headerView;
	}

	/**
	 * Any voice playing on this row is stopped before the detail screen opens. The tweet's photo
	 * id is set to the viewed user's suid, and the tweet is handed over through appContext.
	 */
	@Override
	public void onTweetClicked(TweetItem tweetItem, int pos) {
		if (tweetItem.getVoiceState() == MediaState.PLAYING)
			stopAudio();
		FoxBitmap photo = new FoxBitmap();
		photo.setId(suid);
		tweetItem.setPhoto(photo);
		appContext.setTempTweetItem(tweetItem);
		UIUtils.toTweetDetailView(pos, null, ViewType.USER_CENTER, this);
	}
	
	/**
	 * The row shows PREPARING until the download finishes. stopAudio runs before activeTweetItem
	 * is replaced, so the previous row is the one reset to READY. Clearing the file listeners
	 * keeps voice bytes out of the attachment progress counters. Playback itself starts when
	 * VIEW_STATE_VOICE_DOWNLOAD_SUCCESS arrives.
	 */
	@Override
	public void onStartPlayButtonClicked(TweetItem tweetItem, int pos) {
		tweetItem.setVoiceState(MediaState.PREPARING);
		mAdapter.notifyDataSetChanged();
		stopAudio();
		activeTweetItem = tweetItem;
		tweetItem.getVoice().setUrl(Constants.buildAudioUrl(httpUtils.getHost(), (String) tweetItem.getVoice().obj));
		mediaDownloadManager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
		mediaDownloadManager.download(tweetItem.getVoice());
	}
	
	/**
	 * Does nothing when no player exists.
	 */
	private void continuToPlayAudio() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}
	
	/**
	 * Resets the active row to READY and releases the player. The adapter is notified only when a
	 * player was released.
	 */
	private void stopAudio() {
		if (activeTweetItem != null)
			activeTweetItem.setVoiceState(MediaState.READY);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Pause goes through stopAudio, which releases the player.
	 */
	@Override
	public void onPauseButtonClicked(TweetItem tweetItem, int pos) {
		activeTweetItem = tweetItem;
		stopAudio();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPlayButtonClicked(TweetItem tweetItem, int pos) {
		tweetItem.setVoiceState(MediaState.PLAYING);
		continuToPlayAudio();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLinkButtonClicked(Attachment link) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("key_url", link.getUrl());
		intent.putExtra("key_title", link.getText());
		startActivity(intent);
	}
	
	/**
	 * Prepares currFile with its name, local path and download URL, then shows the progress box.
	 * The listeners record the total length once and add up each saved chunk. For example, two
	 * chunks of 4096 bytes leave currFileLength at 8192, and each chunk posts one progress
	 * refresh.
	 */
	@Override
	public void onFileButtonClicked(Attachment file) {
		currFile = file.toFoxMedia();
		currFile.setFileName(file.getText());
		currFile.setFilePath(Constants.buildFilePath());
		currFile.setUrl(Constants.buildFileUrl(httpUtils.getHost(), (String) currFile.obj));
		showDownloadView(file.getType(), file.getText());
		
		mediaDownloadManager.setOnFileDownloadListener(new FileUtils.OnFileDownloadListener() {
			@Override
			public void onFileDownloading(long totalLength) {
				currFileTotalLength = totalLength;
			}}).setOnFileSaveListener(new FileUtils.OnFileSaveListener() {
			@Override
			public void onFileSaving(long savingLength) {
				currFileLength += savingLength;
				tweetHandler.sendEmptyMessage(VIEW_STATE_FILE_FLUSH_RATE);
			}});
		mediaDownloadManager.download(currFile);
	}


	/**
	 * A vote is sent only when both the vote id and the selection are non-empty. Otherwise the
	 * row's voting flag is cleared and a warning is shown.
	 */
	@Override
	public void onVoteButtonClicked(String currentVoteId, String selectedVoteId, TweetItem item, int pos) {
		operateTweetItemIndex = pos;
		selectedVoteIds = selectedVoteId;
		if (!StringUtils.isEmpty(currentVoteId) && !StringUtils.isEmpty(selectedVoteIds)) {
			appContext.getExecutor().execute(new Voter(currentVoteId));
		} else {
			if (pos >= 0) {
				item.setVoting(false);
				mAdapter.notifyDataSetChanged();
			}
			FoxToast.showWarning(this, R.string.ex_vote_msg_not_found, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The download listener is set again on every resume, so completions are routed to this
	 * activity's handler.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		host = appContext.getHost();
		suid.equals(host.getId());
		// 自己的空间：背景更新标记变化时重新加载背景
		if(appContext.getHost().getId().equals(suid) && dateLine != null && !dateLine.equals(preferenceUtils.getString("center_room_update"+suid,"1"))){
			dateLine = preferenceUtils.getString("center_room_update"+suid,"1");
			mListView.loadBgView(bitmapManager, httpUtils,suid,false);
		}
		
		mediaDownloadManager.setOnMediaDownloadListener(new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {
			@Override
			public void onMediaDownloaded(FoxMedia media) {
				Message msg = new Message();
				// FoxAudio results go to the voice path, and every other media type goes to the
				// file path.
				if (media instanceof FoxAudio)
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				else 
					msg.what = VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
				msg.obj = media;
				tweetHandler.sendMessage(msg);
			}
			// Media already on disk needs no download. Audio takes the same path as a finished
			// download, while files are opened at once and the progress box is hidden.
			@Override
			public void onMediaAlreadyExist(FoxMedia media) {
				hideDownloadView();
				if (media instanceof FoxAudio) {
					Message msg = new Message();
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
					msg.obj = media;
					tweetHandler.sendMessage(msg);
				} else {
					try {
						FileUtils.openFile(media.getUri(), UserCenterRoom.this);
					} catch (FileNotFoundException e) {
						FoxToast.showWarning(UserCenterRoom.this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
					} catch (ActivityNotFoundException e) {
						FoxToast.showWarning(UserCenterRoom.this, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
					}
				}
			}
		});
	}
	
	
	/**
	 * Remembers which row the dialog acts on; deleteTweetTask and the report and share branches
	 * read these two fields.
	 */
	@Override
	public void onOperationsShow(TweetItem tweetItem, int pos) {
		if (operationsList.size() > 0) {
			operateTweetItemIndex = pos;
			operateTweetItem = tweetItem;
			dialogOperater.show();
		}
	}

	
	/**
	 * DOC, PPT, XLS, TXT and ZIP have their own icons. Any other type leaves the previous icon in
	 * place.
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
	
	@Override
	public void onGalleryItemClicked(int pictureIndex, String pictureJson) {
		Intent intent = new Intent(this, GalleryView.class);
		intent.putExtra("key_picture", pictureJson);
		intent.putExtra("key_picture_index", pictureIndex);
		startActivity(intent);
	}

	
	/**
	 * While a download is showing, every key, Back included, opens the cancel dialog and is
	 * consumed, so the screen cannot be left mid-download without answering it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (vFileDownload.getVisibility() == View.VISIBLE) {
			dialogCancelDownload.setContent(getString(R.string.file_download_cancel_content, currFile.getFileName()));
			dialogCancelDownload.show();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	/**
	 * Tries to open the finished file with a toast on failure, then resets the download state and
	 * hides the progress box.
	 */
	private void onFileDownloadSuccess(FoxMedia file) {
		FoxToast.showToast(this, getString(R.string.file_download_success, file.getFileName()), Toast.LENGTH_SHORT);
		try {
			FileUtils.openFile(file.getUri(), this);
		} catch (FileNotFoundException e) {
			FoxToast.showWarning(this, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(this, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
		}
		currFile = null;
		currFileLength = 0;
		currFileTotalLength = 0;
		vFileDownload.setVisibility(View.GONE);
	}
	/**
	 * The background change popup is offered only when the viewed space belongs to the logged-in
	 * host.
	 */
	private View.OnClickListener bgViewClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(appContext.getHost().getId().equals(suid)){
				ChangeBackPopuWindow popuWindow=new ChangeBackPopuWindow(UserCenterRoom.this,v);
				popuWindow.show();
			}
		}
	};
	/**
	 * Posts a friend application with the typed text ("script"), the host uid and the friend uid.
	 * Only a parsed result with isSuccess counts as success; a null result, such as from an empty
	 * body, is treated as failure. HTTP and JSON errors both post VIEW_APPLE_ADD_EXPCETION.
	 */
	private class PostAddfriend implements Runnable{
		String friendUid;
		String script;
		
		private PostAddfriend(String friendUid, String script) {
			super();
			this.friendUid = friendUid;
			this.script = script;
		}

		@Override
		public void run() {
			String url;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("script", script);
			map.put("uid", appContext.getHost().getId());
			map.put("fuid", friendUid);

			try {
				url = httpUtils.formatUrl(httpUtils.getHost()+ "services/lexin/"+appContext.getHost().getId()+"/friend/"+friendUid+"/apply", null);
				String data = httpUtils.httpPostForString(UserCenterRoom.this, url, map, null);
				Gson gson = new Gson();
				AddfriendsView.ApplyResult applyResult = gson.fromJson(data, AddfriendsView.ApplyResult.class);
				if(applyResult != null && applyResult.isSuccess()){
					Message message = new Message();
					message.what=VIEW_APPLE_ADD_SUCCESS;
					message.obj = applyResult.getMessage();
					tweetHandler.sendMessage(message);
				}else{
					tweetHandler.sendEmptyMessage(VIEW_APPLE_ADD_FAIL);
				}
			} catch (HttpException e) {
				e.printStackTrace();
				tweetHandler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				tweetHandler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
			}
		}
	}
	
	private void postAddfriend(String friendUid, String script) {
		appContext.getExecutor().execute(new PostAddfriend(friendUid,script));
	}
	/**
	 * Asks for an application message in an edit box. The loading window shown on confirm is
	 * closed by tweetHandler when the next message arrives.
	 */
	private void createConfirmDialog(final View v,final String friendUid) {
		final FoxConfirmDialog dialogConfirm = new FoxConfirmDialog(this, R.string.confirmapplyTitle, R.string.confirmapplyMessage);
		final EditText et = dialogConfirm.setEditTextVisbile();
		dialogConfirm.setTextViewContentMinLines(2);
		dialogConfirm.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogConfirm.hide();
				loadingWindow = new LoadingWindow(UserCenterRoom.this,v);
				loadingWindow.show();
				postAddfriend(friendUid,et.getText().toString().trim());
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogConfirm.hide();
			}

		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
		dialogConfirm.show();
	}
	/**
	 * Only RESULT_OK is handled. Gallery (0) and camera (1) results both lead to the crop step,
	 * and the crop result (6) uploads the picture saved at photoName.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (changeDialog != null) {
				changeDialog.dismiss();
			}
			switch (requestCode) {
				case 0:// from gallery
					origUri = data.getData();
					startActionCrop(origUri);// 选图后裁剪
					break;
				case 1:// from camera
					// The camera branch uses origUri as it was set before the capture, because
					// this result carries no URI of its own.
					startActionCrop(origUri);// 拍照后裁剪
					break;
				case 6:// crop finished
					updateHeadToServer(photoName);
					break;
			}
			isDeleteCache=false;
		}
	}
	/**
	 * Points origUri at the photoName file, so the camera branch of onActivityResult can find the
	 * capture.
	 */
	private Uri getCameraTempFile() {
		File tempPhoto = new File(photoName);
		Uri uri = Uri.fromFile(tempPhoto);
		origUri = uri;
		return uri;
	}

	/**
	 * Request code 6 makes the result land in the crop-finished branch of onActivityResult.
	 */
	private void startActionCrop(Uri uri) {
		Intent intent = new Intent(Constants.ACTION_CROP);
		intent.putExtra("output", photoName);
		intent.putExtra("uri", uri);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("quality", 100);
		startActivityForResult(intent, 6);
	}
	/**
	 * With inSampleSize 4, the picture is decoded at a quarter of its width and height, which is
	 * one sixteenth of the pixels. It is then rotated by the angle PhoneUtils reads for the file.
	 * The result is saved under the contact photo path and uploaded on the executor while the
	 * spinner runs.
	 */
	private void updateHeadToServer(String photoName) {
		BitmapFactory.Options opts = BitmapUtils.unOomOpts();
		opts.inSampleSize = 4;
		originPic = BitmapFactory.decodeFile(photoName, opts);		
		int degree = PhoneUtils.readPictureDegree(photoName);
		if(degree != 0){
			originPic = BitmapUtils.rotateBitmap(originPic, degree);
		}
		
		FoxBitmap photo = host.getPhoto();
		host.getPhoto().setBitmap(originPic);
		photo.setUri(Constants.buildContactPhotoPath()+ photo.getId()); 
		Contact u= new Contact();
		u.setAvatarUrl(photo.getUri());
		BitmapUtils.persistImageToSdCard(Constants.buildContactPhotoPath(), photo.getId(), originPic);
		vLoading.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(animCircle);
		appContext.getExecutor().execute(new UpdateHeadToServer(u));
	}
	/**
	 * Falls back to the default avatar when the host has no photo. In both cases it stops the
	 * spinner started by updateHeadToServer.
	 */
	private void setHeadPicture() {
		FoxBitmap photo = host.getPhoto();
		if(photo == null){
			mListView.getAvatarImage().setImageResource(R.drawable.default_avatar);
		}else{
			bitmapManager.loadAvatarBitmap(appContext, photo.getUrl(), photo.getId(), host.getRole(),
					mListView.getAvatarImage());
		}
		ivLoading.clearAnimation();
		vLoading.setVisibility(View.GONE);
	}
	/**
	 * Uploads the new avatar. On success it deletes the local cached file and clears the avatar
	 * cache, so the next load fetches the new image.
	 */
	private class UpdateHeadToServer implements Runnable {
		Contact contact;

		private UpdateHeadToServer(Contact contact) {
			super();
			this.contact = contact;
		}

		@Override
		public void run() {
			try {
				//start update to server
				settingService.changeHeadPicture(host.getId(), contact, UserCenterRoom.this);
				FileUtils.deleteFile(Constants.buildContactPhotoPath()+"/"+ appContext.getHost().getId());  //清空缓存
				bitmapManager.clearAvatarCache(host.getPhoto().getUrl());
				
			} catch (SettingException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
			} catch (HttpException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
			}
			// This is sent after an upload error as well as after success, so the spinner is
			// hidden and the avatar reloaded either way.
			tweetHandler.sendEmptyMessage(VIEW_STATE_SETTING_CHANGE_HEAD_SUCCESS);
			originPic.recycle();
		}

	}
}

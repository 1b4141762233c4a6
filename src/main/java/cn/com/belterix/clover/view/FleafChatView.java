/*
 * Runs one chat screen, either a one-to-one conversation or a group (forum) conversation, set up
 * from the launching intent's extras. Messages are read from the local chat database by one
 * reusable background task, kept in listMsg and shown through ChatAdapter. Send results, receipts
 * and incoming messages arrive as broadcasts and are applied on the handler's queue. Outgoing
 * text, voice, pictures, documents and videos are built by createXmppMsg, stored, then sent
 * through ChatModel or the message manager, with upload and download progress drawn into the
 * visible rows. Drafts are saved to preferences on leaving and restored on entry, and the open
 * conversation's unread counts and notifications are cleared.
 */
package cn.com.belterix.clover.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ChatAdapter;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.GroupAlbumListModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.chat.ChatModel;
import cn.com.belterix.clover.chat.MessageObserver;
import cn.com.belterix.clover.common.FleafMediaRecorder;
import cn.com.belterix.clover.common.InputAcitonListener;
import cn.com.belterix.clover.common.InputAction;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.entity.GroupAlbumExtra;
import cn.com.belterix.clover.entity.ServiceBuilder;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.dto.Members;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.service.SendReceiptService;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.NotificationUtils;
import cn.com.belterix.clover.utils.download.DownLoaderProxy;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.MsgEditView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.model.XmppMsgController;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxui.widget.container.ChatMsgLinearLayout;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.VoiceRecorder;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.ExceptionUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.sslcs.multiselectalbum.Bimp;
import com.sslcs.multiselectalbum.ImageItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own edit view (actions and input), the pull-to-refresh list, the message manager,
 * the download proxy and MsgObservable. The last three are registered in onResume.
 */
public class FleafChatView extends FoxIocActivity implements MsgEditView.OnActionListener,
		MessageObserver<XmppMsg>, RefreshListView.OnTaskDoingListener, InputAcitonListener,
		DownLoaderProxy.DownloadObserver, Observer {

	@ViewInject(id = R.id.chat_panel)
	private ChatMsgLinearLayout chatPanel;
	@ViewInject(id = R.id.view_chat_content_listview)
	private RefreshListView lvMessages;
	@ViewInject(id = R.id.loading)
	private ImageView ivLoading;
	@ViewInject(id = R.id.view_chat_recorder_box)
	private LinearLayout llRecorderBox;
	@ViewInject(id = R.id.view_chat_recorder_bmp)
	private ImageView ivRecorderBmp;
	@ViewInject(id = R.id.widget_chat_layout)
	private View chatInput;

	/**
	 * Broadcast actions handled by msgReceiver. A send failure or success carries the message's
	 * "uuid" extra, success also carries "timeStamp", and a new-message broadcast carries the
	 * XmppMsg as the "message" extra.
	 */
	public static final String SEND_MESSAGE_FAIL = "cn.com.belterix.clover.xm.send.fail";
	public static final String SEND_MESSAGE_SUCCESS = "cn.com.belterix.clover.xm.send.success";
	public static final String MESSAGE_NOTIFIY = "cn.com.belterix.clover.xm.newMessage";

	/**
	 * onNewIntent treats this action as a finished picture selection and uploads the paths held in
	 * Bimp.drr.
	 */
	public static final String PICTURES_ACTION = "pictures_action";

	/**
	 * With this action onNewIntent reloads the conversation from the new intent, and a later back
	 * press sets RESULT_OK before finishing.
	 */
	public static final String NOTICEF_ACTION = "notice_action";

	/**
	 * what codes for ChatHandler. createXmppMsg posts VIEW_STATE_ADD_MESSAGES_BOTTOM with the new
	 * message as obj. Progress messages carry the listMsg index in arg1 and the percent in arg2.
	 */
	public static final int VIEW_STATE_ERROR = -1;
	public static final int VIEW_STATE_LOADING_CHAT_MESSAGES = 0;
	public static final int VIEW_STATE_ADD_MESSAGES_BOTTOM = 0;
	public static final int VIEW_STATE_LOAD_CHAT_MESSAGES_SUCCESS = 1;
	public static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 3;
	public static final int VIEW_STATE_RECEIVE_NEW_MESSAGE = 4;
	public static final int VIEW_STATE_EARLY_MESSAGE_LOAD_SUCCESS = 5;
	public static final int VIEW_STATE_EARLY_MESSAGE_LOAD_COMPLETE = 6;
	public static final int VIEW_STATE_FILE_DOWNLOAD_END = 7;
	public static final int VIEW_STATE_FILE_DOWNLOAD_PROGRESS = 9;

	@ViewInject(id = R.anim.circle)
	private Animation animLoading;

	/**
	 * Sent by resizeListener each time the chat panel changes size, so translationListView
	 * refreshes and repositions the list.
	 */
	private static final int ROOT_LAYOUT_CHANGED = 8;

	@Inject
	private ExceptionUtils exceptionUtils;
	@Inject
	private HttpUtils httpUtils;

	ListDialogAdapter adtReceiver;

	/**
	 * Messages shown in the chat, oldest first. The first page replaces the contents, earlier
	 * pages are put in front and new messages are added at the end. An index into it plus
	 * headerCount gives the list position.
	 */
	private List<XmppMsg> listMsg = new ArrayList<XmppMsg>();

	/**
	 * 对话信息键盘上部附加内容界面
	 */
	private MsgEditView msgEditView;
	private ChatAdapter adtChatMessage;
	private ChatModel chatModel;
	
	/**
	 * 传递进来的联系人ID
	 */
	private String currentContactId;
	
	/**
	 * Contact display name. Besides being the title, it is the user name written into outgoing
	 * messages, and in one-to-one chats it is compared with the user name of incoming messages.
	 */
	private String fName;
	/**
	 * Non-null only in a group chat. Draft keys, database queries, notification ids and input
	 * permissions all pick the personal or group case by testing it against null.
	 */
	private String groupId;
	/**
	 * 转发消息内容
	 */
	private XmppMsg forwardContent;
	/**
	 * When it equals "forward_view", the serialized "ForwardContent" extra is sent as a new
	 * message once the first page has loaded.
	 */
	private String viewFlag;
	
	/**
	 * Created lazily by updateAllHistoryReadState or by the load task. onCreate calls
	 * updateAllHistoryReadState, so later code uses db without a null check.
	 */
	private XmppDbTool db;

	private HeaderView headerView;
	private RotateImageView tvRightText;

	/**
	 * Read as a pixel offset from a dimension resource and passed unchanged to the title's
	 * setMaxEms.
	 */
	private int titleMaxEms;

	private String groupName;
	ForumDTO forumDTO;

	private AppContext appContext;
	private NativeUtils nativeUtils;
	/**
	 * 当前用户ID
	 */
	private String uId;
	/**
	 * Conversation account id. In a group chat it is the service builder's group friend id,
	 * otherwise the contact's built friend account. Sends, receipts and read-state updates all
	 * target it.
	 */
	private String fId;
	
	List<TagItem> operationsList = new ArrayList<TagItem>();

	private SharedPreferenceUtils prefer;

	/**
	 * Offsets of the most recently inserted mention in the input text. Only the pair stored in
	 * atIndexs is read later.
	 */
	private int atStart = -1;
	private int atEnd = -1;

	private Handler handler = new ChatHandler(this);

	/**
	 * sysType values for which a MESSAGE_RECEIVED broadcast cancels the personal notification ids.
	 */
	private List<String> pm = Arrays.asList(Constants.pm);
	/**
	 * Notification ids cancelled on entering a personal chat. groupNoticeIds are cancelled instead
	 * on entering a group chat.
	 */
	private int[] noticeIds = { 22, 23, 1 };
	private int[] groupNoticeIds = { 10, 11, 12, 27, 28 };

	/**
	 * Maps the end offset of an inserted mention to its start offset. For example, "hi@" plus "Ann
	 * " stores 6→2. createXmppMsg clears it on each new message.
	 */
	private Map<Integer, Integer> atIndexs = new HashMap<Integer, Integer>();

	/**
	 * Fires on the layout's size change, and only posts a message, so the list update runs
	 * afterwards on the handler.
	 */
	private ChatMsgLinearLayout.OnResizeListener resizeListener = new ChatMsgLinearLayout.OnResizeListener() {

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			handler.sendEmptyMessage(ROOT_LAYOUT_CHANGED);
		}
	};

	/**
	 * Taken from NativeUtils in onCreate. Builds the friend and group account ids and trims
	 * contact ids for the "10" checks.
	 */
	private ServiceBuilder builder;
	
	//===========================voice=====================
	private MediaPlayer mediaPlayer;
	/**
	 * The media player lives only while one voice plays and is released by stopAudio.
	 * initVoiceRecorder builds a new mediaRecorder and voiceRecorder for each recording.
	 */
	private VoiceRecorder voiceRecorder;
	private MediaRecorder mediaRecorder;

	/**
	 * Decides whether the input bar exists. For a contact whose trimmed id is not "10" in the
	 * notice version, a personal chat hides it without person-reply rights and a group chat hides
	 * it without group-reply rights. In every other case msgEditView is created once and this
	 * activity becomes its action and input listener.
	 */
	private void inputFilter(Bundle savedInstanceState) {
		if (!"10".equals(builder.trimFriendId(currentContactId))
				&& appContext.isNoticeVersion()) {

			if ((!appContext.hasPersonReply() || groupId != null)
					&& (!appContext.hasGroupReply() || groupId == null)) {
				chatInput.setVisibility(View.GONE);
			} else {
				if (msgEditView == null) {
					msgEditView = new MsgEditView(this);
					msgEditView.onCreate(savedInstanceState);
					msgEditView.setOnActionListener(this);
					msgEditView.setOnInputListener(this);
				}
			}
		} else {
			if (msgEditView == null) {
				msgEditView = new MsgEditView(this);
				msgEditView.onCreate(savedInstanceState);
				msgEditView.setOnActionListener(this);
				msgEditView.setOnInputListener(this);
			}
		}
	}

	/**
	 * 初始化编辑内容
	 */
	private void initEditContent() {
		// The draft saved by updateLocalMsg is keyed by groupId + uId in a group chat and by fId +
		// uId otherwise. Nothing happens when the input is hidden and msgEditView is null.
		if (msgEditView != null) {
			if (groupId != null) {
				localMsg = prefer.getString(groupId + uId);
			} else {
				localMsg = prefer.getString(fId + uId);
			}
			if (localMsg != null) {
				msgEditView.getEtContent().setText(localMsg);
				// Focus and the cursor move to the end of the draft 500 ms later, through the
				// handler, after the text has been set.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						msgEditView.getEtContent().requestFocus();
						msgEditView.getEtContent().setSelection(
								localMsg.length());
					}
				}, 500);
			}
		}
	}

	/**
	 * The order matters. The receiver is registered before any load, and fId/groupId are set
	 * before inputFilter, the cache, the read-state update and the first load use them. The
	 * loading view is shown before loadRecentMsg, whose listener hides it again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_chat);

		prefer = AppContext.getSharedPreferenceUtils();
		chatModel = new ChatModel(this);
		titleMaxEms = getResources()
				.getDimensionPixelOffset(R.dimen.header_title_length);

		appContext = AppContext.getInstance();
		nativeUtils = NativeUtils.getInstance(appContext);
		builder = nativeUtils.getServiceBuilder();
		uId = nativeUtils.getXmppAccountId();
		Bundle bundle = getIntent().getExtras();

		// A non-null forum DTO makes this a group chat. The contact id is still read, because the
		// "10" checks in inputFilter and onSendMessageClick use it.
		forumDTO = getIntent().getParcelableExtra("key_forum_dto");
		currentContactId = bundle.getString("key_contact_id");
		fName = bundle.getString("key_contact_name");

		adtChatMessage = new ChatAdapter(this);
		adtChatMessage.setOnInputListener(this);
		lvMessages.noMoreDataToBeLoaded();
		lvMessages.setAdapter(adtChatMessage);
		registMsgReceiver();
		headerView = new HeaderView(this, ViewType.CHAT);
		headerView.onCreate(savedInstanceState);
		// Header back does the same cleanup as the back key: leave the message cache, mark the
		// conversation read if messages are loaded, save the draft and finish.
		headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {

			@Override
			public boolean onClick(View view) {
				nativeUtils.clearMsgCache();
				if (!CollectionUtils.isEmpty(listMsg)) {
					updateAllHistoryReadState(fId, groupId);
				}
				updateLocalMsg();
				finish();
				return true;
			}
		});

		// The computed group id is written back into the DTO so that msgReceiver can match
		// incoming messages against forumDTO.getGroupId().
		if (forumDTO != null) {
			tvRightText = headerView.getRivPlus();
			tvRightText.setImageResource(R.drawable.ic_white_group);
			tvRightText.setVisibility(View.VISIBLE);
			tvRightText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nativeUtils.clearMsgCache();
					Intent intent = new Intent(FleafChatView.this, GroupInfoActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("key_forum_dto", forumDTO);
					intent.putExtras(b);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
			});
			fId = builder.getGroupFriendId();
			groupId = builder.getGroupId(forumDTO);
			forumDTO.setGroupId(groupId);
			groupName = forumDTO.getName();
			headerView.setTitle(groupName);
		} else {
			fId = builder.buildFriendAccount(currentContactId);
			headerView.setTitle(fName);
			// The plus button opens the contact's profile unless the trimmed contact id is "10".
			// That contact also skips the authorization check when sending.
			if (!"10".equals(new ServiceBuilder().trimFriendId(currentContactId))) {
				tvRightText = headerView.getRivPlus();
				tvRightText.setImageResource(R.drawable.ic_white_avatar);
				tvRightText.setVisibility(View.VISIBLE);
				tvRightText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UIhelper.toSinature(FleafChatView.this, new ServiceBuilder()
								.trimFriendId(currentContactId), null, fName, true);
					}
				});
			}
		}
		// Records the open conversation in the message cache. The back key, the header back
		// button, the group-info button and the 10001 result clear it with clearMsgCache.
		nativeUtils.addMsgCache(fId, groupId);
		headerView.getTitleTv().setMaxEms(titleMaxEms);
		Bundle extra = new Bundle();
		extra.putString("groupId", groupId);
		// inputFilter must run before attachMsgEditView, because it is what creates msgEditView.
		// When input is hidden, the list is given null.
		inputFilter(extra);
		chatPanel.setOnResizeListener(resizeListener);
		lvMessages.attachMsgEditView(msgEditView);
		lvMessages.setOnTaskDoingListener(this);
		showLoadingView();
		normalWidth = getResources().getDimensionPixelSize(R.dimen.item_tweet_picture_size);
		thumbWidth = getResources().getDimensionPixelSize(R.dimen.item_tweet_picture_size_thumb);
		viewFlag = bundle.getString("ViewFlag");
		if (viewFlag != null && "forward_view".equals(viewFlag)) {
			forwardContent = (XmppMsg) bundle.getSerializable("ForwardContent");
		}
		// Loads the newest page (a null time means no cutoff), then marks the conversation read.
		// The draft is restored last, after the edit view exists.
		loadRecentMsg(null, loadMsgListener);
		updateAllHistoryReadState(fId, groupId);
		if (groupId == null) {
			NotificationUtils.cancel(this, noticeIds);
		} else {
			NotificationUtils.cancel(this, groupNoticeIds);
		}
		initEditContent();
	}

	/**
	 * Marks the conversation's stored messages read, either by friend id or by friend and group
	 * id. The number of rows changed is subtracted from the shared unread counter. The controller
	 * refreshes only when at least one row changed, so a conversation with nothing unread leaves
	 * the counter alone.
	 */
	private void updateAllHistoryReadState(String friendId, String groupId) {
		if (db == null) {
			db = XmppDbTool.getInstance(this);
		}
		//更新当前聊天会话未读信息
		int count;
		if (groupId == null) {
			count = db.updateAllHistoryReadState(friendId, null, null, 0);
		}else {
			count = db.updateAllHistoryReadState(friendId, groupId, null, -1);
		}
		//更新聊天会话列表联系人未读信息
		if (count > 0) {
			XmppMsgController.msgCounter.getAndAdd(-count);
			XmppMsgController.Factory.create(0).refresh();
		}
	}
	
	private int headerCount = 1;
	/**
	 * Draws progress straight into the row on screen. For example, index 5 with first visible
	 * position 3 and headerCount 1 gives child 3. A row that is off screen is skipped, and 100 or
	 * more hides the bar.
	 */
	private void uploadProgress(int index, int progress) {
		//更新当前进度
		int vis = lvMessages.getFirstVisiblePosition();
		int viewIndex = index -vis + headerCount;
		View view = lvMessages.getChildAt(viewIndex);
		if (view != null) {
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress);
			if (pb != null) {
				if (progress < 100) {
					pb.setVisibility(View.VISIBLE);
					pb.setMax(100);
					pb.setProgress(progress);
				}else {
					pb.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Registers again on each resume. onDestroy deletes the MsgObservable observer and sets the
	 * download observer to null.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		appContext.getMessageManager().registerMessageObserver(this);
		DownLoaderProxy.getDownloader(this).registerDownloadObserver(this);
		MsgObservable.getInstance().addObserver(this);
	}

	/**
	 * For back, the cleanup runs and finish is called, and the key event is then still passed to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			nativeUtils.clearMsgCache();
			if (!CollectionUtils.isEmpty(listMsg)) {
				updateAllHistoryReadState(fId, groupId);
			}
			updateLocalMsg();
			if (NOTICEF_ACTION.equals(this.getIntent().getAction())) {
				this.setResult(RESULT_OK);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Valid input is saved as the draft in preferences and also stored as a database message.
	 * Invalid or empty input removes the preference key and deletes the local draft message for
	 * fId/groupId.
	 */
	private void updateLocalMsg() {
		if (msgEditView != null) {
			String content = msgEditView.getEtContent().getText().toString();
			if (StringUtils.isValidInput(content)) {
				if (groupId != null) {
					prefer.put(groupId + uId, content);
				} else {
					prefer.put(fId + uId, content);
				}
				// update is false, so the draft goes only to the database and not into listMsg.
				// Its sendStatus 4 differs from the values this class sets on success (-2),
				// failure (1) and resend (-1).
				XmppMsg msg = createXmppMsg(content, 0, false);
				msg.setSendStatus(4);
				db.insertInnerMessage(msg);
			}else {
				if (groupId != null) {
					prefer.remove(groupId + uId, content);
				}else {
					prefer.remove(fId + uId, content);
				}
				//清除数据库消息
				db.deleleLocalMsg(fId, groupId);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(msgReceiver);
		MsgObservable.getInstance().deleteObserver(this);
		// A download that ends after the chat is gone neither plays nor opens its file.
		DownLoaderProxy.getDownloader(this).registerDownloadObserver(null);
		stopAudio(null);
	}

	private BaseTask<Void, List<XmppMsg>> loadMsgTask;

	/**
	 * A null time loads the newest messages; a time loads messages before it. Group chats query by
	 * groupId and personal chats by fId, both for uId. A task still running is cancelled first, so
	 * only the latest request delivers results.
	 */
	private void loadRecentMsg(final Date time, BaseTask.TaskListener<List<XmppMsg>> listener) {
		if (loadMsgTask != null && loadMsgTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadMsgTask.cancel(true);
		}
		if (loadMsgTask == null || loadMsgTask.getStatus() != AsyncTask.Status.PENDING) {
			// A task that has run, or was cancelled above, is replaced by a fresh one, since an
			// AsyncTask instance can execute only once.
			loadMsgTask = new BaseTask<Void, List<XmppMsg>>(this) {
				@Override
				protected List<XmppMsg> doInBackground(Void... params) {
					if (db == null) {
						db = XmppDbTool.getInstance(FleafChatView.this);
					}
					List<XmppMsg> msgs = null;
					try {
						if (groupId != null) {
							msgs = db.selectHistoryMessage(uId, null, groupId, null, -1, time);
						} else {
							msgs = db.selectSCMsg(uId, fId, time);
						}
					} catch (DbException e) {
						// A database error is reported through publishProgress, and the task then
						// returns null.
						publishProgress(new AlbumConnectException[] { new AlbumConnectException(e.getMessage()) });
					}
					return msgs;
				}
			};
		}
		// The listener is set on every call. The one task field serves the first page, earlier
		// pages and refreshes, and the listener decides how results are merged into listMsg.
		loadMsgTask.setTaskListener(listener);
		loadMsgTask.execute();
	}

	/**
	 * Hides the input bar, the list and the recorder box while a spinner runs, until
	 * hideLoadingView reverses it.
	 */
	private void showLoadingView() {
		if (msgEditView != null) {
			msgEditView.getWidgetChatLayout().setVisibility(View.GONE);
		}
		ivLoading.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(animLoading);
		lvMessages.setVisibility(View.GONE);
		llRecorderBox.setVisibility(View.GONE);
	}

	/**
	 * rps is one uuid, or several joined by commas by filterReceiptMsg. The service also receives
	 * fId as "fid".
	 */
	private void sendReceipt(String rps) {
		Intent intent = new Intent(this, SendReceiptService.class);
		intent.putExtra("message", rps);
		intent.putExtra("fid", fId);
		startService(intent);
	}

	/**
	 * Replaces listMsg with the first page, sends receipts for messages still awaiting one,
	 * appends a pending forwarded message and scrolls to the end. The list view is revealed on
	 * success or failure.
	 */
	private BaseTask.TaskListener<List<XmppMsg>> loadMsgListener = new BaseTask.TaskListener<List<XmppMsg>>() {

		@Override
		public void onSucess(List<XmppMsg> result) {
			listMsg.clear();
			listMsg.addAll(result);
			String rps = filterReceiptMsg(listMsg);
			// 发送回执
			if (rps != null) {
				sendReceipt(rps);
			}
			if (viewFlag != null && "forward_view".equals(viewFlag)
					&& forwardContent != null) {
				// 进入转发消息友
				XmppMsg msg = createXmppMsg(forwardContent);
				listMsg.add(msg);
				// Sent once: a later reload of the first page does not send it again.
				forwardContent = null;
			}
			if (listMsg.size() > 0) {
				refreshListView();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Posted so the scroll runs after the adapter has taken the new list.
						lvMessages.setSelection(listMsg.size());
					}
				});
			}
			hideLoadingView();
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			hideLoadingView();
		}
	};

	/**
	 * Builds a new outgoing message from the forwarded one's text, type and bean, then stores and
	 * sends it at once. Unlike createXmppMsg(words, ...) it posts nothing to the handler, so the
	 * caller adds it to listMsg.
	 */
	private XmppMsg createXmppMsg(XmppMsg forwardContent) {
		String uuid = StringUtils.getUUID();
		XmppMsg xMsg = new XmppMsg(uuid, uId, groupId, groupName, fId, forwardContent.getMessage(),
				new Date(), 1, 0, -1,
				forwardContent.getMessageType());
		xMsg.setXmppBean(forwardContent.getXmppBean());
		xMsg.setUserName(fName);
		insertMessage(xMsg);
		sendMessage(xMsg, fId, 0);
		return xMsg;
	}

	private void sendMessage(XmppMsg xMsg, String fid, int sendType) {
		chatModel.sendMessage(xMsg, fId, sendType);
	}

	/**
	 * Stores the message, then for a teacher host sets R to -1 on the in-memory object. -1 is the
	 * value filterReceiptMsg and the receiver treat as awaiting a receipt.
	 */
	private void insertMessage(XmppMsg xMsg) {
		db.insertInnerMessage(xMsg);
		if (appContext.getHost().isTeacher()) {
			xMsg.setR(-1);
		}
	}

	/**
	 * 拼接待回执消息的uuid，以逗号分隔；没有时返回null
	 */
	private String filterReceiptMsg(List<XmppMsg> msgs) {
		// Joins the uuids of messages whose R is -1. For example, uuids a and b build "a,b," and
		// the trailing comma is cut to give "a,b". With no such message it returns null, so no
		// receipt is sent.
		String uuids = "";
		for (XmppMsg xmppMsg : msgs) {
			if (-1 == xmppMsg.getR()) {
				uuids += xmppMsg.getUuid() + ",";
			}
		}
		if (uuids.length() == 0) {
			uuids = null;
		} else {
			uuids = uuids.substring(0, uuids.length() - 1);
		}
		return uuids;
	}

	/**
	 * Each branch posts its work to the handler, so changes to listMsg run after the current
	 * callback and in order with the handler's other messages.
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			if (MESSAGE_NOTIFIY.equals(intent.getAction())) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						XmppMsg xmppMsg = (XmppMsg) intent
								.getSerializableExtra("message");
						// A sys value of 2 is a receipt notice. Its body lists the confirmed uuids
						// separated by commas, and the adapter is refreshed only when one of them
						// is in listMsg.
						if (xmppMsg.getSys() == 2) {
							// 更改已回执数量
							String[] ids = xmppMsg.getMessage().split(",");
							if (updateR(ids)) {
								adtChatMessage.notifyDataSetChanged();
							}
						} else {
							// First filter: a group chat matches on group id, and a personal chat
							// matches on the sender's user name against fName.
							if (groupId != null ? groupId.equals(xmppMsg.getGroupId()) : fName
									.equals(xmppMsg.getUserName())) {
								// 回执
								if (-1 == xmppMsg.getR()) {
									sendReceipt(xmppMsg.getUuid());
								}
								// Second filter. A personal chat accepts only messages with a
								// blank group id from fId; a group chat accepts only messages
								// whose group id equals forumDTO's. A message that fails it still
								// gets its receipt sent above but is not shown.
								if ((forumDTO != null || !StringUtils.isNotBlank(xmppMsg
										.getGroupId())
										&& xmppMsg.getFriendid().equals(fId))
										&& (forumDTO == null
												|| !StringUtils.isBlank(xmppMsg.getGroupId()) && xmppMsg
												.getGroupId().equals(forumDTO.getGroupId()))) {
									// Duplicate deliveries are dropped by XmppMsg equality. A new
									// message is marked read at once, scrolled into view and
									// checked for group removal or rename.
									if (!listMsg.contains(xmppMsg)) {
										listMsg.add(xmppMsg);
										updateAllHistoryReadState(fId, groupId);
										translationListView();
										doGroupRemoveAction(xmppMsg);
									}
								}
							}
						}

					}
				});
			} else if (SEND_MESSAGE_FAIL.equals(intent.getAction())) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Every message with the failed uuid gets sendStatus 1; none is left out.
						String uuid = intent.getStringExtra("uuid");
						for (int i = 0; i < listMsg.size(); i++) {
							if (uuid.equals(listMsg.get(i).getUuid())) {
								listMsg.get(i).setSendStatus(1);
							}
						}
						adtChatMessage.notifyDataSetChanged();
					}
				});

			} else if (SEND_MESSAGE_SUCCESS.equals(intent.getAction())) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only the first match is marked sent (-2), and its time becomes the
						// broadcast's timestamp.
						String uuid = intent.getStringExtra("uuid");
						String timeStamp = intent.getStringExtra("timeStamp");
						for (int i = 0; i < listMsg.size(); i++) {
							if (uuid.equals(listMsg.get(i).getUuid())) {
								listMsg.get(i).setSendStatus(-2);
								listMsg.get(i).setTranstime(
										DateUtils.parse(timeStamp));
								break;
							}
						}
						adtChatMessage.notifyDataSetChanged();
					}
				});
			} else if ("cn.com.belterix.Message.MESSAGE_RECEIVED".equals(intent.getAction())) {
				String sysType = intent.getStringExtra("sysType");
				if (sysType != null && pm.contains(sysType)) {
					NotificationUtils.cancel(FleafChatView.this, noticeIds);
				}
			}
		}
	};

	/**
	 * Sets R to 1 on every listMsg entry whose uuid is in ids. Returns true only when at least one
	 * matched, so unrelated receipts cause no redraw.
	 */
	private boolean updateR(String[] ids) {
		boolean flag = false;
		for (String id : ids) {
			for (XmppMsg msg : listMsg) {
				if (id.equals(msg.getUuid())) {
					msg.setR(1);
					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * Shows the list and the input bar (when one exists) and stops the spinner. The recorder box
	 * stays hidden.
	 */
	private void hideLoadingView() {
		if (msgEditView != null) {
			msgEditView.getWidgetChatLayout().setVisibility(View.VISIBLE);
		}
		ivLoading.clearAnimation();
		ivLoading.setVisibility(View.GONE);
		llRecorderBox.setVisibility(View.GONE);
		lvMessages.setVisibility(View.VISIBLE);
	}

	/**
	 * Registered once in onCreate and unregistered in onDestroy. MESSAGE_RECEIVED is matched by
	 * its literal action string.
	 */
	private void registMsgReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SEND_MESSAGE_FAIL);
		filter.addAction(SEND_MESSAGE_SUCCESS);
		filter.addAction(MESSAGE_NOTIFIY);
		filter.addAction("cn.com.belterix.Message.MESSAGE_RECEIVED");
		registerReceiver(msgReceiver, filter);
	}

	/**
	 * Updates only the named columns of the database row whose uuid matches. A DbException is
	 * printed, and the in-memory message keeps its new values.
	 */
	private void updateMsg(XmppMsg msg, String... columnNames) {
		WhereBuilder where = WhereBuilder.b("uuid", "=", msg.getUuid());
		try {
			DbManager.getChatDbUtils(this).update(msg, where, columnNames);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upload callback. FINISHED on a message with content (an album, document or video sync) marks
	 * it sent, renames it with the file count, saves those columns and redraws. FINISHED without
	 * content hands the message to chatModel to send. RUNNING stores progress for visible rows
	 * only, and ERRED marks the message failed (1).
	 */
	@Override
	public void msgSendCommplted(OperatingStatus status, XmppMsg msg, Object... args) {
		if (status == OperatingStatus.FINISHED) {
			if (msg.getContent() != null) {
				int index = listMsg.indexOf(msg);
				if (index != -1) {
					listMsg.get(index).setSendStatus(-2);
					listMsg.get(index).setTranstime(new Date());
					@SuppressWarnings("unchecked")
					ArrayList<String> paths = (ArrayList<String>) msg.getContent().get("localPaths");
					// The name shows the number of paths in "localPaths". For example, three
					// synced pictures in album X read as the album success text with X and 3. The
					// album name comes from the content's "name" entry set by uploadPicture.
					if (SysType.DOCUMENT.getSysTypeValue().equals(msg.getSysType())) {
						listMsg.get(index).setName(
								getString(R.string.doc_syn_success, paths.size()));
					} else if (SysType.VIDEO.getSysTypeValue().equals(msg.getSysType())) {
						listMsg.get(index).setName(
								getString(R.string.video_syn_success, paths.size()));
					} else {
						listMsg.get(index).setName(
								getString(R.string.album_syn_success, msg.getContent().get("name"),
										paths.size()));
					}
					updateMsg(listMsg.get(index), "sendStatus", "transtime", "name");
					handler.sendEmptyMessage(VIEW_STATE_FILE_DOWNLOAD_END);
				}
			} else {
				sendMessage(msg, fId, 0);
			}
		} else if (status == OperatingStatus.RUNNING) {
			// args[0] is the percent. A message not in listMsg gives index -1, which needNotify
			// rejects.
			if (args != null && args.length >= 1) {
				int index = listMsg.indexOf(msg);
				if (needNotify(index)) {
					int progress = (Integer) args[0];
					listMsg.get(index).setProgress(progress);
					handler.obtainMessage(VIEW_STATE_FILE_DOWNLOAD_PROGRESS, index, progress)
					.sendToTarget();
				}
			}
		} else if (status == OperatingStatus.ERRED) {
			int index = listMsg.indexOf(msg);
			if (index != -1) {
				listMsg.get(index).setSendStatus(1);
				updateMsg(listMsg.get(index), "sendStatus");
				handler.sendEmptyMessage(VIEW_STATE_FILE_DOWNLOAD_END);
			}
		}
	}
	
	/**
	 * Deleting back to the end of a mention removes the whole mention. For "hi@Ann " with 6→2
	 * stored, a change starting at 6 cuts the text to "hi". A mention at the very start (start 0)
	 * clears the field instead.
	 */
	@Override
	public void onMessageChanged(CharSequence s, int start, int before, int count) {
		if (atIndexs.containsKey(start)) {
			String content = msgEditView.getEtContent().getText().toString();
			if (atIndexs.get(start) == 0) {
				msgEditView.getEtContent().setText("");
			} else {
				content = content.substring(0, atIndexs.get(start));
				msgEditView.getEtContent().setText(content);
				msgEditView.getEtContent().setSelection(content.length());
			}
			atIndexs.remove(start);
		}
		
	}

	@Override
	public void onMessageInputBoxSelected() {

	}

	/**
	 * Stops any voice that is playing, then records to a new file. Any failure hides the box and
	 * deletes that file.
	 */
	@Override
	public void onVoiceRecordingStart() {
		try {
			stopAudio(preVoice);
			llRecorderBox.setVisibility(View.VISIBLE);
			initVoiceRecorder();
			voiceRecorder.startRecording();
		} catch (Exception e) {
			onRecorderError();
		}
	}

	/**
	 * Deletes whatever attachmentPath points to, the path last set by initVoiceRecorder or
	 * createImage.
	 */
	private void onRecorderError() {
		llRecorderBox.setVisibility(View.GONE);
		File file = new File(attachmentPath);
		FileUtils.deleteFile(file);
	}

	private String attachmentId;

	/**
	 * 初始化语音录制器
	 */
	private void initVoiceRecorder() {
		// Each recording gets a new UUID file name with the .amr extension under the audio path.
		// createXmppMsg later reads attachmentPath for the voice message.
		attachmentId = StringUtils.getUUID();
		attachmentPath = StringUtils.concat(new String[] { Constants.buildAudioPath(), attachmentId,
				".amr" });
		try {
			mediaRecorder = Constants.buildMediaRecorder(attachmentPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		voiceRecorder = new VoiceRecorder(mediaRecorder, ivRecorderBmp,
				FleafMediaRecorder.recorderEffectPicResources);
	}

	@Override
	public void onVoiceRecordingCancle() {
		// Cancelling always ends by hiding the box and deleting the recorded file, whether
		// stopRecording succeeds or throws.
		llRecorderBox.setVisibility(View.GONE);
		try {
			voiceRecorder.stopRecording();
		} catch (IllegalStateException e) {
			onRecorderError();
		} catch (Exception e) {
			onRecorderError();
		}
		onRecorderError();
	}
	/**
	 * Duration of the last completed recording. createXmppMsg copies it into voice messages (type
	 * 2), so it is set before that call.
	 */
	private int mediaLength;
	@Override
	public void onVoiceRecordingComplete() {
		llRecorderBox.setVisibility(View.GONE);
		try {
			voiceRecorder.stopRecording();
			mediaLength = voiceRecorder.getRecordDuration();

			// A duration below 1 discards the file and shows the too-short warning through the
			// handler.
			if (mediaLength >= 1) {
				XmppMsg item = createXmppMsg(null, 2);
				msgEditView.setMessageClassify(2);
				insertMessage(item);
				appContext.getMessageManager().sendMessage(item);
			} else {
				onRecorderError();
				sendErrorMessage(getString(R.string.ex_audio_not_length_enough));
			}

		} catch (IllegalStateException e) {
			onRecorderError();
		} catch (Exception e) {
			onRecorderError();
		}
	}
	
	/**
	 * Routes a warning through ChatHandler, so callbacks can raise it and showErrorMessage shows
	 * it as a short warning toast.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_ERROR;
		msg.obj = errorMsg;
		handler.sendMessage(msg);
	}
	
	private void showErrorMessage(String errorMsg) {
		FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Sending media, and text to any contact but "10", needs either of these two authorizations.
	 * Otherwise the join-class dialog is shown.
	 */
	private boolean isAuth() {
		return appContext.OperAuthorVerify() || appContext.isAuthTeacherAccount();
	}

	/**
	 * A group id with a colon keeps only the part before it. For example, "123:abc" becomes 123L,
	 * which is passed with the field id. A prefix that is not a number throws
	 * NumberFormatException.
	 */
	@Override
	public void onPictureAttachmentClick() {
		if (!isAuth()) {
			UIhelper.showJoinClassDialog(FleafChatView.this, null);
			return;
		}
		if (forumDTO != null && forumDTO.getGroupId() != null) {
			String groupId = forumDTO.getGroupId();
			if (groupId.indexOf(":") != -1) {
				groupId = groupId.split(":")[0];
			}
			long gId = Long.parseLong(groupId);
			UIhelper.startTakePicture(this, "start_from_chat", gId, forumDTO.getFieldId());
		} else {
			UIhelper.startTakePicture(this, "start_from_chat");
		}
	}

	private String photoName;

	@Override
	public void onCameraAttachmentClick() {
		if (!isAuth()) {
			UIhelper.showJoinClassDialog(FleafChatView.this, null);
			return;
		}
		// Stores the photo path returned by the camera starter. onActivityResult's case 1 reads it
		// to build the picture message.
		photoName = UIhelper.startActionCamera(this, "start_from_chat");
	}

	@Override
	public void onVideoAttachmentClick() {
	}

	@Override
	public void onCameraShootingAttachmentClick() {

	}

	@Override
	public void onLocationAttachmentClick() {

	}

	@Override
	public void onBusinessCardAttachmentClick() {

	}

	@Override
	public void onFacetimeAttachmentClick() {

	}

	/**
	 * The picked common phrase comes back under request code 9 and replaces the input text.
	 */
	@Override
	public void onCommentsClick() {
		Intent intent = new Intent();
		intent.setClass(this, CommonsActivity.class);
		startActivityForResult(intent, 9);
	}

	private static final int REQUEST_MEMBER = 0;

	/**
	 * Only RESULT_OK results are routed by request code: member pick (0), camera photo (1),
	 * documents (8), common phrases (9). Result 10001 is handled for any request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			// Appends the picked member's name and a space, and records the mention's span. For
			// example, "hi@" (length 3) gives atStart 2; adding "Ann " gives "hi@Ann " and atEnd
			// 6, so 6→2 is stored.
			case REQUEST_MEMBER:
				Members member = (Members) data.getSerializableExtra("member");
				String content = msgEditView.getEtContent().getText().toString();
				String atName = member.getName() + " ";
				if (content.length() - 1 >= 0) {
					atStart = content.length() - 1;
				} else {
					atStart = 0;
				}
				content += atName;
				msgEditView.getEtContent().setText(content);
				msgEditView.getEtContent().setSelection(content.length());
				atEnd = atStart + atName.length();
				atIndexs.put(atEnd, atStart);
				break;
			case 1:
				// Order matters. pictureId is set before createImage names the files, and
				// createImage sets attachmentPath and thumbPath before createXmppMsg copies them
				// into the type 1 message.
				pictureId = StringUtils.getUUID();
				File photo = new File(photoName);
				if (photo.getPath() != null) {
					createImage(photo.getPath());
					XmppMsg item = createXmppMsg(null, 1);
					insertMessage(item);
					appContext.getMessageManager().sendMessage(item);
				}
				break;
			//选择聊天文档
			case 8:
				buildDocumentBean(data);
				break;
			case 9:
				String msg = data.getStringExtra("key_chat_commons");
				msgEditView.getEtContent().setText(msg);
				break;
			default:
				break;
			}
		} else if (10001 == resultCode) {
			// This result deletes the conversation's stored messages, notifies MsgObservable
			// observers with what 32 and the returned "UserId", and closes the chat.
			nativeUtils.clearMsgCache();
			db.deleteFriendMessage(fId);
			Message msg = new Message();
			msg.what = 32;
			msg.obj = data.getStringExtra("UserId");
			MsgObservable.getInstance().notifyMsgObservers(msg);
			finish();
		}
	}

	/**
	 * Invalid input only shows a warning. A valid text becomes a message appended through the
	 * handler, stored, and sent with send type 0.
	 */
	@Override
	public void onSendMessageClick(String words, int messageClassify) {
		if (!StringUtils.isValidInput(words)) {
			FoxToast.showWarning(this, R.string.warn_invalid_input, 1000);
			return;
		} else if (!"10".equals(builder.trimFriendId(currentContactId)) && !isAuth()) {
			UIhelper.showJoinClassDialog(FleafChatView.this, null);
			return;
		}
		XmppMsg xMsg = createXmppMsg(words, messageClassify);
		insertMessage(xMsg);
		if (xMsg != null) {
			sendMessage(xMsg, fId, 0);
		}
	}

	/**
	 * Hands the list to the adapter, then selects the position given by the list's bottom
	 * coordinate to bring the end into view.
	 */
	public void translationListView() {
		refreshListView();
		lvMessages.setSelection(lvMessages.getBottom());
	}

	/**
	 * The adapter receives the list only when there is at least one message. An empty list leaves
	 * the adapter's previous contents.
	 */
	public void refreshListView() {
		int index = listMsg.size() - 1;
		if (index >= 0 && adtChatMessage != null) {
			adtChatMessage.setList(listMsg);
		}
	}

	/**
	 * Target widths for saved pictures and their thumbnails, read from dimensions in onCreate.
	 * createImage scales to them.
	 */
	private int normalWidth = 0;
	private int thumbWidth = 0;
	/**
	 * Base name for the next saved picture and its thumbnail. A new UUID must be set before each
	 * createImage call, or files would overwrite each other.
	 */
	private String pictureId;
	/**
	 * 附件路径
	 */
	private String attachmentPath;
	/**
	 * 附件缩略图路径
	 */
	private String thumbPath;

	/**
	 * Decodes the photo and rotates it by its stored orientation. It saves a copy no wider than
	 * normalWidth and a thumbnail of thumbWidth, both named pictureId plus the original extension.
	 * The saved path is added to localPaths and, with the thumbnail path, kept for the next
	 * createXmppMsg.
	 */
	private void createImage(String originalPath) {
		// 创建原图
		Bitmap originPic = BitmapFactory.decodeFile(originalPath);
		int degree = PhoneUtils.readPictureDegree(originalPath);
		if (degree != 0) {
			originPic = BitmapUtils.rotateBitmap(originPic, degree);
		}
		Bitmap picture;
		// Only wider images are scaled. For example, a 2000-pixel-wide photo with normalWidth 600
		// is saved 600 wide, while a 400-pixel one is saved as is. The unscaled bitmap is recycled
		// only when a scaled copy replaced it.
		if (originPic.getWidth() > normalWidth) {
			picture = BitmapUtils.zoomByWidth(originPic, normalWidth);
			originPic.recycle();
		}else {
			picture = originPic;
		}
		String imagePath = Constants.buildPicturePath();
		String imageName = pictureId + "." + FileUtils.getExt(originalPath);
		// 图片路径
		attachmentPath = imagePath + imageName;
		localPaths.add(attachmentPath);
		// 保存原图
		BitmapUtils.persistImageToSdCard(imagePath, imageName, picture);
		imagePath = Constants.buildThumbPicturePath();
		// 创建缩略图
		Bitmap thumbPicture = BitmapUtils.zoomByWidth(picture, thumbWidth);
		thumbPath = imagePath + imageName;
		// 保存缩略图
		BitmapUtils.persistImageToSdCard(imagePath, imageName, thumbPicture);
		picture.recycle();
		thumbPicture.recycle();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Picture uploads run on the app executor, off the main thread, and only when something
		// was selected.
		if (PICTURES_ACTION.equals(intent.getAction())) {
			if (!CollectionUtils.isEmpty(Bimp.drr)) {
				albumItem = (GroupAlbumListModel) intent.getSerializableExtra("albumItem");
				appContext.getExecutor().execute(uploadPicture);
			}
		} else if (NOTICEF_ACTION.equals(intent.getAction())) {
			// reloadChatMsg reads getIntent(), so the notice's intent is set first.
			setIntent(intent);
			reloadChatMsg();
		}else if ("show_video".equals(intent.getAction())) {
			buildVideoBean(intent);
		} else if (tvRightText != null) {
			listMsg.clear();
			adtChatMessage.notifyDataSetChanged();
			fName = intent.getStringExtra("key_contact_name");
			fId = builder.buildFriendAccount(intent.getStringExtra("key_contact_id"));
			tvRightText.setVisibility(View.GONE);
			groupId = null;
			forumDTO = null;
			groupName = null;
			headerView.setTitle(fName);
			nativeUtils.addMsgCache(fId, groupId);
			loadRecentMsg(null, loadMsgListener);
			msgEditView = null;
			inputFilter(new Bundle());
		}
	}

	/**
	 * Repeats onCreate's conversation setup for the current intent: header, fId/groupId, cache,
	 * input bar, first page, read state, notifications and draft. Here the profile button also
	 * finishes this screen after opening the profile.
	 */
	private void reloadChatMsg() {
		Bundle bundle = getIntent().getExtras();
		forumDTO = getIntent().getParcelableExtra("key_forum_dto");
		currentContactId = bundle.getString("key_contact_id");
		fName = bundle.getString("key_contact_name");
		if (forumDTO != null) {
			tvRightText = headerView.getRivPlus();
			tvRightText.setImageResource(R.drawable.group);
			tvRightText.setVisibility(View.VISIBLE);
			tvRightText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nativeUtils.clearMsgCache();
					Intent intent = new Intent(FleafChatView.this, GroupInfoActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("ForumDTO", forumDTO);
					b.putParcelable("key_forum_dto", forumDTO);
					intent.putExtras(b);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
			});
			fId = builder.getGroupFriendId();
			groupId = builder.getGroupId(forumDTO);
			forumDTO.setGroupId(groupId);
			groupName = forumDTO.getName();
			headerView.setTitle(groupName);
		} else {
			fId = builder.buildFriendAccount(currentContactId);
			headerView.setTitle(fName);
			if (!"10".equals(new ServiceBuilder().trimFriendId(currentContactId))) {
				tvRightText = headerView.getRivPlus();
				tvRightText.setImageResource(R.drawable.person);
				tvRightText.setVisibility(View.VISIBLE);
				tvRightText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UIhelper.toSinature(FleafChatView.this, new ServiceBuilder()
								.trimFriendId(currentContactId), null, fName, true);
						finish();
					}
				});
			}
		}
		nativeUtils.addMsgCache(fId, groupId);
		Bundle extra = new Bundle();
		extra.putString("groupId", groupId);
		inputFilter(extra);
		loadRecentMsg(null, loadMsgListener);
		updateAllHistoryReadState(fId, groupId);
		if (groupId == null) {
			NotificationUtils.cancel(this, noticeIds);
		} else {
			NotificationUtils.cancel(this, groupNoticeIds);
		}
		initEditContent();
	}

	/**
	 * Album chosen for a picture batch, from the "albumItem" extra. When set, the batch becomes
	 * one album message, and the field is cleared once that message is sent.
	 */
	private GroupAlbumListModel albumItem;

	/**
	 * createImage adds each saved picture path here. For an album batch the list object itself
	 * goes into the message content, and msgSendCommplted counts it.
	 */
	private ArrayList<String> localPaths = new ArrayList<String>();
	/**
	 * Runs on an executor thread. Each non-null path in Bimp.drr gets its own pictureId and saved
	 * files. Without an album each picture becomes its own message; with an album one album
	 * message is sent after the last picture. The selection is cleared at the end.
	 */
	private Runnable uploadPicture = new Runnable() {
		@Override
		public void run() {
			localPaths.clear();
			long sizeCounter = 0;
			for (int i = 0, length = Bimp.drr.size(); i != length; i++) {
				String path = Bimp.drr.get(i);
				if (path != null) {
					pictureId = StringUtils.getUUID();
					FleafChatView.this.createImage(path);
					XmppMsg item = null;
					if (albumItem != null) {
						File file = new File(attachmentPath);
						// Sizes are summed across the batch. For example, files of 300 and 500
						// bytes give an album message of length 800.
						sizeCounter += file.length();
						if (i + 1 == Bimp.drr.size()) {
							// The album message is built only at the last index, carrying the
							// forum, album and path data in its content and the album name, id and
							// host id as JSON extras.
							item = createXmppMsg(null, 1);
							item.setSysType(SysType.PICTURE.getSysTypeValue());
							item.setName(getString(R.string.is_saving_album));
							HashMap<String, Object> values = new HashMap<String, Object>();
							values.put("forumId", forumDTO.getId());
							values.put("fieldId", forumDTO.getFieldId());
							values.put("albumId", albumItem.getId());
							values.put("name", albumItem.getName());
							values.put("description", albumItem.getDescription());
							values.put("localPaths", localPaths);
							JSONObject jsonBuilder = new JSONObject();
							try {
								jsonBuilder.put("albumName", albumItem.getName());
								jsonBuilder.put("id", albumItem.getId());
								jsonBuilder.put("uid", appContext.getHost().getId());
							} catch (JSONException e) {
							}
							item.setExtras(jsonBuilder.toString());
							item.setContent(values);
							item.setLength(sizeCounter);
							item.setMessageType(3);
							insertMessage(item);
							appContext.getMessageManager().sendMessage(item);
							albumItem = null;
						}
					} else if (albumItem == null) {
						item = createXmppMsg(null, 1);
						insertMessage(item);
						appContext.getMessageManager().sendMessage(item);
					}
				}
			}
			Bimp.drr.clear();
			msgEditView.setMessageClassify(3);
		}
	};

	/**
	 * Posts the new message to the handler, which adds it to listMsg. Callers must not add it
	 * themselves.
	 */
	private XmppMsg createXmppMsg(String words, int messageClassify) {
		return createXmppMsg(words, messageClassify, true);
	}

	/**
	 * Type 1 (picture) takes attachmentPath and thumbPath, and type 2 (voice) takes mediaLength
	 * and attachmentPath. Those fields must be set just before the call. Any pending mention spans
	 * are dropped.
	 */
	private XmppMsg createXmppMsg(String words, int messageClassify, boolean update) {
		String uuid = StringUtils.getUUID();
		XmppMsg xmsg = new XmppMsg(uuid, uId, groupId, groupName, fId, words, new Date(),
				1, 0, -1, messageClassify);
		xmsg.setUserName(fName);
		if (1 == messageClassify) {
			xmsg.setLocalPath(attachmentPath);
			xmsg.setThumbPath(thumbPath);
		}else if (2 == messageClassify) {
			xmsg.setLength(mediaLength);
			xmsg.setLocalPath(attachmentPath);
		}
		if (atIndexs.size() > 0) {
			atIndexs.clear();
		}
		if (update) {
			// The add runs on the handler, so a message built on the upload thread still enters
			// listMsg from the handler's queue.
			Message msg = handler.obtainMessage(VIEW_STATE_ADD_MESSAGES_BOTTOM, xmsg);
			msg.sendToTarget();
		}
		return xmsg;
	}

	/**
	 * listMsg index of the voice to play next. playAudio does nothing when it is -1, which indexOf
	 * returns for a message no longer in the list.
	 */
	private int currentAudioPlayChatMessageIndex = 0;

	/**
	 * A voice that is not playing is started through the downloader, whose PENDING or FINISHED
	 * callback later triggers playAudio. Tapping a playing voice stops it and ends auto-continue.
	 */
	private void playVoice(XmppMsg item, int pos) {
		if (!item.isPlayAudio()) {
			continuePlay = true;
			currentAudioPlayChatMessageIndex = pos;
			DownLoaderProxy.getDownloader(this).start(item);
		} else {
			stopAudio(item);
			continuePlay = false;
		}
	}

	private boolean continuePlay;
	/**
	 * Stops the previous voice, then plays the message at currentAudioPlayChatMessageIndex from
	 * its local path and marks it playing for the adapter.
	 */
	private void playAudio() {
		if (currentAudioPlayChatMessageIndex != -1) {
			final XmppMsg chatMessageItem = listMsg.get(currentAudioPlayChatMessageIndex);
			stopAudio(preVoice);
			preVoice = chatMessageItem;
			
			mediaPlayer = new MediaPlayer();
			// When playback ends, the next queued voice from initPlayList is started while
			// continuePlay is true, which chains through the rest of the queue.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					stopAudio(chatMessageItem);
					if (continuePlay) {
						if (voices.size() > 0) {
							XmppMsg xMsg = voices.remove(0);
							int pos = listMsg.indexOf(xMsg);
							playVoice(xMsg, pos);
						}
					}
				}
			});
			try {
				PhoneUtils.playAudio(mediaPlayer, chatMessageItem.getLocalPath());
				chatMessageItem.setPlayAudio(true);
				adtChatMessage.notifyDataSetChanged();
			} catch (Exception e1) {
			}
		}
	}
	
	private void stopAudio(XmppMsg voice) {
		// The player is stopped when it is playing, and released whether it was playing or had
		// finished.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(0);
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (voice != null) {
			voice.setPlayAudio(false);
			adtChatMessage.notifyDataSetChanged();
		}
	}

	/**
	 * 列表顶部偏移（-height）
	 */
	private int prefItemOffet = -30;

	/**
	 * Keeps the reader's place after earlier messages are put in front. For example, 10 prepended
	 * messages put list position 10 at a -30-pixel offset from the top.
	 */
	private void onEarlyChatMessageLoadSuccess(int count) {
		lvMessages.refreshingDataComplete();
		adtChatMessage.notifyDataSetChanged();
		lvMessages.setSelectionFromTop(count, prefItemOffet);
	}

	/**
	 * Pull-to-refresh loads messages older than the oldest one shown. With nothing loaded it just
	 * ends the refresh.
	 */
	@Override
	public void refreshingData(RefreshListView view) {
		if (listMsg.size() == 0) {
			lvMessages.refreshingDataComplete();
		} else {
			loadRecentMsg(listMsg.get(0).getTranstime(), loadEarlyMsgListener);
		}
	}

	@Override
	public void loadMoreData(RefreshListView view) {

	}
	
	/**
	 * Puts earlier messages in front of listMsg. An empty page only ends the refresh indicator,
	 * and a failure leaves it as is.
	 */
	private BaseTask.TaskListener<List<XmppMsg>> loadEarlyMsgListener = new BaseTask.TaskListener<List<XmppMsg>>() {
		@Override
		public void onSucess(List<XmppMsg> result) {
			if (result.size() == 0) {
				lvMessages.refreshingDataComplete();
			} else {
				listMsg.addAll(0, result);
				onEarlyChatMessageLoadSuccess(result.size());
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {

		}
	};

	/**
	 * Resets the message to the resend values (sendStatus -1, R -1) and sends it with send type 1.
	 */
	private void doResendMsg(XmppMsg item) {
		item.setSendStatus(-1);
		item.setR(-1);
		sendMessage(item, fId, 1);
		adtChatMessage.notifyDataSetChanged();
	}

	/**
	 * Only system messages (sys 1) are acted on. A removal shows its text and finishes the chat
	 * when the message has extras, and a rename with a non-blank name updates the title.
	 */
	private void doGroupRemoveAction(XmppMsg xmppMsg) {
		if (xmppMsg.getSys() == 1) {
			if (SysType.GROUP_REMOVE.getSysTypeValue().equals(xmppMsg.getSysType())
					|| SysType.GROUP_MEM_REMOVE.getSysTypeValue().equals(xmppMsg.getSysType())) {
				FoxToast.showToast(appContext, xmppMsg.getMessage(), Toast.LENGTH_SHORT);
				if (!TextUtils.isEmpty(xmppMsg.getExtras())) {
					finish();
				}
			} else if (SysType.GROUP_NAME_CHANGE.getSysTypeValue().equals(xmppMsg.getSysType())) {
				if (headerView != null && StringUtils.isNotBlank(xmppMsg.getGroupName())) {
					headerView.setTitle(xmppMsg.getGroupName());
				}
			}
		}
	}
	
	/**
	 * Without "syn", each file becomes its own document message with its size and name. With
	 * "syn", one message is sent after the last file, carrying the comma-joined paths, the total
	 * size and the forum data. That case needs forumDTO, so it applies to group chats.
	 */
	private void buildDocumentBean(Intent data) {
		int index = 0;
		long sizeConter = 0;
		ArrayList<String> files = data.getStringArrayListExtra("list_data");
		StringBuilder builder = new StringBuilder();
		if (!CollectionUtils.isEmpty(files)) {
			for (String originalPath : files) {
				index += 1;
				if (!data.getBooleanExtra("syn", false)) {
					File file = new File(originalPath);
					String name = file.getName();
					long size = file.length();
					XmppMsg xMsg = createXmppMsg(null, 3);
					xMsg.setLength(size);
					xMsg.setLocalPath(originalPath);
					xMsg.setName(name);
					insertMessage(xMsg);
					appContext.getMessageManager().sendMessage(xMsg);
				} else {
					if (sizeConter == 0) {
						builder.append(originalPath);
					} else {
						builder.append("," + originalPath);
					}
					File file = new File(originalPath);
					long size = file.length();
					sizeConter += size;
					// For example, files a (100 bytes) and b (50 bytes) give one message with
					// local path "a,b" and length 150.
					if (index == files.size()) {
						XmppMsg xMsg = createXmppMsg(null, 3);
						xMsg.setSysType(SysType.DOCUMENT.getSysTypeValue());
						xMsg.setLength(sizeConter);
						xMsg.setName(getString(R.string.is_saving_file));
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("forumId", forumDTO.getId());
						map.put("fieldId", forumDTO.getFieldId());
						map.put("localPaths", files);
						xMsg.setContent(map);
						xMsg.setLocalPath(builder.toString());
						insertMessage(xMsg);
						appContext.getMessageManager().sendMessage(xMsg);
					}
				}
			}
		}
	}

	/**
	 * Works like buildDocumentBean but reads Bimp.videoItems, takes each size from imageSize and
	 * names a single video after the text after its last "/". The selection is cleared afterwards.
	 */
	private void buildVideoBean(Intent data) {
		int index = 0;
		long sizeCouter = 0;
		ArrayList<String> paths = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		for (ImageItem item : Bimp.videoItems) {
			index += 1;
			if (!data.getBooleanExtra("syn", false)) {
				String filePath = item.imagePath;
				String name = null;
				if (filePath != null && filePath.lastIndexOf("/") > -1) {
					name = filePath.substring(filePath.lastIndexOf("/") + 1);
				}
				XmppMsg xMsg = createXmppMsg(null, 3);
				// imageSize must be a decimal number; any other text throws NumberFormatException.
				long size = Long.parseLong(item.imageSize);
				xMsg.setLength(size);
				xMsg.setLocalPath(filePath);
				xMsg.setName(name);
				insertMessage(xMsg);
				appContext.getMessageManager().sendMessage(xMsg);
			} else {
				paths.add(item.imagePath);
				if (sizeCouter == 0) {
					builder.append(item.imagePath);
				} else {
					builder.append("," + item.imagePath);
				}
				long size = Long.parseLong(item.imageSize);
				sizeCouter += size;
				if (index == Bimp.videoItems.size()) {
					XmppMsg xMsg = createXmppMsg(null, 3);
					xMsg.setName(getString(R.string.is_saving_file));
					xMsg.setSysType(SysType.VIDEO.getSysTypeValue());
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("forumId", forumDTO.getId());
					map.put("fieldId", forumDTO.getFieldId());
					map.put("localPaths", paths);
					xMsg.setLocalPath(builder.toString());
					xMsg.setContent(map);
					xMsg.setLength(sizeCouter);
					insertMessage(xMsg);
					appContext.getMessageManager().sendMessage(xMsg);
				}
			}
		}
		Bimp.videoItems.clear();
	}
	
	/**
	 * Opens the member picker for this forum. The picked member comes back under REQUEST_MEMBER
	 * and is inserted as a mention.
	 */
	private void gotoGroupMembers() {
		Intent intent = new Intent(this, GroupMemberActivity.class);
		Bundle b = new Bundle();
		b.putLong("Id", forumDTO.getId());
		b.putLong("FieldId", forumDTO.getFieldId());
		b.putString("ForumRole", forumDTO.getMemberType());
		b.putBoolean("ForumFlag", forumDTO.getFieldId() != 3);
		b.putString("groupName", forumDTO.getName());
		intent.putExtras(b);
		intent.setAction(InputAction.ACTION_AT.getActionValue());
		startActivityForResult(intent, REQUEST_MEMBER);
	}

	/**
	 * Picked files come back under request code 8 and go to buildDocumentBean.
	 */
	private void getFiles() {
		Intent intent = new Intent();
		intent.setClass(this, FileExp.class);
		intent.putExtra("type_suff", "type_suff");
		intent.putExtra("count", 0);
		intent.setAction("syn");
		startActivityForResult(intent, 8);
	}
	
	/**
	 * Handles actions raised by the edit view and by chat rows. For the row actions, args[0] is
	 * the message and args[1], where present, its position.
	 */
	@Override
	public void onInputListener(InputAction action, Object... args) {
		switch (action) {
		case ACTION_AT:
			if (forumDTO != null) {
				gotoGroupMembers();
			}
			break;
		case ACTION_UPLOAD_VIDEO:
			UIhelper.startTakeVideo(this, "chat_video");
			break;
		case ACTION_AT_OTHER:
			// An "@" is appended before the name. For example, "hi" becomes "hi@" (atStart 2),
			// then "hi@Ann " with 6→2 stored, and the voice input is switched back to text input.
			String content = msgEditView.getEtContent().getText().toString()
					+ "@";
			String atName = args[0] + " ";
			if (content.length() - 1 >= 0) {
				atStart = content.length() - 1;
			} else {
				atStart = 0;
			}
			content += atName;
			msgEditView.getEtContent().setText(content);
			msgEditView.getEtContent().setSelection(content.length());
			atEnd = atStart + atName.length();
			atIndexs.put(atEnd, atStart);
			msgEditView.hideVoiceShowInput();
			break;
		case ACTION_UPLOAD_DOC:
			getFiles();
			break;
		case ACTION_JUMP_GROUP_FILE:
			jumpToGroupFile();
			break;
		case ACTION_JUMP_GROUP_ALBUM:
			GroupAlbumExtra extra = (GroupAlbumExtra) args[0];
			GroupAlbumListModel album = new GroupAlbumListModel();
			album.setId(Long.parseLong(extra.getId()));
			album.setName(extra.getAlbumName());
			album.setUid(extra.getUid());
			jumpToGroupAlbum(album);
			break;
		case ACTION_JUMP_GROUP_NOTICE:
			jumpToGroupNotice();
			break;
		case ACTION_1: // 播放
			XmppMsg item = (XmppMsg) args[0];
			int pos = (Integer) args[1];
			// The play queue starts after the tapped row, so a finished voice continues with later
			// ones.
			initPlayList(pos + 1);
			playVoice(item, pos);
			break;
		case ACTION_2: // 重发
			XmppMsg msg = (XmppMsg) args[0];
			doResendMsg(msg);
			break;
		case ACTION_3:
			XmppMsg msgItme = (XmppMsg) args[0];
			// Kept as the fallback row index for download progress when the downloader's current
			// id matches no message.
			downLoadindex = listMsg.indexOf(msgItme);
			if (msgItme.getLocalPath() != null) {
				try {
					FileUtils.openFile(msgItme.getLocalPath(), this);
				} catch (Exception e) {
					int position = (Integer) args[1];
					download(msgItme, position);
					break;
				}
			}
			int position = (Integer) args[1];
			download(msgItme, position);
			break;
		default:
			break;
		}

	}

	/**
	 * voices is the auto-play queue filled by initPlayList; preVoice is the last voice started,
	 * stopped before the next one plays.
	 */
	private List<XmppMsg> voices = new ArrayList<XmppMsg>();
	private XmppMsg preVoice;
	/**
	 * Collects later voice messages (type 2) that have no local path yet. Collection stops at the
	 * first later voice that already has one.
	 */
	private void initPlayList(int start) {
		voices.clear();
		if (start < listMsg.size()) {
			for (int i = start; i < listMsg.size(); i++) {
				XmppMsg xMsg = listMsg.get(i);
				if (2 == xMsg.getMessageType()) {
					if (!TextUtils.isEmpty(xMsg.getLocalPath())) {
						return;
					}
					voices.add(xMsg);
				}
			}
		}
	}

	private void jumpToGroupFile() {
		Intent intent = new Intent();
		intent.putExtra("key_forum_dto", forumDTO);
		intent.setClass(this, GroupFileView.class);
		startActivity(intent);
	}
	
	private void jumpToGroupNotice() {
		Intent intent = new Intent();
		intent.putExtra("key_forum_dto", forumDTO);
		intent.setClass(this, GroupNoticeActivity.class);
		startActivity(intent);
	}

	private void jumpToGroupAlbum(GroupAlbumListModel album) {
		Intent intent = new Intent();
		intent.putExtra("album", album);
		intent.putExtra("key_forum_dto", forumDTO);
		intent.setClass(this, GroupPicActivity.class);
		startActivity(intent);
	}

	int downLoadindex;
	/**
	 * 下载文件
	 * @param item
	 * @param position
	 */
	private void download(XmppMsg item, int position) {
		// The downloader reports through statusChanged, which plays a voice or opens a file once
		// the download is done.
		DownLoaderProxy.getDownloader(this).start(item);
	}

	/**
	 * A MsgObservable notification reloads the newest page and merges it through
	 * loadGroupInfoListener.
	 */
	@Override
	public void update(Observable observable, Object data) {
		loadRecentMsg(null, loadGroupInfoListener);
	}

	/**
	 * Adds only messages not already in listMsg, by XmppMsg equality, so a refresh keeps the
	 * existing rows and their states.
	 */
	private BaseTask.TaskListener<List<XmppMsg>> loadGroupInfoListener = new BaseTask.TaskListener<List<XmppMsg>>() {
		@Override
		public void onSucess(List<XmppMsg> result) {
			for (XmppMsg xmppMsg : result) {
				if (!listMsg.contains(xmppMsg)) {
					listMsg.add(xmppMsg);
				}
			}
			refreshListView();
			lvMessages.setSelection(listMsg.size());
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
		}
	};

	String localMsg;

	/**
	 * True only when the row is on screen. For example, index 4 with headerCount 1 is list
	 * position 5 and must lie between the first and last visible positions. A negative index is
	 * never visible.
	 */
	private boolean needNotify(int index) {
		int lastVisPos = lvMessages.getLastVisiblePosition();
		int firstVisPos = lvMessages.getFirstVisiblePosition();
		return index >= 0 && index + headerCount <= lastVisPos
				&& index + headerCount >= firstVisPos;
	}
	
	/**
	 * Download callback; args[0] is the status. PENDING with a message in args[1] plays a voice or
	 * opens any other file. RUNNING reports progress, FINISHED records the saved path, and ERRED
	 * shows a warning.
	 */
	@Override
	public void statusChanged(Object... args) {
		OperatingStatus status = (OperatingStatus) args[0];
		switch (status) {
		case PENDING:
			XmppMsg xMsg = (XmppMsg) args[1];
			// 判断类型 打开对应应用
			if (2 == xMsg.getMessageType()) {
				currentAudioPlayChatMessageIndex = listMsg.indexOf(xMsg);
				if (xMsg != null) {
					handler.sendEmptyMessage(VIEW_STATE_VOICE_DOWNLOAD_SUCCESS);
				}
			} else {
				try {
					FileUtils.openFile(xMsg.getLocalPath(), FleafChatView.this);
				} catch (Exception e) {
					sendErrorMessage(getString(R.string.ex_file_not_open));
				}
			}
			break;
		case RUNNING:
			int progress = (Integer) args[1];
			// Progress is matched to the downloader's current id. When no message has that uuid,
			// downLoadindex is used as the row.
			String curId = DownLoaderProxy.getDownloader(this).getDownloadId();
			XmppMsg msg = getCurMsg(curId);
			int index;
			if (msg != null) {
				index = listMsg.indexOf(msg);
				msg.setProgress(progress);
			}else {
				index = downLoadindex;
			}
			if (needNotify(index)) {
				handler.obtainMessage(VIEW_STATE_FILE_DOWNLOAD_PROGRESS, index, progress)
				.sendToTarget();
			}
			break;
		case FINISHED:
			final XmppMsg xmsg = (XmppMsg) args[1];
			if (2 == xmsg.getMessageType()) {
				if (xmsg != null) {
					currentAudioPlayChatMessageIndex = listMsg.indexOf(xmsg);
					// The saved path is the audio directory plus the message name. It is set in
					// memory and in the database, then playback starts through the handler.
					String voicePath = Constants.buildAudioPath()
							+ xmsg.getName();
					xmsg.setLocalPath(voicePath);
					db.updateVoicePath(xmsg.getUuid(), voicePath);
				}
				handler.sendEmptyMessage(VIEW_STATE_VOICE_DOWNLOAD_SUCCESS);
			} else if (xmsg != null) {
				xmsg.setProgress(100);
				// Non-voice files also use the audio directory plus the name as their local path.
				// A later tap then opens that file.
				String localPath = Constants.buildAudioPath() + xmsg.getName();
				xmsg.setLocalPath(localPath);
				db.updateVoicePath(xmsg.getUuid(), localPath);
				handler.sendEmptyMessage(VIEW_STATE_FILE_DOWNLOAD_END);
			}
			break;
		case ERRED:
			sendErrorMessage(getString(R.string.ex_file_download_fail));
			break;
		default:
			break;
		}
	}

	/**
	 * Linear search of listMsg by uuid; returns null when no message matches.
	 */
	private XmppMsg getCurMsg(String uuid) {
		for (XmppMsg xMsg : listMsg) {
			if (xMsg.getUuid().equals(uuid)) {
				return xMsg;
			}
		}
		return null;
	}

	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished chat alive.
	 * onDestroy removes pending callbacks and messages.
	 */
	static class ChatHandler extends Handler {
		WeakReference<FleafChatView> reference;
		
		public ChatHandler(FleafChatView activity) {
			reference = new WeakReference<FleafChatView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FleafChatView activity = reference.get();
			switch (msg.what) {
			case VIEW_STATE_ERROR:
				String errorMsg = (String) msg.obj;
				activity.showErrorMessage(errorMsg);
				break;
			case VIEW_STATE_ADD_MESSAGES_BOTTOM:
				XmppMsg xMsg = (XmppMsg) msg.obj;
				activity.listMsg.add(xMsg);
				activity.translationListView();
			case ROOT_LAYOUT_CHANGED:
				activity.translationListView();
				break;
			case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
				activity.playAudio();
				break;
			case VIEW_STATE_EARLY_MESSAGE_LOAD_SUCCESS:
				int count = (Integer) msg.obj;
				activity.onEarlyChatMessageLoadSuccess(count);
				break;
			case VIEW_STATE_EARLY_MESSAGE_LOAD_COMPLETE:
				activity.lvMessages.refreshingDataComplete();
				break;
			case VIEW_STATE_FILE_DOWNLOAD_PROGRESS:
				activity.uploadProgress(msg.arg1, msg.arg2);
				break;
			case VIEW_STATE_FILE_DOWNLOAD_END:
				activity.adtChatMessage.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

}

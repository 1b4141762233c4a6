/*
 * Shows the user's recent conversations in a pull-to-refresh list and keeps the list and its title
 * bar up to date. Conversations are read from XmppDbTool in a background task. A reload is started
 * on resume, on a pull, and through mHandler: the letter loader and the broadcast receiver post a
 * message there, and MyHandler then calls refreshingData. The login state reaches the title bar
 * through LoginObservable, whose updates are posted to mHandler. The search box opens
 * SearchDialog, which can start loading contacts and forums into AppContext on the shared
 * executor.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ConversationAdapter;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.bean.LetterList;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.dialog.SearchDialog;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.ConversionContact;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.service.xmpp.LoginObservable;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.DBContactsHelper;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.NotificationUtils;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.FriendsApplyView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.model.XmppMsgController;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Setup runs once per view in onCreateView. onResume registers the receiver and the login
 * observer, reloads the list and syncs the header. onPause removes the observer and onStop removes
 * the receiver.
 */
public class RecentMessageFragment extends FoxIocFragment
		implements RefreshListView.OnTaskDoingListener, Observer {
	/**
	 * Contact-load results posted to mHandler. LOAD_CONTACT_ERROR has no case of its own in
	 * MyHandler, so it only ends the list's refresh state.
	 */
	private static final int LOAD_CONTACT_SUCCESS = 5;
	private static final int LOAD_CONTACT_ERROR = 6;
	/**
	 * The letter loader and the broadcast receiver send this code to ask for a reload. MyHandler
	 * answers it with refreshingData.
	 */
	private static final int VIEW_STATE_CONVERSATION_REFRESH_SUCCESS = 1;
	private FragmentActivity activity;
	private View view;
	@ViewInject(id = R.id.list)
	private RefreshListView mListView;
	@ViewInject(id = R.id.empty_text)
	private TextView emptyText;
	private ConversationAdapter adapter;
	/**
	 * Rows last handed to the adapter, replaced whole on each load. The delete dialog removes from
	 * this list by deleteItemPosition.
	 */
	private ArrayList<XmppMsg> datas = new ArrayList<XmppMsg>();
	/**
	 * An index into datas, not a list position. It is set on long-click after subtracting the
	 * header rows and read by the delete dialog.
	 */
	private int deleteItemPosition = 0;
	private FoxListViewDialog dialogOperater;
	private XmppDbTool xdb;
	private boolean isRefreshing = false;
	/**
	 * Notification ids cancelled on every onResume.
	 */
	private int[] noticeIds = new int[] { 10, 11, 12, 27, 28, 22, 23 };
	@Inject
	private CacheUtils cacheUtilsForConversation;
	/**
	 * MyHandler treats this code as a reload, the same as VIEW_STATE_CONVERSATION_REFRESH_SUCCESS.
	 */
	private static final int VIEW_NEW_COUNT = 10001;
	private AppContext appContext;// 全局Context
	private SearchDialog searchDialog;


	private View headerView;
	/**
	 * Built with the fragment, so it handles messages on the thread that created the fragment.
	 * Executor tasks, the receiver and update() all post here before touching views.
	 */
	private MyHandler mHandler = new MyHandler(this);


	// 会话
	private BaseTask<Void, List<XmppMsg>> loadMsgTask;
	private TextView loginTips;
	private ImageView loginProgress;

	/**
	 * Called when loadMsgTask finishes. Both paths end the list's pull-to-refresh state.
	 */
	private BaseTask.TaskListener<List<XmppMsg>> loadMsgListener = new BaseTask.TaskListener<List<XmppMsg>>() {

		@Override
		public void onSucess(List<XmppMsg> result) {
			// The result replaces datas, an empty one too, and the refresh ends.
			datas.clear();
			datas.addAll(result);
			adapter.setList(datas);
			if (mListView != null) {
				mListView.refreshingDataComplete();
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			// On failure the list empties instead of keeping stale rows, but only while the list
			// view exists.
			if (mListView != null) {
				datas.clear();
				adapter.setList(datas);
				mListView.refreshingDataComplete();
			}

		}
	};
	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The parent's adapter counts the header row, so the raw position is used with it
			// rather than with datas.
			XmppMsg xMsg = (XmppMsg) parent.getAdapter().getItem(position);
			// New-apply rows open the apply screen and letter rows open the letter list. Every
			// other row opens a group chat when it has a group id, and a one-to-one chat when it
			// does not.
			if (SysType.NEW_APPLY.getSysTypeValue().equals(xMsg.getSysType())) {
				gotoFriendsApplyView(xMsg.getFriendid());
			} else if (SysType.LETTER.getSysTypeValue().equals(
					xMsg.getSysType())) {
				gotoLetterList(xMsg);
			} else {
				String groupId = xMsg.getGroupId();
				if (StringUtils.isNotBlank(groupId)) {
					// 跳转到群
					ForumDTO forumDTO = new ForumDTO();
					// A groupId of "12:5" gives id 12 and fieldId 5, while a plain "12" gives id
					// 12 with fieldId set to 3. Each part must be numeric or parseLong throws.
					if (xMsg.getGroupId().contains(":")) {
						String[] arry = groupId.split(":");
						forumDTO.setId(Long.parseLong(arry[0]));
						forumDTO.setFieldId(Long.parseLong(arry[1]));
					} else {
						forumDTO.setFieldId(3L);
						forumDTO.setId(Long.parseLong(groupId));
					}
					forumDTO.setGroupId(groupId);
					forumDTO.setName(xMsg.getGroupName());
					forumDTO.setMsg(xMsg.getMessage());
					// The user's role in this group, found in the cached forum list by the parsed
					// id. It is null when there is no match.
					forumDTO.setMemberType(getGroupMemberType(String.valueOf(forumDTO.getId())));
					UIUtils.toChatView(getActivity(), "", forumDTO);
				} else {
					Intent intent = new Intent(getActivity(),
							FleafChatView.class);
					intent.putExtra("key_contact_id",
							xMsg.getFriendid());
					intent.putExtra("key_contact_name",
							xMsg.getUserName());
					startActivity(intent);
				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener mItemLongListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
				XmppMsg xMsg = (XmppMsg) parent.getAdapter().getItem(position);
			// Letter rows cannot be deleted. Returning false leaves the long press unconsumed.
			if (SysType.LETTER.getSysTypeValue().equals(xMsg.getSysType())) {
				return false;
			}
			// With the search box as the only header, position 3 becomes index 2 in datas.
			deleteItemPosition = position - mListView.getHeaderViewsCount();
			dialogOperater.show();
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	};

    @Inject
    public HttpUtils httpUtils;
    protected String uid;
    private DbUtils db;
    private RecentChatBroaadcastReceiver recentChatBroaadcastReceiver;

    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return getClass();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        appContext = (AppContext) activity.getApplication();
        // The host id keys the contact rows read from and saved to db.
        uid = appContext.getHost().getId();
        recentChatBroaadcastReceiver = new RecentChatBroaadcastReceiver();
    }

    /**
     * Each of the four actions leads to the same reload message. onResume registers the receiver
     * and onStop removes it.
     */
    private void registReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.belterix.clover.xm.newMessage");
        filter.addAction("cn.com.belterix.clover.xm.send.success");
        filter.addAction("cn.com.belterix.clover.xm.send.fail");
        filter.addAction("cn.com.belterix.Message.MESSAGE_RECEIVED");
        getActivity().registerReceiver(recentChatBroaadcastReceiver, filter);
    }

	@Override
	public View onCreateView(FoxIocFragment.FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built and wired once and then reused. Later calls only detach it from its
		// old parent so it can be attached again.
		if (view == null) {
			view = inflater.inflate(R.layout.interaction_layout, null);
            db = DbManager.getCloverDbUtils(getActivity()); // the contacts, where LoadContactsTask keeps them
            xdb = XmppDbTool.getInstance(getActivity());
			// initHeader must run before createView, which may call showXmppLoginFail and so needs
			// loginProgress and loginTips to be set.
			initHeader(view);
			createView();
			((Main) activity).judgeIsShowGuide();
			loadLetters();
		} else {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeAllViews();
			}
		}
		return view;
	}


	private void loadLetters() {
		// Runs on the shared executor and stores only the first letter returned. An empty list or
		// any exception, including a parse error, ends the task without a reload.
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				AlbumApiImpl impl = new AlbumApiImpl();
				try {
					String json = impl.loadLetters(1, 1, -1);
					Gson gson = new Gson();
					LetterList letter = gson.fromJson(json, LetterList.class);
					if (letter != null && !CollectionUtils.isEmpty(letter.getList())) {
						XmppMsg xMsg = letter.getList().get(0).convert();
						xdb.updateLetter(xMsg);
						// The reload goes through mHandler because this executor thread must not
						// touch the list.
						mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_REFRESH_SUCCESS);
					}
				} catch (Exception e) {
				}

			}
		});
	}

	private void initHeader(View view) {
		headerView = view.findViewById(R.id.simple_header);
		loginTips = (TextView) view.findViewById(R.id.header_title);
		View plus = view.findViewById(R.id.header_plus);
		plus.setVisibility(View.VISIBLE);
		plus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Main) activity)
						.addFragmentToStack(new SessionFragment());

			}
		});
		// Back pops the activity's fragment back stack.
		view.findViewById(R.id.header_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.getSupportFragmentManager().popBackStack();
					}
				});
		loginProgress = (ImageView) view.findViewById(R.id.header_progress);
	}

	@Override
	public void onDestroy() {
		// Drops queued reloads and login runnables so that none of them runs against a destroyed
		// fragment.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void createView() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only the non-notice version gets the search box as a list header, and it hides
		// emptyText. The notice version instead uses emptyText as the list's empty view.
		if (!appContext.isNoticeVersion()) {
			View view = inflater.inflate(R.layout.widget_search, null);
			EditText etSearch = (EditText) view
					.findViewById(R.id.et_search_keyword);
			etSearch.setFocusable(false);
			etSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchDialog == null) {
						// The dialog is created once on first tap and reused. Its contacts
						// listener is set again on every tap.
						searchDialog = new SearchDialog(getActivity(),
                                httpUtils.getHost(), mHandler, appContext);
					}
                    searchDialog.setActivity(activity, false);
					searchDialog.setLoadContactsListener(new SearchDialog.LoadContactsListener() {
						@Override
						public void onLoadContactsListener() {
							constructContacts();
						}
					});
					// The title bar is hidden while the dialog shows. Message 0 to mHandler makes
					// it visible again.
					headerView.setVisibility(View.GONE);
					searchDialog.show();
				}
			});
			// The header cannot be selected, but it shifts list positions by one. The long-click
			// handler corrects for that with getHeaderViewsCount.
			mListView.addHeaderView(view, null, false);
			emptyText.setVisibility(View.GONE);
		} else {
			mListView.setEmptyView(emptyText);
		}
		// Sets the initial title state when no XMPP login is active.
		if (!XmppConnectTool.getInstance(getActivity()).isXmppLogin()) {
			showXmppLoginFail();
		}
		adapter = new ConversationAdapter(getActivity());
		showFooter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(mItemListener);
		mListView.setOnItemLongClickListener(mItemLongListener);
		initDeleteDialog();
		mListView.setOnTaskDoingListener(this);
	}

	/**
	 * Starts a load unless one is already running. A request made while a load runs is dropped,
	 * and the running load's result is shown instead. The task reads the current account's
	 * conversations from xdb off the main thread and passes them to loadMsgListener.
	 */
	public void loadRecentMsg() {
		if (loadMsgTask == null
				|| loadMsgTask.getStatus() != AsyncTask.Status.RUNNING) {
			loadMsgTask = new BaseTask<Void, List<XmppMsg>>(getActivity()) {
				@Override
				protected List<XmppMsg> doInBackground(Void... params) {
					// Falls back to fetching the instance when xdb has not been set yet.
					if (xdb == null) {
						xdb = XmppDbTool.getInstance(getActivity());
					}
					return xdb.selectConversations(NativeUtils.getInstance(
							appContext).getServiceBuilder().getAccountName());
				}
			};
			loadMsgTask.setTaskListener(loadMsgListener);
			loadMsgTask.execute();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
        // Each resume re-registers and reloads. updateHeader catches up on login changes missed
        // while paused, because onPause removes the observer.
        registReceiver();
		loadRecentMsg();
		LoginObservable.getInstance().addObserver(this);
		updateHeader();
		// 清除通知栏的消息通知
		NotificationUtils.cancel(activity, noticeIds);
		// 统计:记录进入聊天列表
		StatService.trackBeginPage(activity,
				getString(R.string.widget_footer_conversation));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the spinner only if it is running, so no animation keeps going while the fragment
		// is paused.
		if (loginProgress != null) {
			AnimationDrawable loginAnim = (AnimationDrawable) loginProgress
					.getBackground();
			if (loginAnim.isRunning()) {
				loginAnim.stop();
				loginProgress.setVisibility(View.GONE);
			}
		}
		LoginObservable.getInstance().deleteObserver(this);
		// 统计:记录退出聊天列表
		StatService.trackEndPage(activity,
				getString(R.string.widget_footer_conversation));
	}

    @Override
    public void onStop() {
        super.onStop();
        // Unregister failures, such as a receiver that is not registered, are swallowed.
        try {
            getActivity().unregisterReceiver(recentChatBroaadcastReceiver);
        } catch (Exception e) {
        }
    }

    private void updateHeader() {
		// Reads the current status once. Any other status leaves the header unchanged.
		LoginObservable.LoginStatus status = LoginObservable.getInstance().getCurStatus();
		switch (status) {
		case LOGINING:
			showXmppLogining();
			break;
		case SUCCESS:
			showXmppLoginSucess();
			break;
		case FAIL:
			showXmppLoginFail();
			break;
		default:
			break;
		}
	}

	/**获取本群的身份*/
	private String getGroupMemberType(String gid) {
		// Returns null for an empty id, a missing or empty forum list, or no match. Ids are
		// compared as strings, so "12" matches id 12.
		if(!StringUtils.isEmpty(gid)){
			List<ForumDTO> groupList = AppContext.getInstance().getForumList();
			if(groupList != null && groupList.size() > 0){
				for(ForumDTO info : groupList){
					if(gid.equals(info.getId() + "")){
						return info.getMemberType();
					}
				}
			}
		}
		return null;
	}
	
	private void gotoLetterList(XmppMsg xMsg){
		((Main)activity).addFragmentToStack(new LetterListFragment());
		// Only when getIsread() returns 1 are the letters updated in the db and the letter counter
		// reset to 0 and refreshed. A DbException skips the counter reset.
		if(xMsg.getIsread() == 1){
			try {
				xdb.updateLetterReadStatus();
				XmppMsgController.letterCounter.set(0);
				XmppMsgController.Factory.create(0).refresh();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	private void gotoFriendsApplyView(String friendId) {
		Intent intent = new Intent(getActivity(), FriendsApplyView.class);
		intent.putExtra("key_contact_id", friendId);
		startActivity(intent);
	}

	private void initDeleteDialog() {
		// The menu has a single entry, so any tap on it means delete.
		List<TagItem> operationsList = new ArrayList<TagItem>();
		operationsList.add(new TagItem(
				getString(R.string.view_conversation_delete)));
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList,
				false, getActivity(), false);
		dialogOperater = new FoxListViewDialog(getActivity(),
				R.string.view_conversation_operation, adtReceiver);
		dialogOperater.setOnDialogDisplayListener(
				new FoxListViewDialog.OnDialogDisplayListener() {
					@Override
					public void onDialogShow() {
						dialogOperater.flush();
					}

					@Override
					public void onDialogHide() {

					}
				}).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Removes the row at the index saved on long-click, deletes the same message from
				// the db, then redraws. The index assumes datas has not been reloaded since the
				// long press.
				XmppMsg xMsg = datas.remove(deleteItemPosition);
				xdb.deleteOneConversation(xMsg);
				adapter.notifyDataSetChanged();
				dialogOperater.hide();
			}
		});
	}

	private void showFooter() {
		// There is no paging: the list is marked as having no more data, and loadMoreData does
		// nothing.
		mListView.noMoreDataToBeLoaded();
	}

	@Override
	public void refreshingData(RefreshListView view) {
		loadRecentMsg();
	}

	/**
	 * 构造联系人列表
	 */
	private boolean constructContacts() {
		// Starts the contacts load only when the cached group list is empty, and the forum load
		// only when no forum list is cached. The method always returns false.
		if (appContext.getGroupList().size() <= 0) {
			appContext.getExecutor().execute(constructContactsTask);
		}
        if(appContext.getForumList() == null){
            loadForumData();
        }
		return false;
	}

	private void loadForumData(){
		appContext.getExecutor().execute(loadForumDataTask);
	}

	@Override
	public void loadMoreData(RefreshListView view) {

	}

    @Inject
    private TweetService tweetService;
	/**贴吧*/
	private Runnable loadForumDataTask = new Runnable() {
		@Override
		public void run() {
			ArrayList<ForumDTO> tempDatas = null;
			try {
				tempDatas = tweetService.loadForumList(appContext.getHost().getId(), getActivity());
				if(tempDatas != null && tempDatas.size() > 0){
					appContext.setForumList(tempDatas);
				}
			} catch (TweetException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 容错，如果加载联系人列表为空，从网络加载通讯录
	 */
	private Runnable constructContactsTask = new Runnable() {
		@Override
		public void run() {
			// 获取数据库中通讯录数据
			List<ContactGroup> list = DBContactsHelper.getInstance().findAll(
					db, uid);
			if (list != null && list.size() > 0) {
				appContext.setGroupList(list);
				mHandler.sendEmptyMessage(LOAD_CONTACT_SUCCESS);
			} else {
				// 数据库中无通讯录，启动网络线程获取
				loadContactsData();
			}
		}
	};

	/**
	 * 加载网络数据
	 */
	private Runnable loadContactsDataTask = new Runnable() {
		@Override
		public void run() {
			// When contacts are already stored, they are read again only if the grade list is
			// empty. Otherwise the task sends nothing.
			try {
				if (DBContactsHelper.getInstance().isContactsExist(db, uid)) {
					if (CollectionUtils.isEmpty(appContext.getGradeList())) {
						// 从数据库读取
						List<ContactGroup> list = DBContactsHelper.getInstance()
								.findAll(db, uid);
						if (!CollectionUtils.isEmpty(list)) {
							appContext.setGroupList(list);
							mHandler.sendEmptyMessage(LOAD_CONTACT_SUCCESS);
						}

					}
				} else {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("version", 1);
					// For user id 42 the path after the host is
					// services/lexin/pm/42/receivers/group/classify, with version=1 passed to
					// formatUrl.
					String url = httpUtils.formatUrl(httpUtils.getHost()
							+ "services/lexin/pm/" + appContext.getHost().getId()
							+ "/receivers/group/classify", params);

					// 从网络读取
					String data = httpUtils.httpGetForString(getActivity(), url);
					// An empty answer parses to null: a load error.
					if (StringUtils.isBlank(data)) {
						mHandler.sendEmptyMessage(LOAD_CONTACT_ERROR);
						return;
					}
					Gson gson = new Gson();

					// 返回list
					List<ContactGroup> list = null;
					// The reply's shape depends on the host's role. A host that is none of the
					// three leaves list null, which is reported as LOAD_CONTACT_ERROR.
					if (appContext.getHost().isTeacher()) {
						ConversionContact.TeacherContact contact = gson.fromJson(data,
								ConversionContact.TeacherContact.class);
						list = contact.getExGroups();
					} else if (appContext.getHost().isParent()) {
						ConversionContact.ParentContact contact = gson.fromJson(data,
								ConversionContact.ParentContact.class);
						list = contact.getExGroups();
					} else if (appContext.getHost().isStudent()) {
						ConversionContact.StudentContact contact = gson.fromJson(data,
								ConversionContact.StudentContact.class);
						list = contact.getExGroups();
					}
					if (list != null) {
						// 赋值至单例
						appContext.setGroupList(list);
						// 存储至db
						DBContactsHelper.getInstance().save(db, list, uid);
						// The list is cached and saved to db before success is posted, so the
						// search items built by MyHandler see it.
						mHandler.sendEmptyMessage(LOAD_CONTACT_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(LOAD_CONTACT_ERROR);
					}
				}

			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 加载通讯录列表
	 */
	private void loadContactsData() {
		LogUtils.e("loadContactsDataTask:start");
		appContext.getExecutor().execute(loadContactsDataTask);
	}

	public boolean isRefreshing() {
		return isRefreshing;
	}

	private void showXmppLogining() {
		AnimationDrawable loginAnim = (AnimationDrawable) loginProgress
				.getBackground();
		loginAnim.start();
		loginProgress.setVisibility(View.VISIBLE);
		loginTips.setText(R.string.login_progress);
	}

	private void showXmppLoginSucess() {
		AnimationDrawable loginAnim = (AnimationDrawable) loginProgress
				.getBackground();
		loginAnim.stop();
		loginProgress.setVisibility(View.GONE);
		loginTips.setText(R.string.view_message_title);
	}

	private void showXmppLoginFail() {
		AnimationDrawable loginAnim = (AnimationDrawable) loginProgress
				.getBackground();
		loginAnim.stop();
		loginProgress.setVisibility(View.GONE);
		loginTips.setText(R.string.login_fail);

	}

	@Override
	public void update(Observable observable, Object data) {
		// Each status is posted to mHandler instead of being applied here, so the views change on
		// the handler's thread. Removing the same Runnable first keeps at most one of each kind
		// pending.
		LoginObservable.LoginStatus status = (LoginObservable.LoginStatus) data;
		switch (status) {
		case LOGINING:
			mHandler.removeCallbacks(logining);
			mHandler.post(logining);
			break;
		case SUCCESS:
			mHandler.removeCallbacks(loginSucess);
			mHandler.post(loginSucess);
			break;
		case FAIL:
			mHandler.removeCallbacks(loginFail);
			mHandler.post(loginFail);
			break;
		default:
			break;
		}
	}

	private Runnable loginFail = new Runnable() {

		@Override
		public void run() {
			showXmppLoginFail();
		}
	};

	private Runnable logining = new Runnable() {

		@Override
		public void run() {
			showXmppLogining();
		}
	};

	private Runnable loginSucess = new Runnable() {

		@Override
		public void run() {
			showXmppLoginSucess();
		}
	};

	/**
	 * A static class holding a weak reference, so queued messages do not keep the fragment alive.
	 */
	private static class MyHandler extends Handler {
		WeakReference<RecentMessageFragment> reference;

		public MyHandler(RecentMessageFragment fragment) {
			reference = new WeakReference<RecentMessageFragment>(
					fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			RecentMessageFragment fragment = reference
					.get();
			// A fragment that is gone takes no message.
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			// 显示标题栏
			case 0:
				// Restores the title bar hidden when the search dialog opened.
				fragment.headerView.setVisibility(View.VISIBLE);
				break;
			// 加载最近会话
			case VIEW_STATE_CONVERSATION_REFRESH_SUCCESS:
				fragment.refreshingData(null);
				break;
			// 加载通讯录完成
			case LOAD_CONTACT_SUCCESS:
				// The contacts are cached by now. This builds the search items from them.
				fragment.appContext.initContactSearchItems();
				break;
			case VIEW_NEW_COUNT:
				fragment.refreshingData(null);
				break;
			}
			// Runs for every message code, including 0 and LOAD_CONTACT_ERROR, ending any refresh
			// state the list shows.
			fragment.mListView.refreshingDataComplete();
			super.handleMessage(msg);
		}
	}

    class RecentChatBroaadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cn.com.belterix.clover.xm.newMessage") ) {
                mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_REFRESH_SUCCESS);
            }else if("cn.com.belterix.Message.MESSAGE_RECEIVED".equals(intent.getAction())){//收到消息
                mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_REFRESH_SUCCESS);
            }else if("cn.com.belterix.clover.xm.send.fail".equals(intent.getAction())){//发送消息失败
                mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_REFRESH_SUCCESS);
            }else if("cn.com.belterix.clover.xm.send.success".equals(intent.getAction())){//发送消息成功
                mHandler.sendEmptyMessage(VIEW_STATE_CONVERSATION_REFRESH_SUCCESS);
            }
        }
    }
}

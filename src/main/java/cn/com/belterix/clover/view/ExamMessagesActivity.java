/*
 * Shows the messages stored in the local XMPP database for one contact, with no network call.
 * onCreate derives the account pair uId and fId, sets up the list and the delete dialog, registers
 * a broadcast receiver and starts the first load through loadRecentMsg. Loads run in a BaseTask
 * whose listener fills datas, the one list behind the adapter: the first load replaces it,
 * pull-to-refresh puts earlier messages in front, and broadcasts append new ones. A click marks a
 * row read in the database and in memory, and a long click records the row and opens a dialog that
 * deletes it.
 */
package cn.com.belterix.clover.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.entity.ServiceBuilder;
import cn.com.belterix.clover.manager.dto.ExamMessageDTO;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.exception.HttpException;
import com.lidroid.xutils.db.DbException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the list's pull-to-refresh listener, so refreshingData is called whenever the user pulls
 * down.
 */
public class ExamMessagesActivity extends FoxIocActivity implements RefreshListView.OnTaskDoingListener {

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;

	/**
	 * The adapter reads datas directly, so every change to datas must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private ExamMessageAdapter adapter;

	private HeaderView mHeaderView;

	@Inject
	private TweetService tweetService;

	private AppContext mAppContext;

	/**
	 * Earlier messages are inserted at index 0 and broadcast messages are added at the end, so
	 * index 0 holds the earliest listed message, which refreshingData relies on.
	 */
	private ArrayList<XmppMsg> datas = new ArrayList<>();

	/**
	 * Created while the activity is built on the main thread, so work posted here from the
	 * receiver runs on that thread.
	 */
	private Handler mHandler = new Handler();

	private static final int LIMIT = 15;
	private static final int NETWORK_ERROR = -1;
	private static final int REFRESH_SUCCESS = 0;
	private static final int REFRESH_ERROR = 2;

	// 删除会话操作
	private FoxListViewDialog dialogOperater;

	// 待删除消息的位置
	private int mDelPosition;
	private ServiceBuilder builder;
	private String currentContactId;

	/**
	 * Created lazily by the first background load, and used afterwards by the click and delete
	 * handlers.
	 */
	private XmppDbTool db;

	/**
	 * uId is this account and fId the friend account. Both are passed to every database query, and
	 * fId also filters incoming broadcasts.
	 */
	private String uId;
	private String fId;
	private boolean isStudent;
	private boolean isTeacher;

	/**
	 *  加载消息异步任务
	 */
	private BaseTask<Void, List<XmppMsg>> loadMsgTask;

	/**
	 *  当前页码
	 */
	private int currentPage = 1;

	/**
	 * 注册一条新消息广播接收器
	 * Only a sender that holds the app's signature permission (the app itself) is heard.
	 */
	private void registMsgReceiver() {
		// Called at the end of onCreate and paired with unregisterReceiver in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.belterix.clover.xm.newMessage");
		// With a null scheduler Handler, onReceive runs on the main thread.
		registerReceiver(msgReceiver, filter, getPackageName() + ".permission.MESSAGE", null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the system would keep a reference to msgReceiver, and with it this
		// activity, after destruction.
		unregisterReceiver(msgReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_messages_layout);
		mAppContext = (AppContext) getApplication();
		builder = NativeUtils.getInstance(mAppContext).getServiceBuilder();

		uId = builder.getAccountName();
		// The contact comes in as the "key_contact_id" extra and is turned into fId, the account
		// that loads and broadcasts are matched against.
		currentContactId = getIntent().getStringExtra("key_contact_id");
		fId = builder.buildFriendAccount(currentContactId);

		isStudent = mAppContext.getHost().isStudent();
		isTeacher = mAppContext.getHost().isTeacher();
		// Must be set before setAdapter below, because the adapter's getView inflates rows with
		// it.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initHeaderView(savedInstanceState);
		initDeleteDialog();
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		// Older messages arrive only through pull-to-refresh. loadMoreData in this class does
		// nothing.
		mListView.noMoreDataToBeLoaded();
		mListView.setOnTaskDoingListener(this);
		mListView.setOnItemClickListener(new mOnItemClickListener());
		mListView.setOnItemLongClickListener(new mOnItemLongClickListener());
		adapter = new ExamMessageAdapter();
		mListView.setAdapter(adapter);
		registMsgReceiver();
		// The current time is the bound for the first load, and loadMsgListener replaces datas
		// with its result.
		loadRecentMsg(new Date(), loadMsgListener);
	}

	/**
	 * Runs one history query on a worker thread. The listener decides what happens to the result:
	 * loadMsgListener replaces datas, while loadEarlyMsgListener puts the result in front of it.
	 */
	private void loadRecentMsg(final Date time,
			BaseTask.TaskListener<List<XmppMsg>> listener){
		// The first load and the earlier-message loads share this one field, so starting either
		// kind cancels one that is still running.
		if (loadMsgTask != null
				&& loadMsgTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadMsgTask.cancel(true);
		}
		loadMsgTask = new BaseTask<Void, List<XmppMsg>>(ExamMessagesActivity.this) {

			@Override
			protected List<XmppMsg> doInBackground(Void... params) {
				// The first call happens on the worker thread, so the database helper is obtained
				// off the main thread.
				if (db == null) {
					db = XmppDbTool.getInstance(ExamMessagesActivity.this);
				}
				List<XmppMsg> list = null;
				try {
					// time is the upper bound, either now or the transtime of the earliest listed
					// message.
					list = db.selectHistoryMessage(uId, fId, null, null, 1, time);
				} catch (DbException e) {
				}
				return list;
			}
		};
		loadMsgTask.setTaskListener(listener);
		loadMsgTask.execute();
	}

	/**
	 * A negative offset for setSelectionFromTop, so the selected row is placed 30 pixels above the
	 * list's top edge.
	 */
	private int prefItemOffet = -30;
	/**
	 * Used by refreshingData. An empty result only ends the refresh indicator. Otherwise the whole
	 * result goes in front, in the order it arrived.
	 */
	private BaseTask.TaskListener<List<XmppMsg>> loadEarlyMsgListener = new BaseTask.TaskListener<List<XmppMsg>>() {
		@Override
		public void onSucess(List<XmppMsg> result) {
			if (result.size() == 0) {
				mListView.refreshingDataComplete();
			} else {
				// Example: with 10 listed and 5 returned, the new ones take indexes 0 to 4 and the
				// former first message moves to index 5.
				datas.addAll(0, result);
				onEarlyChatMessageLoadSuccess(result.size());
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
		}
	};
 

	private void onEarlyChatMessageLoadSuccess(int count) {
		mListView.refreshingDataComplete();
		adapter.notifyDataSetChanged();
		// count is the number of rows just inserted. Moving to position count keeps the view near
		// the rows that were on screen instead of jumping to the new top.
		mListView.setSelectionFromTop(count, prefItemOffet);
	}

	/**
	 * Listener for the first load, started from onCreate.
	 */
	private BaseTask.TaskListener<List<XmppMsg>> loadMsgListener = new BaseTask.TaskListener<List<XmppMsg>>() {
		@Override
		public void onSucess(List<XmppMsg> result) {
			mListView.refreshingDataComplete();
			// Clearing before adding makes this a full replace rather than a merge.
			datas.clear();
			datas.addAll(result);
			if (datas.size() > 0) {
				refreshListView();
				// Selecting position datas.size(), for example 8 with 8 messages, scrolls the list
				// to its end so the newest message is visible.
				mListView.setSelection(datas.size());
			} else {
				translationListView();
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
		}
	};

	/**
	 * 将listview 显示到底行
	 */
	public void translationListView() {
		// The redraw comes first, so the adapter count is current before the selection moves.
		refreshListView();
		mListView.setSelection(mListView.getBottom());
	}

	public void refreshListView() {
		// Redrawn also when datas has become empty (a load that found none).
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}

	private Runnable requestDatasTask = new Runnable() {
		@Override
		public void run() {
			currentPage = 1;
			try {
				ArrayList<ExamMessageDTO> tempDatas = tweetService
						.loadExamMessages(mAppContext.getHost().getId(),
								currentPage, LIMIT, mAppContext);
				if (tempDatas != null && tempDatas.size() > 0) {
					Message msg = new Message();
					msg.what = REFRESH_SUCCESS;
					msg.obj = tempDatas;
					mHandler.sendMessage(msg);

				} else {
					mHandler.sendEmptyMessage(REFRESH_ERROR);
				}
			} catch (TweetException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		};
	};

	/**
	 * The back arrow in the header finishes the activity.
	 */
	private void initHeaderView(Bundle savedInstanceState) {
		mHeaderView = new HeaderView(this);
		mHeaderView.onCreate(savedInstanceState);
		mHeaderView.setTitle(R.string.view_title_exam_message);
		mHeaderView.getRivBack().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Builds a dialog with the single option "delete", shown by the long-click listener.
	 */
	private void initDeleteDialog() {
		List<TagItem> operationsList = new ArrayList<>();
		operationsList.add(new TagItem(getString(R.string.view_conversation_delete)));
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList,false,this,false);
		dialogOperater = new FoxListViewDialog(this, R.string.view_conversation_operation, adtReceiver);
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mDelPosition was set by the long click that opened this dialog. The row is
				// removed from the database and from datas, and the list is redrawn.
				deleteItemMessage();
				dialogOperater.hide();
			}
		});
	}
	
	/**
	 * mDelPosition is an index into datas, so it must come from the latest long click. Rows put in
	 * front after that click would shift which message it names.
	 */
	private void deleteItemMessage(){
		XmppMsg xMsg = datas.remove(mDelPosition);
		if(xMsg!=null){
			db.deleteOneMessage(xMsg.getUuid());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * With no rows, the refresh simply ends. Otherwise the first (earliest) message's transtime
	 * bounds the query, so only older history is fetched and put in front.
	 */
	@Override
	public void refreshingData(RefreshListView view) {
		if (datas.size() == 0) {
			mListView.refreshingDataComplete();
		} else {
			XmppMsg msg =   datas.get(0);
			loadRecentMsg(msg.getTranstime(),loadEarlyMsgListener);
		}
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		
	}

	private LayoutInflater inflater;

	/**
	 * Rows come straight from datas by position. getItem and getItemId return fixed values, and
	 * the click handlers index datas themselves.
	 */
	class ExamMessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflated rows keep their ViewHolder as a tag, so recycled rows skip the findViewById
			// lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_exam_message, null);
				holder.img_type_icon = (ImageView) convertView.findViewById(R.id.img_type_icon);
				holder.img_type_icon_dot = (ImageView) convertView.findViewById(R.id.img_type_icon_dot);
				holder.tv_des = (TextView) convertView.findViewById(R.id.tv_des);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(R.string.sysn_message);
			// The date is formatted from the transtime in milliseconds.
			holder.tv_date.setText(DateUtils.getDateToStr(datas.get(position).getTranstime().getTime()));

			// An isread value of 1 shows the dot and the main text colour. Any other value uses
			// the brief colour and hides the dot; INVISIBLE keeps its space, so rows stay aligned.
			if (1 == datas.get(position).getIsread()) {
				holder.img_type_icon_dot.setVisibility(View.VISIBLE);
				holder.tv_des.setTextColor(getResources().getColor(R.color.main_text));
				holder.tv_name.setTextColor(getResources().getColor(R.color.main_text));
			} else {
				holder.tv_des.setTextColor(getResources().getColor(R.color.brief));
				holder.tv_name.setTextColor(getResources().getColor(R.color.brief));
				holder.img_type_icon_dot.setVisibility(View.INVISIBLE);
			}

			// "newHomework" and "newNotice" have their own icons, and every other sysType,
			// including null, gets the forum class icon.
			String sysType = datas.get(position).getSysType();
			if ("newHomework".equals(sysType)) {
				holder.img_type_icon.setImageResource(R.drawable.item_homework_message_icon);
			} else if ("newNotice".equals(sysType)) {
				holder.img_type_icon.setImageResource(R.drawable.item_exam_message_icon);
			} else {
				holder.img_type_icon.setImageResource(R.drawable.forum_class_message_icon);
			}

			holder.tv_des.setText(datas.get(position).getMessage());
			return convertView;
		}
	}

	static class ViewHolder {
		private TextView tv_name;
		private TextView tv_des;
		private ImageView img_type_icon;
		private ImageView img_type_icon_dot;
		private TextView tv_date;
	}

	private class mOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// List positions count header views first. For example, with one header, position 3
			// maps to datas index 2.
			int mPosition = position - mListView.getHeaderViewsCount();

			XmppMsg msg = datas.get(mPosition);
			db.updateReadStatusById(msg.getUuid());
			// The in-memory flag is set to match the database update, so the redraw hides the dot
			// without reloading.
			msg.setIsread(0);
			adapter.notifyDataSetChanged();
		}
	}

	class mOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Uses the same header offset as a click, and the value is stored for the dialog's
			// delete action.
			mDelPosition = position - mListView.getHeaderViewsCount();
			dialogOperater.show();
			// Returning false leaves the long press unconsumed.
			return false;
		}
	}

	/**
	 * 新消息广播接收器
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("cn.com.belterix.clover.xm.newMessage".equals(action)) {
				// The list change is posted to mHandler, so it runs as its own step on the main
				// thread's queue.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						XmppMsg xmppMsg = (XmppMsg) intent.getSerializableExtra("message");
						// Only this contact's messages with getSys() > 0 are shown. contains()
						// relies on XmppMsg.equals to drop a message that is already listed.
						if(xmppMsg.getSys()>0 && fId.equals(xmppMsg.getFriendid()) && !datas.contains(xmppMsg)){
							// The message is added at the end, and translationListView redraws and
							// scrolls to the bottom.
							datas.add(xmppMsg);
							translationListView();
						}
					}
				});
			}
		};
	};
	
	
}

/*
 * Shows the user's forum groups in a pull-to-refresh list. Depending on the "ViewFlag" extra,
 * tapping a group either opens its chat or asks to forward a carried message to it. Each onResume
 * and each pull-to-refresh runs requestDatasTask on the app executor. That task loads groups
 * through the preloader and posts a result code to MyHandler, which refills the shared datas list
 * on the main thread and tells GroupAdapter to redraw. The header's plus button offers create and
 * join actions, and onActivityResult turns a returned scan result into a group page, the join
 * dialog or a text screen.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.GroupInfoPreLoader;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.dialog.PopupListWindow;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.model.ConversationItem;
import cn.com.belterix.clover.model.GroupQRModel;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.entity.Conversation;
import cn.com.belterix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own refresh listener and item click listener, so mListView calls refreshingData and
 * onItemClick below.
 */
public class StudentsGroupActivity extends FoxIocActivity implements RefreshListView.OnTaskDoingListener, AdapterView.OnItemClickListener{

	private AppContext appContext;
	private LayoutInflater inflater;
	
	private HeaderView headerView;
	@ViewInject(id=R.id.listView)
	private RefreshListView mListView;
	private GroupAdapter adapter;
	private RotateImageView rivPlus;
	/**
	 * Backing list for GroupAdapter. MyHandler writes it on the main thread, and onItemClick reads
	 * it by position.
	 */
	private ArrayList<ForumDTO> datas = new ArrayList<ForumDTO>();
	
	/**
	 * Message passed in under "ForwardContent". It is handed on unchanged to the chat screen once
	 * a forward is confirmed.
	 */
	private XmppMsg forwardContent;
	private PopupListWindow mListWindow;
	/**
	 * Comes from the "ViewFlag" extra. The value "forward_view" hides the plus button and turns
	 * item taps into a forward confirmation.
	 */
	private String viewFlag;
	private FoxConfirmDialog forwardDialog;
	
	@Inject
	public HttpUtils httpUtils;
	@Inject
	private TweetService tweetService;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.students_group_layout);
		appContext = (AppContext) getApplication();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Bundle b = this.getIntent().getExtras();
		// Extras are optional. Without them viewFlag stays null and the screen behaves as the
		// normal group list.
		if(b != null){
			viewFlag = b.getString("ViewFlag");
			forwardContent = (XmppMsg) b.getSerializable("ForwardContent");
		}
		// Must run after viewFlag is read, because the plus button's visibility depends on it.
		initHeaderView(savedInstanceState);
		adapter = new GroupAdapter();
		mListView.setAdapter(adapter);
		// Shows the loading header at once, so the first load from onResume looks like a refresh.
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		// There is no paging: loadMoreData is empty, so the footer is removed.
		mListView.removeFooterView();
		mListView.setOnItemClickListener(this);
		mListView.setOnTaskDoingListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestDatas();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued results so that a load finishing after the screen closes does not update
		// the destroyed list.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void initHeaderView(Bundle bundle){
		headerView = new HeaderView(this , ViewType.STUDENT_GROUP);
		headerView.onCreate(bundle);
		headerView.setTitle(getResources().getString(R.string.interaction_group));
		rivPlus = headerView.getRivPlus();
		// The popup entries are rebuilt on each tap, and the create entry is added first only when
		// isCreateForum is true.
		if(viewFlag == null || ! "forward_view".equals(viewFlag)){
			rivPlus.setVisibility(View.VISIBLE);
			rivPlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final List<String> datas = new ArrayList<String>();
					if(appContext.isCreateForum()){
						datas.add(getString(R.string.pop_create_group));
					} 
					datas.add(getString(R.string.click_join_group));
					showListPopup(datas);
				}
			});
		} else {
			rivPlus.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The window and its adapter are built on the first call and then reused; each call dims the
	 * window and drops it below the plus button.
	 */
	private void showListPopup(List<String> datas){
		if(null == mListWindow){
			mListWindow = new PopupListWindow(this);
			mListWindow.setAdapter(new ArrayAdapter<String>(this , R.layout.textview , datas));
			mListWindow.setWidth(getResources().getDimensionPixelSize(R.dimen.group_oper_window_w));
			mListWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Restores full window brightness, undoing the 0.6 dim applied before showing.
					mListWindow.setWindowAlpha(1f);
				}
			});
			mListWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Index 0 means create only when creating is allowed; any other tap scans a QR
					// code. For example, with create allowed the list is [create, join]: index 1
					// scans, and index 0 goes on to the permission check.
					if(!(position == 0 && appContext.isCreateForum())){
						UIhelper.StartActionForScanQR(StudentsGroupActivity.this);
					}else if(appContext.OperAuthorVerify()){
						Intent intent = new Intent();
						Bundle b = new Bundle();
						b.putString("ViewFlag", "group_view");
						intent.putExtras(b);
						intent.setClass(appContext, ContactsActivity.class);
						startActivityForResult(intent, 0);
					}else{
						UIhelper.showJoinClassDialog(StudentsGroupActivity.this, null);
					}
					mListWindow.dismiss();
				}
			});
		}
		mListWindow.setWindowAlpha(0.6f);
		mListWindow.showAsDropDown(rivPlus);
	}
	
	private void requestDatas(){
		appContext.getExecutor().execute(requestDatasTask);
	}
	/**
	 * Runs off the main thread and never touches views. It reports through mHandler with what 1
	 * (groups in obj), -1 (no groups) or 0 (HttpException).
	 */
	private Runnable requestDatasTask = new Runnable() {
		public void run() {
			GroupInfoPreLoader preLoader = NativeUtils.getInstance(null)
					.getPreloader();
			try {
				preLoader.preLoad();
				ArrayList<ForumDTO> tempDatas = preLoader.getGroupInfos(10L);
				if (tempDatas != null && tempDatas.size() > 0) {
					// The loaded list is also stored on the application object before it is
					// displayed.
					appContext.setForumList(tempDatas);
					Message msg = new Message();
					msg.obj = tempDatas;
					msg.what = 1;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(-1);
				}
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Holds the activity weakly so queued messages do not keep a closed screen alive. Each of the
	 * three known codes ends the refresh animation.
	 */
	static class MyHandler extends Handler {
		WeakReference<StudentsGroupActivity> reference;

		public MyHandler(StudentsGroupActivity activity) {
			reference = new WeakReference<StudentsGroupActivity>(activity);
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			StudentsGroupActivity activity = reference.get();
			switch (msg.what) {
			case -1:
				// An empty result clears the old list rather than leaving stale groups on screen.
				activity.datas.clear();
				activity.adapter.notifyDataSetChanged();
				FoxToast.showToast(activity.appContext, activity.getResources().getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				activity.mListView.refreshingDataComplete();
				break;
			case 0:
				// On a network failure the current list is kept, and only a warning is shown.
				FoxToast.showWarning(activity.appContext, activity.getResources().getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
				activity.mListView.refreshingDataComplete();
				break;
			case 1:
				ArrayList<ForumDTO> _tempDatas = (ArrayList<ForumDTO>) msg.obj;
				activity.datas.clear();
				if (_tempDatas != null && _tempDatas.size() > 0) {
					activity.datas.addAll(_tempDatas);
				}
				activity.adapter.notifyDataSetChanged();
				activity.mListView.refreshingDataComplete();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Built during activity construction on the main thread, so messages are handled on the main
	 * looper where views may be changed.
	 */
	private MyHandler mHandler = new MyHandler(this);

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	
	/**
	 * Renders only each group's name and uses positions as item ids.
	 */
	class GroupAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return datas.size();
		}
		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row reuses the ViewHolder kept in its tag, which skips findViewById.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_student_group, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(datas.get(position).getName());
			return convertView;
		}
	}
	static class ViewHolder{
		private TextView tv_name;
	}

	@Override
	public void refreshingData(RefreshListView callBackView) {
		requestDatas();
	}

	@Override
	public void loadMoreData(RefreshListView callBackView) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions include header rows. With one header, tapping position 1 reads datas
		// index 0.
		int mPosition = position - mListView.getHeaderViewsCount();
		ForumDTO dto = datas.get(mPosition);
		// The conversation is registered with the app before either branch, so it is added even if
		// the forward dialog is then cancelled.
		Conversation conversation = dto.toConversation(httpUtils.getHost(), appContext.getHost().getId());
		ConversationItem conversationItem = new ConversationItem(conversation, 0);
		appContext.addConversationItem(conversationItem);
		if(viewFlag != null && "forward_view".equals(viewFlag)){
			final ForumDTO fm = datas.get(mPosition);
			if(fm != null)showForwardDialog(fm);
		}else{
			UIUtils.toChatView(this, String.valueOf(datas.get(mPosition).getId()), dto);
		}
	}
	
	/**
	 * Builds a new confirm dialog on each call, showing the group icon and name in place of body
	 * text.
	 */
	private void showForwardDialog(final ForumDTO fm){
		forwardDialog = new FoxConfirmDialog(this ,
				getResources().getString(R.string.dialog_forward_title_info),
				null);
		forwardDialog.hideContentTextView();
		forwardDialog.setHasIconLayoutVisbile();
		ImageView iconImageView = forwardDialog.getIconImageView();
		TextView iconDescription = forwardDialog.getIconDescription();
		iconImageView.setBackgroundResource(R.drawable.forum_group_icon);
		iconDescription.setText(String.valueOf(fm.getName()));
		
		forwardDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes the flag, the forwarded message and the group to the chat screen, then
				// finishes so that back does not return to this list.
				Intent intent = new Intent(StudentsGroupActivity.this,FleafChatView.class);
				Bundle b= new Bundle();
				b.putString("ViewFlag", StudentsGroupActivity.this.viewFlag);
				b.putSerializable("ForwardContent", StudentsGroupActivity.this.forwardContent);
				intent.putExtras(b);
				intent.putExtra("key_contact_id", String.valueOf(fm.getId()));
				intent.putExtra("key_contact_name", fm.getName());
				intent.putExtra("key_forum_dto", fm);
				startActivity(intent);
				StudentsGroupActivity.this.finish();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Negative only hides the dialog; the field is cleared only through the cancel
				// listener.
				forwardDialog.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now)
		.setNegativeButtonText(R.string.sys_delete_cancel);
		
		forwardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(forwardDialog != null) {
					forwardDialog = null;
				}
			}
		});
		forwardDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with request code 4 is acted on; every other result is ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			// 处理二维码扫描结果
			case 4:
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				boolean isJson = StringUtils.isJson(result);
				// Only JSON text containing "groupCode" is handled; any other scan text is dropped
				// here.
				if (isJson && result.contains("groupCode")) {
					Gson gson = new Gson();
					GroupQRModel groupQRModel = gson.fromJson(result, GroupQRModel.class);
					// A group with an id opens QRGroupActivity if OperAuthorVerify passes, and the
					// join dialog otherwise. Each break leaves the inner switch.
					if (!StringUtils.isEmpty(groupQRModel.getId())) {
						if(!appContext.OperAuthorVerify()){
							UIhelper.showJoinClassDialog(StudentsGroupActivity.this, null);
							break;
						}
						Intent intent = new Intent();
						intent.setClass(StudentsGroupActivity.this, QRGroupActivity.class);
						intent.putExtra("groupCode", groupQRModel);
						startActivity(intent);
						break;
					}
					// JSON that names groupCode but has an empty id falls through to the text
					// screen.
					toQrScan(result);
				}
				break;
			default:
				break;
			}
			break;
		case Activity.RESULT_CANCELED:
			break;
		}
	}
	
	/**
	 * Opens QRScanActivity with the raw scanned text under "text".
	 */
	private void toQrScan(String text) {
		Intent intent = new Intent();
		intent.setClass(StudentsGroupActivity.this, QRScanActivity.class);
		intent.putExtra("text", text);
		startActivity(intent);
	}
}

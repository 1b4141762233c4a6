/*
 * Shows the contact groups in an expandable list. A search field opens a SearchDialog, and two
 * header rows open the group chooser and group creation. Groups are taken from AppContext when it
 * already has them; otherwise a LoadContactsTask fetches them, and pull-to-refresh fetches them
 * again with a forced refresh. Tapping a contact opens a chat with that contact. The fragment
 * watches MsgObservable to drop removed friends, and a weak-referenced Handler lets the search
 * dialog show the hidden header again.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ContactExpLVAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.LoadContactsTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.dialog.SearchDialog;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.view.ContactsActivity;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.StudentsGroupActivity;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.RefreshExpListView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 通讯录界面
 */
public class SessionFragment extends FoxIocFragment implements View.OnClickListener, RefreshExpListView.OnTaskDoingListener, Observer {
	
	private RefreshExpListView mList; 
    private ContactExpLVAdapter mAdapter;
    private AppContext appContext;
    /**
     * Same list object that AppContext held when the view was built; the adapter and the
     * child-click lookup both index into it.
     */
    private List<ContactGroup> groupList;
    private LoadContactsTask mTask;
    private View headerView;
    @Inject private HttpUtils httpUtils;
    
    /**
     * Created lazily on first tap and reused after that.
     */
    private SearchDialog searchDialog;
    
	/**
	 * Passed to the SearchDialog so it can post a message with what 0 back to this fragment.
	 */
	private Handler mHandler = new MyHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
	}
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_session, null);
		headerView = v.findViewById(R.id.simple_header);
		v.findViewById(R.id.header_plus).setVisibility(View.GONE);
		((TextView)v.findViewById(R.id.header_title)).setText(R.string.call);
		v.findViewById(R.id.header_back).setOnClickListener(this);
		mList = (RefreshExpListView)v.findViewById(R.id.view_contacts_elv);
		View header = inflater.inflate(R.layout.widget_search, null);
		EditText etSearch = (EditText)header.findViewById(R.id.et_search_keyword);
		// Not focusable, so a tap opens the search dialog instead of the soft keyboard.
		etSearch.setFocusable(false);
		etSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (searchDialog == null) {
					searchDialog = new SearchDialog(getActivity(), httpUtils.getHost(), mHandler, appContext);
				}
				searchDialog.setActivity(getActivity(), false);
				searchDialog.show();
				// The header stays hidden while the dialog is open, until MyHandler gets a message
				// with what 0.
				headerView.setVisibility(View.GONE);
			}
		});
		mList.addHeaderView(header);
		
		View headerView2 = inflater.inflate(R.layout.forward_contacts_list_headerview, null);
		TextView tvContacts = ((TextView)headerView2.findViewById(R.id.tv_contacts));
		tvContacts.setText(R.string.Choose_a_group);
		TextView tvGroup = ((TextView)headerView2.findViewById(R.id.tv_group));
		// The create-group entry shows only when AppContext allows creating forums; otherwise it
		// is hidden.
		if(appContext.isCreateForum()){
			tvGroup.setText(R.string.create_a_group);
		}else{
			tvGroup.setVisibility(View.GONE);
		}
		((TextView)headerView2.findViewById(R.id.tv_list_title)).setText(R.string.my_contact);

		tvContacts.setOnClickListener(this);
		tvGroup.setOnClickListener(this);
		mList.addHeaderView(headerView2);
		// There is no load-more footer, which matches the empty loadMoreData.
		mList.removeFooterView();
		mList.setOnTaskDoingListener(this);
		groupList = appContext.getGroupList();
		mAdapter = new ContactExpLVAdapter(groupList, getActivity(), httpUtils.getHost(), null);
		mList.setAdapter(mAdapter);
		// An empty or null cache starts an unforced load. Cached groups only need their search
		// items built.
		if(CollectionUtils.isEmpty(groupList)){
			loadContacts(false);
		} else {
			initSearchItems();
		}
		
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Both positions index groupList directly; returning false leaves the list's
				// default handling of the click in place.
				User user = groupList.get(groupPosition).getList().get(childPosition);
				Intent intent = new Intent();
				intent.setClass(getActivity(), FleafChatView.class);
				intent.putExtra("key_contact_id", String.valueOf(user.getUserId()));
				intent.putExtra("key_contact_name", user.getName());
				startActivity(intent);
				return false;
			}
		});
		
		// Registered here and removed in onDestroy.
		MsgObservable.getInstance().addObserver(this);
		
		return v;
	}
	
	private void initSearchItems(){
		appContext.initContactSearchItems();
	}
	
	private void loadContacts(boolean forceRefresh) {
		mList.showHeaderView();
		mList.startLoadingAnimation();
		// A running load is cancelled before the new one starts, so at most one task reports into
		// the list.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		mTask = new LoadContactsTask(getActivity());
		mTask.setTaskListener(new BaseTask.TaskListener<List<ContactGroup>>() {

			@Override
			public void onSucess(List<ContactGroup> result) {
				mList.refreshingDataComplete();
				// An empty result leaves the current groups and adapter as they were; the loading
				// state ends either way.
				if(result.size() > 0) {
					initSearchItems();
					appContext.setGroupList(result);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				mList.refreshingDataComplete();
				FoxToast.showWarning(getActivity(), R.string.ex_login_failed_server_not_response, Toast.LENGTH_SHORT);
			}
			
		});
		// false on the first show with an empty cache, true from pull-to-refresh.
		mTask.execute(forceRefresh);
	}
	
	private void back() {
		if(getActivity() != null) {
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_contacts: {
				Intent studentGroup = new Intent(getActivity(), StudentsGroupActivity.class);
				// Request code 5 tags the result of the group chooser.
				startActivityForResult(studentGroup, 5);
			} break;
			case R.id.tv_group: {
				// Without permission from OperAuthorVerify, a join-class dialog is shown instead
				// of the contacts screen.
				if(appContext.OperAuthorVerify()) {
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putString("ViewFlag", "group_view");
					intent.putExtras(b);
					intent.setClass(getActivity(), ContactsActivity.class);
					startActivity(intent);
				} else {
					UIhelper.showJoinClassDialog(getActivity(), null);
				}
			} break;
			// Any other view with this listener, such as the header back button, pops the back
			// stack right away.
			default: back(); break;
		}
	}

	@Override
	public void refreshingData(RefreshExpListView view) {
		loadContacts(true);
	}

	@Override
	public void loadMoreData(RefreshExpListView view) { }
	
	/**
	 * Opens page tracking under the same label that onPause closes.
	 */
	@Override
	public void onResume() {
		StatService.trackBeginPage(getActivity(), getString(R.string.call));
		super.onResume();
	}
	
	@Override
	public void onPause() {
		StatService.trackEndPage(getActivity(), getString(R.string.call));
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the observer added in onCreateView, then cancels any running load.
		MsgObservable.getInstance().deleteObserver(this);
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof Message) {
			Message msg = ((Message)data);
			switch(msg.what) {
				// removes the given user from the friends group
				case 32: {
					User user = new User();
					// msg.obj must be a numeric user id; anything else makes Long.valueOf throw
					// NumberFormatException.
					user.setUserId(Long.valueOf(msg.obj.toString()));
					for (int i = 0; i < groupList.size(); i++) {
						// Groups are matched by their display name against the localized
						// friends_friends string.
						if(getString(R.string.friends_friends).equals(groupList.get(i).getName())) {
							List<User> users = groupList.get(i).getList();
							// The probe User carries only the id, so contains and remove find an
							// entry only if User.equals matches on that id.
							if(users.contains(user)) users.remove(user);
						}
					}
					mAdapter.notifyDataSetChanged();
				} break;
			}
		}
	}
	
	/**
	 * Holds the fragment only through a WeakReference, so a handler kept by the search dialog does
	 * not keep the fragment alive.
	 */
	private static class MyHandler extends Handler {
		
		WeakReference<SessionFragment> reference;

		public MyHandler(SessionFragment fragment){
			reference = new WeakReference<SessionFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SessionFragment fragment = reference.get();
			// A fragment that is gone takes no message.
			if (fragment == null) {
				return;
			}
			switch(msg.what) {
				// shows the header again
				case 0:
					fragment.headerView.setVisibility(View.VISIBLE);
					break;
			}
		}
	};
	
}

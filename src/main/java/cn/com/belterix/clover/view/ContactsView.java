/*
 * Shows the signed-in user's contact groups in an expandable list, with a search header that opens
 * a dialog and a child click that opens a profile screen. The groups live both in this fragment
 * and in the shared cache on AppContext, and onResume reads that cache first. When the cache is
 * empty, loadContactsTask fetches and parses the groups on the application executor, stores them
 * in both places and posts a result code to ContactsHandler. The handler then hides the loading
 * box, rebuilds the adapter and ends the pull-to-refresh state. Pulling the list runs the same
 * task with isRefresh set, which always goes to the network.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ContactExpLVAdapter;
import cn.com.belterix.clover.dialog.SearchDialog;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.ConversionContact;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.RefreshExpListView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class ContactsView extends FoxIocFragment implements
		RefreshExpListView.OnTaskDoingListener  {

	@Inject 
	public HttpUtils httpUtils;
	
	@ViewInject(id = R.id.view_contacts_group_top_ll)
	private LinearLayout llContactTop;
	@ViewInject(id = R.id.view_contacts_group_top_iv)
	private ImageView ivContactTop;
	@ViewInject(id = R.id.view_contacts_group_top_tv)
	private TextView tvContactTop;
	@ViewInject(id = R.id.view_contacts_elv)
	private RefreshExpListView elvContacts;

	/**
	 * Built in a field initializer, so the handler uses the Looper of the thread that constructs
	 * the fragment; it holds the fragment only weakly, so a queued message does not keep a closed
	 * fragment alive.
	 */
	private ContactsHandler contactsHandler = new ContactsHandler(this);
	private ContactExpLVAdapter adtContact;
	
	private int indicatorGroupHeight;

	private int the_group_expand_position = -1; 
	private int count_expand = 0; 
	private Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
	private SearchDialog searchDialog;
	private List<ContactGroup> groupList;

	private Activity activity;

	private AppContext appContext;
	
	/**
	 * Result codes the load task posts to ContactsHandler; the value 0 is handled there as well
	 * but is not sent by this class.
	 */
	private static final int VIEW_LOAD_FAIL = -1;
	private static final int VIEW_LOAD_SUCCESS = 1;
	private static final int VIEW_REFRESH_SUCCESS = 2;
	
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	
	@ViewInject(id = R.id.loading)
	private ImageView ivLoading;
	
	@ViewInject(id = R.anim.circle)
	private Animation animCircle;
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_contacts, null);
		activity = getActivity();
		appContext = (AppContext) activity.getApplication();
		createView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A network load starts only when both this list and the AppContext cache are null or
		// empty; every other path rebinds from the cache, so edits made to the cache while paused
		// show up on return.
		if (groupList == null || groupList.size() <= 0) {
			if (appContext.getGroupList() == null ||appContext.getGroupList().size() <= 0) {
				showLoading();
				loadContactsData(false);
			} else {
				groupList = appContext.getGroupList();
				update();
			}
		}else{
			groupList = appContext.getGroupList();
			update();
		}
		
	}

	private void update() {
		// The handler can call this after the fragment is detached, when getActivity() is null, so
		// the adapter is rebuilt only while attached; each call replaces the adapter instead of
		// updating the old one.
		if (getActivity() != null) {
			adtContact = new ContactExpLVAdapter(groupList, getActivity(),
					httpUtils.getHost(), null);
			elvContacts.setAdapter(adtContact);
		}		
	}

	private void createView() {

		// The search header is added only while the list reports exactly one header, so after it
		// is added the count becomes two and a repeated createView on the same list adds no second
		// search header.
		if (elvContacts.getHeaderViewsCount() == 1) {
			LayoutInflater mInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View searchView = mInflater.inflate(
					R.layout.layout_conversion_contact_header, null);
			EditText etSearch = (EditText) searchView
					.findViewById(R.id.et_search_keyword);

			// The field never takes focus or shows a keyboard; a tap only opens SearchDialog,
			// which is created once and then reused.
			etSearch.setFocusable(false);
			etSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchDialog == null) {
						searchDialog = new SearchDialog(getActivity(),
								contactsHandler, appContext);
					}
					searchDialog.setActivity(activity, true);
					if(activity instanceof Main){
						((Main)activity).hidenTitleBar();
					}else if(activity instanceof ContactActivityView){
						((ContactActivityView)activity).hidenTitleBar();
					}
					searchDialog.show();
				}
			});

			elvContacts.addHeaderView(searchView);
		}

		// 去掉自带groupIndicator
		elvContacts.setGroupIndicator(null);
		// 设置能够获得焦点（触摸模式）
		elvContacts.setFocusableInTouchMode(true);
		// 设置能够获得焦点（非触摸模式）
		elvContacts.setFocusable(true);
		// 删除footer
		elvContacts.removeFooterView();
		// 添加任务监听
		elvContacts.setOnTaskDoingListener(this);
		// 设置二级item点击事件
		elvContacts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// groupPosition and childPosition index straight into groupList, so the adapter
				// must have been built from this same list; user id and role are turned into
				// strings for the intent extras.
				seeProfile(
						String.valueOf(groupList.get(groupPosition).getList()
								.get(childPosition).getUserId()),
						String.valueOf(groupList.get(groupPosition).getList()
								.get(childPosition).getRole()),
						groupList.get(groupPosition).getList()
								.get(childPosition).getName());
				// Returning false leaves the click unconsumed, so the list's default child-click
				// handling still runs after the profile screen is started.
				return false;
			}

		});

	}

	private void showLoading() {
		vLoading.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(animCircle);
	}
	
	private void hideLoading() {
		vLoading.setVisibility(View.GONE);
		ivLoading.clearAnimation();
	}
	
	private void loadContactsData(boolean isRefresh) {
		// Runs off the calling thread; the task's results come back only as messages to
		// contactsHandler.
		appContext.getExecutor().execute(new loadContactsTask(isRefresh));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is rebound from the AppContext cache only when both result code 5 and the
		// key_contact_flush extra set to true come back; otherwise the screen is left as it is.
		if (resultCode == 5) {
			boolean flag = data.getBooleanExtra("key_contact_flush", false);
			if (flag) {
				groupList = appContext.getGroupList();
				update();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	@Override
	public void refreshingData(RefreshExpListView elv) {
		// A pull always uses isRefresh true, so the task skips the cache check and success shows a
		// toast.
		loadContactsData(true);
	}

	@Override
	public void loadMoreData(RefreshExpListView elv) {
		
	}
	
	private static class ContactsHandler extends Handler{
		
		WeakReference<ContactsView> reference;

		public ContactsHandler(ContactsView contactsView) {
			reference = new WeakReference<ContactsView>(contactsView);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ContactsView contactsView = reference.get();
			// A fragment that is gone takes no message.
			if (contactsView == null) {
				return;
			}
			// Every message hides the loading box and, after the switch, ends the refresh state,
			// so a VIEW_LOAD_FAIL only does that and shows nothing else.
			contactsView.hideLoading();
			switch(msg.what){
				case VIEW_LOAD_SUCCESS:
					contactsView.update();
					break;
				case VIEW_REFRESH_SUCCESS:
					contactsView.update();
					FoxToast.showToast(contactsView.getActivity(),R.string.view_contacts_refresh_success,
							Toast.LENGTH_SHORT);
					break;
				// search dialog closed: bring the title bar back
				case 0:
					if(contactsView.activity instanceof Main){
						((Main)contactsView.activity).showTitleBar();
					}else if(contactsView.activity instanceof ContactActivityView){
						((ContactActivityView)contactsView.activity).showTitleBar();
					}
					break;
			}
			contactsView.elvContacts.refreshingDataComplete();
			super.handleMessage(msg);
		}
	}
	
	private class loadContactsTask implements Runnable {

		private boolean isRefresh;
		
		private loadContactsTask(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}
		
		@Override
		public void run() {
			try{
				// On a first load the cache is checked again here, since another screen may have
				// filled it after onResume looked.
				if (!isRefresh) {
					groupList = appContext.getGroupList();
					if (groupList != null && groupList.size() > 0) {
						contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
						return;
					}
				}
				String url = httpUtils.formatUrl(httpUtils.getHost()
						+ "services/lexin/pm/" + appContext.getHost().getId()
						+ "/receivers/group/classify", null);
				String data = httpUtils.httpGetForString(getActivity(),url);
				// An empty answer parses to null: a load failure.
				if (StringUtils.isBlank(data)) {
					contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
					return;
				}
				Gson gson = new Gson();
				List<ContactGroup> list = null;
				// The JSON shape depends on the user's role, checked in the order teacher, parent,
				// student; a user with none of these leaves list null, which is reported as
				// VIEW_LOAD_FAIL.
				if (appContext.getHost().isTeacher()) {
					list = gson.fromJson(data, ConversionContact.TeacherContact.class).getExGroups();
				} else if (appContext.getHost().isParent()) {
					list = gson.fromJson(data, ConversionContact.ParentContact.class).getExGroups();
				} else if (appContext.getHost().isStudent()) {
					list = gson.fromJson(data, ConversionContact.StudentContact.class).getExGroups();
				}
				if(list != null){
					// The fragment list and the shared cache are set before the message is sent,
					// so update() on the handler's thread binds the new groups.
					groupList = list;
					appContext.setGroupList(list);
					if(isRefresh){
						contactsHandler.sendEmptyMessage(VIEW_REFRESH_SUCCESS);
					}else{
						contactsHandler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
					}
				}else{
					contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
				}
			}catch (HttpException e) {
				e.printStackTrace();
				contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				contactsHandler.sendEmptyMessage(VIEW_LOAD_FAIL);
			}
		}
		
	}

	private void seeProfile(String uid, String role, String name) {
		Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.ROLE, role);
		intent.putExtra(SignatureActivity.NAME, name);
		// The CONTACT flag is always true here, so SignatureActivity can tell that it was opened
		// from the contact list.
		intent.putExtra(SignatureActivity.CONTACT, true);
		intent.setClass(activity,SignatureActivity.class);
		activity.startActivity(intent);
	}

}

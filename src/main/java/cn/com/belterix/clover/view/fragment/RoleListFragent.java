/*
 * Lists the accounts bound to the signed-in user and, after a confirmed pick, wipes local state
 * and restarts at the sign-in screen with the picked user name. The layout, adapter and load task
 * are built only on the first onCreateView; later calls detach the kept view from its old parent
 * and return it, so coming back from the back stack neither reloads nor rebuilds the list. The
 * load task refills `accounts`, which the adapter shows and the row click reads by position.
 * onDestroy cancels a load still running when the fragment goes away.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.MsgResultTask;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts bound to the signed-in one (its other roles). Picking one switches to it: this
 * account's local settings are dropped and the sign-in page opens with that account filled in.
 */
public class RoleListFragent extends FoxIocFragment implements View.OnClickListener {

	@ViewInject(id = R.id.header_back)
	private View back;
	@ViewInject(id = R.id.header_title)
	private TextView title;
	@ViewInject(id = R.id.class_listview)
	private ListView listView;
	@ViewInject(id = R.id.emptyView)
	private View emptyView;
	/**
	 * Row source for both the adapter and the click handler; both are refilled together in
	 * onSucess, so a clicked position indexes the same entry that row shows.
	 */
	private final List<BoundAccount> accounts = new ArrayList<BoundAccount>();
	private QuickAdapter<BoundAccount> adapter;
	private BaseTask<String, BindList> task;
	private View view;

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and kept; everything inside this branch runs a single time per
		// fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.single_listview, null);
			title.setText(R.string.profile_switch_role);
			back.setOnClickListener(this);
			adapter = new QuickAdapter<BoundAccount>(getActivity(), R.layout.profile_list_item, accounts) {
				@Override
				protected void convert(BaseAdapterHelper helper, BoundAccount item) {
					helper.setText(R.id.profile_item_title, item.name);
					helper.setText(R.id.profile_item_sub, item.userName);
					// roleName yields a string resource id, which getString turns into the label
					// shown in the extra column.
					helper.setText(R.id.profile_item_extra, getString(roleName(item.type)));
				}
			};
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// position indexes accounts directly because that list and the adapter hold
					// the same entries in the same order after each load.
					confirmSwitch(accounts.get(position));
				}
			});
			loadAccounts();
		} else if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	/** The contact types of ContactItem: 3 admin, 4 teacher, 5 parent, 6 student. */
	private static int roleName(int type) {
		// Anything other than 3, 4 or 5 falls to student, so 6 and also unknown types such as 7 or
		// 0 show the student label.
		switch (type) {
			case 3:
				return R.string.profile_role_admin;
			case 4:
				return R.string.profile_role_teacher;
			case 5:
				return R.string.profile_role_parent;
			default:
				return R.string.profile_role_student;
		}
	}

	@Override
	public void onClick(View v) {
		// The header's back arrow is the only view given this listener, so any click here pops
		// this fragment off the host's back stack.
		getActivity().getSupportFragmentManager().popBackStack();
	}

	private void loadAccounts() {
		task = new MsgResultTask<BindList>(getActivity(), BindList.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				return service.userBindList(mContext);
			}
		};
		task.setFeedListener(new DefaultFeedListener(listView));
		task.setTaskListener(new BaseTask.TaskListener<BindList>() {
			@Override
			public void onSucess(BindList result) {
				// Clearing first makes a reload replace the rows rather than append to them; a
				// null list from the server leaves the list empty.
				accounts.clear();
				if (result.list != null) {
					accounts.addAll(result.list);
				}
				adapter.replaceAll(accounts); // the adapter keeps its own copy
				// The empty view is attached only after a result arrives, so it does not show
				// while the first load is still running.
				listView.setEmptyView(emptyView);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(AppContext.getInstance(), exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private void confirmSwitch(final BoundAccount account) {
		FoxConfirmDialog dialog = new FoxConfirmDialog(getActivity(), getString(R.string.profile_switch_role),
				getString(R.string.profile_switch_confirm, account.name));
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				switchTo(account);
			}
		});
		// Only the positive button leads to switchTo; the negative one has no action of its own.
		dialog.setOnNegativeButtonClickListener(null);
		dialog.show();
	}

	/** The new sign-in replaces the host; until then nothing of this account is kept to start with. */
	private void switchTo(BoundAccount account) {
		AppContext appContext = AppContext.getInstance();
		// Settings and the default account are removed before LoginView starts, so the sign-in
		// screen opens with only the passed user name and none of the old account's saved state.
		appContext.getSettingManager().clear();
		appContext.removeDefaultAccount();
		Intent intent = new Intent(getActivity(), LoginView.class);
		intent.putExtra("key_username", account.userName);
		// NEW_TASK with CLEAR_TASK drops every activity of the current task, so Back cannot return
		// to screens of the old account; finish also ends the host.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}

	/**
	 * Filled from the server's bind list; userName is what is handed to the sign-in screen, name
	 * and type are only displayed.
	 */
	static class BoundAccount {
		String id;
		String userName;
		String name;
		int type;
	}

	static class BindList extends MsgResult {
		List<BoundAccount> list;
	}
}

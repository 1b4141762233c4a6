/*
 * Lets the host tick contacts from AppContext's group list in a ContactExpLVAdapter and make a
 * chat group of them. The adapter's check callbacks write the checked flag into the User objects
 * of groups, so the OK handler reads the selection straight from there. OK gathers the ticked
 * users, builds the group's name and id list, and calls createForum through MsgResultTask. On
 * success it returns RESULT_OK.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ContactExpLVAdapter;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshExpListView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks people of the contact book ("ViewFlag" group_view) for a new chat group: each person's box,
 * or a group's box for all of it; OK makes the group of the host and them on the server, named after
 * them all.
 */
public class ContactsActivity extends FoxIocActivity {

	/**
	 * The checked flags set on this screen live on the User objects of this list.
	 */
	private List<ContactGroup> groups;
	private ContactExpLVAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_session);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.create_a_group);
		groups = AppContext.getInstance().getGroupList();
		RefreshExpListView list = (RefreshExpListView) findViewById(R.id.view_contacts_elv);
		list.removeFooterView();
		adapter = new ContactExpLVAdapter(groups, this, AppContext.getInstance().getHttpUtils().getHost(),
				getIntent().getStringExtra("ViewFlag"));
		adapter.setmRefreshCheckedListener(new ContactExpLVAdapter.OnRefreshCheckedListener() {
			@Override
			public void refreshAllChecked(boolean isChecked, int groupPosition) {
				// A group's box sets the same flag on every member of that group.
				for (User user : groups.get(groupPosition).getList()) {
					user.setChecked(isChecked);
				}
			}

			@Override
			public void refreshChecked(boolean isChecked, int groupPosition, int childPosition) {
				groups.get(groupPosition).getList().get(childPosition).setChecked(isChecked);
				adapter.notifyDataSetChanged();
			}
		});
		list.setAdapter(adapter);
		header.getOperateTextView().setText(android.R.string.ok);
		header.getOperateTextView().setVisibility(View.VISIBLE);
		header.getOperateTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keyed by user id, so a person found in two groups is taken once, in the order
				// first met. For example, user 7 listed under two groups adds one entry.
				Map<Long, String> picked = new LinkedHashMap<Long, String>();
				for (ContactGroup group : groups) {
					for (User user : group.getList()) {
						if (user.isChecked()) {
							picked.put(user.getUserId(), user.getName());
						}
					}
				}
				// The name is the host's name followed by the picked names: "H" with Ann and Bo
				// gives "H, Ann, Bo", and the ids give "7,9". With nothing ticked the name is "H,
				// " and ids is "".
				final String name = AppContext.getInstance().getHost().getName() + ", " + TextUtils.join(", ", picked.values());
				final String ids = TextUtils.join(",", picked.keySet());
				MsgResultTask.ask(ContactsActivity.this, MsgResult.class,
						api -> api.createForum(ContactsActivity.this, name, ids), answer -> {
							FoxToast.showToast(ContactsActivity.this, R.string.group_made, Toast.LENGTH_SHORT);
							setResult(RESULT_OK);
							finish();
						});
			}
		});
	}
}

/*
 * Reuses the member list to let the user pick one member, taking the group from plain extras
 * instead of a ForumDTO.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;

import cn.com.belterix.clover_mmjy.R;

/** Picks a member of a group ("Id", "groupName") to mention: the member goes back as "member". */
public class GroupMemberActivity extends GroupInfoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// The tapped member object goes back as the result, and the screen closes.
			setResult(RESULT_OK, new Intent().putExtra("member", items.get(position)));
			finish();
		});
	}

	@Override
	protected int titleRes() {
		return R.string.group_member_title;
	}

	@Override
	protected String text() {
		return getIntent().getStringExtra("groupName");
	}

	@Override
	protected long forumId() {
		// Without an "Id" extra, the group id is 0.
		return getIntent().getLongExtra("Id", 0);
	}
}

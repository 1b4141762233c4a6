package cn.com.belterix.clover.view;

import cn.com.belterix.clover_mmjy.R;

/** Picks a member of a chat group to mention. */
public class GroupMemberActivity extends GroupScreen {

	@Override
	protected int titleRes() {
		return R.string.group_member_title;
	}
}

/*
 * Lists the members of the group in the intent's ForumDTO; each row is a member's toString as
 * drawn by GroupScreen.
 */
package cn.com.belterix.clover.view;

import cn.com.belterix.clover.manager.dto.Members;
import cn.com.belterix.clover_mmjy.R;

/** A chat group's name and members. */
public class GroupInfoActivity extends GroupScreen<Members> {

	static class MembersAnswer extends Answer<Members> {
	}

	@Override
	protected int titleRes() {
		return R.string.group_info_title;
	}

	@Override
	protected void reload() {
		// Only the group id is sent; the user's id is not needed here.
		MsgResultTask.ask(this, MembersAnswer.class, api -> api.getForumMembers(this, forumId()), answer -> show(answer.list));
	}
}

/*
 * Lists a group's notices; each row shows a notice's title, content and author on three lines.
 */
package cn.com.belterix.clover.view;

import cn.com.belterix.clover_mmjy.R;

/** A chat group's notices, newest first. */
public class GroupNoticeActivity extends GroupScreen<GroupNoticeActivity.Notice> {

	static class Notice {
		String title;
		String content;
		String userName;

		@Override
		public String toString() {
			return title + "\n" + content + "\n" + userName;
		}
	}

	static class Notices extends Answer<Notice> {
	}

	@Override
	protected int titleRes() {
		return R.string.group_notice_title;
	}

	@Override
	protected void reload() {
		// The signed-in user's id must be numeric text, or Long.parseLong throws before the
		// request is sent.
		MsgResultTask.ask(this, Notices.class, api -> api.getGroupNotice(this, forumId(), Long.parseLong(uid()), 1, 20),
				answer -> show(answer.list));
	}
}

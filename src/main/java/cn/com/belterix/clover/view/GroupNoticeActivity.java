package cn.com.belterix.clover.view;

import cn.com.belterix.clover_mmjy.R;

/** The notices of a chat group. */
public class GroupNoticeActivity extends GroupScreen {

	@Override
	protected int titleRes() {
		return R.string.group_notice_title;
	}
}

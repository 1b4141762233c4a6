package cn.com.belterix.clover.view;

import cn.com.belterix.clover_mmjy.R;

/** The members and name of a chat group. */
public class GroupInfoActivity extends GroupScreen {

	@Override
	protected int titleRes() {
		return R.string.group_info_title;
	}
}

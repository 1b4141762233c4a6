package cn.com.belterix.clover.view;

import cn.com.belterix.clover_mmjy.R;

/** The files of a chat group. */
public class GroupFileView extends GroupScreen {

	@Override
	protected int titleRes() {
		return R.string.group_file_title;
	}
}

package cn.com.belterix.clover.view;

import cn.com.belterix.clover_mmjy.R;

/** The album of a chat group. */
public class GroupPicActivity extends GroupScreen {

	@Override
	protected int titleRes() {
		return R.string.group_pic_title;
	}
}

package cn.com.belterix.clover.view;

import cn.com.belterix.clover.model.GroupQRModel;
import cn.com.belterix.clover_mmjy.R;

/** Shows a scanned group code ("groupCode", a GroupQRModel): the group's name. */
public class QRGroupActivity extends GroupScreen {

	@Override
	protected int titleRes() {
		return R.string.qr_group_title;
	}

	@Override
	protected String text() {
		return ((GroupQRModel) getIntent().getSerializableExtra("groupCode")).getName();
	}
}

package cn.com.belterix.clover.view;

import cn.com.belterix.clover_mmjy.R;

/** Shows a scanned text that is no group code ("text"). */
public class QRScanActivity extends GroupScreen {

	@Override
	protected int titleRes() {
		return R.string.qr_scan_title;
	}

	@Override
	protected String text() {
		return getIntent().getStringExtra("text");
	}
}

/*
 * Base screen for scan results: onCreate lays out a header and one text line, filling them from
 * the titleRes() and text() hooks that subclasses override.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/** Shows a scanned text ("text") that is no group's code. */
public class QRScanActivity extends FoxIocActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_group_screen);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(titleRes());
		((TextView) findViewById(R.id.group_screen_text)).setText(text());
	}

	protected int titleRes() {
		return R.string.qr_scan_title;
	}

	protected String text() {
		return getString(R.string.qr_no_group, getIntent().getStringExtra("text"));
	}
}

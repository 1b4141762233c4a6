/*
 * Shows a scanned group code's name with a join button; a tap asks the server to join that forum
 * with the code's id and group code, then toasts the group's name and closes.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.model.GroupQRModel;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

/** Shows the group of a scanned code ("groupCode", a GroupQRModel) and joins it. */
public class QRGroupActivity extends QRScanActivity {

	private GroupQRModel code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be set before super.onCreate, because the base onCreate calls text(), which reads
		// code.getName().
		code = (GroupQRModel) getIntent().getSerializableExtra("groupCode");
		super.onCreate(savedInstanceState);
		Button join = (Button) findViewById(R.id.group_screen_button);
		join.setText(R.string.qr_join);
		join.setVisibility(Button.VISIBLE);
		join.setOnClickListener(v -> MsgResultTask.ask(this, MsgResult.class,
				api -> api.joinForum(this, code.getId(), code.getGroupCode()), answer -> {
					FoxToast.showToast(this, getString(R.string.qr_joined, code.getName()), Toast.LENGTH_SHORT);
					finish();
				}));
	}

	@Override
	protected int titleRes() {
		return R.string.qr_group_title;
	}

	@Override
	protected String text() {
		return code.getName();
	}
}

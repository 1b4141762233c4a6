/*
 * Shows the ways to reset a passcode for the PasscodeRetrieve passed under the "PasscodeRetrieve"
 * extra. The email row is shown only when the object has a non-empty email, and the SMS row only
 * when it has a non-empty mobile. Tapping a row starts EmailPatternActivity or SmsPatternActivity
 * with the same object in a new bundle under the same key.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.belterix.clover.model.PasscodeRetrieve;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;

public class ResetPatternActivity extends FoxIocActivity {
	private HeaderView headerView;
	@ViewInject(id = R.id.id_passcode_reset_pattern_email)
	private LinearLayout llPatternEmail;
	@ViewInject(id = R.id.id_passcode_reset_pattern_sms)
	private LinearLayout llPatternSms;
	private PasscodeRetrieve retrieve;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pattern_layout);
		initHeaderView(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			retrieve = (PasscodeRetrieve) b.getSerializable("PasscodeRetrieve");
		}
		// With no extras or no object, both rows keep their layout visibility and a tap forwards
		// null.
		if (retrieve != null) {
			if (!StringUtils.isEmpty(retrieve.getEmail())) {
				llPatternEmail.setVisibility(View.VISIBLE);
			} else {
				llPatternEmail.setVisibility(View.GONE);
			}
			if (!StringUtils.isEmpty(retrieve.getMobile())) {
				llPatternSms.setVisibility(View.VISIBLE);
			} else {
				llPatternSms.setVisibility(View.GONE);
			}
		}

		llPatternSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("PasscodeRetrieve", retrieve);
				intent.putExtras(b);
				intent.setClass(getApplicationContext(),
						SmsPatternActivity.class);
				// This activity is not finished, so Back from the chosen method returns here.
				startActivity(intent);
			}
		});
		llPatternEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("PasscodeRetrieve", retrieve);
				intent.putExtras(b);
				intent.setClass(getApplicationContext(),
						EmailPatternActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initHeaderView(Bundle bundle) {
		headerView = new HeaderView(this);
		headerView.onCreate(bundle);
		headerView.setTitle(R.string.account_passcode_reset);
	}
}

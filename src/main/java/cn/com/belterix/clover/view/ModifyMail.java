/*
 * Lets the user change their e-mail. The field is prefilled from the stored confirmed or pending
 * address. A trimmed input that passes the e-mail pattern is sent through a MsgResultTask. A
 * successful answer overwrites both stored keys before the screen closes. A failure or refusal
 * only shows a warning and leaves the screen open.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * Changes the user's e-mail. The server's answer is kept as PerfectInfoFragment reads it: the
 * confirmed address as "key_email", one that awaits confirmation as "confirmEmail". A change
 * gives RESULT_OK.
 */
public class ModifyMail extends FoxIocActivity {

	@ViewInject(id = R.id.mail_input)
	private EditText mailInput;
	@ViewInject(id = R.id.mail_tip)
	private TextView tipText;
	private SettingManager setting;
	/**
	 * Replaced on each submit and kept so that onDestroy can cancel the latest one.
	 */
	private BaseTask<String, MailResult> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_modify_mail);
		setting = AppContext.getInstance().getSettingManager();
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.profile_mail_title);
		TextView operate = header.getOperateTextView();
		operate.setVisibility(View.VISIBLE);
		operate.setText(R.string.tv_ok);
		operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit(v);
			}
		});
		// The confirmed address is preferred. The one still waiting for confirmation is the
		// fallback.
		String email = setting.getString("key_email");
		if (TextUtils.isEmpty(email)) {
			email = setting.getString("confirmEmail");
		}
		if (!TextUtils.isEmpty(email)) {
			mailInput.setText(email);
			// Puts the cursor after the prefilled address, ready to edit.
			mailInput.setSelection(email.length());
		}
		tipText.setText(R.string.profile_mail_tip);
	}

	private void submit(View anchor) {
		String email = mailInput.getText().toString().trim();
		// An empty or blank input fails the pattern too, so no request is ever sent without an
		// address.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			FoxToast.showWarning(this, R.string.profile_mail_invalid, Toast.LENGTH_SHORT);
			return;
		}
		// An unsuccessful answer is turned into an AlbumConnectException by MsgResultTask, so
		// onFailed below covers both network errors and refusals.
		task = new MsgResultTask<MailResult>(this, MailResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				return service.alterEmail(mContext, params[0]);
			}
		};
		// The feed listener is tied to the tapped OK view.
		task.setFeedListener(new DefaultFeedListener(anchor));
		task.setTaskListener(new BaseTask.TaskListener<MailResult>() {
			@Override
			public void onSucess(MailResult result) {
				setting.putConfig("key_email", result.email == null ? "" : result.email);
				setting.putConfig("confirmEmail", result.needConfirmEmail == null ? "" : result.needConfirmEmail);
				FoxToast.showToast(ModifyMail.this, TextUtils.isEmpty(result.needConfirmEmail)
						? R.string.modify_success : R.string.profile_mail_confirm_sent, Toast.LENGTH_SHORT);
				// Tells the caller that the stored e-mail keys changed.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				// Shows either the server's refusal message or the connection error. The input
				// stays so the user can retry.
				FoxToast.showWarning(ModifyMail.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute(email);
	}

	@Override
	protected void onDestroy() {
		// Only the last task started is cancelled. Earlier submits were replaced in the field.
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}

	/** Answer of an e-mail change: the confirmed address, or the one awaiting confirmation. */
	static class MailResult extends MsgResult {
		/**
		 * A null field means the answer carried none. The success listener stores "" in that case.
		 */
		String email;
		String needConfirmEmail;
	}
}

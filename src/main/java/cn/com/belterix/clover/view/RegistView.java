/*
 * Collects an account and password for sign-up, with the kind of account chosen by the
 * "key_contact_id" intent extra. A student type gets a free-form username and is registered at
 * once through RegistAccountTask, then PerfectInfoFragment is pushed. Other types expect a phone
 * number, which RegisterValidateTask checks first; RegistFragment is then pushed with the entered
 * data, or, if the number is refused, a window offers login or password reset. The register button
 * and the Done key on the password field both lead to executeValidateTask. Fragments replace the
 * content of fragment_container and are kept on the back stack.
 */
package cn.com.belterix.clover.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.task.RegistAccountTask;
import cn.com.belterix.clover.album.task.RegisterValidateTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.dialog.AccountOccWindow;
import cn.com.belterix.clover.dialog.RegistDialog;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.manager.dto.ContactDTO;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.view.fragment.RegistFragment;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;

public class RegistView extends FoxIocActivity {
	@ViewInject(id = R.id.account_input)
	private EditText accountInput;
	@ViewInject(id = R.id.login_input)
	private EditText passwordInput;
	@ViewInject(id = R.id.id_tv_invite)
	private EditText tvInvite;
	@ViewInject(id = R.id.protocol_check_box)
	private TextView protocolCheck;
	@ViewInject(id = R.id.protocol_text)
	private TextView protocolText;
	@ViewInject(id = R.id.view_regist_positive)
	private Button registBtn;
	private Animation shakeAnim;
	/**
	 * Copied from the inputs only when validation starts, so the task listeners use the values
	 * that were checked even if the fields change while a task runs.
	 */
	private String account, password;
	/**
	 * Read once in onCreate and -1 when the launching intent has no "key_contact_id"; it selects
	 * both the input setup in updateRegistArea and which task executeValidateTask starts.
	 */
	private int contactType;
	private HeaderView mHeader;
	private SettingManager setting;
	/**
	 * Built from the injected HttpUtils host on the first tap of the protocol text and reused
	 * after that.
	 */
	private String protocolUrl;
	/**
	 * Set on each button click before validation, and forwarded to RegistFragment once the number
	 * is accepted.
	 */
	private String friendInviteCode;
	@Inject
	private HttpUtils httpUtils;

	/**
	 * The Done key on the password field does what the button does: it reads the invite code, checks
	 * its length and then starts the same checks.
	 */
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			// Only Done is consumed; returning false for other actions leaves them to the default
			// handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				mOnClickListener.onClick(v);
				ret = true;
			}
			return ret;
		}
	};

	private android.view.View.OnClickListener mOnClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			friendInviteCode = tvInvite.getText().toString().trim();
			// Codes over 20 characters stop here with a warning before any account or password
			// check; for a student the field is hidden, so it normally holds nothing and passes.
			if (friendInviteCode.length() > 20) {
				FoxToast.showWarning(getApplicationContext(),
						R.string.dialog_invite_input_out, Toast.LENGTH_SHORT);
				return;
			}
			executeValidateTask();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setting = AppContext.getInstance().getSettingManager();
		setContentView(R.layout.view_regist);
		mHeader = new HeaderView(this);
		mHeader.onCreate(savedInstanceState);
		mHeader.setTitle(R.string.regist);
		registBtn.setOnClickListener(mOnClickListener);
		// Must be read before updateRegistArea, which branches on it.
		contactType = getIntent().getIntExtra("key_contact_id", -1);
		updateRegistArea();
	}

	private String getPhoneNumber() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}

	private void updateRegistArea() {
		// Any value other than TYPE_STUDENT, including the -1 default, takes the phone branch.
		switch (contactType) {
		case RegistDialog.TYPE_STUDENT:
			accountInput.setHint(R.string.username_input_hint);
			UIhelper.registAccountFilter(accountInput);
			tvInvite.setVisibility(View.GONE);
			break;
		default:
			// 手机号
			accountInput.setInputType(InputType.TYPE_CLASS_PHONE);
			// Prefills the account with the device's own line number when one is available and,
			// after every "+86" is removed, it passes StringUtils.isPhone; otherwise the field
			// stays empty.
			String phone = getPhoneNumber();
			if (!TextUtils.isEmpty(phone)) {
				phone = phone.replace("+86", "");
				if (StringUtils.isPhone(phone)) {
					accountInput.setText(phone);
				}
			}
			UIhelper.numberAccountFilter(accountInput);
			break;
		}
		
		passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordInput.setOnEditorActionListener(mEditorActionListener);
		// The box starts selected and the button enabled; each tap flips both together, so the
		// button is clickable only while the box is selected.
		protocolCheck.setSelected(true);
		protocolCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isEnable = false;
				if (!protocolCheck.isSelected()) {
					isEnable = true;
				}
				registBtn.setEnabled(isEnable);
				protocolCheck.setSelected(isEnable);
			}
		});
		protocolText.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (protocolUrl == null) {
					protocolUrl = httpUtils.getHost()
							+ "services/lexin/config/agreement ";
				}
				Intent intent = new Intent(RegistView.this,
						FleafWebView.class);
				intent.putExtra("key_url", protocolUrl);
				intent.putExtra("key_title", getString(R.string.user_protocol));
				startActivity(intent);
			}
		});
	}

	private void executeValidateTask() {
		// Checks stop at the first failure, in this order: empty account, empty password, password
		// under 6 characters, account length outside 5 to 40, then a phone format check for the
		// parent and teacher types only. For example, "abcd" with password "12345" fails on the
		// password length before the account length is looked at.
		account = accountInput.getText().toString();
		password = passwordInput.getText().toString();
		if (StringUtils.isEmpty(account)) {
			FoxToast.showWarning(this, R.string.warn_account_empty_input,
					Toast.LENGTH_SHORT);
			accountInput.startAnimation(getShakeAnimation());
		} else if (StringUtils.isEmpty(password)) {
			FoxToast.showWarning(this, R.string.warn_password_empty_input,
					Toast.LENGTH_SHORT);
			passwordInput.startAnimation(getShakeAnimation());
		} else if (password.length() < 6) {
			FoxToast.showWarning(this, R.string.warn_password_invalid_input,
					Toast.LENGTH_SHORT);
			passwordInput.startAnimation(getShakeAnimation());
		} else if (account.length() < 5 || account.length() > 40) {
			FoxToast.showWarning(this, R.string.warn_invalid_account_input,
					Toast.LENGTH_SHORT);
			accountInput.startAnimation(getShakeAnimation());
		} else if ((contactType == RegistDialog.TYPE_PARENT || contactType == RegistDialog.TYPE_TEACHER)
				&& !StringUtils.isPhone(account)) {
			// Unlike the other failures, this warning starts no shake animation.
			FoxToast.showWarning(this, R.string.warn_tel_invalid_input,
					Toast.LENGTH_SHORT);
		} else if (contactType == RegistDialog.TYPE_STUDENT) {
			// Students skip the phone check and are registered directly, with "student", account
			// and password as the task arguments.
			RegistAccountTask mTask = new RegistAccountTask(this);
			mTask.setTaskListener(mRegistListener);
			mTask.setFeedListener(new DefaultFeedListener(accountInput));
			mTask.execute("student", account, password);
		} else {
			// Every remaining type only has its number validated here; the password and invite
			// code are passed on to RegistFragment only after the server accepts the number.
			RegisterValidateTask mTask = new RegisterValidateTask(this);
			mTask.setTaskListener(mTaskListener);
			mTask.setFeedListener(new DefaultFeedListener(accountInput));
			mTask.execute("validate_mobile", account);
		}
	}

	private BaseTask.TaskListener<ContactDTO> mRegistListener = new BaseTask.TaskListener<ContactDTO>() {
		@Override
		public void onSucess(ContactDTO result) {
			// A refused registration still arrives through onSucess, and only connection errors
			// reach onFailed; both paths end in a warning toast.
			if (result.isSuccess()) {
				// Stores a true flag in the settings under the new user id followed by "_g",
				// before moving on to PerfectInfoFragment.
				setting.putConfig(result.getUserId() + "_g", true);
				FoxToast.showToast(RegistView.this,
						R.string.account_regist_success, Toast.LENGTH_SHORT);
				addFragment(PerfectInfoFragment.newInstance(null, account));
			} else {
				FoxToast.showWarning(RegistView.this, result.getMessage(),
						Toast.LENGTH_SHORT);
			}

		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showWarning(RegistView.this, exception.getMessage(),
					Toast.LENGTH_SHORT);

		}
	};
	private BaseTask.TaskListener<Result> mTaskListener = new BaseTask.TaskListener<Result>() {
		@Override
		public void onSucess(Result result) {
			// A refused number opens the window that offers logging in or resetting the password,
			// instead of showing a toast.
			if (result.isSuccess()) {
				Fragment fragment = RegistFragment.newInstance(account,
						password, friendInviteCode, contactType);
				addFragment(fragment);
			} else {
				showAccountWindow();
			}

		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showWarning(RegistView.this, exception.getMessage(),
					Toast.LENGTH_SHORT);
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created on the first refusal and reused for later ones, so its click listener is registered
	 * only once.
	 */
	AccountOccWindow aWindow;

	private void showAccountWindow() {
		if (aWindow == null) {
			aWindow = new AccountOccWindow(this, accountInput);
			aWindow.registListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.login) {
						reLogin();
					} else {
						retrivePwd();
					}
				}

				private void retrivePwd() {
					Intent intent = new Intent(RegistView.this,
							PasscodeResetActivity.class);
					// Only the parent type adds role 2; both actions pass the current account text
					// and finish this activity.
					if (contactType == RegistDialog.TYPE_PARENT) {
						intent.putExtra("role", 2);
					}
					intent.putExtra("account",
							accountInput.getText().toString());
					startActivity(intent);
					finish();
				}

				private void reLogin() {
					Intent intent = new Intent(RegistView.this,
							LoginView.class);
					intent.putExtra("account",
							accountInput.getText().toString());
					startActivity(intent);
					finish();
				}
			});
		}
		aWindow.show();
	}

	private Animation getShakeAnimation() {
		// Loaded once with the application context and shared by every field that shakes.
		if (shakeAnim == null) {
			shakeAnim = AnimationUtils.loadAnimation(AppContext.getInstance(),
					R.anim.shake);
		}
		return shakeAnim;
	}

	public void addFragment(Fragment fragment) {
		// Because replace is paired with addToBackStack, Back undoes the swap and restores the
		// previous content.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void addFragment(Fragment fragment, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.addToBackStack(tag);
		ft.commit();
	}

	public void removeFragment(Fragment fragment) {
		// Unlike addFragment, the removal is not put on the back stack.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(fragment);
		ft.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While PerfectInfoFragment is showing, Back is consumed and opens its logout dialog
		// instead of popping the fragment or leaving; all other cases fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if(f != null && f instanceof PerfectInfoFragment) {
				PerfectInfoFragment pf = (PerfectInfoFragment) f;
				pf.showLogoutDialog();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}

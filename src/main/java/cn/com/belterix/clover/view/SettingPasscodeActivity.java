/*
 * Lets the user change the passcode: the header's confirm button checks the three fields against
 * the stored password and local rules, then runs a ResetPasscode task on the app executor, which
 * posts the old and new values to the server. The task reports back through MyHandler with
 * RENAME_PSW_SUCCESS or RENAME_PSW_FAIL, and the handler dismisses the loading dialog either way.
 * On success a dialog that cannot be cancelled appears. Its confirm button clears the default
 * account, opens LoginView, broadcasts a logout action and finishes this activity.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.LoadingDialog;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPasscodeActivity extends FoxIocActivity {
	/**
	 * Message codes sent from the background task to MyHandler; any other code is ignored there.
	 */
	private static final int RENAME_PSW_SUCCESS = 10002;
	private static final int RENAME_PSW_FAIL = -10002;

	private TextView tvNext;
	@ViewInject(id = R.id.id_setting_passcode_old)
	private EditText passcodeOld;
	@ViewInject(id = R.id.id_setting_passcode_new)
	private EditText passcodeNew;
	@ViewInject(id = R.id.id_setting_passcode_new_confirm)
	private EditText passcodeNewConfirm;
	private HeaderView headerView;
	private FoxConfirmDialog confirmDialog;
	private LoadingDialog loadingDialog;
	private AppContext appContext;

	private String password;
	@Inject
	private HttpUtils httpUtils;
	@Inject
	private SharedPreferenceUtils sharedPreferenceUtils;
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread creating the activity,
	 * so handleMessage runs on the UI thread even though the task posts from an executor thread.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Holds the activity only weakly, so a pending result does not keep a closed activity alive. A
	 * result that arrives after the activity is gone or finishing is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<SettingPasscodeActivity> reference;
		public MyHandler(SettingPasscodeActivity passcodeActivity) {
			reference = new WeakReference<SettingPasscodeActivity>(passcodeActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final SettingPasscodeActivity activity = reference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case RENAME_PSW_SUCCESS:
				activity.hideLoadingDialog();
				FoxToast.showToast(activity, R.string.modify_success, Toast.LENGTH_SHORT);
				// The toast and the dialog both appear; the dialog stays up until its confirm
				// button is pressed.
				activity.showSuccessDialog();
				break;
			case RENAME_PSW_FAIL:
				activity.hideLoadingDialog();
				FoxToast.showException(activity, R.string.modify_fail, Toast.LENGTH_SHORT);
				break;
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_passcode_layout);
		this.initHeaderView(savedInstanceState);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		appContext = (AppContext)getApplication();
		// Read once at creation, and the confirm check compares the old-passcode field against
		// this cached value only.
		password = sharedPreferenceUtils.getString("key_password");
	}

	/**************************************************
	 *							初始化View
	 ***************************************************/
	/**
	 * 初始化HeaderView
	 * 
	 * @param savedInstanceState
	 */
	private void initHeaderView(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.setting_passcode_reset);
		tvNext = headerView.getOperateTextView();
		tvNext.setText(R.string.confirm);
		tvNext.setVisibility(View.VISIBLE);
		// The checks run in order and only the first failure is shown. For example, a matching old
		// value with new value "abc" gives the length warning even if the confirm field is empty.
		tvNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldPsw = passcodeOld.getText().toString();
				String newPsw = passcodeNew.getText().toString();
				String newConfirm = passcodeNewConfirm.getText().toString();
				if (StringUtils.isEmpty(oldPsw) || !(password.equals(oldPsw))) {
					FoxToast.showWarning(appContext, R.string.setting_passcode_old_error, Toast.LENGTH_SHORT);

				} else if (StringUtils.isEmpty(newPsw)) {
					FoxToast.showWarning(appContext, R.string.setting_passcode_enter_newpwd, Toast.LENGTH_SHORT);
				} else if (!StringUtils.isEmpty(newPsw) && newPsw.length() < 6) {
					FoxToast.showWarning(appContext, R.string.warn_password_invalid_input, Toast.LENGTH_SHORT);
				} else if (StringUtils.isEmpty(newConfirm)) {
					FoxToast.showWarning(appContext, R.string.setting_passcode_enter_newpwd2, Toast.LENGTH_SHORT);
				} else if (StringUtils.isEmpty(newPsw) || StringUtils.isEmpty(newConfirm) || !(newPsw.equals(newConfirm))) {
					FoxToast.showWarning(appContext, R.string.setting_passcode_no_same, Toast.LENGTH_SHORT);
				} else {
					// Touching outside the loading dialog does not close it, so it stays up until
					// MyHandler dismisses it on success or failure.
					showLoadingDialog();
					appContext.getExecutor().execute(new ResetPasscode(oldPsw, newPsw));
				}
				
			}
		});
	}

	private void showLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
	}
	private void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	private void showSuccessDialog() {
		// Kept in a field so the cancel listener can clear it.
		confirmDialog = new FoxConfirmDialog(this, R.string.sys_exit_title, R.string.dialog_passcode_reset_success);
		confirmDialog.setOnPositiveButtonClickListener(new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							android.content.DialogInterface dialog, int which) {
						// The account is cleared before LoginView starts and the logout broadcast
						// goes out, and this screen finishes last.
						appContext.removeDefaultAccount();
						Intent intent = new Intent(getApplicationContext(),	LoginView.class);
						startActivity(intent);
						sendBroadcast(new Intent("action.main.logout"));
						finish();
					}
				}).setPositiveButtonText(R.string.confirm);
		confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (confirmDialog != null) {
							confirmDialog = null;
						}
					}
				});
		// Together with the key listener this blocks leaving the dialog: back is consumed with a
		// warning toast, so the confirm button is the only way out.
		confirmDialog.setCancelable(false);
		confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							FoxToast.showWarning(SettingPasscodeActivity.this, "请点击【确定】按钮重新登录帐号！", Toast.LENGTH_SHORT);
							return true;
						}
						return false;
					}
				});
		confirmDialog.show();
	}
	
	/**
	 * Inner class so it can use the activity's httpUtils, appContext and mHandler. It runs off the
	 * UI thread and never touches views; it only sends messages.
	 */
	private class ResetPasscode implements Runnable {

		private String mOldPsw;
		private String mNewPsw;

		public ResetPasscode(String oldPsw, String newPsw) {
			mOldPsw = oldPsw;
			mNewPsw = newPsw;
		}

		@Override
		public void run() {
			// The path is built from the HTTP host and the id of the current account's host
			// object.
			String url = httpUtils.getHost() + "services/lexin/user/" + appContext.getHost().getId()
					+ "/update/password";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("oldPwd", mOldPsw);
			params.put("newPwd", mNewPsw);
			try {
				String resultStr = httpUtils.httpPostForString(appContext, url, params, null);
				JSONObject resultJson = new JSONObject(resultStr);
				// optBoolean gives false when "success" is missing or not a boolean, so such a
				// reply counts as a failure.
				boolean result = resultJson.optBoolean("success");
				if (result) {
					Message msg = new Message();
					msg.what = SettingPasscodeActivity.RENAME_PSW_SUCCESS;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(SettingPasscodeActivity.RENAME_PSW_FAIL);
				}
			} catch (HttpException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(SettingPasscodeActivity.RENAME_PSW_FAIL);
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(SettingPasscodeActivity.RENAME_PSW_FAIL);
			}
		}

	}
}

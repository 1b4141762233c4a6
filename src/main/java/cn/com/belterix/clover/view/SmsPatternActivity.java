package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.ResultBuilder;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.model.PasscodeRetrieve;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;

/**
 * Resets the password with a code sent by SMS to the account's mobile (extra "PasscodeRetrieve"),
 * then returns to LoginView with the account filled in. With the extra "ViewFlag" =
 * "myaccount_view_flag" it changes the logged-in user's mobile instead: new mobile + code, then
 * RESULT_OK with the number in "mobile" (also stored as the "key_mobile" setting).
 */
public class SmsPatternActivity extends FoxIocActivity {
    static final String FLAG_MY_ACCOUNT = "myaccount_view_flag";

    @ViewInject(id = R.id.accounts_hint)
    private TextView hintText;
    @ViewInject(id = R.id.accounts_account)
    private EditText mobileInput;
    @ViewInject(id = R.id.accounts_code)
    private EditText codeInput;
    @ViewInject(id = R.id.accounts_get_code)
    private Button getCodeBtn;
    @ViewInject(id = R.id.accounts_password)
    private EditText passwordInput;
    @ViewInject(id = R.id.accounts_password_confirm)
    private EditText confirmInput;
    @ViewInject(id = R.id.accounts_submit)
    private Button submitBtn;
    private PasscodeRetrieve retrieve;
    private boolean alterMobile;
    private CaptchaTimer timer;
    private BaseTask<String, Result> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_sms_pattern);
        HeaderView header = new HeaderView(this);
        header.onCreate(savedInstanceState);
        Intent intent = getIntent();
        alterMobile = FLAG_MY_ACCOUNT.equals(intent.getStringExtra("ViewFlag"));
        retrieve = (PasscodeRetrieve) intent.getSerializableExtra("PasscodeRetrieve");
        if (alterMobile) {
            header.setTitle(R.string.accounts_alter_mobile);
            hintText.setText(R.string.accounts_alter_mobile_hint);
            mobileInput.setVisibility(View.VISIBLE);
            mobileInput.setHint(R.string.accounts_new_mobile_hint);
            mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);
            UIhelper.numberAccountFilter(mobileInput);
            passwordInput.setVisibility(View.GONE);
            confirmInput.setVisibility(View.GONE);
            submitBtn.setText(R.string.accounts_ok);
        } else {
            header.setTitle(R.string.account_passcode_reset);
            mobileInput.setVisibility(View.GONE);
            if (retrieve == null || StringUtils.isEmpty(retrieve.getMobile())) {
                // Nothing to send the code to: this screen cannot do its job.
                FoxToast.showWarning(this, R.string.accounts_reset_no_way, Toast.LENGTH_SHORT);
                finish();
                return;
            }
            hintText.setText(getString(R.string.accounts_sms_hint, maskMobile(retrieve.getMobile())));
        }
        timer = new CaptchaTimer(getCodeBtn);
        getCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private String targetMobile() {
        return alterMobile ? mobileInput.getText().toString().trim() : retrieve.getMobile();
    }

    private void requestCode() {
        final String mobile = targetMobile();
        if (alterMobile && !StringUtils.isPhone(mobile)) {
            FoxToast.showWarning(this, R.string.warn_tel_invalid_input, Toast.LENGTH_SHORT);
            return;
        }
        timer.begin();
        runTask(new AccountResultTask(this) {
            @Override
            protected String call(AlbumApiImpl service, String... params) throws Exception {
                if (alterMobile) {
                    // The new mobile must not belong to another account.
                    Result free = new ResultBuilder().build(service.validateMobile(mContext, params[0]));
                    if (free == null || !free.isSuccess()) {
                        throw new AlbumConnectException(mContext.getString(R.string.accounts_mobile_occupied));
                    }
                    return service.getAlterMobileCaptcha(mContext, params[0]);
                }
                return service.getPhoneCaptcha(mContext, params[0]);
            }
        }, getCodeBtn, new BaseTask.TaskListener<Result>() {
            @Override
            public void onSucess(Result result) {
                FoxToast.showToast(SmsPatternActivity.this, R.string.accounts_code_sent, Toast.LENGTH_SHORT);
                codeInput.requestFocus();
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                timer.reset();
                FoxToast.showWarning(SmsPatternActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
            }
        }, mobile);
    }

    private void submit() {
        final String mobile = targetMobile();
        String code = codeInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (alterMobile && !StringUtils.isPhone(mobile)) {
            FoxToast.showWarning(this, R.string.warn_tel_invalid_input, Toast.LENGTH_SHORT);
        } else if (StringUtils.isEmpty(code)) {
            FoxToast.showWarning(this, R.string.accounts_code_empty, Toast.LENGTH_SHORT);
        } else if (alterMobile) {
            runTask(new AccountResultTask(this) {
                @Override
                protected String call(AlbumApiImpl service, String... params) throws Exception {
                    return service.alterMobile(mContext, params[0], params[1]);
                }
            }, submitBtn, new BaseTask.TaskListener<Result>() {
                @Override
                public void onSucess(Result result) {
                    AppContext.getInstance().getSettingManager().putConfig("key_mobile", mobile);
                    FoxToast.showToast(SmsPatternActivity.this, R.string.accounts_alter_mobile_success,
                            Toast.LENGTH_SHORT);
                    Intent data = new Intent();
                    data.putExtra("mobile", mobile);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }

                @Override
                public void onFailed(AlbumConnectException exception) {
                    FoxToast.showWarning(SmsPatternActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
                }
            }, mobile, code);
        } else if (checkNewPassword(this, password, confirmInput.getText().toString())) {
            runTask(new AccountResultTask(this) {
                @Override
                protected String call(AlbumApiImpl service, String... params) throws Exception {
                    return service.resetPassword(mContext, params[0], params[1], params[2]);
                }
            }, submitBtn, new BaseTask.TaskListener<Result>() {
                @Override
                public void onSucess(Result result) {
                    String account = StringUtils.isEmpty(retrieve.getAccount()) ? mobile : retrieve.getAccount();
                    backToLogin(SmsPatternActivity.this, account);
                }

                @Override
                public void onFailed(AlbumConnectException exception) {
                    FoxToast.showWarning(SmsPatternActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
                }
            }, mobile, code, password);
        }
    }

    private void runTask(BaseTask<String, Result> newTask, View anchor, BaseTask.TaskListener<Result> listener,
            String... params) {
        task = newTask;
        task.setFeedListener(new DefaultFeedListener(anchor));
        task.setTaskListener(listener);
        task.execute(params);
    }

    /**
     * The checks of a new password, in order: entered, 6 or more characters, entered again, the
     * same twice. Shows the first failure and returns false.
     */
    static boolean checkNewPassword(Activity activity, String password, String confirm) {
        int warn = 0;
        if (StringUtils.isEmpty(password)) {
            warn = R.string.setting_passcode_enter_newpwd;
        } else if (password.length() < 6) {
            warn = R.string.warn_password_invalid_input;
        } else if (StringUtils.isEmpty(confirm)) {
            warn = R.string.setting_passcode_enter_newpwd2;
        } else if (!password.equals(confirm)) {
            warn = R.string.setting_passcode_no_same;
        }
        if (warn != 0) {
            FoxToast.showWarning(activity, warn, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * After a reset: back to LoginView (the one on the stack, or a new one) with the account filled
     * in, closing the reset screens above it.
     */
    static void backToLogin(Activity activity, String account) {
        FoxToast.showToast(activity, R.string.accounts_reset_success, Toast.LENGTH_SHORT);
        Intent intent = new Intent(activity, LoginView.class);
        intent.putExtra("account", account);
        intent.putExtra("key_username", account);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /** 13812345678 -> 138****5678, so the whole number is not shown on screen. */
    static String maskMobile(String mobile) {
        if (mobile == null || mobile.length() < 7) {
            return mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.cancelTask();
        }
        super.onDestroy();
    }
}

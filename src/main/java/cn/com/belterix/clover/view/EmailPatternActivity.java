package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.model.PasscodeRetrieve;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;

/**
 * Resets the password with a code sent to the account's e-mail (extra "PasscodeRetrieve"), then
 * returns to LoginView with the account filled in.
 */
public class EmailPatternActivity extends FoxIocActivity {
    @ViewInject(id = R.id.accounts_hint)
    private TextView hintText;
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
    private CaptchaTimer timer;
    private BaseTask<String, Result> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_email_pattern);
        HeaderView header = new HeaderView(this);
        header.onCreate(savedInstanceState);
        header.setTitle(R.string.account_passcode_reset);
        retrieve = (PasscodeRetrieve) getIntent().getSerializableExtra("PasscodeRetrieve");
        if (retrieve == null || StringUtils.isEmpty(retrieve.getEmail())) {
            FoxToast.showWarning(this, R.string.accounts_reset_no_way, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        hintText.setText(getString(R.string.accounts_email_hint, maskEmail(retrieve.getEmail())));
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

    private void requestCode() {
        timer.begin();
        task = new AccountResultTask(this) {
            @Override
            protected String call(AlbumApiImpl service, String... params) throws Exception {
                return service.getEmailCaptcha(mContext, params[0]);
            }
        };
        task.setFeedListener(new DefaultFeedListener(getCodeBtn));
        task.setTaskListener(new BaseTask.TaskListener<Result>() {
            @Override
            public void onSucess(Result result) {
                FoxToast.showToast(EmailPatternActivity.this, R.string.accounts_code_sent, Toast.LENGTH_SHORT);
                codeInput.requestFocus();
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                timer.reset();
                FoxToast.showWarning(EmailPatternActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task.execute(retrieve.getEmail());
    }

    private void submit() {
        String code = codeInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (StringUtils.isEmpty(code)) {
            FoxToast.showWarning(this, R.string.accounts_code_empty, Toast.LENGTH_SHORT);
            return;
        }
        if (!SmsPatternActivity.checkNewPassword(this, password, confirmInput.getText().toString())) {
            return;
        }
        task = new AccountResultTask(this) {
            @Override
            protected String call(AlbumApiImpl service, String... params) throws Exception {
                return service.resetPassword(mContext, params[0], params[1], params[2]);
            }
        };
        task.setFeedListener(new DefaultFeedListener(submitBtn));
        task.setTaskListener(new BaseTask.TaskListener<Result>() {
            @Override
            public void onSucess(Result result) {
                String account = StringUtils.isEmpty(retrieve.getAccount()) ? retrieve.getEmail()
                        : retrieve.getAccount();
                SmsPatternActivity.backToLogin(EmailPatternActivity.this, account);
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                FoxToast.showWarning(EmailPatternActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task.execute(retrieve.getEmail(), code, password);
    }

    /** someone@example.com -> s***@example.com. */
    private static String maskEmail(String email) {
        int at = email.indexOf('@');
        if (at <= 1) {
            return email;
        }
        return email.charAt(0) + "***" + email.substring(at);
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

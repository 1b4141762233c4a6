/*
 * Runs the shared flow for resetting a password with a code. The extra "PasscodeRetrieve" gives
 * the account, and subclasses give the target address (resetAddress) and the call that sends a
 * code there (sendCode). "Get code" starts the CaptchaTimer on its button and runs sendCode on
 * codeAddress(). Submit checks the code and the new password, then calls resetPassword with
 * address, code and password, and on success goes back to LoginView. Both requests go through
 * runTask, which keeps the latest task so that onDestroy can cancel it along with the timer.
 * Subclasses must call checkResetAddress only after super.onCreate has read retrieve.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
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
 * Resets the password with a code sent to the account's mobile or e-mail (extra
 * "PasscodeRetrieve"), then returns to LoginView with the account filled in. Subclasses say where
 * the code goes.
 */
abstract class CodeResetActivity extends FoxIocActivity {
    @ViewInject(id = R.id.accounts_hint)
    protected TextView hintText;
    @ViewInject(id = R.id.accounts_code)
    protected EditText codeInput;
    @ViewInject(id = R.id.accounts_get_code)
    protected Button getCodeBtn;
    @ViewInject(id = R.id.accounts_password)
    protected EditText passwordInput;
    @ViewInject(id = R.id.accounts_password_confirm)
    protected EditText confirmInput;
    @ViewInject(id = R.id.accounts_submit)
    protected Button submitBtn;
    /**
     * Protected so that subclasses can change the header after super.onCreate.
     */
    protected HeaderView header;
    /**
     * Null when the extra is missing; checkResetAddress turns that into a warning and finish().
     */
    protected PasscodeRetrieve retrieve;
    private CaptchaTimer timer;
    /**
     * Only the most recent request, the one onDestroy cancels.
     */
    private BaseTask<String, Result> task;

    /** The account's mobile or e-mail that the code goes to. */
    protected abstract String resetAddress();

    /** Asks the server to send a code to the address. */
    protected abstract String sendCode(AlbumApiImpl service, String address) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_code_reset);
        header = new HeaderView(this);
        header.onCreate(savedInstanceState);
        header.setTitle(R.string.account_passcode_reset);
        // Read before a subclass's onCreate goes on, because every resetAddress implementation
        // reads this field.
        retrieve = (PasscodeRetrieve) getIntent().getSerializableExtra("PasscodeRetrieve");
        // The timer drives the countdown on the "get code" button itself.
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

    /** False, after a warning and finish(), when the account has no address to send a code to. */
    protected boolean checkResetAddress() {
        // The null test comes first and short-circuits, so resetAddress, which reads retrieve, is
        // never called when retrieve is null.
        if (retrieve == null || StringUtils.isEmpty(resetAddress())) {
            FoxToast.showWarning(this, R.string.accounts_reset_no_way, Toast.LENGTH_SHORT);
            finish();
            return false;
        }
        return true;
    }

    /** Where "get code" sends the code. */
    protected String codeAddress() {
        return resetAddress();
    }

    protected void requestCode() {
        // The countdown starts before the request so the button reacts at once; onFailed resets it
        // so the user can ask again.
        timer.begin();
        runTask(new AccountResultTask(this) {
            @Override
            protected String call(AlbumApiImpl service, String... params) throws Exception {
                // params[0] is the codeAddress() value passed as the last argument of runTask.
                return sendCode(service, params[0]);
            }
        }, getCodeBtn, new BaseTask.TaskListener<Result>() {
            @Override
            public void onSucess(Result result) {
                FoxToast.showToast(CodeResetActivity.this, R.string.accounts_code_sent, Toast.LENGTH_SHORT);
                codeInput.requestFocus();
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                timer.reset();
                warn(exception);
            }
        }, codeAddress());
    }

    protected void submit() {
        // Only the code is trimmed; the password is taken as typed, so spaces count toward the
        // 6-character check and are sent.
        String code = codeInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (StringUtils.isEmpty(code)) {
            FoxToast.showWarning(this, R.string.accounts_code_empty, Toast.LENGTH_SHORT);
        } else if (checkNewPassword(password, confirmInput.getText().toString())) {
            runTask(new AccountResultTask(this) {
                @Override
                protected String call(AlbumApiImpl service, String... params) throws Exception {
                    // The parameter order is resetAddress(), code, password, matching the varargs
                    // passed below.
                    return service.resetPassword(mContext, params[0], params[1], params[2]);
                }
            }, submitBtn, new BaseTask.TaskListener<Result>() {
                @Override
                public void onSucess(Result result) {
                    String account = retrieve.getAccount();
                    // Falls back to the reset address when the retrieve record has no account
                    // name.
                    backToLogin(StringUtils.isEmpty(account) ? resetAddress() : account);
                }

                @Override
                public void onFailed(AlbumConnectException exception) {
                    warn(exception);
                }
            }, resetAddress(), code, password);
        }
    }

    protected void runTask(BaseTask<String, Result> newTask, View anchor, BaseTask.TaskListener<Result> listener,
            String... params) {
        task = newTask;
        // The progress feedback is tied to the button that started the request.
        task.setFeedListener(new DefaultFeedListener(anchor));
        task.setTaskListener(listener);
        task.execute(params);
    }

    protected void warn(AlbumConnectException exception) {
        FoxToast.showWarning(this, exception.getMessage(), Toast.LENGTH_SHORT);
    }

    /**
     * The checks of a new password, in order: entered, 6 or more characters, entered again, the
     * same twice. Shows the first failure and returns false.
     */
    private boolean checkNewPassword(String password, String confirm) {
        // A value of 0 means no check failed, since warn holds a string resource id. For example,
        // "abc12" has only 5 characters, gives warn_password_invalid_input, and the confirm field
        // is not looked at.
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
            FoxToast.showWarning(this, warn, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /** Back to LoginView (the one on the stack, or a new one) with the account filled in. */
    private void backToLogin(String account) {
        FoxToast.showToast(this, R.string.accounts_reset_success, Toast.LENGTH_SHORT);
        Intent intent = new Intent(this, LoginView.class);
        intent.putExtra("account", account);
        intent.putExtra("key_username", account);
        // CLEAR_TOP removes every activity above an existing LoginView, this one included.
        // SINGLE_TOP hands the intent to that LoginView instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            // Stops the countdown so that it no longer updates the button after the activity is
            // gone.
            timer.cancel();
        }
        if (task != null) {
            task.cancelTask();
        }
        super.onDestroy();
    }
}

/*
 * Drives two flows on the code screen it inherits from CodeResetActivity, chosen once in onCreate
 * and kept in alterMobile. It overrides the hooks resetAddress, codeAddress and sendCode, and the
 * actions requestCode and submit. In the reset flow every override falls through to the account's
 * mobile from retrieve or to super. In the mobile-change flow the address is whatever the user
 * typed into mobileInput. That number is checked with StringUtils.isPhone before any code request
 * or submit, and a successful AccountResultTask stores it and ends the activity with RESULT_OK.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;

import com.cysano.foxutils.data.StringUtils;

/**
 * Resets the password with a code sent by SMS to the account's mobile (extra "PasscodeRetrieve"),
 * then returns to LoginView with the account filled in. With the extra "ViewFlag" =
 * "myaccount_view_flag" it changes the logged-in user's mobile instead: new mobile + code, then
 * RESULT_OK with the number in "mobile" (also stored as the "key_mobile" setting).
 */
public class SmsPatternActivity extends CodeResetActivity {
    /**
     * Only this exact "ViewFlag" value selects the mobile-change flow; a missing or different
     * extra keeps the reset flow.
     */
    private static final String FLAG_MY_ACCOUNT = "myaccount_view_flag";

    @ViewInject(id = R.id.accounts_account)
    private EditText mobileInput;
    /**
     * Set once in onCreate and read by every override below, so the flow cannot change while the
     * activity lives.
     */
    private boolean alterMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling equals on the constant makes a null extra give false instead of throwing.
        alterMobile = FLAG_MY_ACCOUNT.equals(getIntent().getStringExtra("ViewFlag"));
        // Mobile-change mode shows the new-number field as a phone input and hides both password
        // fields, since only the number and the code are sent.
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
        } else if (checkResetAddress()) {
            hintText.setText(getString(R.string.accounts_sms_hint, maskMobile(retrieve.getMobile())));
        }
    }

    @Override
    protected String resetAddress() {
        return retrieve.getMobile();
    }

    @Override
    protected String codeAddress() {
        // The typed number is read at call time, so it follows edits made after the screen opened.
        return alterMobile ? mobileInput.getText().toString().trim() : resetAddress();
    }

    @Override
    protected String sendCode(AlbumApiImpl service, String mobile) throws Exception {
        // checkMobileFree is called before the captcha is requested, so any exception it throws
        // ends sendCode before a code goes out.
        if (alterMobile) {
            AccountResultTask.checkMobileFree(this, service, mobile);
            return service.getAlterMobileCaptcha(this, mobile);
        }
        return service.getPhoneCaptcha(this, mobile);
    }

    @Override
    protected void requestCode() {
        // Only the mobile-change flow validates here; the reset address comes from the account and
        // goes straight to super.
        if (alterMobile && !StringUtils.isPhone(codeAddress())) {
            FoxToast.showWarning(this, R.string.warn_tel_invalid_input, Toast.LENGTH_SHORT);
            return;
        }
        super.requestCode();
    }

    @Override
    protected void submit() {
        if (!alterMobile) {
            super.submit();
            return;
        }
        // Final so the listener can store and return the same number that was sent.
        final String mobile = codeAddress();
        String code = codeInput.getText().toString().trim();
        // Checks stop at the first failure, so an invalid number is reported before an empty code.
        if (!StringUtils.isPhone(mobile)) {
            FoxToast.showWarning(this, R.string.warn_tel_invalid_input, Toast.LENGTH_SHORT);
        } else if (StringUtils.isEmpty(code)) {
            FoxToast.showWarning(this, R.string.accounts_code_empty, Toast.LENGTH_SHORT);
        } else {
            // params[0] is the mobile and params[1] the code, in the order of the trailing runTask
            // arguments.
            runTask(new AccountResultTask(this) {
                @Override
                protected String call(AlbumApiImpl service, String... params) throws Exception {
                    return service.alterMobile(mContext, params[0], params[1]);
                }
            }, submitBtn, new BaseTask.TaskListener<Result>() {
                @Override
                public void onSucess(Result result) {
                    // Stored under "key_mobile", the setting AssociaParentFragment reads as the
                    // user's mobile when binding.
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
                    // On failure the screen stays open so the user can correct the input and
                    // retry.
                    warn(exception);
                }
            }, mobile, code);
        }
    }

    /** 13812345678 -> 138****5678, so the whole number is not shown on screen. */
    private static String maskMobile(String mobile) {
        // Masking needs 3 leading plus 4 trailing characters, so shorter strings and null come
        // back as given; a 7-character "1234567" becomes "123****4567".
        if (mobile == null || mobile.length() < 7) {
            return mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }
}

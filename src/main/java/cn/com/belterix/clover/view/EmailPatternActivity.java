/*
 * Fills in CodeResetActivity for e-mail: the target is the retrieve's e-mail, getEmailCaptcha
 * sends the code, and the hint shows the address masked.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;

import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover_mmjy.R;

/**
 * Resets the password with a code sent to the account's e-mail (extra "PasscodeRetrieve"), then
 * returns to LoginView with the account filled in.
 */
public class EmailPatternActivity extends CodeResetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has read retrieve. When this returns false the screen is
        // already finishing, and the hint is skipped.
        if (checkResetAddress()) {
            hintText.setText(getString(R.string.accounts_email_hint, maskEmail(retrieve.getEmail())));
        }
    }

    @Override
    protected String resetAddress() {
        return retrieve.getEmail();
    }

    @Override
    protected String sendCode(AlbumApiImpl service, String address) throws Exception {
        return service.getEmailCaptcha(this, address);
    }

    /** someone@example.com -> s***@example.com. */
    private static String maskEmail(String email) {
        int at = email.indexOf('@');
        if (at <= 1) {
            return email;
        }
        return email.charAt(0) + "***" + email.substring(at);
    }
}

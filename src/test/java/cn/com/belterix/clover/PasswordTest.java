/*
 * Robolectric tests drive the password screens through the Ui and AppRun helpers, then read the
 * stub server's StubData directly to see which passwords now authenticate. The reset helper walks
 * from the login popup through the account form and the SMS-or-e-mail choice to the code form. It
 * reads the code that the stub server recorded for the target address. settingPasscode signs in
 * and reaches the change screen, and change fills it in and submits it. Every test that alters a
 * stored password restores it in a finally block, because the stub data is shared and later tests
 * sign in with the seeded passwords.
 */
package cn.com.belterix.clover;

import android.app.Activity;

import cn.com.belterix.clover.manager.chat.ContactServiceImpl;
import cn.com.belterix.clover.view.EmailPatternActivity;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.PasscodeResetActivity;
import cn.com.belterix.clover.view.ResetPatternActivity;
import cn.com.belterix.clover.view.SettingPasscodeActivity;
import cn.com.belterix.clover.view.SmsPatternActivity;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.exception.ContactLoginException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Jobs 5 and 6: reset a forgotten password, change the password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * The stub server's own data, so authenticate sees what the app's requests changed, and
     * setPassword can undo it.
     */
    private final StubData data = AppRun.server().getData();

    /** LoginView's popup, the account, the way (SMS or e-mail), the code sent there and a new password. */
    private Activity reset(String account, int way, Class<?> screen, String sentTo, String newPassword) {
        // Each reset starts from a fresh launch, with the login screen's popup opened through
        // view_clear.
        Activity login = AppRun.launch();
        Ui.click(login, R.id.view_clear);
        Ui.clickPopup(R.id.copy_popup_passcode_reset);
        Activity reset = AppRun.follow(login);
        assertTrue(reset instanceof PasscodeResetActivity);
        Ui.type(reset, R.id.accounts_account, account);
        Ui.click(reset, R.id.accounts_submit);
        Activity pattern = Ui.next(reset);
        assertTrue(pattern instanceof ResetPatternActivity);
        // way is the view id of the SMS or e-mail choice, and screen is the class that choice must
        // open.
        Ui.click(pattern, way);
        Activity form = AppRun.follow(pattern);
        assertTrue(screen.isInstance(form));
        Ui.click(form, R.id.accounts_get_code);
        // The code arrives asynchronously, so wait until the stub server holds one for sentTo;
        // otherwise getLastCode would type null into the code field.
        AppRun.await(() -> AppRun.server().getLastCode(sentTo) != null);
        Ui.type(form, R.id.accounts_code, AppRun.server().getLastCode(sentTo));
        Ui.type(form, R.id.accounts_password, newPassword);
        // The same value goes into both fields, so any refusal can only come from the account or
        // the code.
        Ui.type(form, R.id.accounts_password_confirm, newPassword);
        Ui.click(form, R.id.accounts_submit);
        // Returns the screen that follows the submit; both callers expect LoginView.
        return Ui.next(form);
    }

    @Test
    public void forgotPasswordOpensTheReset() {
        Activity login = AppRun.launch();
        Ui.click(login, R.id.view_login_forget_password);
        assertTrue(AppRun.follow(login) instanceof PasscodeResetActivity);
    }

    @Test
    public void resetBySmsTakesOnlyTheNewPassword() {
        try {
            // For SMS the account is a login name while the code goes to a mobile number, so
            // account and sentTo differ.
            Activity back = reset("parent1", R.id.id_passcode_reset_pattern_sms, SmsPatternActivity.class,
                    "13800000002", "fresh123");
            assertTrue(back instanceof LoginView);
            assertEquals("parent1", Ui.text(back, R.id.view_login_username));
            assertNotNull(data.authenticate("parent1", "fresh123"));
            // The old password must stop working, not merely coexist with the new one.
            assertNull(data.authenticate("parent1", "parent123"));
        } finally {
            // Runs even when an assertion fails, so later tests still find the seeded password.
            data.setPassword(data.findByLogin("parent1"), "parent123");
        }
    }

    @Test
    public void resetByEmailTakesOnlyTheNewPassword() {
        try {
            // Here the e-mail address is both the account typed in and the place the code is sent.
            Activity back = reset("student1@clover.local", R.id.id_passcode_reset_pattern_email,
                    EmailPatternActivity.class, "student1@clover.local", "fresh456");
            assertTrue(back instanceof LoginView);
            // The reset keyed by e-mail address must have changed the account that logs in as
            // student1.
            assertNotNull(data.authenticate("student1", "fresh456"));
            assertNull(data.authenticate("student1", "student123"));
        } finally {
            data.setPassword(data.findByLogin("student1"), "student123");
        }
    }

    /** Main's user line, the account page, its password row. */
    private static Activity settingPasscode(String username, String password) {
        final Activity main = Ui.signIn(username, password);
        Ui.click(main, R.id.view_main_user);
        // The account page loads asynchronously after the user line is clicked; clicking my_pw
        // before it exists and is shown would hit nothing.
        AppRun.await(() -> main.findViewById(R.id.my_pw) != null && main.findViewById(R.id.my_pw).isShown());
        Ui.click(main, R.id.my_pw);
        Activity setting = AppRun.follow(main);
        assertTrue(setting instanceof SettingPasscodeActivity);
        return setting;
    }

    private static void change(Activity setting, String old, String now, String again) {
        Ui.type(setting, R.id.id_setting_passcode_old, old);
        Ui.type(setting, R.id.id_setting_passcode_new, now);
        Ui.type(setting, R.id.id_setting_passcode_new_confirm, again);
        // header_operate is this screen's submit button.
        Ui.click(setting, R.id.header_operate);
    }

    @Test
    public void changeChecksOldLengthAndRepeat() {
        // One screen takes three bad attempts in turn, and each attempt must raise its own toast.
        Activity setting = settingPasscode("teacher1", "teach123");
        change(setting, "wrong12", "newpass1", "newpass1");
        assertEquals(Ui.text(R.string.setting_passcode_old_error), Ui.toast());
        // The old password is right here, so this refusal comes from the new password's length
        // ("short" has five characters).
        change(setting, "teach123", "short", "short");
        assertEquals(Ui.text(R.string.warn_password_invalid_input), Ui.toast());
        // Both new passwords are long enough but differ, so the mismatch check is what refuses.
        change(setting, "teach123", "newpass1", "newpass2");
        assertEquals(Ui.text(R.string.setting_passcode_no_same), Ui.toast());
        // None of the three refused attempts changed the stored password.
        assertNotNull(data.authenticate("teacher1", "teach123"));
    }

    @Test
    public void rightChangeTakesOnlyTheNewPasswordAndReturnsToLogin() {
        try {
            Activity setting = settingPasscode("admin1", "admin123");
            change(setting, "admin123", "newpass1", "newpass1");
            // Success raises a confirmation dialog asynchronously; wait until the newest dialog is
            // showing and carries its positive button.
            AppRun.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive) != null);
            // performClick returns true only when a click listener is attached to the button.
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick());
            assertTrue(AppRun.follow(setting) instanceof LoginView);
            assertNotNull(data.authenticate("admin1", "newpass1"));
            assertNull(data.authenticate("admin1", "admin123"));
        } finally {
            data.setPassword(data.findByLogin("admin1"), "admin123");
        }
    }

    @Test
    public void leavingBeforeTheAnswerShowsNoDialogOnTheClosedScreen() {
        try {
            Activity setting = settingPasscode("admin1", "admin123");
            Ui.type(setting, R.id.id_setting_passcode_old, "admin123");
            Ui.type(setting, R.id.id_setting_passcode_new, "newpass1");
            Ui.type(setting, R.id.id_setting_passcode_new_confirm, "newpass1");
            // Submits the change by clicking the view directly.
            Ui.find(setting, R.id.header_operate).performClick();
            setting.finish(); // before the main thread hears the answer
            // The cast exposes getActiveCount, so the wait below can tell when the request's
            // background work has ended.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AppContext.getInstance().getExecutor();
            // Both conditions are needed: the server has applied the change, and no task is still
            // running to deliver the answer.
            AppRun.await(() -> data.authenticate("admin1", "newpass1") != null && pool.getActiveCount() == 0);
            // Runs what the background task posted to the main thread, which is where a dialog
            // would be created.
            AppRun.idle();
            // The newest dialog must not be the success confirmation, because its screen was
            // already finished.
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive));
        } finally {
            data.setPassword(data.findByLogin("admin1"), "admin123");
        }
    }

    /** The rule that the jobs rest on: the server takes the stored password only, by any login name. */
    @Test
    public void serverChecksThePassword() throws Exception {
        // Calls the login service directly, with no screens involved.
        ContactServiceImpl service = new ContactServiceImpl();
        // An upper-case login name still reaches account 10001, and so does the mobile number on
        // the next line.
        assertEquals("10001", service.login("TEACHER1", "teach123", AppContext.getInstance()).getId());
        assertEquals("10001", service.login("13800000001", "teach123", AppContext.getInstance()).getId());
        // "Teach123" differs from the stored password only in case, so this checks that the
        // comparison is case-sensitive; the empty string must fail too.
        for (String wrong : new String[] {"Teach123", ""}) {
            try {
                service.login("teacher1", wrong, AppContext.getInstance());
                // Reached only if login accepted a wrong password.
                fail();
            } catch (ContactLoginException e) {
                assertEquals(Ui.text(R.string.ex_login_failed_username_or_password_invalide), e.getMessage());
            }
        }
    }
}

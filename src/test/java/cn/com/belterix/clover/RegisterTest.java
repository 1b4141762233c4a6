/*
 * Drives registration from the sign-in screen's register button and a dialog choice of account
 * kind, then checks what the stub server and the app's state hold afterwards. registView is the
 * shared entry for every test: it launches the app, clicks register, picks the kind in the latest
 * dialog and follows to RegistView. A parent registers by mobile in two stages: account and
 * password first, then a confirmation and a code that the server records for the number. A student
 * registers by user name in one step. A mobile that is already taken leads to the reset screen,
 * and RegistView's input checks are run in a fixed order.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover.view.PasscodeResetActivity;
import cn.com.belterix.clover.view.RegistView;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.view.fragment.RegistFragment;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: register from LoginView's register button, and RegistView's checks. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** LoginView's register button, then the kind of account in RegistDialog. */
    private static Activity registView(int kind) {
        Activity login = AppRun.launch();
        Ui.click(login, R.id.view_regeist_positive);
        // The kind argument is the id of a button inside RegistDialog. performClick returns false
        // when no listener is set, so the assertion fails at once if that id has no active choice
        // behind it.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(kind).performClick());
        Activity regist = AppRun.follow(login);
        assertTrue(regist instanceof RegistView);
        return regist;
    }

    @Test
    public void newMobileMakesAnAccountThatSignsIn() {
        final Activity regist = registView(R.id.regist_dialog_parent);
        String mobile = "13900000021";
        Ui.type(regist, R.id.account_input, mobile);
        Ui.type(regist, R.id.login_input, "secret1");
        Ui.click(regist, R.id.view_regist_positive);
        AppRun.await(() -> Ui.top(regist) instanceof RegistFragment);
        Ui.type(regist, R.id.accounts_password_confirm, "secret1");
        Ui.click(regist, R.id.accounts_get_code);
        // The code is read back from the server's record for this mobile, so the test waits until
        // the request for it has reached the server before typing it in.
        AppRun.await(() -> AppRun.server().getLastCode(mobile) != null);
        Ui.type(regist, R.id.accounts_code, AppRun.server().getLastCode(mobile));
        Ui.click(regist, R.id.accounts_submit);
        AppRun.await(() -> Ui.top(regist) instanceof PerfectInfoFragment);
        // authenticate with the typed password finds the account only if registration stored it
        // with that password. Its id must then match both the in-memory host and the stored
        // default account.
        StubData.Account made = AppRun.server().getData().authenticate(mobile, "secret1");
        assertEquals(StubData.TYPE_PARENT, made.type);
        assertEquals(made.id, AppContext.getInstance().getHost().getId());
        assertEquals(made.id, AppContext.getInstance().getDefaultAccount().getUserId());
    }

    @Test
    public void newUserNameMakesAStudentAccount() {
        final Activity regist = registView(R.id.regist_dialog_student);
        Ui.type(regist, R.id.account_input, "newstudent1");
        Ui.type(regist, R.id.login_input, "secret1");
        Ui.click(regist, R.id.view_regist_positive);
        // Unlike the mobile path there is no code stage: the first submit goes straight to the
        // profile form.
        AppRun.await(() -> Ui.top(regist) instanceof PerfectInfoFragment);
        StubData.Account made = AppRun.server().getData().authenticate("newstudent1", "secret1");
        assertEquals(StubData.TYPE_STUDENT, made.type);
        assertEquals(made.id, AppContext.getInstance().getHost().getId());
    }

    @Test
    public void takenMobileOffersSignInOrReset() {
        Activity regist = registView(R.id.regist_dialog_parent);
        // This mobile already belongs to a seeded account, so the submit opens a popup instead of
        // the next stage. The reset screen must arrive with the number already filled in.
        Ui.type(regist, R.id.account_input, "13800000002");
        Ui.type(regist, R.id.login_input, "secret1");
        Ui.click(regist, R.id.view_regist_positive);
        Ui.clickPopup(R.id.retrievePwd);
        Activity reset = AppRun.follow(regist);
        assertTrue(reset instanceof PasscodeResetActivity);
        assertEquals("13800000002", Ui.text(reset, R.id.accounts_account));
    }

    @Test
    public void agreementLinkOpensItsPage() throws Exception {
        Activity regist = registView(R.id.regist_dialog_teacher);
        Ui.click(regist, R.id.protocol_text);
        Activity page = AppRun.follow(regist);
        assertTrue(page instanceof FleafWebView);
        WebView web = (WebView) page.findViewById(R.id.view_web_content);
        String url = shadowOf(web).getLastLoadedUrl();
        // The WebView's last URL is fetched here rather than rendered, and the page must carry the
        // title of the agreement that the stub server holds.
        InputStream in = new URL(url).openStream();
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(html.contains(AppRun.server().getData().getAgreement().title));
    }

    /** Empty account, empty password, short password, account length, then the mobile format. */
    @Test
    public void registViewChecksInOrder() {
        Activity regist = registView(R.id.regist_dialog_parent);
        // Each case passes every earlier check, so only one warning can fire. The third case pairs
        // a four-character account with a five-character password and gets the password warning,
        // because password length is checked before account length. The fourth raises the password
        // to six characters and so reaches the account check.
        String[][] cases = {
                {"", "", Ui.text(R.string.warn_account_empty_input)},
                {"1390000", "", Ui.text(R.string.warn_password_empty_input)},
                {"1390", "12345", Ui.text(R.string.warn_password_invalid_input)},
                {"1390", "123456", Ui.text(R.string.warn_invalid_account_input)},
                {"23900000000", "123456", Ui.text(R.string.warn_tel_invalid_input)},
        };
        for (String[] c : cases) {
            Ui.type(regist, R.id.account_input, c[0]);
            Ui.type(regist, R.id.login_input, c[1]);
            Ui.click(regist, R.id.view_regist_positive);
            // Ui.toast idles first, so the warning raised by this click is the latest toast.
            assertEquals(c[2], Ui.toast());
        }
        // the keyboard's Done key checks the invite code as the button does
        Ui.type(regist, R.id.account_input, "13900000000");
        // This invite code is twenty-one characters long, and the Done key must reject it with the
        // same message the button gives.
        Ui.type(regist, R.id.id_tv_invite, "123456789012345678901");
        ((TextView) Ui.find(regist, R.id.login_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Ui.text(R.string.dialog_invite_input_out), Ui.toast());
        AppRun.idle();
        // After the rejected Done no fragment has been put in the container, so the flow stayed on
        // the first stage.
        assertNull(Ui.top(regist));
    }
}

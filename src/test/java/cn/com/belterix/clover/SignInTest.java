/*
 * Covers signing in through LoginView against the stub server: single sign-on, a right and a wrong
 * password, empty fields, no server, starting with a stored account, an account lacking a school,
 * and clearing the app's data. Most tests go through Ui.signIn and then check the screen that
 * follows, the toast text and the rows in the app's database. Tests that change shared state put
 * it back in a finally block so later tests see the seed again. That shared state is the single
 * sign-on account, the server address and a seeded password.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.com.belterix.auth.AuthUtils;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover_mmjy.R;

import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-3 and 7: sign in, start signed in, the profile form for an account without a school, clear data. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void singleSignOnAccountSignsInAtOnce() {
        Map<String, String> sso = new HashMap<String, String>();
        sso.put("key_username", "parent1");
        sso.put("key_password", "parent123");
        // The single sign-on account is set before LoginView is built with key_normal_sso. It is
        // cleared in finally whatever the outcome.
        AuthUtils.setAuthAccountForTest(Constants.AUTH_KEY, sso);
        try {
            // Its result is unused. It is called before the activity is built directly through
            // Robolectric rather than through AppRun.launch.
            AppRun.server();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginView.class).putExtra("key_normal_sso", true);
            assertTrue(AppRun.follow(Robolectric.buildActivity(LoginView.class, intent).setup().get()) instanceof Main);
        } finally {
            AuthUtils.setAuthAccountForTest(Constants.AUTH_KEY, null);
        }
    }

    @Test
    public void rightPasswordOpensMainAndStoresTheAccount() throws Exception {
        Activity main = Ui.signIn("teacher1", "teach123");
        assertTrue(main instanceof Main);
        // The stored row is looked up by the seeded teacher's userId, 10001, and must carry the
        // user name that was typed.
        Account row = DbManager.getCloverDbUtils(main).findFirst(Account.class, WhereBuilder.b("userId", "=", "10001"));
        assertEquals("teacher1", row.getUsername());
        assertEquals("10001", AppContext.getInstance().getDefaultAccount().getUserId());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Activity login = Ui.signIn("teacher1", "nope");
        assertTrue(login instanceof LoginView);
        // The server's own message comes after the app's login prefix.
        assertEquals(Ui.text(R.string.ex_login_prefix, "Wrong user name or password"), Ui.toast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldsShakeWithoutARequest() {
        // With both fields empty only the user name field shakes, and filling it moves the check
        // on to the password field. The login button still being shown at the end is taken as the
        // sign that no request began.
        Activity login = AppRun.launch();
        login.findViewById(R.id.view_login_positive).performClick();
        assertNotNull(login.findViewById(R.id.view_login_username).getAnimation());
        assertEquals(Ui.text(R.string.ex_username_not_found), Ui.toast());
        Ui.type(login, R.id.view_login_username, "teacher1");
        login.findViewById(R.id.view_login_positive).performClick();
        assertNotNull(login.findViewById(R.id.view_login_password).getAnimation());
        assertEquals(Ui.text(R.string.ex_password_not_found), Ui.toast());
        assertTrue(login.findViewById(R.id.view_login_positive).isShown());
    }

    @Test
    public void noServerAnswerShowsServerError() throws Exception {
        // Binding port 0 gets a free port from the system. Closing it at once leaves an address
        // where nothing listens, so the sign-in request fails to connect.
        ServerSocket free = new ServerSocket(0);
        free.close();
        AppRun.address = "http://127.0.0.1:" + free.getLocalPort() + "/";
        try {
            assertTrue(Ui.signIn("teacher1", "teach123") instanceof LoginView);
            assertEquals(Ui.text(R.string.ex_login_prefix, Ui.text(R.string.msg_server_errror)), Ui.toast());
        } finally {
            AppRun.address = null;
        }
    }

    @Test
    public void storedAccountStartsSignedIn() {
        assertTrue(Ui.signIn("parent1", "parent123") instanceof Main);
        // Clearing the in-memory host makes the next launch rely on what was stored. 10002 is the
        // id the seeded parent account must come back with.
        AppContext.getInstance().setHost(null);
        assertTrue(AppRun.launch() instanceof Main);
        assertEquals("10002", AppContext.getInstance().getHost().getId());
    }

    @Test
    public void storedPasswordThatTheServerRefusesOpensLogin() {
        assertTrue(Ui.signIn("student1", "student123") instanceof Main);
        StubData data = AppRun.server().getData();
        // The server now refuses the stored password. finally puts the seed's password back so
        // other tests can still sign in as this account.
        data.setPassword(data.findByLogin("student1"), "changed1");
        try {
            Activity login = AppRun.launch();
            assertTrue(login instanceof LoginView);
            assertEquals("student1", Ui.text(login, R.id.view_login_username));
        } finally {
            data.setPassword(data.findByLogin("student1"), "student123");
        }
    }

    @Test
    public void accountWithoutSchoolGetsTheProfileForm() {
        Activity login = Ui.signIn("student2", "student123");
        // The sign-in does not move on to Main. The screen stays on LoginView with the profile
        // form in its fragment container.
        assertTrue(login instanceof LoginView);
        assertTrue(Ui.top(login) instanceof PerfectInfoFragment);
    }

    /** Job 7: LoginView's clear popup drops the app's tables. */
    @Test
    public void clearPopupDropsTheTables() throws Exception {
        Activity login = Ui.signIn("student2", "student123");
        SQLiteDatabase db = DbManager.getCloverDbUtils(login).getDatabase();
        // One account row exists after signing in, which proves the tables were there before the
        // clear.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "tb_account"));
        Ui.click(login, R.id.view_clear);
        Ui.clickPopup(R.id.copy_popup_text);
        assertEquals(Ui.text(R.string.view_clear_suc), Ui.toast());
        // android_metadata and sqlite_sequence are excluded because Android and SQLite keep them
        // themselves. Any other table that is left counts against the clear.
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null));
    }
}

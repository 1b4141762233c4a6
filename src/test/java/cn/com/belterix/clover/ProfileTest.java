/*
 * Robolectric tests of the account page opened from Main after signing in. Most tests create a
 * fresh stub account with Ui.account and sign in with "secret1", so edits never touch the seeded
 * users. Each test waits for a field such as the school line before acting, because the page fills
 * in from a server answer. Results are checked on the stub account object, the host in AppContext,
 * the local database and the page's own views. Two helpers write a red square PNG and test a
 * drawable's centre pixel, so the avatar test can recognise its own picture after the upload.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubData;

import static cn.com.belterix.clover.Ui.click;
import static cn.com.belterix.clover.Ui.find;
import static cn.com.belterix.clover.Ui.text;
import static cn.com.belterix.clover.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account page: its rows, saving name and student number, avatar, mobile, e-mail, password, signing out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void theAccountPageShowsTheServersData() {
        // A seeded account, only read here.
        Activity main = Ui.signIn("student1", "student123");
        assertTrue(main instanceof Main);
        Ui.openProfile(main);
        // The remaining fields are read without waiting, once the school line has arrived.
        Ui.awaitText(main, R.id.schoolTv, "Clover Primary School");
        assertEquals("Wang Xiaoming", text(main, R.id.name));
        assertEquals("student1@clover.local", text(main, R.id.email));
        assertEquals("13800000003", text(main, R.id.tel));
        assertEquals("Grade 1 Class 1", text(main, R.id.classTv));
        assertEquals("Wang Fang", text(main, R.id.parentTv));
        assertEquals("2023010101", text(main, R.id.code));
    }

    @Test
    public void savingTheNameUpdatesServerAndAccountThenReturnsToMain() throws Exception {
        StubData.Account teacher = Ui.account(StubData.TYPE_TEACHER, "Zhou Lan", "101");
        Activity main = Ui.signIn(teacher.userName, "secret1");
        Ui.openProfile(main);
        Ui.awaitText(main, R.id.schoolTv, "Clover Primary School");
        type(main, R.id.name, "Zhou Li");
        click(main, R.id.header_operate);
        // The page closing (no top fragment) marks a finished save.
        AppRun.await(() -> Ui.top(main) == null);
        // teacher is the stub server's record, so this shows the server took the new name.
        assertEquals("Zhou Li", teacher.name);
        assertEquals("Zhou Li", AppContext.getInstance().getHost().getName());
        // The local copy is looked up by userId and must hold the new name as well.
        Account kept = DbManager.getCloverDbUtils(main).findFirst(Account.class, WhereBuilder.b("userId", "=", teacher.id));
        assertEquals("Zhou Li", kept.getName());
        // Main's welcome line is rebuilt from the saved name.
        assertEquals(main.getString(R.string.view_main_welcome, "Zhou Li"), text(main, R.id.view_main_user));
    }

    @Test
    public void aNonParentMustGiveAName() {
        StubData.Account teacher = Ui.account(StubData.TYPE_TEACHER, "Fang Yu", "101");
        Activity main = Ui.signIn(teacher.userName, "secret1");
        Ui.openProfile(main);
        Ui.awaitText(main, R.id.schoolTv, "Clover Primary School");
        type(main, R.id.name, "");
        click(main, R.id.header_operate);
        assertEquals(main.getString(R.string.warn_name_empty_input), Ui.awaitToast());
        // The refused save left the server's name unchanged.
        assertEquals("Fang Yu", teacher.name);
    }

    @Test
    public void aGivenStudentNumberCannotBeCleared() {
        Activity main = Ui.signIn("student1", "student123");
        Ui.openProfile(main);
        // Waits on the student number field itself, since that is the field being cleared.
        Ui.awaitText(main, R.id.code, "2023010101");
        type(main, R.id.code, "");
        click(main, R.id.header_operate);
        assertEquals(main.getString(R.string.warn_clear_code), Ui.awaitToast());
        // The page stays open after the refusal.
        assertTrue(Ui.top(main) instanceof PerfectInfoFragment);
    }

    /**
     * NATIVE graphics gives bitmaps real pixels, which red relies on to read back the avatar's
     * colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedAndCroppedPictureBecomesTheAvatar() throws Exception {
        StubData.Account student = Ui.account(StubData.TYPE_STUDENT, "Tang Yi", "101");
        Activity main = Ui.signIn(student.userName, "secret1");
        Ui.openProfile(main);
        Ui.awaitText(main, R.id.schoolTv, "Clover Primary School");
        // The avatar opens a list dialog, and its first item (position 0) starts the ACTION_PICK
        // request.
        click(main, R.id.avatar_image);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_listview)).performItemClick(null, 0, 0);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = picture(new File(main.getCacheDir(), "picked.png"), 600);
        // Hands back a 600-pixel red square, which the app then passes to a crop request.
        Ui.returnResult(main, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Constants.ACTION_CROP, crop.getAction());
        // The crop intent names its output path in the "output" extra, and a 150-pixel red square
        // is written there.
        picture(new File(crop.getStringExtra("output")), 150); // what the crop screen writes
        Ui.returnResult(main, crop, Activity.RESULT_OK, null);
        String url = AppRun.server().getBaseUrl() + "services/lexin/user/" + student.id + "/avatar";
        // Polls the stub server until the avatar URL answers 200, meaning the upload has arrived.
        AppRun.await(() -> ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200);
        ImageView avatar = (ImageView) find(main, R.id.avatar_image);
        // A non-bitmap drawable makes red return false, so the wait keeps polling until the loaded
        // red picture is shown.
        AppRun.await(() -> red(avatar.getDrawable()));
    }

    @Test
    public void mobileEmailAndPasswordChangeOnTheServer() {
        StubData.Account student = Ui.account(StubData.TYPE_STUDENT, "Qian Le", "101");
        Activity main = Ui.signIn(student.userName, "secret1");
        Ui.openProfile(main);
        Ui.awaitText(main, R.id.schoolTv, "Clover Primary School");

        // The mobile row opens an SMS code screen; Ui.mobile supplies the number, and the code is
        // read from the stub server.
        click(main, R.id.tel_ll);
        Activity sms = AppRun.follow(main);
        String mobile = Ui.mobile();
        type(sms, R.id.accounts_account, mobile);
        click(sms, R.id.accounts_get_code);
        AppRun.await(() -> AppRun.server().getLastCode(mobile) != null);
        type(sms, R.id.accounts_code, AppRun.server().getLastCode(mobile));
        click(sms, R.id.accounts_submit);
        // Passes the code screen's result back to Main so the page can show the new number.
        Ui.returnResult(main, sms);
        Ui.awaitText(main, R.id.tel, mobile);
        assertEquals(mobile, student.mobile);

        click(main, R.id.email_ll);
        Activity mail = AppRun.follow(main);
        // Built from the login name, so each fresh account gets its own address.
        String email = student.userName + "@mail.clover.local";
        type(mail, R.id.mail_input, email);
        click(mail, R.id.header_operate);
        Ui.returnResult(main, mail);
        Ui.awaitText(main, R.id.email, email);
        assertEquals(email, student.email);

        click(main, R.id.my_pw);
        Activity password = AppRun.follow(main);
        type(password, R.id.id_setting_passcode_old, "secret1");
        type(password, R.id.id_setting_passcode_new, "secret2");
        type(password, R.id.id_setting_passcode_new_confirm, "secret2");
        click(password, R.id.header_operate);
        // The password change is checked on the server alone.
        AppRun.await(() -> AppRun.server().getData().authenticate(student.userName, "secret2") != null);
    }

    @Test
    public void backOnTheFirstRunStepOffersSigningOut() {
        // A null class leaves the account on the first-run step, so sign-in stays on LoginView
        // with PerfectInfoFragment on top.
        StubData.Account student = Ui.account(StubData.TYPE_STUDENT, "Lin Yi", null);
        Activity login = Ui.signIn(student.userName, "secret1");
        assertTrue(login instanceof LoginView);
        assertTrue(Ui.top(login) instanceof PerfectInfoFragment);
        // The back key is delivered straight to onKeyDown, which answers by asking whether to sign
        // out.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Ui.dialogButton(R.id.confirm_dialog_positive);
        AppRun.await(() -> Ui.top(login) == null);
        // Signing out clears both login fields.
        assertEquals("", text(login, R.id.view_login_username));
        assertEquals("", text(login, R.id.view_login_password));
    }

    /** A red square picture of the given size, written as PNG. */
    private static File picture(File file, int size) throws Exception {
        // ARGB_8888 keeps the exact RED value, so red compares pixels with ==.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Creates the folder first, since the crop output path's folder may not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless and ignores the quality argument, so every pixel stays red.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static boolean red(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Samples only the centre pixel, e.g. (75, 75) for the 150-pixel crop, so a scaled copy
        // still matches.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.RED;
    }
}

package cn.com.belterix.clover;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.belterix.clover_mmjy.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps of a person on the running app's screens, for the job tests. */
final class Ui {

    private Ui() {
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
    }

    static String textOf(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The view of the given id in the popup window on screen, or null. */
    static View popup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView().findViewById(id) : null;
    }

    static void clickPopup(int id) {
        AppRun.await(() -> popup(id) != null);
        assertTrue(popup(id).performClick());
    }

    /** The text of the FoxToast last shown. */
    static String toast() {
        AppRun.idle();
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    static String text(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    /** Waits until the screen's work opens another screen, then follows it. */
    static Activity next(Activity screen) {
        AppRun.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppRun.follow(screen);
    }

    /** From the launcher: types the user name and password into LoginView and signs in. */
    static Activity signIn(String username, String password) {
        final Activity login = AppRun.launch();
        type(login, R.id.view_login_username, username);
        type(login, R.id.view_login_password, password);
        click(login, R.id.view_login_positive);
        final View button = login.findViewById(R.id.view_login_positive);
        AppRun.await(() -> button.getVisibility() == View.VISIBLE
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppRun.follow(login);
    }
}

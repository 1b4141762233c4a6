/*
 * Gathers the steps the job tests take on screens and the helpers that read the stub server's
 * state. Screen steps find views in the top fragment before the activity, click, type, and wait
 * through AppRun for popups, toasts, dialogs and newly started screens. Steps that act idle
 * afterwards, so the app's queued work has run before the test looks. Account helpers create fresh
 * accounts on the stub server with names and mobiles kept unique by a shared counter and the
 * clock. stubField and value read private fields of the server's objects by reflection.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import cn.com.belterix.clover_mmjy.R;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubData;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps of a person on the running app's screens, and accounts of the tests' own, for the job tests. */
final class Ui {

    private Ui() {
    }

    /** The view of the given id in the popup window on screen, or null. */
    static View popup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup that exists but has been dismissed counts as absent.
        return popup != null && popup.isShowing() ? popup.getContentView().findViewById(id) : null;
    }

    static void clickPopup(int id) {
        AppRun.await(() -> popup(id) != null);
        assertTrue(popup(id).performClick());
    }

    /** The text of the FoxToast last shown. */
    static String toast() {
        // Idling first lets any toast queued by the last step be shown before it is read.
        AppRun.idle();
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    static String text(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    /** Waits until the screen's work opens another screen, then follows it. */
    static Activity next(Activity screen) {
        // peek leaves the started intent in place for AppRun.follow to take.
        AppRun.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppRun.follow(screen);
    }


    private static final AtomicInteger COUNT = new AtomicInteger();

    /** A new account on the replacement server (tests change their own accounts, not the seed's). */
    static StubData.Account account(int type, String name, String classId) {
        StubData data = AppRun.server().getData();
        // The counter keeps names apart within one run, and the clock's last digits in base 36
        // keep them apart between runs. For example, count 3 and a remainder of 35 give "pt3z".
        String user = "pt" + COUNT.incrementAndGet() + Long.toString(System.nanoTime() % 100000000L, 36);
        // Only parent accounts get a mobile; the other types get none.
        String mobile = type == StubData.TYPE_PARENT ? mobile() : null;
        StubData.Account a = data.createAccount(user, mobile, null, "secret1", type, name);
        if (classId != null) {
            data.joinClass(a, data.findClass(classId, false));
        }
        return a;
    }

    /** A mobile number that no account has. */
    static String mobile() {
        // The result is always eleven characters: "139" followed by the sum, kept to eight digits
        // and zero-padded. For example, 1234 becomes "13900001234".
        return "139" + String.format("%08d", (System.nanoTime() / 1000 + COUNT.incrementAndGet()) % 100000000L);
    }

    /** Signs in through LoginView from the app's start and returns the screen that the sign-in shows. */
    static Activity signIn(String user, String password) {
        return signIn(AppRun.launch(), user, password);
    }

    /** Signs in on a sign-in screen that shows already. */
    static Activity signIn(final Activity login, String user, String password) {
        ((TextView) login.findViewById(R.id.view_login_username)).setText(user);
        ((TextView) login.findViewById(R.id.view_login_password)).setText(password);
        login.findViewById(R.id.view_login_positive).performClick();
        final View button = login.findViewById(R.id.view_login_positive);
        // The sign-in is over when it starts a screen, puts a fragment in the container, or shows
        // the login button again.
        AppRun.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || top(login) != null || button.getVisibility() == View.VISIBLE);
        return AppRun.follow(login);
    }

    /** Opens the account page from Main's user line. */
    static Fragment openProfile(Activity main) {
        click(main, R.id.view_main_user);
        return top(main);
    }

    /** Waits until a view shows a text (the server's answer has come). */
    static void awaitText(Activity activity, int id, String expected) {
        AppRun.await(() -> find(activity, id) != null && expected.equals(text(activity, id)));
    }

    static Fragment top(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A view of the page on top (a fragment's first, then the activity's). */
    static View find(Activity activity, int id) {
        Fragment page = activity instanceof FragmentActivity ? top(activity) : null;
        // A fragment whose view has not been created yet is passed over.
        View view = page != null && page.getView() != null ? page.getView().findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) find(activity, id)).setText(text);
    }

    static void click(Activity activity, int id) {
        find(activity, id).performClick();
        AppRun.idle();
    }

    /** Waits for a toast and returns its text (FoxToast puts the text in a custom view). */
    static String awaitToast() {
        AppRun.await(() -> ShadowToast.getLatestToast() != null);
        String text = texts(ShadowToast.getLatestToast().getView());
        // The toast is reset so that the next awaitToast waits for a new toast rather than
        // returning this one.
        ShadowToast.reset();
        return text;
    }

    /** Waits for a dialog with the button (e.g. confirm_dialog_positive) and presses it. */
    static void dialogButton(int id) {
        AppRun.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppRun.idle();
    }

    /**
     * Hands a finished screen's result to the screen that opened it, as Android does when the user
     * comes back: the opener is paused meanwhile, gets the result, then resumes.
     */
    static void returnResult(Activity opener, Activity done) {
        AppRun.await(done::isFinishing);
        // The result is read off the finished screen's shadow, and that screen's own starting
        // intent is passed as the request.
        returnResult(opener, done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Hands a device's answer (picker, camera, crop) to the screen that asked for it. */
    static void returnResult(Activity opener, Intent request, int resultCode, Intent data) {
        // Pausing before and resuming after follows the order Android uses when the opener comes
        // back to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(opener);
        shadowOf(opener).receiveResult(request, resultCode, data);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(opener);
        AppRun.idle();
    }

    /** A field of the server's route handler of that class (SpaceStub, TweetStub, ...), which keeps its data to itself. */
    static Object stubField(String routes, String name) {
        // moreRoutes is a private list on the server object. Handlers are matched by simple class
        // name, the first match wins, and finding none throws.
        for (Object r : (java.util.List<?>) value(AppRun.server(), "moreRoutes")) {
            if (r.getClass().getSimpleName().equals(routes)) {
                return value(r, name);
            }
        }
        throw new IllegalStateException("no " + routes);
    }

    /** A field of one of the server's records. */
    static Object value(Object record, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not at its superclasses.
            java.lang.reflect.Field f = record.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Text from nested views is joined depth-first with nothing between the parts.
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                b.append(texts(group.getChildAt(i)));
            }
        }
        return b.toString();
    }
}

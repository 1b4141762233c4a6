/*
 * Robolectric tests of the app's start: a fresh launch lands on LoginView with its username,
 * password and sign-in controls shown, and once an account is signed in, a user-present broadcast
 * leads through DaemonService to the chat service being started again. Started services are read
 * in order from the application's shadow queue, so each getNextStartedService call takes the next
 * one.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.com.belterix.clover.service.DaemonService;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheLoginScreen() {
        Activity screen = AppRun.launch();
        assertTrue(screen instanceof LoginView);
        assertTrue(screen.findViewById(R.id.view_login_username).isShown());
        assertTrue(screen.findViewById(R.id.view_login_password).isShown());
        assertTrue(screen.findViewById(R.id.view_login_positive).isShown());
    }

    @Test
    public void wakingTheDeviceKeepsTheChatServiceOfAStoredAccount() {
        Ui.signIn("teacher1", "teach123");
        Application app = RuntimeEnvironment.getApplication();
        // Main started the chat service at sign-in
        assertEquals(XmppChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // ACTION_USER_PRESENT is the broadcast sent when the user unlocks the device; the test
        // expects it to start DaemonService.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppRun.idle();
        Intent daemon = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), daemon.getComponent().getClassName());
        // Robolectric only records startService calls, so the service is built by hand and given
        // one start command.
        Robolectric.buildService(DaemonService.class, daemon).create().startCommand(0, 1);
        assertEquals(XmppChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

package cn.com.belterix.clover;

import android.app.Activity;

import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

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
}

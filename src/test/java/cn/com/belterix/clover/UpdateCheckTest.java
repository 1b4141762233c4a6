/*
 * Checks the update flow against the stub server. A first launch must finish its version threads
 * with the download view hidden and no activity started. After the served versionCode is raised by
 * one, a new LoginView must show the download view, start an APK install intent, leave a cached
 * copy equal to the served file and then hide the view again.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubserver.StubData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the server's version for the app decides whether LoginView downloads an update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /** VersionManager's check or download still at work. */
    private static boolean working() {
        // Only live threads count, so a finished thread that kept its name does not hold up the
        // wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("version-") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onlyANewerVersionShowsTheDownloadView() throws Exception {
        Activity login = AppRun.launch();
        AppRun.await(() -> !working());
        AppRun.idle();
        assertFalse(login.findViewById(R.id.widget_download).isShown());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        StubData.Version version = AppRun.server().getData().getVersion();
        // This is one above what the app saw on the first launch, so the next check finds a newer
        // version; finally puts it back even when an assertion fails.
        version.versionCode++;
        try {
            // the login screen shown again, e.g. after signing out; the server answers once it is up
            final Activity again;
            synchronized (AppRun.server().getData()) {
                again = Robolectric.buildActivity(LoginView.class).setup().get();
            }
            // then one main-thread task at a time, so the view is seen before the download ends
            long end = System.currentTimeMillis() + 15000;
            while (!again.findViewById(R.id.widget_download).isShown()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(10);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
            }
            // peek leaves the intent queued, so the wait does not use it up before
            // getNextStartedActivity takes it.
            AppRun.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            InputStream in = new URL(AppRun.server().getBaseUrl() + version.url).openStream();
            byte[] served = in.readAllBytes();
            in.close();
            // The bytes must match exactly, so a truncated or partly written update.apk fails
            // here.
            assertArrayEquals(served, Files.readAllBytes(new File(again.getCacheDir(), "update/update.apk").toPath()));
            assertFalse(again.findViewById(R.id.widget_download).isShown());
        } finally {
            version.versionCode--;
        }
    }
}

/*
 * Test harness shared by the Robolectric tests: server() starts one stub server lazily and points
 * the app at it through system properties, launch() clears app-wide singletons and opens the
 * launcher activity, and follow() builds each started intent into an activity until the app is
 * quiet. Quiet means no busy threads in the AsyncTask pool or the app's executor and an idle main
 * looper three times in a row. await() pumps the looper the same way while waiting for a
 * condition; both follow and await give up after 15 seconds.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a person would: the replacement server on this machine, the launcher, and the
 * screens that each one opens.
 */
public final class AppRun {

    private static StubServer server;
    /** Where the app looks for its server instead of the replacement server, when set. */
    static String address;

    private AppRun() {
    }

    /** The replacement server, started once for the run (once a sandbox); the app finds it by its setting. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer(0);
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // each Robolectric sandbox (e.g. another graphics mode) has its own server: the app asks this one
        System.setProperty("clover.server", address != null ? address : server.getBaseUrl());
        // its XMPP server's certificate is self-signed
        System.setProperty("clover.xmpp.selfSigned", "true");
        return server;
    }

    /** Starts the app from its launcher and follows it to the screen that it shows. */
    public static Activity launch() {
        // Sets the server properties before the app reads them.
        server();
        // a new process: the screens of the runs before are no longer told of changes
        MsgObservable.getInstance().deleteObservers();
        // nor signed in to the XMPP server
        XmppConnectTool.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The launcher intent is built into AppStart directly; setup runs it through create, start
        // and resume.
        Activity first = Robolectric.buildActivity(AppStart.class, launch).setup().get();
        return follow(first);
    }

    /** Waits for the app's background work and main-thread messages, then returns the newest screen. */
    public static Activity follow(Activity current) {
        // A 15-second budget; when it runs out the newest screen is returned even if the app is
        // still busy.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Starts made from the application are checked before those of the current screen, and
            // one intent is taken per pass.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // The new screen becomes current and the loop goes round again without
                    // sleeping, so a chain of screens is followed to its end.
                    current = Robolectric.buildActivity(cls, next).setup().get();
                    continue;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // A finishing screen is not returned while time remains; the loop waits for the screen
            // it starts next.
            if (!current.isFinishing() && settled()) {
                return current;
            }
            sleep();
        }
        return current;
    }

    /** Runs the main thread until the app's background work has answered. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a condition holds, running the main thread meanwhile. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            // The condition is checked before any looper work, so one that already holds returns
            // at once.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                sleep();
                idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean settled() {
        // the app's AsyncTasks (BaseTask and others) and its executor's tasks (LoginView's login) still at work
        if (busy(android.os.AsyncTask.THREAD_POOL_EXECUTOR) || busy(AppContext.getInstance().getExecutor())) {
            return false;
        }
        // Three 50 ms sleeps, each followed by a looper run, give background threads time to post
        // their answers; any message still queued means the app is not settled.
        for (int i = 0; i < 3; i++) {
            sleep();
            idle();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                return false;
            }
        }
        return true;
    }

    private static boolean busy(java.util.concurrent.Executor pool) {
        // Both executors must be ThreadPoolExecutors or the cast throws; getActiveCount counts
        // threads running a task, not tasks still queued.
        return ((java.util.concurrent.ThreadPoolExecutor) pool).getActiveCount() > 0;
    }

    private static void sleep() {
        try {
            TimeUnit.MILLISECONDS.sleep(50);
        } catch (InterruptedException e) {
            // The interrupt flag is set again rather than dropped.
            Thread.currentThread().interrupt();
        }
    }
}

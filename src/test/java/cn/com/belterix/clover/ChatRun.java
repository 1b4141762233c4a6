/*
 * Drives the app's chat screens inside a Robolectric test, and runs a second XMPP account that
 * talks to the app. signIn logs in through the login screen and starts the XmppChatService that
 * Main asked for by hand. It then waits until both XmppConnectTool and LoginObservable report the
 * sign-in, and selects the message tab; the other helpers take the Main it returns. The row
 * helpers (position, row, click) poll a ListView until a matching XmppMsg appears, then scroll to
 * it and act on its child view. Peer opens its own Smack connection to the stub server and queues
 * every message it receives, in order, for next() to take.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.service.xmpp.LoginObservable;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover_mmjy.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubserver.StubData;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** The chat's steps: the app signed in on the XMPP server, and a second account that talks to it. */
final class ChatRun {

    private ChatRun() {
    }

    /**
     * Signs in through LoginView, runs the chat service that Main starts (as Android would), waits
     * for its XMPP sign-in and opens the message tab.
     */
    static Main signIn(StubData.Account account) {
        Application app = RuntimeEnvironment.getApplication();
        Main main = (Main) Ui.signIn(account.userName, account.password);
        startService();
        // the XMPP sign-in (TLS, SASL, binding) may outlast one wait on a busy machine; it is done when the app says
        // so (it listens for messages once the server has taken the password)
        for (int i = 0; !signedIn(app); i++) {
            try {
                AppRun.await(() -> signedIn(app));
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
        ((RadioButton) main.findViewById(R.id.view_main_tab_message)).setChecked(true);
        AppRun.follow(main);
        return main;
    }

    private static boolean signedIn(Application app) {
        // Both flags are required: the connection tool's login flag alone can be set while
        // LoginObservable has not yet reported SUCCESS, and the page header follows the
        // observable.
        return XmppConnectTool.getInstance(app).isXmppLogin()
                && LoginObservable.getInstance().getCurStatus() == LoginObservable.LoginStatus.SUCCESS;
    }

    /** Runs the service that the app started last, as Android would. */
    static void startService() {
        // getNextStartedService pops the intent that the app passed to startService, so this must
        // run after Main has started the service. The service is created and then given
        // onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(XmppChatService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The back key on a screen, then its opener comes back (paused meanwhile, as Android does). */
    static void back(Activity opener, Activity screen) {
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A screen that consumes the key in onKeyDown handles back itself; otherwise the default
        // back handling is called, which is expected to finish it.
        if (!screen.onKeyDown(KeyEvent.KEYCODE_BACK, key)) {
            screen.onBackPressed();
        }
        AppRun.await(screen::isFinishing);
        // Pausing and then resuming the opener repeats the lifecycle it would get on return, so
        // work it does in onResume, such as reloading lists, runs before callers look at it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(opener);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(opener);
        AppRun.follow(opener);
    }

    /** Opens the chat with an account as the contacts page does. */
    static Activity chatWith(Main main, StubData.Account other) {
        Intent intent = new Intent(main, FleafChatView.class);
        intent.putExtra("key_contact_id", other.id);
        intent.putExtra("key_contact_name", other.name);
        main.startActivity(intent);
        return AppRun.follow(main);
    }

    /** A pull of the list down from its top, let go far below: the list refreshes. */
    static void pull(ListView list) {
        // Every event uses t as both its down time and its event time. The finger goes down at
        // (50, 5) and moves in steps of 100 through y = 5, 105, …, 1205, which is 13 moves. It is
        // released at y = 1205, a drag of 1200 pixels from the top.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 5; y <= 1205; y += 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1205, 0));
        AppRun.idle();
    }

    /** A call of the server as an account (e.g. another account's request), the answer as JSON. */
    static JsonObject post(StubData.Account as, String path) {
        try {
            // The path is appended to the base URL as given, for example "services/lexin/…". The
            // Authorization header carries a token the stub data issues for the account, so the
            // server treats the call as coming from that account.
            HttpURLConnection http = (HttpURLConnection) new URL(AppRun.server().getBaseUrl() + path).openConnection();
            http.setRequestMethod("POST");
            http.setRequestProperty("Authorization", AppRun.server().getData().issueToken(as));
            try (Reader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
                return new JsonParser().parse(in).getAsJsonObject();
            }
        } catch (IOException e) {
            // Failures while connecting or reading surface as IllegalStateException, which fails
            // the calling test. HttpURLConnection also throws IOException from getInputStream on
            // an error status.
            throw new IllegalStateException(e);
        }
    }

    /** The contacts page from the message tab's plus, once its people have come. */
    static void contacts(Main main) {
        messages(main).findViewById(R.id.header_plus).performClick();
        AppRun.follow(main);
        // The contacts page counts as ready only once AppContext holds at least one contact group
        // fetched from the server.
        AppRun.await(() -> !AppContext.getInstance().getGroupList().isEmpty());
    }

    /** The message tab's page. */
    static View messages(Main main) {
        // The message fragment is registered under the decimal string of its tab's id, so the
        // lookup uses the same key.
        return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.view_main_tab_message)).getView();
    }

    /** The position of the first message (or conversation) that matches, once the list has it. */
    static int position(ListView list, Predicate<XmppMsg> which) {
        // A one-element array lets the lambda hand back the index it finds. at[0] is written only
        // on a match, and rows that are not XmppMsg items are skipped.
        int[] at = { -1 };
        AppRun.await(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i) instanceof XmppMsg && which.test((XmppMsg) list.getItemAtPosition(i))) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    /** The position of the message with these words, -1 when the list has none. */
    static int indexOf(ListView list, String words) {
        // Unlike position, this does not wait. Tests use it to show that a message is absent right
        // now.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof XmppMsg && words.equals(((XmppMsg) list.getItemAtPosition(i)).getMessage())) {
                return i;
            }
        }
        return -1;
    }

    /** The row of that message as the list shows it, scrolled to. */
    static View row(ListView list, Predicate<XmppMsg> which) {
        int position = position(list, which);
        list.setSelection(position);
        // The child index is the list position minus the first visible position; for example,
        // position 20 with row 18 at the top is child 2. The wait covers the layout pass that
        // setSelection triggers.
        AppRun.await(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A tap (long: a long press) on the row of that message. */
    static void click(ListView list, Predicate<XmppMsg> which, boolean longPress) {
        View row = row(list, which);
        // The position is recomputed from the view actually found, so the click reports the
        // adapter position of that row. The item id passed equals the position.
        int position = list.getPositionForView(row);
        if (longPress) {
            // A long press calls the list's long-click listener directly instead of simulating
            // touch timing.
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        } else {
            list.performItemClick(row, position, position);
        }
        AppRun.idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Predicate<XmppMsg> saying(String words) {
        // Matches the exact body text; a message with a null body never matches, because
        // words.equals(null) is false.
        return m -> words.equals(m.getMessage());
    }

    /** Picks an entry of the operations dialog on screen by its title. */
    static void menu(int title) {
        // Idling first lets the long press or tap that opened the dialog finish, so
        // getLatestDialog returns that dialog.
        AppRun.idle();
        ListView ops = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_listview);
        for (int i = 0; i < ops.getAdapter().getCount(); i++) {
            // Each adapter item is a TagItem, compared with the resource string of the title. The
            // click passes a null view, so only the listener's position is used.
            if (Ui.text(title).equals(((TagItem) ops.getAdapter().getItem(i)).getTitle())) {
                ops.performItemClick(null, i, i);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + Ui.text(title));
    }

    /** The JID of an account on the replacement XMPP server. */
    static String jid(StubData.Account account) {
        // This is the address Peer.send writes to; tests also match conversations by the account
        // id followed by "@".
        return account.id + "@" + AppRun.server().getXmppDomain();
    }

    /** A second account signed in on the XMPP server through a plain Smack connection. */
    static final class Peer {
        final XMPPConnection connection;
        /**
         * An unbounded queue that the packet listener fills on Smack's thread and next() drains on
         * the test thread.
         */
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

        Peer(StubData.Account account) {
            StubServer server = AppRun.server();
            // Connects to the loopback address on the stub server's XMPP port, with its domain as
            // the service name.
            ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getXmppPort(),
                    server.getXmppDomain());
            config.setSelfSignedCertificateEnabled(true);
            connection = new XMPPConnection(config);
            // The listener is added before connect, so messages that arrive right after login are
            // not lost. The filter lets only Message packets through, so the cast holds.
            connection.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
            try {
                connection.connect();
                // Logs in with the account's id and password under the resource "peer".
                connection.login(account.id, account.password, "peer");
            } catch (XMPPException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Sends a message (a body as the app writes it) with the uuid as its "id". */
        void send(StubData.Account to, String body, String uuid) {
            Message message = new Message(jid(to), Message.Type.chat);
            message.setBody(body);
            // The app reads this "id" property as the message uuid; tests find rows by it, for
            // example getUuid() equal to "m2".
            message.setProperty("id", uuid);
            connection.sendPacket(message);
        }

        /** The body (JSON) of the next message that comes to this account. */
        JsonObject next() {
            try {
                // Waits up to 15 seconds. A timeout fails the test with "no message came" rather
                // than returning null, and a body that is not a JSON object makes the parse fail.
                Message message = inbox.poll(15, TimeUnit.SECONDS);
                if (message == null) {
                    throw new AssertionError("no message came");
                }
                return new JsonParser().parse(message.getBody()).getAsJsonObject();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

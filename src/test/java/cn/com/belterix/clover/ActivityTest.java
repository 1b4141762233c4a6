/*
 * Robolectric tests that drive the app's class-activity screens end to end against the stub
 * server: each test signs in through Ui, reaches ActivityCommentsActivity or OpusActivity, and
 * compares what is shown with the server's own records. Those records are reached by reflection:
 * activity(id) finds the ActivityStub among the server's routes and field reads its private lists.
 * Those lists are the ones the server answers from, so a test can grow them before a screen loads
 * or watch them change after a tap. AppRun.follow and AppRun.await move each step on by running
 * the main looper until the app has answered.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;

import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.ActivityCommentsActivity;
import cn.com.belterix.clover.view.OpusActivity;
import cn.com.belterix.clover.view.ReplyActivityActivity;
import cn.com.belterix.clover.view.TweetView;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.tool.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubserver.StubData;

import static cn.com.belterix.clover.Ui.click;
import static cn.com.belterix.clover.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A class activity opened from its tweet: its details, attending, comments and opus, all from the server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    @Test
    public void tappingTheActivityTweetShowsTheActivity() {
        Activity screen = open(Ui.account(StubData.TYPE_STUDENT, "Song Jia", "101"));
        Object a = activity();
        // The comments count is filled only once the activity has loaded, so waiting for it lets
        // the title, time and place be read straight after.
        Ui.awaitText(screen, R.id.tv_activity_comments_num, count(((List<?>) field(a, "comments")).size(), R.string.discuss));
        assertEquals(field(a, "title"), text(screen, R.id.tv_activity_comments_title));
        // The time line is start, the "to" string and end joined with no spaces between them.
        assertEquals(field(a, "start") + Ui.text(R.string.to) + field(a, "end"), text(screen, R.id.tv_activity_comments_time));
        assertEquals(field(a, "location"), text(screen, R.id.tv_activity_comments_loacation));
    }

    @Test
    public void attendingRecordsTheAccountAndCountsIt() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Tang Lei", "101");
        Activity screen = open(me);
        // The server's own list; the wait below sees the account's id appear in it once the app's
        // attend request has been served.
        List<?> attendees = (List<?>) field(activity(), "attendees");
        // A tap before the button is shown would do nothing, so the test waits for it.
        AppRun.await(() -> screen.findViewById(R.id.rl_attend_activity).isShown());
        click(screen, R.id.rl_attend_activity);
        AppRun.await(() -> attendees.contains(me.id));
        Ui.awaitText(screen, R.id.tv_activity_attends_num, count(attendees.size(), R.string.attends));
        // Once attended, the attend button is hidden.
        assertFalse(screen.findViewById(R.id.rl_attend_activity).isShown());
    }

    @Test
    public void aPublishedCommentIsStoredAndListed() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Fang Yi", "101");
        Activity screen = open(me);
        AppRun.await(() -> screen.findViewById(R.id.header_plus).isShown());
        click(screen, R.id.header_plus);
        // The plus button opens the reply screen; follow runs the app until that screen is
        // created.
        Activity reply = AppRun.follow(screen);
        assertTrue(reply instanceof ReplyActivityActivity);
        Ui.type(reply, R.id.reply_activity_input, "I will bring a green kite.");
        click(reply, R.id.header_operate);
        // The test expects the newest comment at index 0 of the server's list.
        List<?> comments = (List<?>) field(activity(), "comments");
        AppRun.await(() -> me.id.equals(field(comments.get(0), "uid")));
        assertEquals("I will bring a green kite.", field(comments.get(0), "content"));
        // The reply screen finishes after publishing; back plays the opener's lifecycle and result
        // so it reloads its comments.
        back(screen, reply);
        Ui.awaitText(screen, R.id.ltv_comment_item_content, "I will bring a green kite.");
        // The header count matches the grown size of the server's list.
        assertEquals(count(comments.size(), R.string.discuss), text(screen, R.id.tv_activity_comments_num));
    }

    @Test
    public void theOpusListShowsTheServersOpus() {
        Activity screen = open(Ui.account(StubData.TYPE_STUDENT, "Kong Wei", "101"));
        // The attendees count is filled once the activity has loaded, so the opus row can be
        // tapped.
        Ui.awaitText(screen, R.id.tv_activity_attends_num,
                count(((List<?>) field(activity(), "attendees")).size(), R.string.attends));
        click(screen, R.id.rl_activity_opus_num);
        Activity opus = AppRun.follow(screen);
        assertTrue(opus instanceof OpusActivity);
        Object first = ((List<?>) field(activity(), "opus")).get(0);
        Ui.awaitText(opus, R.id.tv_opus_item_file_name, (String) field(first, "name"));
        // The "from" line shows the name of the account whose id is the opus's uid, looked up in
        // the server's data.
        assertEquals(AppRun.server().getData().findById((String) field(first, "uid")).name,
                text(opus, R.id.tv_opus_item_file_from));
    }

    @Test
    public void aPageOfOpusThatFailsIsAskedAgain() {
        // Twenty-one copies of activity 50002's first result are added to its opus, so the screen
        // needs a second page: 20 rows come with the first page and the 21st only with the next.
        List<Object> opus = list(activity("50002"), "opus");
        opus.addAll(Collections.nCopies(21, list(activity("50002"), "results").get(0)));
        Ui.signIn("teacher1", "teach123");
        // An Intent without isOpusResult makes the screen list the opus.
        ListView list = (ListView) opus(new Intent()).findViewById(R.id.rlv_opus);
        AppRun.await(() -> rows(list) == 20);
        HttpUtils http = AppContext.getInstance().getHttpUtils();
        String host = http.getHost();
        // Port 1 on the loopback address takes no connections, so the next page's request fails.
        http.setHost("http://127.0.0.1:1/");
        scrollToEnd(list);
        // The failed page shows the check-network toast; the last lines show it leaves that page
        // to be asked for again.
        assertEquals(Ui.text(R.string.check_network_status), Ui.awaitToast());
        // With the real host back, a second scroll to the end asks for the same page and the 21st
        // row comes.
        http.setHost(host);
        scrollToEnd(list);
        AppRun.await(() -> rows(list) == 21);
    }

    @Test
    public void theResultsComeWholeAndALongPressOnlyOffersTheirDeleting() {
        List<Object> results = list(activity("50002"), "results");
        // Twenty copies of the first result make the results list longer than one page of opus.
        results.addAll(Collections.nCopies(20, results.get(0)));
        Ui.signIn("teacher1", "teach123");
        // isOpusResult makes the screen list the results, and isCreator opens it for the
        // activity's creator.
        Activity screen = opus(new Intent().putExtra("isOpusResult", true).putExtra("isCreator", true));
        ListView list = (ListView) screen.findViewById(R.id.rlv_opus);
        // All results come in the first load, so the row count reaches the full list size at once.
        AppRun.await(() -> rows(list) == results.size());
        // A scroll to the end followed by follow must leave the count as it was: no further page
        // is asked for.
        scrollToEnd(list);
        AppRun.follow(screen);
        assertEquals(results.size(), rows(list));
        // ListView keeps children only for rows on screen, so adapter position 1 is child 1 minus
        // the first visible position.
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        long t = SystemClock.uptimeMillis();
        // A down, a second of looper time, then an up at the same point, 10 pixels into the row,
        // makes a long press rather than a click.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 10, row.getTop() + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getLeft() + 10, row.getTop() + 10, 0));
        AppRun.idle();
        // The long press shows a FoxListViewDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FoxListViewDialog && ShadowDialog.getLatestDialog().isShowing());
        // The pressed row's notity status is still 0 after the long press.
        assertEquals(0, ((ClassFileDTO) list.getItemAtPosition(1)).getNotityStatus());
    }

    @Test
    public void anOpusDeletedBeforeTheActivityHadComeLeavesItsPageWorking() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Lei Ming", "101");
        // The student's own opus is uploaded straight to the server before signing in; its id is
        // kept to watch for its deletion.
        String mine = GroupTest.upload(me, "activity/50001/opus/upload?name=my-kite&suffix=txt", "my-kite.txt",
                "A kite".getBytes()).get("id").getAsString();
        Activity main = Ui.signIn(me.userName, "secret1");
        ListView feed = HomeTest.tweets(main);
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = network.getActiveNetworkInfo();
        // With no active network, tapping the activity tweet opens the screen but its load fails
        // with the check-network toast, so the screen never gets its activity.
        shadowOf(network).setActiveNetworkInfo(null);
        HomeTest.row(feed, "1006").findViewById(R.id.item_tweet_activity).performClick();
        Activity screen = AppRun.follow(main);
        assertEquals(Ui.text(R.string.check_network_status), Ui.awaitToast());
        // The network comes back before the opus screen is opened.
        shadowOf(network).setActiveNetworkInfo(on);
        click(screen, R.id.rl_activity_opus_num);
        Activity opus = AppRun.follow(screen);
        ListView rows = (ListView) opus.findViewById(R.id.rlv_opus);
        // More than two list entries means the opus have loaded.
        AppRun.await(() -> rows.getCount() > 2);
        // The long press is sent straight to the listener for position 1; picking item 0 of the
        // dialog's list is expected to delete this account's opus on the server.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_listview)).performItemClick(null, 0, 0);
        List<?> all = (List<?>) field(activity(), "opus");
        AppRun.await(() -> all.stream().noneMatch(o -> mine.equals(field(o, "id"))));
        AppRun.follow(opus);
        // Returning from the opus screen must leave the activity screen open even though it never
        // got its activity.
        assertFalse(screen.isFinishing());
    }

    // ---- the screens ----

    /** Signs in and taps the activity of the tweet page's activity tweet. */
    private static Activity open(StubData.Account me) {
        // Finds the feed row whose tweet announces activity 50001, scrolls it into view and taps
        // its activity block.
        Activity main = Ui.signIn(me.userName, "secret1");
        ListView list = (ListView) tweetPage(main).getView().findViewById(R.id.view_tweets_listview);
        // The feed fills in from the server, so the test waits until the tweet is among its items.
        AppRun.await(() -> position(list) >= 0);
        int position = position(list);
        list.setSelection(position);
        // setSelection lays the list out later, so the test waits until the row has a child view
        // before tapping it.
        AppRun.await(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.item_tweet_activity).performClick();
        Activity screen = AppRun.follow(main);
        assertTrue(screen instanceof ActivityCommentsActivity);
        return screen;
    }

    /** OpusActivity for activity 50002 with those extras (isOpusResult: its results). */
    private static Activity opus(Intent extras) {
        // The activity id goes under the extra key "ativityId" as a long; the caller's extras stay
        // in the same Intent.
        Intent intent = extras.setClass(RuntimeEnvironment.getApplication(), OpusActivity.class).putExtra("ativityId", 50002L);
        // setup runs create, start and resume, so the screen has begun its first load.
        return Robolectric.buildActivity(OpusActivity.class, intent).setup().get();
    }

    private static int rows(ListView list) {
        int rows = 0;
        for (int i = 0; i < list.getCount(); i++) {
            // Only ClassFileDTO items count, so other list entries such as loading rows are left
            // out.
            rows += list.getItemAtPosition(i) instanceof ClassFileDTO ? 1 : 0;
        }
        return rows;
    }

    /** A scroll that stops with the last row on screen. */
    private static void scrollToEnd(ListView list) {
        ((AbsListView.OnScrollListener) list).onScroll(list, 0, list.getCount(), list.getCount());
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The calls above feed the list's own scroll listener with every row visible and then the
        // idle state; the list must implement OnScrollListener or the casts throw. Running the
        // looper then carries out the page request that started.
        AppRun.idle();
    }

    private static Fragment tweetPage(Activity main) {
        // The tweet page is a child fragment of the home fragment and comes later, so the test
        // waits until a TweetView has its view.
        Fragment home = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.view_main_home);
        AppRun.await(() -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (f instanceof TweetView && f.getView() != null) {
                    return true;
                }
            }
            return false;
        });
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof TweetView) {
                return f;
            }
        }
        return null;
    }

    /** Where the feed shows the tweet announcing activity 50001; -1 before it has come. */
    private static int position(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // A null activity JSON becomes "null" through String.valueOf, so contains is false
            // instead of throwing; "50001" matches anywhere in the JSON text.
            if (item instanceof TweetItem && String.valueOf(((TweetItem) item).getActivityJson()).contains("50001")) {
                return i;
            }
        }
        return -1;
    }

    /** "N\r\nlabel", as the activity's header shows a count. */
    private static String count(int n, int label) {
        // count(3, R.string.discuss) gives "3", a CR LF, then the discuss label.
        return n + "\r\n" + Ui.text(label);
    }

    /** Back from a screen that covered the opener: it restarts (onStart), gets the result and resumes. */
    private static void back(Activity opener, Activity done) {
        // The finished screen is waited for first; the opener then goes through pause, stop,
        // restart and start before it receives the result and resumes, in the order the framework
        // uses.
        AppRun.await(done::isFinishing);
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(opener);
        i.callActivityOnStop(opener);
        i.callActivityOnRestart(opener);
        i.callActivityOnStart(opener);
        // The finished screen's own intent, result code and result data are handed to the opener.
        shadowOf(opener).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        i.callActivityOnResume(opener);
        AppRun.idle();
    }

    // ---- the server's data ----

    /** ActivityStub's activity 50001. */
    private static Object activity() {
        return activity("50001");
    }

    private static Object activity(String id) {
        // Each entry of the server's moreRoutes list is a route handler; only the one whose class
        // simple name is ActivityStub is searched.
        for (Object routes : (List<?>) field(AppRun.server(), "moreRoutes")) {
            if (routes.getClass().getSimpleName().equals("ActivityStub")) {
                for (Object a : (List<?>) field(routes, "activities")) {
                    // Ids are compared as strings, so the record's id field must hold a String
                    // equal to the one given.
                    if (id.equals(field(a, "id"))) {
                        return a;
                    }
                }
            }
        }
        throw new AssertionError("no activity " + id + " on the server");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object record, String name) {
        return (List<Object>) field(record, name);
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses; a
            // missing field becomes an IllegalStateException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

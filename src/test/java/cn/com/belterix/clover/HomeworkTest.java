/*
 * Robolectric tests drive the real class-apps tab, homework works screens and exam screens against
 * the stub server, changing its seed through reflection (Ui.stubField, Ui.value) and Gson-built
 * instances of the stub's nested classes. Each test signs in an account, opens a screen with
 * open() or through the main tab, and waits with AppRun.await because every load is asynchronous.
 * It then reads typed rows with items() and row text with ChatRun.text. Seed changes must land
 * before the screen loads, or before the pull or scroll that fetches again. Static state the tests
 * touch, such as weikCounter and the stub's maps, is put back in finally blocks.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import cn.com.belterix.clover.manager.dto.ExamDTO;
import cn.com.belterix.clover.manager.dto.ExamStd;
import cn.com.belterix.clover.manager.homeworkdto.HWStudentWorksDTO;
import cn.com.belterix.clover.manager.tweet.HomeWorkServiceImpl;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.ExamQuestionView;
import cn.com.belterix.clover.view.ExamStdsView;
import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover.view.HWStudentWorksActivity;
import cn.com.belterix.clover.view.HomeWorkSiftActivity;
import cn.com.belterix.clover.view.HomeWorkStdSubmitActivity;
import cn.com.belterix.clover.view.fragment.PaClassFragment;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main's class-apps tab (the class's situations, its apps opened with the account's uuid), the students' works of
 * a homework, one student's work, and an exam's students, all against the replacement server (HomeworkStub).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {

    // ---- the class-apps tab ----

    @Test
    public void theAppsTabShowsTheClasssSituationsNewerOnPullOlderOnScrolling() {
        // Sixteen situations, ids 69001 to 69016, all in class 102 and app 6001: one more than the
        // first page of 15, so 69001 only arrives with a later page.
        for (int i = 1; i <= 16; i++) {
            situation(69000 + i, "102", "6001", "Exercise " + i);
        }
        // Signing in only after seeding means the tab's first fetch already sees all sixteen
        // situations.
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Pan Yue", "102").userName, "secret1");
        ListView list = appsTab(main);
        GridView apps = grid(list);
        // The first page holds 15 situations, newest first, so index 0 is 69016; the app grid
        // holds three apps.
        AppRun.await(() -> items(list, TweetItem.class).size() == 15 && apps.getCount() == 3);
        assertEquals("69016", items(list, TweetItem.class).get(0).getId());
        // By these assertions, adapter position 2 is the newest situation, 69016, which comes
        // after the header and the app grid.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(Ui.text(R.string.situation_from, "Li Hua", "Homework"), ChatRun.text(row, R.id.item_situation_name));
        // The words field shows the title, the words and the extras, joined by newlines.
        assertEquals("Exercise 16\nDo it by Friday\nmore", ChatRun.text(row, R.id.item_situation_words));
        // a pull that brings one newer situation leaves the older one to the next scroll
        situation(69017, "102", "6002", "Test marks");
        // After the pull the list holds 16, not 17: the pull brings only the newer 69017, and
        // 69001 still waits for the next page.
        ChatRun.pull(list);
        AppRun.await(() -> items(list, TweetItem.class).size() == 16);
        assertEquals("69017", items(list, TweetItem.class).get(0).getId());
        // The scroll loads the next page, and 69001, the oldest, lands last at index 16.
        scrollToEnd(list);
        AppRun.await(() -> items(list, TweetItem.class).size() == 17);
        assertEquals("69001", items(list, TweetItem.class).get(16).getId());
    }

    @Test
    public void tappingAnAppOpensItsPageWithTheUuidFetchedOnceAndKept() {
        // The account belongs to class 101, whose grid has the apps 6001, 6002 and 6003 at
        // positions 0, 1 and 2.
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Xu Lan", "101");
        Activity main = Ui.signIn(me.userName, "secret1");
        GridView grid = grid(appsTab(main));
        AppRun.await(() -> grid.getCount() == 3);
        grid.performItemClick(null, 0, 0);
        Activity web = Ui.next(main);
        assertTrue(web instanceof FleafWebView);
        @SuppressWarnings("unchecked")
        Map<String, String> uuids = (Map<String, String>) Ui.stubField("HomeworkStub", "uuids");
        String uuid = uuids.get(me.id);
        // The page URL is the app's web address followed by "?uuid=" and the account's uuid.
        assertEquals(app("6001") + "?uuid=" + uuid, web.getIntent().getStringExtra("key_url"));
        assertEquals("Homework", web.getIntent().getStringExtra("key_title"));
        // The server's uuid changes, but the second tap still sends the first one, so the client
        // fetched it once and kept it.
        uuids.put(me.id, "changed-on-the-server");
        grid.performItemClick(null, 2, 2);
        assertEquals(app("6003") + "?uuid=" + uuid, Ui.next(main).getIntent().getStringExtra("key_url"));
    }

    @Test
    public void appsThatFailToLoadShowTheirTip() {
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Hu Die", "101").userName, "secret1");
        // The network is switched off before the tab opens, so the apps request fails and the
        // failure tip shows as a toast.
        networkOff();
        appsTab(main);
        assertEquals(Ui.text(R.string.class_apps_load_failed), Ui.awaitToast());
    }

    @Test
    public void withoutItsUuidAnAppsPageStillOpens() {
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Fang Yi", "101").userName, "secret1");
        GridView grid = grid(appsTab(main));
        AppRun.await(() -> grid.getCount() == 3);
        // The network goes off only after the grid has loaded, so the uuid fetch fails; this fresh
        // account has no uuid kept, and the page opens with the bare URL.
        networkOff();
        grid.performItemClick(null, 1, 1);
        assertEquals(app("6002"), Ui.next(main).getIntent().getStringExtra("key_url"));
    }

    @Test
    public void theAppsTabHoldsTheNewMessageMark() {
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Ma Lin", "101").userName, "secret1");
        View mark = main.findViewById(R.id.app_new_msg_count);
        assertFalse(mark.isShown());
        // weikCounter is static and shared by every test, so it is set back to 0 in the finally
        // block.
        XmppMsgController.weikCounter.set(1);
        try {
            // A pause and resume cycle makes main read the counter again and show the mark.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            assertTrue(mark.isShown());
        } finally {
            XmppMsgController.weikCounter.set(0);
        }
    }

    // ---- homework ----

    @Test
    public void theWorksListShowsWhoHandedInAndOpensAWork() {
        Activity works = works(Ui.account(StubData.TYPE_STUDENT, "Ye Qing", "101"), "62001", "101", false);
        ListView list = (ListView) works.findViewById(R.id.listView);
        List<HWStudentWorksDTO> rows = items(list, HWStudentWorksDTO.class);
        assertEquals("Wang Xiaoming", rows.get(0).getName());
        // Adapter position 1 is Wang Xiaoming's row, rows.get(0), so the adapter has one entry
        // before the students.
        View first = list.getAdapter().getView(1, null, list);
        assertEquals(Ui.text(R.string.submitted), ChatRun.text(first, R.id.tv_attach_count));
        assertTrue(first.findViewById(R.id.item_conversation_arrow).getVisibility() == View.VISIBLE);
        View second = list.getAdapter().getView(2, null, list);
        assertEquals("Not handed in", ChatRun.text(second, R.id.tv_attach_count));
        // A student who has not handed in gets the plain text and an invisible arrow.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.item_conversation_arrow).getVisibility());
        list.performItemClick(first, 1, 1);
        Activity work = Ui.next(works);
        assertTrue(work instanceof HomeWorkStdSubmitActivity);
        assertEquals("Wang Xiaoming", ChatRun.text(work.findViewById(R.id.header_layout_info), R.id.tv_name));
        assertShowsTheWork(work);
    }

    @Test
    public void fromANotificationOnlyWhoHandedInAreListed() {
        // With MsgNotification true, only students who handed in are listed.
        Activity works = works(Ui.account(StubData.TYPE_STUDENT, "Lu Yao", "101"), "62001", "101", true);
        assertEquals(Arrays.asList("Wang Xiaoming"), names(items((ListView) works.findViewById(R.id.listView), HWStudentWorksDTO.class)));
    }

    @Test
    public void fromANotificationAPageWithSomeNotHandedInStillLeadsToTheNext() {
        // "Aa Absent" sorts first by name and never hands in; the 15 "Ab Pupil" accounts, A to O,
        // each hand in.
        Ui.account(StubData.TYPE_STUDENT, "Aa Absent", "201");
        StubData.Account me = null;
        for (int i = 0; i < 15; i++) {
            me = Ui.account(StubData.TYPE_STUDENT, "Ab Pupil " + (char) ('A' + i), "201");
            handIn(me.id, "Done");
        }
        // The sort key must be stored before the screen opens, so its first request already sorts
        // by name.
        AppContext.getInstance().getSettingManager().putConfig(HomeWorkServiceImpl.KEY_SIFT, "name");
        ListView list = (ListView) works(me, "62001", "201", true).findViewById(R.id.listView);
        // The first page of 15 by name holds Aa Absent, who is filtered out, leaving 14; the
        // screen must still ask for the next page.
        assertEquals(14, items(list, HWStudentWorksDTO.class).size());
        scrollToEnd(list);
        // "Ab Pupil O" is the fifteenth pupil, i = 14, and comes only with the second page.
        AppRun.await(() -> names(items(list, HWStudentWorksDTO.class)).contains("Ab Pupil O"));
    }

    @Test
    public void theWorksComePageByPage() {
        StubData.Account me = null;
        for (int i = 0; i < 16; i++) {
            me = Ui.account(StubData.TYPE_STUDENT, "Pupil " + (char) ('A' + i), "201");
        }
        // other tests put accounts in class 201 too
        long students = AppRun.server().getData().getAccounts().stream()
                .filter(a -> a.type == StubData.TYPE_STUDENT && a.classIds.contains("201")).count();
        // The first page holds 15 works.
        ListView list = (ListView) works(me, "62001", "201", false).findViewById(R.id.listView);
        assertEquals(15, items(list, HWStudentWorksDTO.class).size());
        scrollToEnd(list);
        // One scroll adds at most one more page of 15, so the list reaches the class size capped
        // at 30.
        AppRun.await(() -> items(list, HWStudentWorksDTO.class).size() == Math.min(students, 30));
        // Counting distinct uids shows that the two pages overlap in no student.
        assertEquals(Math.min(students, 30), items(list, HWStudentWorksDTO.class).stream().map(HWStudentWorksDTO::getUid).distinct().count());
    }

    @Test
    public void theSortScreensChoiceOrdersTheList() {
        Activity works = works(Ui.account(StubData.TYPE_STUDENT, "Bai Xue", "101"), "62001", "101", false);
        ListView list = (ListView) works.findViewById(R.id.listView);
        works.findViewById(R.id.header_operate).performClick();
        Activity sift = Ui.next(works);
        assertTrue(sift instanceof HomeWorkSiftActivity);
        ListView choices = (ListView) sift.findViewById(R.id.class_listview);
        // By the awaited condition, choice 3 drops Wang Xiaoming, who handed in; every row left
        // has an empty count.
        choices.performItemClick(null, 3, 3);
        // Passes the sort screen's result back to the works screen, which reloads the list.
        Ui.returnResult(works, sift);
        AppRun.await(() -> !items(list, HWStudentWorksDTO.class).isEmpty() && !names(items(list, HWStudentWorksDTO.class)).contains("Wang Xiaoming"));
        for (HWStudentWorksDTO row : items(list, HWStudentWorksDTO.class)) {
            assertEquals("", row.getCount());
        }
    }

    @Test
    public void anUnknownHomeworkShowsNoDataAndNoNetworkItsWarning() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Jin Yu", "101");
        // The stub has no homework 69999, so the screen shows the no-data toast.
        works(me, "69999", "101", false);
        assertEquals(Ui.text(R.string.no_data_msg), Ui.awaitToast());
        networkOff();
        // With the network off, even known homework 62001 shows the network error instead.
        open(HWStudentWorksActivity.class, new Intent().putExtra("HomeWorkId", "62001").putExtra("classId", "101"));
        assertEquals(Ui.text(R.string.ex_network_error), Ui.awaitToast());
    }

    @Test
    public void withOnlyTheHomeworkIdTheOwnWorkComesFromTheServer() {
        Ui.signIn("student1", "student123");
        // Without a classId the screen fetches the signed-in student's own work and hides the
        // student header.
        Activity work = open(HomeWorkStdSubmitActivity.class, new Intent().putExtra("HomeWorkId", "62001"));
        assertEquals(View.GONE, work.findViewById(R.id.header_layout_info).getVisibility());
        assertShowsTheWork(work);
    }

    @Test
    public void aPictureOnAnotherHostGetsNoSignInToken() throws Exception {
        // A copy-on-write list, because the HttpServer handler adds to it on its own thread while
        // the test thread polls it.
        List<String> tokens = new CopyOnWriteArrayList<String>();
        // Port 0 takes a free port, giving a host different from the stub server's.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // String.valueOf records the text "null" when the request has no Authorization header.
            tokens.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        other.start();
        try {
            StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Lin Feng", "201");
            // The work's text embeds a picture served by the second host.
            handIn(me.id, "See <img src=\"http://127.0.0.1:" + other.getAddress().getPort() + "/sky.png\">");
            Ui.signIn(me.userName, "secret1");
            open(HomeWorkStdSubmitActivity.class, new Intent().putExtra("HomeWorkId", "62001"));
            AppRun.await(() -> !tokens.isEmpty());
            // The picture request reached the other host without a token.
            assertEquals("null", tokens.get(0));
        } finally {
            // The server is stopped even when an assertion fails, so its port and thread don't
            // outlive the test.
            other.stop(0);
        }
    }

    @Test
    public void anAttachmentDownloadsAndOpensAndAVoicePlays() {
        Ui.signIn("student1", "student123");
        Activity work = open(HomeWorkStdSubmitActivity.class, new Intent().putExtra("HomeWorkId", "62001"));
        LinearLayout attachments = (LinearLayout) work.findViewById(R.id.attach_layout);
        // The two attachments are answers.txt (62101) and the voice reading.amr.
        AppRun.await(() -> attachments.getChildCount() == 2);
        attachments.getChildAt(0).performClick();
        // The download is asynchronous; the app starts a view activity only once it has finished.
        AppRun.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("62101-answers.txt"));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every player the app creates is collected, so the test can check whether it plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The voice's local path gets a 3000 ms duration so the shadow player can prepare it; this
        // must be registered before the tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.buildAudioPath() + "62102-reading.amr"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        attachments.getChildAt(1).performClick();
        AppRun.await(() -> !players.isEmpty() && players.get(0).isPlaying());
    }

    @Test
    public void theCloseButtonEndsTheHomeworkScreens() {
        // A teacher opens the first student's work.
        Activity works = works(Ui.account(StubData.TYPE_TEACHER, "Kong Ming", "101"), "62001", "101", false);
        ((ListView) works.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        Activity work = Ui.next(works);
        assertTrue(work.findViewById(R.id.header_close).isShown());
        work.findViewById(R.id.header_close).performClick();
        // The close button finishes both the work screen and the works list beneath it.
        assertTrue(work.isFinishing() && works.isFinishing());
    }

    // ---- exams ----

    @Test
    public void anExamsStudentsComeFromTheServerAndOneShowsTheAnswers() {
        // The other account has no answers yet, so exam 63001 first lists only Wang Xiaoming.
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Zeng Hui", "101");
        Activity exam = exam(other, "63001");
        ListView list = (ListView) exam.findViewById(R.id.listView);
        AppRun.await(() -> items(list, ExamStd.class).size() == 1);
        assertEquals("Wang Xiaoming", ChatRun.text(list.getAdapter().getView(1, null, list), R.id.tv_name));
        @SuppressWarnings("unchecked")
        Map<String, List<String>> answers = (Map<String, List<String>>) Ui.value(
                ((List<?>) Ui.value(Ui.stubField("HomeworkStub", "seed"), "exams")).get(0), "answers");
        answers.put(other.id, Arrays.asList("8", "cold"));
        try {
            ChatRun.pull(list);
            AppRun.await(() -> items(list, ExamStd.class).size() == 2);
        } finally {
            // The entry is removed again so the shared seed stays as it was; the list has already
            // loaded it.
            answers.remove(other.id);
        }
        // Position 1 is Wang Xiaoming's row, so the question screen shows that student's answers.
        list.performItemClick(null, 1, 1);
        Activity questions = Ui.next(exam);
        assertTrue(questions instanceof ExamQuestionView);
        ListView rows = (ListView) questions.findViewById(R.id.class_listview);
        AppRun.await(() -> rows.getAdapter() != null);
        // Each item holds the question, then a line with the chosen answer and a bracketed value.
        assertEquals(Arrays.asList("3 + 4 = ?\n7 (5)", "The opposite of hot?\nwarm (0)"),
                Arrays.asList(rows.getItemAtPosition(0), rows.getItemAtPosition(1)));
        questions.findViewById(R.id.header_close).performClick();
        // As for homework, close ends both exam screens.
        assertTrue(questions.isFinishing() && exam.isFinishing());
    }

    @Test
    public void anUnknownExamShowsNoDataAndNoNetworkItsWarning() {
        // The stub has no exam 69998, giving the no-data toast; then, with the network off, the
        // known exam 63001 gives the network error.
        exam(Ui.account(StubData.TYPE_STUDENT, "Shi Lei", "101"), "69998");
        assertEquals(Ui.text(R.string.no_data_msg), Ui.awaitToast());
        networkOff();
        open(ExamStdsView.class, new Intent().putExtra("ExamDTO", new ExamDTO("63001", "Unit 3 test")).putExtra("classId", "101"));
        assertEquals(Ui.text(R.string.ex_network_error), Ui.awaitToast());
    }

    // ---- the screens ----

    private static ListView appsTab(Activity main) {
        // The fragment and its view appear asynchronously after the tab click, so the test waits
        // for both before looking up the list.
        main.findViewById(R.id.view_main_tab_app).performClick();
        AppRun.await(() -> pageOf(main, PaClassFragment.class) != null && pageOf(main, PaClassFragment.class).getView() != null);
        return (ListView) pageOf(main, PaClassFragment.class).getView().findViewById(R.id.listview);
    }

    private static Fragment pageOf(Activity main, Class<?> type) {
        // Returns the first attached fragment of the type, or null while it has not been added,
        // which appsTab polls for.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private static GridView grid(ListView list) {
        // The app grid is the list's first adapter item after its header views.
        return (GridView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    /** The rows of that type, in the list's order. */
    private static <T> List<T> items(ListView list, Class<T> type) {
        // Keeps only rows of the given type, so header, grid and footer entries drop out and
        // indexes count real rows.
        List<T> items = new ArrayList<T>();
        for (int i = 0; i < list.getCount(); i++) {
            if (type.isInstance(list.getItemAtPosition(i))) {
                items.add(type.cast(list.getItemAtPosition(i)));
            }
        }
        return items;
    }

    /** HWStudentWorksActivity for the homework in the class, signed in as the account. */
    private static Activity works(StubData.Account me, String homeworkId, String classId, boolean fromNotification) {
        // Signing in first matters, because the screen reads the signed-in account when it loads.
        Ui.signIn(me.userName, "secret1");
        Activity works = open(HWStudentWorksActivity.class, new Intent().putExtra("HomeWorkId", homeworkId)
                .putExtra("classId", classId).putExtra("MsgNotification", fromNotification));
        ListView list = (ListView) works.findViewById(R.id.listView);
        // Returns once the first refresh has ended, whether it loaded rows or failed.
        AppRun.await(() -> !((RefreshListView) list).isRefreshing());
        return works;
    }

    private static Activity exam(StubData.Account me, String examId) {
        Ui.signIn(me.userName, "secret1");
        return open(ExamStdsView.class, new Intent().putExtra("ExamDTO", new ExamDTO(examId, "Unit 3 test"))
                .putExtra("classId", "101"));
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // setClass points the intent at the screen; setup() runs create, start and resume.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static List<String> names(List<HWStudentWorksDTO> rows) {
        List<String> names = new ArrayList<String>();
        for (HWStudentWorksDTO row : rows) {
            names.add(row.getName());
        }
        return names;
    }

    /** The text of student1's work with its picture (fetched), and its two attachments. */
    private static void assertShowsTheWork(Activity work) {
        TextView content = (TextView) work.findViewById(R.id.homework_content);
        // The text is filled in asynchronously, so the test waits for its known start.
        AppRun.await(() -> content.getText().toString().startsWith("My answers are in the file, and my drawing:"));
        ImageSpan[] pictures = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
        assertEquals(1, pictures.length);
        // The picture is fetched after the text is shown; the test waits until the span's drawable
        // reports width 16, the sign that the fetched picture is in place.
        AppRun.await(() -> pictures[0].getDrawable().getIntrinsicWidth() == 16);
        assertEquals("Attachments (2)", ((TextView) work.findViewById(R.id.annex_text)).getText().toString());
        LinearLayout attachments = (LinearLayout) work.findViewById(R.id.attach_layout);
        assertEquals(2, attachments.getChildCount());
        // The second attachment is the voice, whose label starts with its file name.
        assertTrue(((TextView) attachments.getChildAt(1)).getText().toString().startsWith("reading.amr"));
    }

    /** A scroll that stops with the last row on screen. */
    private static void scrollToEnd(ListView list) {
        ((AbsListView.OnScrollListener) list).onScroll(list, 0, list.getCount(), list.getCount());
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Lets the load started by the idle scroll run.
        AppRun.idle();
    }

    private static void networkOff() {
        // With no active network, the app's connectivity checks report it offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    // ---- the server's data (HomeworkStub keeps it to itself) ----

    private static String app(String id) {
        // The app's page address on the stub server, which the tests compare with the opened URL.
        return AppRun.server().getBaseUrl() + "services/lexin/webapp/" + id;
    }

    /** The account's work for homework 62001: that text and the file answers.txt. */
    @SuppressWarnings("unchecked")
    private static void handIn(String uid, String content) {
        try {
            // The stub's Work class is built through Gson from a map, so the test needs no
            // compile-time access to it; the time is now, and the only file is 62101.
            Object work = new Gson().fromJson(new Gson().toJsonTree(Map.of("time", System.currentTimeMillis(), "content", content,
                    "files", List.of("62101"))),
                    Class.forName("stubserver.HomeworkStub$Work"));
            // The work goes into the seed's first homework (62001), keyed by uid; putting again
            // replaces the account's earlier work.
            Object homework = ((List<?>) Ui.value(Ui.stubField("HomeworkStub", "seed"), "homework")).get(0);
            ((Map<String, Object>) Ui.value(homework, "works")).put(uid, work);
        } catch (ClassNotFoundException e) {
            // A missing stub class ends the test at once instead of letting it go on without the
            // seed change.
            throw new IllegalStateException(e);
        }
    }

    /** A new situation of the class app in the class, by teacher1. */
    @SuppressWarnings("unchecked")
    private static void situation(long id, String classId, String appId, String title) {
        try {
            // The title and ids are pasted into the JSON unescaped, so they must not hold quotes;
            // uid 10001 is the author, and the time is now.
            Object s = new Gson().fromJson("{\"id\": \"" + id + "\", \"classId\": \"" + classId + "\", \"uid\": \"10001\","
                    + " \"typeId\": \"" + appId + "\", \"title\": \"" + title + "\", \"words\": \"Do it by Friday\","
                    + " \"extras\": \"more\", \"time\": " + System.currentTimeMillis() + "}",
                    Class.forName("stubserver.HomeworkStub$Situation"));
            ((List<Object>) Ui.value(Ui.stubField("HomeworkStub", "seed"), "situations")).add(s);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Robolectric tests that sign stub accounts in, drive the home screen's tweet and notice lists,
 * and check both what the screens show and what the stub server keeps in memory. The server's data
 * is reached by reflection: stub() finds a route handler in the server's "moreRoutes" list by
 * simple class name, and field() and declared() read or write its private lists and their items.
 * Data a test relies on is put into the server before Ui.signIn, so that the first load already
 * sees it. page() waits for a child fragment of the home fragment, and tweets() and notices() then
 * wait for its list to hold at least one TweetItem. Failure cases point HttpUtils at deadHost()
 * and restore the saved host afterwards.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.JoinClassByCodeActivity;
import cn.com.belterix.clover.view.NoticeClassList;
import cn.com.belterix.clover.view.NoticeDetailView;
import cn.com.belterix.clover.view.ReportView;
import cn.com.belterix.clover.view.ShareView;
import cn.com.belterix.clover.view.TweetDetailView;
import cn.com.belterix.clover.view.TweetNoticeView;
import cn.com.belterix.clover.view.TweetView;
import cn.com.belterix.clover.view.ViewSoftInput;
import cn.com.belterix.clover.view.fragment.NoticeFragment;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cysano.foxutils.tool.HttpUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubData;

import static cn.com.belterix.clover.Ui.click;
import static cn.com.belterix.clover.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The home pages: the class's tweets (praise, comments, votes; forward, delete, report) and its notices (receipts, details, the sender's readers view). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void aClassMemberSeesTheClasssTweets() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Han Mei", "101");
        ListView list = tweets(Ui.signIn(me.userName, "secret1"));
        // The expected ids come straight from the stub's tweets filtered by class "101" in the
        // stub's own order, so the assertion checks both which TweetItem rows are shown and their
        // order.
        List<String> expected = new ArrayList<String>();
        for (Object t : stubList("TweetStub", "tweets")) {
            if ("101".equals(field(t, "classId"))) {
                expected.add((String) field(t, "id"));
            }
        }
        assertEquals(expected, ids(list));
        assertEquals("I planted a bean in a cup today. I will water it every morning.",
                ChatRun.text(row(list, "1003"), R.id.item_tweet_words));
    }

    @Test
    public void praisingATweetRaisesItsCount() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Lin Tao", "101");
        ListView list = tweets(Ui.signIn(me.userName, "secret1"));
        // field() returns the server's own list object, so the later reads see the change the
        // praise request makes.
        List<?> likers = (List<?>) field(tweet("1003"), "likers");
        int before = likers.size();
        row(list, "1003").findViewById(R.id.item_tweet_praise_lay).performClick();
        // The click's request runs asynchronously, so the test waits for the server to record the
        // id first and then for the row's text. The row is fetched again on each poll because the
        // list may rebind its views.
        AppRun.await(() -> likers.contains(me.id));
        assertEquals(before + 1, likers.size());
        AppRun.await(() -> String.valueOf(before + 1).equals(ChatRun.text(row(list, "1003"), R.id.item_tweet_praise)));
    }

    @Test
    public void aCommentIsStoredAndCounted() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Zhou Yu", "101");
        Activity main = Ui.signIn(me.userName, "secret1");
        ListView list = tweets(main);
        row(list, "1003").findViewById(R.id.item_tweet_comment_layout).performClick();
        Activity input = AppRun.follow(main);
        assertTrue(input instanceof ViewSoftInput);
        type(input, R.id.soft_input_text, "Mine has a leaf now!");
        click(input, R.id.soft_input_send);
        List<?> comments = (List<?>) field(tweet("1003"), "comments");
        // The new comment is expected at index 0 with this account's uid, so the wait ends only
        // when this comment is stored and not on an older one.
        AppRun.await(() -> !comments.isEmpty() && me.id.equals(field(comments.get(0), "uid")));
        assertEquals("Mine has a leaf now!", field(comments.get(0), "content"));
        AppRun.await(() -> String.valueOf(comments.size()).equals(ChatRun.text(row(list, "1003"), R.id.item_tweet_comment_count)));
    }

    @Test
    public void tappingATweetShowsItWithItsCommentsFromTheServer() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Wu Jie", "101");
        Activity main = Ui.signIn(me.userName, "secret1");
        // The tap goes to the card view inside the row, which is what opens the detail screen.
        row(tweets(main), "1001").findViewById(R.id.item_tweet_card).performClick();
        Activity detail = AppRun.follow(main);
        assertTrue(detail instanceof TweetDetailView);
        assertEquals(field(tweet("1001"), "words"), Ui.text(detail, R.id.item_tweet_words));
        ListView comments = (ListView) detail.findViewById(R.id.class_listview);
        // Position 0 does not hold the comment checked below, so the wait needs at least two rows
        // before position 1 can be compared with the item_tweet_content format.
        AppRun.await(() -> comments.getCount() > 1);
        assertEquals(Ui.text(R.string.item_tweet_content, "Wang Fang", "Thank you, Ms Li!"), comments.getItemAtPosition(1));
    }

    @Test
    public void aVoteRecordsTheChoice() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Qian Li", "101");
        ListView list = tweets(Ui.signIn(me.userName, "secret1"));
        View row = row(list, "1004");
        // byText searches the row's view tree for the option with that label. Selecting it must
        // come before the vote button is pressed.
        View garden = byText(row, "The botanic garden");
        garden.performClick();
        row.findViewById(R.id.item_tweet_vote_button).performClick();
        // ballots maps a voter id to the list of option ids that voter chose. The list expected
        // here holds exactly one option.
        Map<?, ?> ballots = (Map<?, ?>) field(field(tweet("1004"), "vote"), "ballots");
        AppRun.await(() -> ballots.containsKey(me.id));
        assertEquals(Arrays.asList("3"), ballots.get(me.id));
        // The total count is awaited until it is shown, and only then compared with the format
        // filled in with the number of voters.
        AppRun.await(() -> row(list, "1004").findViewById(R.id.item_tweet_vote_total_count).isShown());
        assertEquals(Ui.text(R.string.item_tweet_vote_total_count, ballots.size()),
                ChatRun.text(row(list, "1004"), R.id.item_tweet_vote_total_count));
    }

    @Test
    public void aParentSeesItsClasssNoticesAndSendsAReceipt() throws Exception {
        StubData.Account me = parent();
        ListView list = notices(Ui.signIn(me.userName, "secret1"));
        List<String> expected = new ArrayList<String>();
        for (Object n : stubList("TweetStub", "notices")) {
            if ("101".equals(field(n, "classId"))) {
                expected.add((String) field(n, "id"));
            }
        }
        assertEquals(expected, ids(list));
        // Notice 2002 is listed but shows no receipt button, while 2001 shows one labelled with
        // the send-receipt text.
        assertFalse(row(list, "2002").findViewById(R.id.recept_button).isShown());
        Object notice = notice("2001");
        View button = row(list, "2001").findViewById(R.id.recept_button);
        assertEquals(Ui.text(R.string.notice_send_receipt), ((TextView) button).getText().toString());
        HttpUtils http = AppContext.getInstance().getHttpUtils();
        String host = http.getHost();
        // With the dead host the receipt request cannot connect, so the toast must be
        // receipt_fail. ShadowToast.reset() first makes awaitToast see only this new toast.
        http.setHost(deadHost());
        ShadowToast.reset();
        button.performClick();
        assertEquals(Ui.text(R.string.receipt_fail), Ui.awaitToast());
        // The same button is tapped again after the host is restored, so a failed receipt must
        // leave it clickable.
        http.setHost(host);
        button.performClick();
        // Success is seen on both sides: the server's receipted list gains the id, and the row's
        // button turns disabled with the receipted text.
        AppRun.await(() -> ((List<?>) field(notice, "receipted")).contains(me.id));
        AppRun.await(() -> !row(list, "2001").findViewById(R.id.recept_button).isEnabled());
        assertEquals(Ui.text(R.string.notice_receipted), ChatRun.text(row(list, "2001"), R.id.recept_button));
    }

    @Test
    public void aFailedLoadMoreOfNoticesAsksForTheSamePageAgain() throws Exception {
        StubData.Account me = parent();
        List<String> mine = new ArrayList<String>();
        // Sixteen notices of this account, appended to the end of the stub list, give the list a
        // further page to fetch through the footer.
        for (int i = 0; i < 16; i++) {
            mine.add(notice(me, "Note " + i));
        }
        ListView list = notices(Ui.signIn(me.userName, "secret1"));
        HttpUtils http = AppContext.getInstance().getHttpUtils();
        String host = http.getHost();
        // The first footer tap fails against the dead host, and awaitToast only waits for its
        // toast. After the host is back, the second tap must fetch the same page again. If the
        // failed attempt had moved the page on, some of these ids would never arrive.
        http.setHost(deadHost());
        ShadowToast.reset();
        footer(list).performClick();
        Ui.awaitToast();
        http.setHost(host);
        footer(list).performClick();
        AppRun.await(() -> ids(list).containsAll(mine));
    }

    @Test
    public void aParentOfAClassWithNoNoticesSeesTheEmptyTipsWithoutTheLoadingHeader() {
        StubData.Account me = Ui.account(StubData.TYPE_PARENT, "Xia Yu", "701");
        me.apps = "classSquare";
        // notices() would wait for a non-empty list that never comes, so the fragment's view is
        // taken directly through page().
        View page = page(Ui.signIn(me.userName, "secret1"), NoticeFragment.class).getView();
        AppRun.await(() -> page.findViewById(R.id.view_load_fail).isShown());
        assertFalse(page.findViewById(R.id.pull_to_refresh_header_view).isShown());
    }

    @Test
    public void openingANoticeShowsIt() {
        StubData.Account me = parent();
        Activity main = Ui.signIn(me.userName, "secret1");
        ListView list = notices(main);
        int position = position(list, "2002");
        // position() counts adapter positions, header rows included, which is what
        // performItemClick expects.
        list.performItemClick(null, position, position);
        Activity detail = AppRun.follow(main);
        assertTrue(detail instanceof NoticeDetailView);
        Ui.awaitText(detail, R.id.item_tweet_words, "Sports day is on the 20th. Please wear sports clothes.");
        assertEquals("Sports day", Ui.text(detail, R.id.item_notice_title));
        // Opening the notice records the reader on the server. This is checked after the detail
        // text has loaded.
        assertTrue(((List<?>) field(notice("2002"), "readers")).contains(me.id));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSenderSeesItsNoticesClassesAndReaders() {
        StubData.Account reader = Ui.account(StubData.TYPE_PARENT, "Shi Lei", "101");
        StubData.Account receipter = Ui.account(StubData.TYPE_PARENT, "Dong Xue", "101");
        // Both new parents are added to readers and one of them to receipted before the sender
        // signs in, so the screens' counts include them.
        Object notice = notice("2001");
        ((List<String>) field(notice, "readers")).addAll(Arrays.asList(reader.id, receipter.id));
        ((List<String>) field(notice, "receipted")).add(receipter.id);
        Activity main = Ui.signIn("teacher1", "teach123");
        click(main, R.id.view_notice);
        ListView list = notices(main);
        int position = position(list, "2001");
        list.performItemClick(null, position, position);
        Activity detail = AppRun.follow(main);
        Ui.awaitText(detail, R.id.item_notice_title, "Parents' meeting");
        // read and members are counted over all server accounts of class "101" except the notice's
        // author. For example, 5 such members with 2 readers would give "2" on tv_readcount and 2
        // and 3 in the summary.
        int read = 0;
        int members = 0;
        for (StubData.Account a : AppRun.server().getData().getAccounts()) {
            if (a.classIds.contains("101") && !a.id.equals(field(notice, "uid"))) {
                members++;
                read += ((List<?>) field(notice, "readers")).contains(a.id) ? 1 : 0;
            }
        }
        assertEquals(String.valueOf(read), Ui.text(detail, R.id.tv_readcount));
        click(detail, R.id.tv_readcount);
        Activity classes = AppRun.follow(detail);
        assertTrue(classes instanceof NoticeClassList);
        // rows() puts the summary first, so the class list must be exactly that summary plus one
        // row for class "101".
        String summary = Ui.text(R.string.notice_readers_summary, read, members - read);
        assertEquals(Arrays.asList(summary, Ui.text(R.string.notice_class_row,
                AppRun.server().getData().findClass("101", false).name, read, members - read)), rows(classes));
        ((ListView) classes.findViewById(R.id.notice_rows)).performItemClick(null, 0, 0);
        Activity readers = AppRun.follow(classes);
        assertTrue(readers instanceof TweetNoticeView);
        List<String> rows = rows(readers);
        assertEquals(summary, rows.get(0));
        // One summary line plus one row per member, so 5 members give 6 rows.
        assertEquals(members + 1, rows.size());
        assertTrue(rows.contains(Ui.text(R.string.notice_reader_read, reader.name)));
        assertTrue(rows.contains(Ui.text(R.string.notice_reader_receipted, receipter.name)));
    }

    @Test
    public void theNoticesRadioTurnsToTheNoticesWhereTheirAuthorIsAskedForNoReceipt() {
        Activity main = Ui.signIn("teacher1", "teach123");
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The pager starts on the tweets page at index 0. The notice radio must turn it to index
        // 1.
        assertEquals(0, pager.getCurrentItem());
        click(main, R.id.view_notice);
        assertEquals(1, pager.getCurrentItem());
        ListView list = notices(main);
        // Notice 2001 asks for a receipt, yet for this account the row shows no receipt button.
        assertEquals(1, field(notice("2001"), "receipt"));
        assertFalse(row(list, "2001").findViewById(R.id.recept_button).isShown());
    }

    @Test
    public void aParentWithNoClassGetsTheNoClassMessageAndNoLinks() {
        // The account has a null class. noClassYet gives it a school, so the sign-in reaches Main
        // with an empty class.
        StubData.Account parent = Ui.account(StubData.TYPE_PARENT, "Ma Lan", null);
        noClassYet(parent);
        TweetView page = page(Ui.signIn(parent.userName, "secret1"), TweetView.class);
        View add = page.getView().findViewById(R.id.add_class);
        AppRun.await(add::isShown);
        assertEquals(Ui.text(R.string.child_no_classid), ChatRun.text(page.getView(), R.id.add_class));
        // For a parent the message is plain text: no click listener is set on it.
        assertFalse(add.hasOnClickListeners());
        assertFalse(page.getView().findViewById(R.id.create_class).isShown());
    }

    @Test
    public void aStudentWithNoClassGetsTheJoinLinkButNoCreateLink() {
        StubData.Account student = Ui.account(StubData.TYPE_STUDENT, "Ye Qing", null);
        noClassYet(student);
        Activity main = Ui.signIn(student.userName, "secret1");
        TweetView page = page(main, TweetView.class);
        View add = page.getView().findViewById(R.id.add_class);
        AppRun.await(add::isShown);
        // A student gets the warning on tv1, while add_class opens the join-by-code screen below.
        assertEquals(Ui.text(R.string.no_class_id_warning), ChatRun.text(page.getView(), R.id.tv1));
        assertFalse(page.getView().findViewById(R.id.create_class).isShown());
        add.performClick();
        assertTrue(AppRun.follow(main) instanceof JoinClassByCodeActivity);
    }

    @Test
    public void aForwardWithWordsTopsTheFeed() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Xu Fang", "101");
        Activity main = Ui.signIn(me.userName, "secret1");
        ListView list = tweets(main);
        // operate() long-presses the card and picks the republish entry from the dialog.
        operate(list, "1003", R.string.item_tweet_operation_republish_tweet);
        Activity share = AppRun.follow(main);
        assertTrue(share instanceof ShareView);
        type(share, R.id.share_words, "Mine grew too!");
        click(share, R.id.header_operate);
        AppRun.await(share::isFinishing);
        // The account is new, so the first stub tweet carrying its uid is the forward.
        Object forward = find(stubList("TweetStub", "tweets"), "uid", me.id);
        assertEquals(Arrays.asList("101", "1003", "Mine grew too!"),
                Arrays.asList(field(forward, "classId"), field(forward, "referId"), field(forward, "words")));
        // The wait ends only once the forward is the first TweetItem of the list.
        AppRun.await(() -> ids(list).indexOf(field(forward, "id")) == 0);
    }

    @Test
    public void deletingMyTweetRemovesIt() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Cao Min", "101");
        // publish() puts the tweet at index 0 of the stub list before sign-in, so it is already in
        // the first load.
        String id = publish(me, "My first post");
        Activity main = Ui.signIn(me.userName, "secret1");
        ListView list = tweets(main);
        operate(list, id, R.string.item_tweet_operation_delete);
        // a classmate's newer post comes with a refresh while the confirmation is open: mine is still the one deleted
        String newer = publish(Ui.account(StubData.TYPE_STUDENT, "Ren Jie", "101"), "Just in");
        page(main, TweetView.class).refreshTweetItems();
        AppRun.await(() -> ids(list).indexOf(newer) == 0);
        Ui.dialogButton(R.id.confirm_dialog_positive);
        AppRun.await(() -> !ids(list).contains(id));
        // find() returns null once the tweet has left the server's list.
        assertNull(find(stubList("TweetStub", "tweets"), "id", id));
        assertTrue(ids(list).contains(newer));
    }

    @Test
    public void aReportWithAReasonIsStored() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Peng Yu", "101");
        Activity main = Ui.signIn(me.userName, "secret1");
        operate(tweets(main), "1001", R.string.item_tweet_operation_accusation);
        Activity report = AppRun.follow(main);
        assertTrue(report instanceof ReportView);
        click(report, R.id.report_reason_spam);
        type(report, R.id.report_detail, "It sells toys");
        click(report, R.id.header_operate);
        AppRun.await(report::isFinishing);
        // The report is stored in ScreenStub's reports. Its reason joins the spam label and the
        // typed detail with ": ".
        Object r = find(stubList("ScreenStub", "reports"), "reporter", me.id);
        assertEquals(Arrays.asList("1001", "10001", "essay", Ui.text(R.string.report_reason_spam) + ": It sells toys"),
                Arrays.asList(field(r, "tweetId"), field(r, "targetUid"), field(r, "type"), field(r, "reason")));
    }

    // ---- the screens ----

    /** A new parent of class 101 that has the notice page alone (the app "classSquare"). */
    private static StubData.Account parent() {
        StubData.Account a = Ui.account(StubData.TYPE_PARENT, "Guo Hong", "101");
        a.apps = "classSquare";
        return a;
    }

    /** A school but no class: the sign-in goes to Main. */
    static void noClassYet(StubData.Account a) {
        // status is set after joining school "1", and the account keeps a null class id.
        AppRun.server().getData().joinSchool(a, AppRun.server().getData().findSchool("1"));
        a.status = 1;
    }

    static <T extends Fragment> T page(Activity main, Class<T> type) {
        // A fragment found before its view exists has a null getView(), so the wait needs both.
        // The lookup is a fresh scan each time it is called.
        AppRun.await(() -> pageOrNull(main, type) != null && pageOrNull(main, type).getView() != null);
        return pageOrNull(main, type);
    }

    private static <T extends Fragment> T pageOrNull(Activity main, Class<T> type) {
        // The tweet and notice pages are child fragments of the fragment at view_main_home, and
        // the first one of the requested type is returned.
        Fragment home = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.view_main_home);
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The tweet page's list once its tweets have come. */
    static ListView tweets(Activity main) {
        // Both list helpers look up view_tweets_listview inside their own page's view.
        return loaded((ListView) page(main, TweetView.class).getView().findViewById(R.id.view_tweets_listview));
    }

    static ListView notices(Activity main) {
        return loaded((ListView) page(main, NoticeFragment.class).getView().findViewById(R.id.view_tweets_listview));
    }

    private static ListView loaded(ListView list) {
        // Only TweetItem rows count, so header or footer rows alone do not end the wait.
        AppRun.await(() -> !ids(list).isEmpty());
        return list;
    }

    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<String>();
        // Rows that are not TweetItems, such as headers or the load-more footer, are skipped. The
        // order stays the adapter's order.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof TweetItem) {
                ids.add(((TweetItem) list.getItemAtPosition(i)).getId());
            }
        }
        return ids;
    }

    static int position(ListView list, String id) {
        // The position returned includes any rows before it that are not TweetItems, as
        // setSelection and performItemClick need. An id that is not listed fails with
        // AssertionError.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof TweetItem && id.equals(((TweetItem) item).getId())) {
                return i;
            }
        }
        throw new AssertionError("no row for " + id);
    }

    /** The row of a tweet or notice as the list shows it, scrolled to. */
    static View row(ListView list, String id) {
        int position = position(list, id);
        // A child's index is its position minus the first visible position, so position 7 with
        // first visible 5 is child 2. The wait covers the layout pass that follows setSelection.
        list.setSelection(position);
        AppRun.await(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The list's load-more row (a tap loads the next page). */
    private static View footer(ListView list) {
        // The footer view is built fresh by the adapter for its last position with no view to
        // reuse. A tap works through the listener the adapter puts on that view.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** An address where no server listens. */
    static String deadHost() throws Exception {
        // Port 0 makes the system pick a free port. Once the socket is closed, nothing listens
        // there and connections to it are refused.
        ServerSocket free = new ServerSocket(0);
        free.close();
        return "http://127.0.0.1:" + free.getLocalPort() + "/";
    }

    /** The summary line and the rows of NoticeClassList or TweetNoticeView, once loaded. */
    private static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.notice_rows);
        AppRun.await(() -> list.getAdapter() != null);
        // The summary text comes first, followed by every list item cast to String.
        List<String> rows = new ArrayList<String>(Arrays.asList(Ui.text(screen, R.id.notice_summary)));
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** Long-presses a tweet's card and picks the operation of that title in the dialog that opens. */
    private static void operate(ListView list, String id, int title) {
        row(list, id).findViewById(R.id.item_tweet_card).performLongClick();
        // idle() lets the dialog open before getLatestDialog() reads it. Entries are matched by
        // TagItem title against the resource text, and AssertionError is thrown when none matches.
        AppRun.idle();
        ListView ops = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_listview);
        for (int i = 0; i < ops.getAdapter().getCount(); i++) {
            if (Ui.text(title).equals(((TagItem) ops.getAdapter().getItem(i)).getTitle())) {
                ops.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + Ui.text(title));
    }

    private static View byText(View view, String text) {
        // The search is depth-first in child order, and the first view whose text equals the label
        // wins. It returns null when none is found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the server's data (TweetStub keeps its tweets and notices to itself) ----

    static Object tweet(String id) {
        // tweet() and notice() throw AssertionError instead of returning null when the id is not
        // on the server.
        return byId(stubList("TweetStub", "tweets"), id);
    }

    private static Object notice(String id) {
        return byId(stubList("TweetStub", "notices"), id);
    }

    private static Object byId(List<?> list, String id) {
        Object o = find(list, "id", id);
        if (o == null) {
            throw new AssertionError("no " + id + " on the server");
        }
        return o;
    }

    private static Object find(List<?> list, String name, String value) {
        for (Object o : list) {
            // value.equals() is used, so a null field never matches. The first match in list order
            // is returned, or null.
            if (value.equals(field(o, name))) {
                return o;
            }
        }
        return null;
    }

    /** A new tweet of the account's in its class, put in TweetStub's list (the app has no publish screen). */
    static String publish(StubData.Account owner, String words) throws Exception {
        // Index 0 puts the tweet at the front of the stub list, with time and updated both set to
        // now.
        return add("Tweet", "tweets", 0, new Object[][] {{"classId", owner.classId}, {"uid", owner.id},
                {"words", words}, {"time", System.currentTimeMillis()}, {"updated", System.currentTimeMillis()}});
    }

    /** A notice of the account's own in TweetStub's list, the oldest, that it alone sees (its class "0"). */
    static String notice(StubData.Account owner, String title) throws Exception {
        // Index -1 appends the notice, with a fixed time and class "0".
        return add("Notice", "notices", -1, new Object[][] {{"classId", "0"}, {"uid", owner.id},
                {"title", title}, {"words", title + "."}, {"time", 1600000000000L}});
    }

    /** A new TweetStub item of that type with the next id and those fields, at that place of its list (-1: the end). */
    @SuppressWarnings("unchecked")
    private static String add(String type, String list, int at, Object[][] fields) throws Exception {
        Object stub = stub("TweetStub");
        Constructor<?> make = Class.forName("stubserver.TweetStub$" + type).getDeclaredConstructor();
        make.setAccessible(true);
        Object item = make.newInstance();
        // lastId is raised and written back before the item gets its id, so successive adds get
        // consecutive ids: lastId 40 gives "41", then "42".
        long id = (Long) field(stub, "lastId") + 1;
        declared(stub, "lastId").set(stub, id);
        declared(item, "id").set(item, String.valueOf(id));
        for (Object[] v : fields) {
            // Field.set unboxes the Long values for primitive fields. A value of an incompatible
            // type throws IllegalArgumentException.
            declared(item, (String) v[0]).set(item, v[1]);
        }
        List<Object> items = (List<Object>) stubList("TweetStub", list);
        // A negative place becomes the list's size, which appends the item.
        items.add(at < 0 ? items.size() : at, item);
        return String.valueOf(id);
    }

    /** The server's route handler of that class (TweetStub, ScreenStub, ...). */
    private static Object stub(String simpleName) {
        // The route handlers are matched by simple class name, and IllegalStateException is thrown
        // when none matches.
        for (Object routes : (List<?>) field(AppRun.server(), "moreRoutes")) {
            if (routes.getClass().getSimpleName().equals(simpleName)) {
                return routes;
            }
        }
        throw new IllegalStateException("no " + simpleName);
    }

    private static List<?> stubList(String stub, String name) {
        return (List<?>) field(stub(stub), name);
    }

    private static Object field(Object o, String name) {
        try {
            // Reflective failures, a missing field included, are wrapped in IllegalStateException,
            // so callers need not declare them.
            return declared(o, name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field declared(Object o, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        // setAccessible lets private fields be read and written.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

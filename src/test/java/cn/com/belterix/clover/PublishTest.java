/*
 * Tests Main's plus menu and the PublishView screen it opens. menu clicks the plus icon's parent,
 * waits for the path_menus popup and reads each label by building that grid position's view. open
 * then clicks the icon of the named item and expects PublishView. itemsOf replaces the host in
 * AppContext with a Contact parsed from JSON, so the menu is worked out for another type and apps
 * string without signing in again. Posting is asynchronous, so results are awaited in AppContext's
 * feed and notice lists or read from stub classes through Ui.stubField.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.PublishView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.entity.Contact;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubData;

import static cn.com.belterix.clover.Ui.click;
import static cn.com.belterix.clover.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main's plus menu (PathMenu, PathMenuWindow) and what its actions publish (PublishView) to the server. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    @Test
    public void thePlusOpensTheMenuOfTheRoleAndATapOutsideClosesIt() {
        Activity main = Ui.signIn("teacher1", "teach123");
        // Opening the menu here leaves its popup up for the next step.
        assertEquals(Arrays.asList("Class notice", "School notice", "Essay", "Mood"), menu(main));
        // Tapping the area around the menu closes it; the looper then moves on a second so the
        // delayed close finishes before the check.
        Ui.popup(R.id.view_main_path_menu_rect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, Ui.popup(R.id.path_menus));
    }

    @Test
    public void theMenusItemsFollowTheRoleAndTheApps() {
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_TEACHER, "Bai Yun", "102").userName, "secret1");
        // The same type gives all five items with an empty apps string, but only Notice when those
        // four app names are listed.
        assertEquals(Arrays.asList("Notice"), itemsOf(main, 4, "zuoye,weike,homeSquare,classSquare"));
        assertEquals(Arrays.asList("Notice", "Essay", "Homework", "Micro lesson", "Mood"), itemsOf(main, 4, ""));
        assertEquals(Arrays.asList("School notice", "Essay", "Mood"), itemsOf(main, 3, "classSquare,homeSquare"));
        assertEquals(Arrays.asList("Words", "Take a photo", "From the album", "Mood"), itemsOf(main, 5, "homeSquare"));
        // Type 6 gets an empty menu even though the popup still opens.
        assertEquals(Collections.emptyList(), itemsOf(main, 6, "homeSquare,classSquare"));
    }

    @Test
    public void withoutAClassAStudentsPlusRefuses() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Ye Fan", null);
        HomeTest.noClassYet(me);
        Activity main = Ui.signIn(me.userName, "secret1");
        // plus runs the click and idles, so the refusal toast and the missing popup can be checked
        // at once.
        plus(main);
        assertEquals(Ui.text(R.string.publish_essay_refused), Ui.awaitToast());
        assertEquals(null, Ui.popup(R.id.path_menus));
    }

    @Test
    public void wordsArePostedAndTopTheClassFeed() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Ma Li", "201");
        Activity main = Ui.signIn(me.userName, "secret1");
        Activity publish = open(main, "Words");
        click(publish, R.id.header_operate);
        // An empty post is refused before anything is sent.
        assertEquals(Ui.text(R.string.soft_input_empty), Ui.awaitToast());
        type(publish, R.id.publish_words, "Our class won the relay!");
        click(publish, R.id.header_operate);
        // The screen closes at once on a valid post, before the server answers.
        assertTrue(publish.isFinishing());
        List<TweetItem> feed = AppContext.getInstance().getTweetItems();
        // feed is AppContext's live list, so the wait sees the new post arrive at its head.
        AppRun.await(() -> !feed.isEmpty() && "Our class won the relay!".equals(feed.get(0).getWords()));
        assertEquals(me.id, feed.get(0).getUid());
        // The send bar hides after success, and its tips text is set to send_tweet_msg.
        AppRun.await(() -> main.findViewById(R.id.view_send_continer).getVisibility() == View.GONE);
        assertEquals(Ui.text(R.string.send_tweet_msg), Ui.text(main, R.id.view_send_tips));
    }

    @Test
    public void aPictureTakenOrPickedIsPosted() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_PARENT, "Xu Ping", "201");
        Activity main = Ui.signIn(me.userName, "secret1");
        for (String item : new String[] {"Take a photo", "From the album"}) {
            Activity publish = open(main, item);
            Intent asked = shadowOf(publish).getNextStartedActivityForResult().intent;
            File picture = new File(publish.getCacheDir(), "garden.png");
            // The camera request names a file in EXTRA_OUTPUT for the picture; the album request
            // has none, so its picture goes back as the result's data Uri instead.
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            FileOutputStream out = new FileOutputStream(output != null ? new File(output.getPath()) : picture);
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Ui.returnResult(publish, asked, Activity.RESULT_OK, output != null ? null : new Intent().setData(Uri.fromFile(picture)));
            assertTrue(publish.findViewById(R.id.publish_picture).isShown());
            List<TweetItem> feed = AppContext.getInstance().getTweetItems();
            // Remembers the current top id, or "" for an empty feed, so the wait can detect a new
            // item at the head.
            String top = feed.isEmpty() ? "" : feed.get(0).getId();
            click(publish, R.id.header_operate);
            AppRun.await(() -> !feed.isEmpty() && !top.equals(feed.get(0).getId()));
            // The stub keeps uploaded pictures keyed by post id, so the new post must appear
            // there.
            assertTrue(((Map<?, ?>) Ui.stubField("SpaceStub", "pictures")).containsKey(feed.get(0).getId()));
        }
    }

    @Test
    public void aClassNoticeReachesTheNoticeList() {
        StubData.Account me = Ui.account(StubData.TYPE_TEACHER, "He Qing", "102");
        Activity main = Ui.signIn(me.userName, "secret1");
        Activity publish = open(main, "Notice");
        type(publish, R.id.publish_title, "Sports day");
        type(publish, R.id.publish_words, "Sports day is on Friday; bring water.");
        click(publish, R.id.header_operate);
        List<?> notices = (List<?>) Ui.stubField("TweetStub", "notices");
        // The stub's newest notice sits at index 0 and must belong to this teacher.
        AppRun.await(() -> me.id.equals(Ui.value(notices.get(0), "uid")));
        assertEquals("102", Ui.value(notices.get(0), "classId"));
        // The app's own notice list must also show the new title first.
        AppRun.await(() -> AppContext.getInstance().getNoticeItems() != null && !AppContext.getInstance().getNoticeItems().isEmpty()
                && "Sports day".equals(AppContext.getInstance().getNoticeItems().get(0).getTitle()));
    }

    @Test
    public void aNoticeWithNoTitleShowsNoneOnItsRow() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_TEACHER, "Cui Lan", "102");
        // Seeds one earlier notice before the list is opened.
        HomeTest.notice(me, "Trip to the zoo");
        Activity main = Ui.signIn(me.userName, "secret1");
        click(main, R.id.view_notice);
        ListView list = HomeTest.notices(main);
        Activity publish = open(main, "Notice");
        type(publish, R.id.publish_words, "No school on Monday.");
        click(publish, R.id.header_operate);
        // The untitled notice is expected at position 1 of the open list.
        AppRun.await(() -> "No school on Monday.".equals(((TweetItem) list.getItemAtPosition(1)).getWords()));
        View row = HomeTest.row(list, ((TweetItem) list.getItemAtPosition(1)).getId());
        assertFalse(row.findViewById(R.id.item_tweet_function).isShown());
    }

    @Test
    public void homeworkAndAMicroLessonReachTheServer() {
        StubData.Account me = Ui.account(StubData.TYPE_TEACHER, "Lu Yan", "102");
        Activity main = Ui.signIn(me.userName, "secret1");
        // Each pair holds a menu label and the stub field that keeps that kind of post.
        for (String[] kind : new String[][] {{"Homework", "homework"}, {"Micro lesson", "weike"}}) {
            Activity publish = open(main, kind[0]);
            type(publish, R.id.publish_title, kind[0] + " for Monday");
            type(publish, R.id.publish_words, "Read pages 10 to 12.");
            click(publish, R.id.header_operate);
            List<?> kept = (List<?>) Ui.stubField("SpaceStub", kind[1]);
            AppRun.await(() -> !kept.isEmpty() && me.id.equals(((Map<?, ?>) kept.get(0)).get("uid")));
            assertEquals(kind[0] + " for Monday", ((Map<?, ?>) kept.get(0)).get("title"));
        }
    }

    @Test
    public void aFailedPostShowsOnTheSendBarAndIsSentAgain() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Fu Xin", "201");
        Activity main = Ui.signIn(me.userName, "secret1");
        // Clearing the class list on the stub after sign-in makes the server refuse the next post.
        me.classIds.clear();
        Activity publish = open(main, "Words");
        type(publish, R.id.publish_words, "Is anyone there?");
        click(publish, R.id.header_operate);
        Ui.awaitText(main, R.id.view_send_tips, Ui.text(R.string.send_tweet_failed));
        assertTrue(main.findViewById(R.id.view_send_continer).isShown());
        // Rejoins class 201 so that sending again can succeed.
        AppRun.server().getData().joinClass(me, AppRun.server().getData().findClass("201", false));
        publish = open(main, "Words");
        // The failed words are kept and typed into the new publish screen.
        assertEquals("Is anyone there?", Ui.text(publish, R.id.publish_words));
        click(publish, R.id.header_operate);
        List<TweetItem> feed = AppContext.getInstance().getTweetItems();
        AppRun.await(() -> !feed.isEmpty() && "Is anyone there?".equals(feed.get(0).getWords()));
        AppRun.await(() -> !main.findViewById(R.id.view_send_continer).isShown());
    }

    private static Activity open(Activity main, String item) {
        List<String> items = menu(main);
        GridView grid = (GridView) Ui.popup(R.id.path_menus);
        // Builds a fresh view for the item's position and clicks its icon; a missing label gives
        // indexOf -1.
        grid.getAdapter().getView(items.indexOf(item), null, grid).findViewById(R.id.item_path_menu_icon).performClick();
        Activity publish = Ui.next(main);
        assertTrue(publish instanceof PublishView);
        return publish;
    }

    private static List<String> itemsOf(Activity main, int type, String apps) {
        // Gson reads this JSON with its single quotes and unquoted keys, because fromJson parses
        // leniently.
        Contact contact = new Gson().fromJson("{id:'1',type:" + type + ",apps:'" + apps + "'}", Contact.class);
        AppContext.getInstance().setHost(new ContactItem(contact));
        List<String> items = menu(main);
        // Closes the popup so the next call opens a new menu.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        return items;
    }

    private static void plus(Activity main) {
        ((View) main.findViewById(R.id.view_main_menu_plus).getParent()).performClick();
        // Runs the main-thread work the click posted, such as the popup or the refusal toast.
        AppRun.idle();
    }

    /** Opens the menu with the plus and reads its items. */
    private static List<String> menu(Activity main) {
        plus(main);
        AppRun.await(() -> Ui.popup(R.id.path_menus) != null);
        GridView grid = (GridView) Ui.popup(R.id.path_menus);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            items.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_path_menu_text)).getText().toString());
        }
        return items;
    }
}

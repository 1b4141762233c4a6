/*
 * Tests for the media of tweets and notices, the tweet page's ads and live updates, the
 * related-to-me list, user cards and the course picker, all run against the stub server. They
 * reuse HomeTest's helpers to find the feed, its rows and positions. Pictures are checked by the
 * colour of their decoded bitmap, and downloads by comparing bytes with the stub's files. Live
 * changes arrive either through the XMPP chat service or by posting messages straight to
 * MsgObservable: what 1 carries an ad list and what 2 a comment's JSON.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.entity.Advertisement;
import cn.com.belterix.clover.entity.ClassCourse;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.LoginObservable;
import cn.com.belterix.clover.view.ActivenessMainView;
import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover.view.GalleryView;
import cn.com.belterix.clover.view.SelectCourseView;
import cn.com.belterix.clover.view.TweetView;
import cn.com.belterix.clover.view.WebViewActivity;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures, voice, attachments and links of tweets and notices; the tweet page's ads and live changes; related to me; user cards; the course picker. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Test
    public void aTweetsPictureOpensTheGalleryWhichSwipesToTheNext() {
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Fu Lin", "101").userName, "secret1");
        // Tweet 1003 carries pictures; tapping the first one opens the gallery.
        View row = HomeTest.row(HomeTest.tweets(main), "1003");
        ((ViewGroup) row.findViewById(R.id.item_tweet_pictures)).getChildAt(0).performClick();
        Activity gallery = AppRun.follow(main);
        assertTrue(gallery instanceof GalleryView);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.view_picture_viewer_pager);
        // Swiping to page 2 of 2 must show the second seed picture, which is blue.
        pager.setCurrentItem(1);
        Ui.awaitText(gallery, R.id.view_picture_index_tip, "2/2");
        AppRun.await(() -> color(pager.getChildAt(1).findViewById(R.id.picture_view)) == BLUE);
    }

    @Test
    public void aTweetsVoicePlaysFromTheServerAndASecondTapPausesIt() {
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Bai Xue", "101").userName, "secret1");
        ListView list = HomeTest.tweets(main);
        TweetItem item = (TweetItem) list.getItemAtPosition(HomeTest.position(list, "1001"));
        // The voice URL (server file 3003) is registered with a 3000 ms duration before the tap,
        // so the shadow player can prepare the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppRun.server().getBaseUrl() + "services/lexin/file/3003"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        View play = HomeTest.row(list, "1001").findViewById(R.id.item_tweet_voice_play);
        play.performClick();
        // The play state is kept on the TweetItem; a second tap on the same control pauses the
        // same player.
        AppRun.await(() -> item.getVoiceState() == MediaState.PLAYING);
        assertTrue(AppContext.getInstance().getOpenMediaPlayer().isPlaying());
        play.performClick();
        AppRun.await(() -> item.getVoiceState() == MediaState.PAUSED);
        assertFalse(AppContext.getInstance().getOpenMediaPlayer().isPlaying());
    }

    @Test
    public void aTweetsAttachmentDownloadsAndOpensAndItsLinkOpensItsPage() throws Exception {
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Kong Ming", "101").userName, "secret1");
        ListView list = HomeTest.tweets(main);
        ((ViewGroup) HomeTest.row(list, "1001").findViewById(R.id.item_tweet_attachments)).getChildAt(0).performClick();
        // Tweet 1001's attachment is a file saved as reading-plan.txt, with the bytes of server
        // file 3004.txt.
        assertOpened("reading-plan.txt", "3004.txt");
        ((ViewGroup) HomeTest.row(list, "1003").findViewById(R.id.item_tweet_attachments)).getChildAt(0).performClick();
        Activity page = Ui.next(main);
        assertTrue(page instanceof WebViewActivity);
        assertEquals("https://example.org/beans", page.getIntent().getStringExtra("key_url"));
    }

    @Test
    public void aNoticesPictureAndAttachmentOpen() throws Exception {
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Tang Yi", "101").userName, "secret1");
        // Switches main to the notices tab before looking up notice 2001.
        Ui.click(main, R.id.view_notice);
        ListView list = HomeTest.notices(main);
        int position = HomeTest.position(list, "2001");
        list.performItemClick(null, position, position);
        Activity detail = AppRun.follow(main);
        Ui.awaitText(detail, R.id.item_notice_title, "Parents' meeting");
        ((ViewGroup) detail.findViewById(R.id.item_tweet_pictures)).getChildAt(0).performClick();
        Activity gallery = Ui.next(detail);
        assertTrue(gallery instanceof GalleryView);
        AppRun.await(() -> color(gallery.findViewById(R.id.picture_view)) == BLUE);
        ((ViewGroup) detail.findViewById(R.id.item_tweet_attachments)).getChildAt(0).performClick();
        assertOpened("reading-plan.txt", "3004.txt");
        // Once the download has finished, the download box is hidden.
        assertFalse(detail.findViewById(R.id.download_box).isShown());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theTweetPagesAdsOpenTheActivenessRankingWhereACheerIsStoredAndTheirPage() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Yan Hui", "101");
        Activity main = Ui.signIn(me.userName, "secret1");
        ViewPager ads = (ViewPager) HomeTest.tweets(main).findViewById(R.id.ad_picture);
        // Both ad pages must have loaded a bitmap, a nonzero colour; their order isn't fixed, so
        // the green one is taken as the ranking ad.
        AppRun.await(() -> ads.getChildCount() == 2 && color(ads.getChildAt(0)) != 0 && color(ads.getChildAt(1)) != 0);
        View rank = ads.getChildAt(color(ads.getChildAt(0)) == GREEN ? 0 : 1);
        rank.performClick();
        Activity activeness = AppRun.follow(main);
        assertTrue(activeness instanceof ActivenessMainView);
        ListView ranking = (ListView) activeness.findViewById(R.id.activeness_rank);
        AppRun.await(() -> ranking.getCount() == 3);
        String first = AppRun.server().getData().findClass("101", false).name;
        // The ranking's first row is expected to be class 101.
        assertEquals(first, ChatRun.text(ranking.getAdapter().getView(0, null, ranking), R.id.class_name_tv));
        ListView mine = (ListView) activeness.findViewById(R.id.activeness_classes);
        AppRun.await(() -> mine.getCount() == 1);
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.activeness_cheer_bt).performClick();
        // The stub keeps cheers per class id; the newest entry must carry this account's uid.
        List<?> cheers = ((Map<String, List<?>>) Ui.stubField("ScreenStub", "cheers")).get("101");
        AppRun.await(() -> me.id.equals(Ui.value(cheers.get(cheers.size() - 1), "uid")));
        // The other ad opens its page in FleafWebView.
        ads.getChildAt(rank == ads.getChildAt(0) ? 1 : 0).performClick();
        Activity page = Ui.next(main);
        assertTrue(page instanceof FleafWebView);
        assertEquals("https://example.org/reading-week", page.getIntent().getStringExtra("key_url"));
    }

    @Test
    public void othersPraiseCommentsAndDeletionsShowOnTheOpenTweetPage() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Lu Yao", "101");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Gu Ran", "101");
        String gone = HomeTest.publish(other, "Soon gone");
        ListView list = HomeTest.tweets(Ui.signIn(me.userName, "secret1"));
        // The chat service is started and signed in, so the server's pushes reach the open tweet
        // page.
        Robolectric.buildService(XmppChatService.class).create().startCommand(0, 1);
        AppRun.await(() -> LoginObservable.getInstance().getCurStatus() == LoginObservable.LoginStatus.SUCCESS);
        TweetItem item = (TweetItem) list.getItemAtPosition(HomeTest.position(list, "1001"));
        // The praise count is read before the other account acts, so the check doesn't depend on
        // the seed's value.
        int praise = item.getPraiseCount();
        ChatRun.post(other, "services/lexin/tweet/1001/praise");
        ChatRun.post(other, "services/lexin/tweet/1001/comment?content=Mine+too%21");
        ChatRun.post(other, "services/lexin/tweet/" + gone + "/delete");
        // A count of 2 after one new comment means tweet 1001 already held one comment.
        AppRun.await(() -> item.getPraiseCount() == praise + 1 && item.getCommentsCount() == 2);
        AppRun.idle();
        View row = HomeTest.row(list, "1001");
        assertEquals(String.valueOf(praise + 1), ChatRun.text(row, R.id.item_tweet_praise));
        assertEquals("Gu Ran: Mine too!", ((TextView) ((ViewGroup) row.findViewById(R.id.comment_panel)).getChildAt(0)).getText().toString());
        AppRun.await(() -> !HomeTest.ids(list).contains(gone));
        // the same comment told again (as when the message comes after a refresh brought the comment): the row
        // draws the two comments it holds
        toldOfComment((String) Ui.value(((List<?>) Ui.value(HomeTest.tweet("1001"), "comments")).get(0), "id"), "1001", other);
        assertEquals(2, ((ViewGroup) HomeTest.row(list, "1001").findViewById(R.id.comment_panel)).getChildCount());
    }

    @Test
    public void aCommentToldBeforeTheFeedHasComeLeavesTheTweetPageWorking() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Yu Fei", "102");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Bai Lu", "102");
        TweetView page = HomeTest.page(Ui.signIn(me.userName, "secret1"), TweetView.class);
        // The page's first load has ended once the pull header is hidden.
        AppRun.await(() -> !page.getView().findViewById(R.id.pull_to_refresh_header_view).isShown());
        String id = HomeTest.publish(other, "Our first post");
        // The comment is for a tweet not yet in the feed; the refresh after it must still bring
        // the tweet.
        toldOfComment("c1", id, other);
        page.refreshTweetItems();
        ListView list = (ListView) page.getView().findViewById(R.id.view_tweets_listview);
        AppRun.await(() -> HomeTest.ids(list).contains(id));
    }

    @Test
    public void adsHandedAgainGetADotEachAndTurnEvenAfterTheAdsWereClosed() {
        ListView list = HomeTest.tweets(Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Luo Qi", "101").userName, "secret1"));
        ViewPager pager = (ViewPager) list.findViewById(R.id.ad_picture);
        ViewGroup dots = (ViewGroup) list.findViewById(R.id.view_introduce_ll);
        AppRun.await(() -> pager.getChildCount() == 2);
        // Three ads, 3001 appearing twice; each still gets its own dot, three in all.
        List<Advertisement> three = new Gson().fromJson("[{\"resourceModuleId\": 3001}, {\"resourceModuleId\": 3002}, "
                + "{\"resourceModuleId\": 3001}]", new TypeToken<List<Advertisement>>() {}.getType());
        MsgObservable.getInstance().notifyMsgObservers(android.os.Message.obtain(null, 1, three));
        assertEquals(3, ((RadioGroup) dots.getChildAt(0)).getChildCount());
        list.findViewById(R.id.right_ad_close).performClick();
        // After the ads are closed, ads handed again must still turn the pager, as the change of
        // current item shows.
        MsgObservable.getInstance().notifyMsgObservers(android.os.Message.obtain(null, 1, three));
        int shown = pager.getCurrentItem();
        AppRun.await(() -> pager.getCurrentItem() != shown);
    }

    @Test
    public void relatedToMeListsAnothersPraiseAndCommentOfMyTweet() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "He Ping", "101");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Jin Bo", "101");
        String id = HomeTest.publish(me, "Our kite flew!");
        ChatRun.post(other, "services/lexin/tweet/" + id + "/praise");
        ChatRun.post(other, "services/lexin/tweet/" + id + "/comment?content=So+high%21");
        Activity main = Ui.signIn(me.userName, "secret1");
        HomeTest.tweets(main).findViewById(R.id.linear_relate).performClick();
        Activity related = AppRun.follow(main);
        ListView rows = (ListView) related.findViewById(R.id.class_listview);
        AppRun.await(() -> rows.getCount() == 2);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            titles.add(ChatRun.text(rows.getAdapter().getView(i, null, rows), R.id.profile_item_title));
        }
        // The related list shows the comment first, then the praise.
        assertEquals(Arrays.asList(Ui.text(R.string.related_me_comment, "Jin Bo"), Ui.text(R.string.related_me_praise, "Jin Bo")),
                titles);
    }

    @Test
    public void aUsersCardWordsItsRoleAsTheRoleListDoes() {
        Activity main = Ui.signIn(Ui.account(StubData.TYPE_STUDENT, "Ding Yu", "101").userName, "secret1");
        // Tapping the author's photo on tweet 1001 opens Li Hua's card, whose role must match the
        // teacher wording.
        HomeTest.row(HomeTest.tweets(main), "1001").findViewById(R.id.item_tweet_photo).performClick();
        Activity card = AppRun.follow(main);
        Ui.awaitText(card, R.id.signature_name, "Li Hua");
        assertEquals(Ui.text(R.string.profile_role_teacher), Ui.text(card, R.id.signature_role));
    }

    @Test
    public void theCoursePickerPagesTheServersCoursesAndReturnsThePickedOne() {
        Ui.signIn("teacher1", "teach123");
        Activity picker = Robolectric.buildActivity(SelectCourseView.class, new Intent()).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.listView);
        // The server's first page gives 16 courses; the list's last view is the control that loads
        // more, bringing the count to 17.
        AppRun.await(() -> courses(list) == 16);
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        AppRun.await(() -> courses(list) == 17);
        // The second course, after the headers, is Maths; picking it finishes with RESULT_OK and
        // the course in the "course" extra.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Maths", ((ClassCourse) shadowOf(picker).getResultIntent().getSerializableExtra("course")).getName());
    }

    @Test
    public void theCoursePickerOffersARetryWhenTheServerFails() throws Exception {
        Ui.signIn("teacher1", "teach123");
        HttpUtils http = AppContext.getInstance().getHttpUtils();
        String host = http.getHost();
        // Binding port 0 and closing it yields a port with nothing listening, so the picker's
        // request fails.
        ServerSocket free = new ServerSocket(0);
        free.close();
        http.setHost("http://127.0.0.1:" + free.getLocalPort() + "/");
        Activity picker = Robolectric.buildActivity(SelectCourseView.class, new Intent()).setup().get();
        AppRun.await(() -> picker.findViewById(R.id.view_http_err).isShown());
        // The real host is restored before the retry, so the refresh reaches the stub.
        http.setHost(host);
        Ui.click(picker, R.id.refresh_page);
        ListView list = (ListView) picker.findViewById(R.id.listView);
        AppRun.await(() -> courses(list) == 16);
        // After the retry the first course is Chinese.
        assertEquals("Chinese", ((ClassCourse) list.getItemAtPosition(list.getHeaderViewsCount())).getName());
    }

    /** The server's word of a comment, as the chat service hands it to the open tweet page (ListenerManager). */
    private static void toldOfComment(String commentId, String tweetId, StubData.Account by) {
        // The name is pasted into the JSON unescaped; the content is always "Mine too!".
        MsgObservable.getInstance().notifyMsgObservers(android.os.Message.obtain(null, 2, String.format(
                "{\"id\": \"%s\", \"moduleId\": \"%s\", \"uid\": \"%s\", \"name\": \"%s\", \"content\": \"Mine too!\"}",
                commentId, tweetId, by.id, by.name)));
        // Lets the page handle the message before the caller checks the rows.
        AppRun.idle();
    }

    private static int courses(ListView list) {
        // The wrapped adapter's count leaves out headers and the load-more footer, counting only
        // courses.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The colours of the seed's pictures 3001 and 3002. */
    private static final int GREEN = 0xff4caf50;
    private static final int BLUE = 0xff2196f3;

    /** The colour of the picture an ad or gallery page shows (the seed's pictures are plain), 0 before it has come. */
    private static int color(View picture) {
        // The seed's pictures are single-coloured, so the pixel at 0,0 gives the colour; anything
        // not yet a BitmapDrawable gives 0.
        Drawable shown = ((ImageView) picture).getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getPixel(0, 0) : 0;
    }

    /** The file downloaded under its name is the server's, and the app asks to open it. */
    private static void assertOpened(String name, String serverFile) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppRun.await(() -> app.peekNextStartedActivity() != null);
        // get consumes the started activity, so the next check sees only later ones.
        Intent open = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // Compares the downloaded file with the stub's copy under stubs/server/files, a path
        // relative to the working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files", serverFile).toPath()),
                Files.readAllBytes(new File(Constants.buildFilePath(), name).toPath()));
    }
}

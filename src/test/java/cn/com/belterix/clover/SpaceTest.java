/*
 * Exercises UserCenterRoom, the screen that shows one user's posts, against the stub server. Tests
 * create their own accounts with Ui.account, publish posts straight to the server with post, then
 * open a space with space. That helper starts UserCenterRoom by intent with the owner's id, role
 * and name. words reads the post texts out of the list's adapter, and row brings a list row on
 * screen, so tests can wait on the list and click inside rows. Outcomes are checked both on screen
 * and in the stub server's route handlers, whose private fields are read through Ui.stubField and
 * Ui.value.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.GalleryView;
import cn.com.belterix.clover.view.SettingsPrivacyView;
import cn.com.belterix.clover.view.SignatureActivity;
import cn.com.belterix.clover.view.UserCenterRoom;
import cn.com.belterix.clover.view.ViewSoftInput;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubData;

import static cn.com.belterix.clover.Ui.click;
import static cn.com.belterix.clover.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's space (UserCenterRoom), started by intent with the user's id, role and name. */
@RunWith(RobolectricTestRunner.class)
public class SpaceTest {

    @Test
    public void anotherUsersPostsComePageByPage() throws Exception {
        StubData.Account owner = Ui.account(StubData.TYPE_STUDENT, "Tang Mei", "201");
        // Sixteen posts are one more than the first page of fifteen, so exactly one post is left
        // over for the load-more.
        for (int i = 1; i <= 16; i++) {
            post(owner, "Post " + i);
        }
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Lu Kai", "201");
        Activity space = space(Ui.signIn(me.userName, "secret1"), owner, "student");
        ListView list = (ListView) space.findViewById(R.id.list_view);
        AppRun.await(() -> words(list).size() == 15);
        // Posts come newest first, so the first page runs from Post 16 down to Post 2.
        assertEquals("Post 16", words(list).get(0));
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // a load-more that fails for want of a network is asked for again by the next one
        ConnectivityManager network = (ConnectivityManager) space.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // The last adapter row is the load-more footer. With no active network its click only
        // raises a toast.
        rows.getView(rows.getCount() - 1, null, list).performClick();
        Ui.awaitToast();
        shadowOf(network).setActiveNetworkInfo(on);
        rows.getView(rows.getCount() - 1, null, list).performClick();
        AppRun.await(() -> words(list).size() == 16);
        // The retry brings in the one remaining post. It is the oldest, so it goes to the end at
        // index 15.
        assertEquals("Post 1", words(list).get(15));
        post(owner, "Post 17");
        // The list is scrolled to its top and idled so that the pull starts from the first row.
        // The refresh then puts the new post at the head.
        list.setSelection(0);
        AppRun.idle();
        ChatRun.pull(list);
        AppRun.await(() -> words(list).size() == 17);
        assertEquals("Post 17", words(list).get(0));
        assertEquals("Tang Mei", Ui.text(space, R.id.user_list_name));
    }

    @Test
    public void inAnotherUsersSpacePraiseCommentAndVoteReachTheServer() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Kong Wen", "101");
        Activity main = Ui.signIn(me.userName, "secret1");
        // The seeded teacher's space, 10001, is opened by a student account of the test's own. The
        // seed gives that space three posts.
        Activity space = space(main, AppRun.server().getData().findById("10001"), "teacher");
        ListView list = (ListView) space.findViewById(R.id.list_view);
        AppRun.await(() -> words(list).size() == 3);
        // These are the server's live tweet records, so the waits below see the server's changes
        // as they happen. The first row is tweet 1006, and the second is 1004, which carries a
        // vote.
        Object t1006 = HomeTest.tweet("1006");
        Object ballots = Ui.value(Ui.value(HomeTest.tweet("1004"), "vote"), "ballots");
        row(list, 0).findViewById(R.id.item_tweet_praise_lay).performClick();
        // The like has reached the server once the visitor's id is among the tweet's likers.
        AppRun.await(() -> ((List<?>) Ui.value(t1006, "likers")).contains(me.id));
        row(list, 0).findViewById(R.id.item_tweet_comment_layout).performClick();
        Activity input = AppRun.follow(space);
        assertTrue(input instanceof ViewSoftInput);
        type(input, R.id.soft_input_text, "Can we bring kites?");
        click(input, R.id.soft_input_send);
        List<?> comments = (List<?>) Ui.value(t1006, "comments");
        // The comments list is the same object throughout, so the wait sees the new entry as soon
        // as the server puts it first.
        AppRun.await(() -> !comments.isEmpty() && me.id.equals(Ui.value(comments.get(0), "uid")));
        assertEquals("Can we bring kites?", Ui.value(comments.get(0), "content"));
        View vote = row(list, 1);
        ((RadioGroup) vote.findViewById(R.id.item_tweet_vote_radio_buttons)).getChildAt(1).performClick();
        vote.findViewById(R.id.item_tweet_vote_button).performClick();
        AppRun.await(() -> row(list, 1).findViewById(R.id.item_tweet_vote_total_count).isShown());
        // The radio button at index 1 is stored in the ballots map under the voter's id as the
        // single choice "2".
        assertEquals(Arrays.asList("2"), ((Map<?, ?>) ballots).get(me.id));
    }

    @Test
    public void aFriendRequestIsRecordedAndASecondGetsTheServersAnswer() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Yan Bo", "101");
        Activity main = Ui.signIn(me.userName, "secret1");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Shi Lan", "102");
        // The same request is sent twice, from a fresh space each time. The first is accepted, the
        // second is answered as already pending, and each answer appears as a toast.
        for (String answer : new String[] {"Your request has been sent to Shi Lan",
                "You have asked already; Shi Lan has not answered yet"}) {
            Activity space = space(main, other, "student");
            AppRun.await(() -> space.findViewById(R.id.header_operate).isShown());
            click(space, R.id.header_operate);
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_input)).setText("We met at the fair");
            Ui.dialogButton(R.id.confirm_dialog_positive);
            assertEquals(answer, Ui.awaitToast());
            // After either answer the request button is hidden.
            assertFalse(space.findViewById(R.id.header_operate).isShown());
        }
        Set<?> requests = (Set<?>) Ui.stubField("ChatStub", "requests");
        // Requests are kept as the sender's id, then '>', then the receiver's id.
        assertTrue(requests.contains(me.id + ">" + other.id));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inOnesOwnSpaceTheBackgroundChangesAPostIsDeletedAndTheSpaceIsClosed() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Wei Na", "201");
        // A picture post uploaded through GroupTest and a text post give two posts. The text post
        // is newer and becomes row 0, and the picture post becomes row 1.
        String kept = GroupTest.upload(me, "u/" + me.id + "/tweet/publish?words=My+kite", "kite.png", GroupTest.png())
                .get("id").getAsString();
        String gone = post(me, "A mistake");
        // A PNG is written to the shared Pictures directory before the space opens.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(pictures, "beach.png"));
        out.write(GroupTest.png());
        out.close();
        Activity main = Ui.signIn(me.userName, "secret1");
        Activity space = space(main, me, "student");
        ListView list = (ListView) space.findViewById(R.id.list_view);
        AppRun.await(() -> words(list).size() == 2);

        // The background button opens a popup list whose first item is chosen. Success shows a
        // toast, and the server keeps a background under the user's id.
        click(space, R.id.user_list_background);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        assertEquals(Ui.text(R.string.change_back_done), Ui.awaitToast());
        assertTrue(((Map<?, ?>) Ui.stubField("SpaceStub", "backgrounds")).containsKey(me.id));

        ((android.view.ViewGroup) row(list, 1).findViewById(R.id.item_tweet_pictures)).getChildAt(0).performClick();
        // Clicking the first picture of the older post starts GalleryView. Its key_picture extra
        // must mention the uploaded post's id.
        Intent gallery = shadowOf(space).getNextStartedActivity();
        assertEquals(GalleryView.class.getName(), gallery.getComponent().getClassName());
        assertTrue(gallery.getStringExtra("key_picture").contains(kept));

        // A long press on the newest post, "A mistake", opens a list dialog whose first item leads
        // to the delete confirmation.
        row(list, 0).findViewById(R.id.item_tweet_card).performLongClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_listview)).performItemClick(null, 0, 0);
        // a post of mine from elsewhere comes with a pull while the confirmation is open: the chosen one is deleted
        post(me, "From my phone");
        list.setSelection(0);
        AppRun.idle();
        ChatRun.pull(list);
        // The pull adds a new post at the top while the confirmation is open. The confirmed delete
        // must still remove the post chosen earlier, now at row 1, and not whatever row 0 holds.
        AppRun.await(() -> words(list).size() == 3);
        Ui.dialogButton(R.id.confirm_dialog_positive);
        AppRun.await(() -> words(list).equals(Arrays.asList("From my phone", "My kite")));
        // The deleted tweet is gone from the server's records as well as from the list.
        assertFalse(((List<?>) Ui.stubField("TweetStub", "tweets")).stream().anyMatch(t -> gone.equals(Ui.value(t, "id"))));

        click(space, R.id.header_setting);
        Activity privacy = AppRun.follow(space);
        assertTrue(privacy instanceof SettingsPrivacyView);
        // The closed-space switch is clicked only once it is enabled.
        AppRun.await(() -> privacy.findViewById(R.id.settings_privacy_closed).isEnabled());
        click(privacy, R.id.settings_privacy_closed);
        Set<String> closed = (Set<String>) Ui.stubField("SpaceStub", "closedSpaces");
        AppRun.await(() -> closed.contains(me.id));
        StubData.Account stranger = Ui.account(StubData.TYPE_STUDENT, "Qin Hao", "102");
        // The stranger's space is closed by putting the id straight into the server's set.
        // Visiting it must then show the refusal text in the empty view.
        closed.add(stranger.id);
        Ui.awaitText(space(main, stranger, "student"), R.id.empty_tips, Ui.text(R.string.visit_user_center_refused));
    }

    private static Activity space(Activity from, StubData.Account owner, String role) {
        from.startActivity(new Intent(from, UserCenterRoom.class).putExtra("key_user_center_id", owner.id)
                .putExtra("key_role", role).putExtra(SignatureActivity.NAME, owner.name));
        Activity space = AppRun.follow(from);
        assertTrue(space instanceof UserCenterRoom);
        return space;
    }

    private static View row(ListView list, int index) {
        // Positions count header rows, so index 0 is the first post. With one header, index 1 is
        // position 2.
        int position = index + list.getHeaderViewsCount();
        list.setSelection(position);
        // setSelection scrolls, but the row becomes a child only after layout, so the wait polls
        // until it exists. Children are numbered from the first visible position: position 2, with
        // position 1 first visible, is child 1.
        AppRun.await(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> words(ListView list) {
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only TweetItem entries count, which skips the adapter's header and footer rows.
            if (list.getAdapter().getItem(i) instanceof TweetItem) {
                words.add(((TweetItem) list.getAdapter().getItem(i)).getWords());
            }
        }
        return words;
    }

    /** Publishes words as the account through the server's publish route; the new tweet's id. */
    private static String post(StubData.Account owner, String words) throws Exception {
        // The words are URL-encoded for the query string. The route answers with JSON whose id
        // field is the new tweet's id.
        return ChatRun.post(owner, "services/lexin/u/" + owner.id + "/tweet/publish?words=" + URLEncoder.encode(words, "UTF-8"))
                .get("id").getAsString();
    }
}

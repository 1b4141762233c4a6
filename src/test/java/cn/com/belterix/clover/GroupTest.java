/*
 * Robolectric tests of chat groups against the stub server and XMPP peers: the groups list, making
 * a group, joining one by a scanned code, group chat with mentions, and the notice, file and album
 * screens that the group's chat cards open. Groups are made either through the contacts picker or
 * by make, which posts forum/create as the owner. group reads the server's seeded GroupStub groups
 * through Ui.stubField and Ui.value, so tests can check members and albums or change them in
 * place. scan stands in for the camera by answering the scanner intent with a result, and upload
 * posts a multipart file as any account using a token from the stub data. Server state changes
 * asynchronously, so the tests poll with AppRun.await.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;

import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.ContactsActivity;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.GalleryView;
import cn.com.belterix.clover.view.GroupInfoActivity;
import cn.com.belterix.clover.view.GroupPicActivity;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.QRGroupActivity;
import cn.com.belterix.clover.view.QRScanActivity;
import cn.com.belterix.clover.view.StudentsGroupActivity;
import cn.com.belterix.clover.view.fragment.SelectAlbumFragment;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sslcs.multiselectalbum.Bimp;
import com.sslcs.multiselectalbum.ImageGridActivity;

import org.jivesoftware.smack.packet.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat groups: the groups list, making one, joining by QR code, the group's chat and its screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Test
    public void aTeacherMakesAGroupOfPickedContactsThatTheListShowsAndOpens() {
        StubData.Account me = Ui.account(StubData.TYPE_TEACHER, "Tao Ran", "701");
        StubData.Account parent = Ui.account(StubData.TYPE_PARENT, "Lu Yi", "701");
        Main main = ChatRun.signIn(me);
        Activity groups = groups(main);
        // A teacher with no groups yet gets the no_data_msg toast when the list loads.
        assertEquals(Ui.text(R.string.no_data_msg), Ui.awaitToast());
        // For this teacher, the first entry of the plus popup leads to the contacts picker.
        menu(groups, 0);
        Activity contacts = AppRun.follow(groups);
        assertTrue(contacts instanceof ContactsActivity);
        pick(contacts, parent.name);
        Ui.click(contacts, R.id.header_operate);
        assertEquals(Ui.text(R.string.group_made), Ui.awaitToast());
        // The picker's result goes back to the groups list, which then reloads.
        Ui.returnResult(groups, contacts);
        ListView list = (ListView) groups.findViewById(R.id.listView);
        // getCount includes the header rows, so the list is ready once it holds exactly one row
        // beyond them.
        AppRun.await(() -> list.getCount() == list.getHeaderViewsCount() + 1);
        ForumDTO made = (ForumDTO) list.getItemAtPosition(list.getHeaderViewsCount());
        // The default name joins the members' names with ", ", starting with the maker.
        assertEquals("Tao Ran, Lu Yi", made.getName());
        // The server keeps the member ids in the same order: maker first, then the picked
        // contacts.
        assertEquals(List.of(me.id, parent.id), Ui.value(group(made.getId()), "members"));
        // The click position counts the headers, so the first group is at getHeaderViewsCount().
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Activity chat = AppRun.follow(groups);
        assertTrue(chat instanceof FleafChatView);
        assertEquals("Tao Ran, Lu Yi", Ui.text(chat, R.id.header_title));
    }

    @Test
    public void onlyATeacherMakesAGroup() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Mu Ye", "701");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "He Tian", "701");
        Main main = ChatRun.signIn(me);
        ChatRun.contacts(main);
        // A student reaches the picker through tv_group; the server refuses the group and the
        // picker stays open.
        Ui.click(main, R.id.tv_group);
        Activity contacts = AppRun.follow(main);
        pick(contacts, other.name);
        Ui.click(contacts, R.id.header_operate);
        assertEquals("Only teachers make groups", Ui.awaitToast());
        assertFalse(contacts.isFinishing());
    }

    @Test
    public void aScannedGroupCodeJoinsItsGroupAndOtherCodesShowTheirError() {
        StubData.Account owner = Ui.account(StubData.TYPE_TEACHER, "Fan Li", "701");
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Yu Xin", "701");
        // The student is put in one group before signing in, so the list has a known row count of
        // one.
        make(owner, "Helpers", me);
        // Chess is made with another account, so the student is not yet a member; the answer
        // carries the group and its join code.
        JsonObject chess = ChatRun.post(owner, "services/lexin/forum/create?name=Chess&ids=" + Ui.account(StubData.TYPE_PARENT, "Wan Qi", "701").id);
        long id = chess.getAsJsonObject("forum").get("id").getAsLong();
        String code = chess.get("code").getAsString();
        Main main = ChatRun.signIn(me);
        Activity groups = groups(main);
        ListView list = (ListView) groups.findViewById(R.id.listView);
        AppRun.await(() -> list.getCount() == list.getHeaderViewsCount() + 1);
        // Scanned text without an id opens QRScanActivity, which shows the raw text in the
        // qr_no_group message.
        String noId = "{\"groupCode\":\"" + code + "\"}";
        Activity shown = scan(groups, noId);
        assertTrue(shown instanceof QRScanActivity);
        assertEquals(Ui.text(R.string.qr_no_group, noId), Ui.text(shown, R.id.group_screen_text));
        back(groups, shown);
        // A right id with the wrong groupCode still opens the join screen with the group's name,
        // but the server refuses the join.
        Activity join = scan(groups, "{\"groupCode\":\"G1\",\"id\":\"" + id + "\",\"name\":\"Chess\"}");
        assertTrue(join instanceof QRGroupActivity);
        assertEquals("Chess", Ui.text(join, R.id.group_screen_text));
        Ui.click(join, R.id.group_screen_button);
        assertEquals("This is no code of the group", Ui.awaitToast());
        back(groups, join);
        // The real code joins, the toast names the group, and the server's member list gains the
        // student.
        join = scan(groups, "{\"groupCode\":\"" + code + "\",\"id\":\"" + id + "\",\"name\":\"Chess\"}");
        Ui.click(join, R.id.group_screen_button);
        assertEquals(Ui.text(R.string.qr_joined, "Chess"), Ui.awaitToast());
        ChatRun.back(groups, join);
        assertTrue(((List<?>) Ui.value(group(id), "members")).contains(me.id));
        // The list now holds Helpers and Chess.
        AppRun.await(() -> list.getCount() == list.getHeaderViewsCount() + 2);
    }

    @Test
    public void aGroupsMessagesReachEveryMemberAndAMemberIsMentioned() {
        StubData.Account owner = Ui.account(StubData.TYPE_TEACHER, "Gao Shan", "701");
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Ding Yu", "701");
        StubData.Account other = Ui.account(StubData.TYPE_PARENT, "Cui Hua", "701");
        ForumDTO forum = make(owner, "Trip", me, other);
        Main main = ChatRun.signIn(me);
        // Sessions for the other two members, made before the student sends anything.
        ChatRun.Peer ownerPeer = new ChatRun.Peer(owner);
        ChatRun.Peer otherPeer = new ChatRun.Peer(other);
        Activity chat = chat(main, forum);
        Ui.type(chat, R.id.msg_edit_text, "Hello all");
        Ui.click(chat, R.id.msg_edit_send);
        // Each member gets the JSON body with the text and groupId set to the group's id.
        for (ChatRun.Peer peer : new ChatRun.Peer[] { ownerPeer, otherPeer }) {
            JsonObject got = peer.next();
            assertEquals("Hello all", got.get("msg").getAsString());
            assertEquals(String.valueOf(forum.getId()), got.get("groupId").getAsString());
        }
        // A message to the "group@" address carries groupId in its body; the student's chat shows
        // it and the owner receives it as well.
        Message message = new Message("group@" + AppRun.server().getXmppDomain(), Message.Type.chat);
        message.setBody("{\"msg\":\"See you\",\"userName\":\"Cui Hua\",\"groupId\":\"" + forum.getId() + "\"}");
        otherPeer.connection.sendPacket(message);
        ChatRun.row((ListView) chat.findViewById(R.id.view_chat_content_listview), ChatRun.saying("See you"));
        assertEquals("See you", ownerPeer.next().get("msg").getAsString());
        // "@" asks for a member to mention
        Ui.type(chat, R.id.msg_edit_text, "@");
        // Typing "@" alone opens the member picker from the chat.
        Activity members = AppRun.follow(chat);
        ListView list = (ListView) members.findViewById(R.id.group_screen_list);
        // Three members: the owner, the student and the third account.
        AppRun.await(() -> list.getCount() == 3);
        // Position 2 is the third member, whose name the chat inserts after the "@" with a
        // trailing space.
        list.performItemClick(null, 2, 2);
        Ui.returnResult(chat, members);
        assertEquals("@Cui Hua ", Ui.text(chat, R.id.msg_edit_text));
        Ui.click(chat, R.id.header_plus);
        Activity info = AppRun.follow(chat);
        assertTrue(info instanceof GroupInfoActivity);
        assertEquals("Trip", Ui.text(info, R.id.group_screen_text));
        ListView people = (ListView) info.findViewById(R.id.group_screen_list);
        AppRun.await(() -> people.getCount() == 3);
        // The owner is listed first, and a row's toString is the member's name.
        assertEquals("Gao Shan", people.getItemAtPosition(0).toString());
    }

    @Test
    public void theGroupsCardsOpenItsNoticesFilesAndAlbum() throws Exception {
        StubData.Account owner = Ui.account(StubData.TYPE_TEACHER, "Xu Feng", "701");
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Shi Tou", "701");
        ForumDTO forum = make(owner, "Art", me);
        Main main = ChatRun.signIn(me);
        Activity chat = chat(main, forum);
        ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
        ChatRun.post(owner, "services/lexin/group/" + forum.getId() + "/notice/publish?title=Paints&content=Bring+a+brush");
        // The notice arrives in the chat as a card with sysType new_group_notice, and tapping it
        // opens the notices screen.
        Activity notices = open(chat, messages, "new_group_notice");
        ListView list = (ListView) notices.findViewById(R.id.group_screen_list);
        AppRun.await(() -> list.getCount() == 1);
        // A notice row holds its title, content and publisher's name on separate lines; the "+" in
        // the posted content reaches the server as a space.
        assertEquals("Paints\nBring a brush\nXu Feng", list.getItemAtPosition(0).toString());
        back(chat, notices);

        upload(owner, "group/" + forum.getId() + "/files/upload", "colours.txt", "Red, blue".getBytes());
        Activity files = open(chat, messages, "new_group_file");
        ListView fileList = (ListView) files.findViewById(R.id.group_screen_list);
        AppRun.await(() -> fileList.getCount() == 1);
        assertTrue(fileList.getItemAtPosition(0).toString().startsWith("colours.txt\n"));
        fileList.performItemClick(null, 0, 0);
        // Polls the application's started intents until an ACTION_VIEW one appears;
        // getNextStartedActivity removes each intent it returns, so other intents are skipped
        // along the way.
        AppRun.await(() -> {
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return view != null && Intent.ACTION_VIEW.equals(view.getAction());
        });
        back(chat, files);

        // The first album of the server's group, whose id the upload names.
        Object album = ((List<?>) Ui.value(group(forum.getId()), "albums")).get(0);
        upload(owner, "group/" + forum.getId() + "/album/upload?albumId=" + Ui.value(album, "id"), "sun.png", png());
        Activity pictures = open(chat, messages, "new_group_album");
        assertTrue(pictures instanceof GroupPicActivity);
        assertEquals("Photos", Ui.text(pictures, R.id.group_screen_text));
        ListView grid = (ListView) pictures.findViewById(R.id.group_screen_list);
        AppRun.await(() -> grid.getCount() == 1);
        grid.performItemClick(null, 0, 0);
        // Tapping a picture opens GalleryView.
        assertEquals(GalleryView.class.getName(), shadowOf(pictures).getNextStartedActivity().getComponent().getClassName());
        // mine goes up through the picker
        Ui.click(pictures, R.id.header_operate);
        // header_operate starts the multi-image picker; the test does not run it but plays back
        // its outcome: a PNG in the cache, its path added to Bimp.drr, and an ACTION_PICTURES
        // intent delivered to the album screen.
        assertEquals(ImageGridActivity.class.getName(), shadowOf(pictures).getNextStartedActivity().getComponent().getClassName());
        File mine = new File(pictures.getCacheDir(), "moon.png");
        Files.write(mine.toPath(), png());
        Bimp.drr.add(mine.getPath());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(pictures, new Intent(ImageGridActivity.ACTION_PICTURES));
        // The toast is album_syn_success formatted with the album's name and a count of 1.
        assertEquals(Ui.text(R.string.album_syn_success, "Photos", 1), Ui.awaitToast());
        AppRun.await(() -> grid.getCount() == 2);
        // the owner's picture stays, mine goes
        deletePicture(grid, 1);
        assertEquals("You may delete only the pictures you added", Ui.awaitToast());
        // Position 0 is the picture just added, so the newest comes first; this delete is allowed
        // and the grid drops back to one.
        deletePicture(grid, 0);
        AppRun.await(() -> grid.getCount() == 1);
        // The button deletes the whole album, which the server allows only to the album's maker.
        Ui.click(pictures, R.id.group_screen_button);
        assertEquals("Only the album's maker deletes it", Ui.awaitToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPageOfAlbumsThatFailsIsAskedAgain() {
        StubData.Account owner = Ui.account(StubData.TYPE_TEACHER, "Ren Jie", "701");
        ForumDTO forum = make(owner, "Albums", Ui.account(StubData.TYPE_PARENT, "Qiu Yu", "701"));
        // This is the server's live album list, so adding 20 copies of its first album makes 21:
        // one page of 20 and one more row on the next page.
        List<Object> albums = (List<Object>) Ui.value(group(forum.getId()), "albums");
        albums.addAll(Collections.nCopies(20, albums.get(0)));
        Ui.signIn(owner.userName, "secret1");
        // as the picker's done button does with a group: the albums to put the pictures in
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, new Intent()).setup().get();
        picker.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                SelectAlbumFragment.newInstance(forum.getId(), Long.parseLong(owner.id))).commitNow();
        ListView list = (ListView) picker.findViewById(R.id.xlistview);
        AppRun.await(() -> rows(list) == 20);
        HttpUtils http = AppContext.getInstance().getHttpUtils();
        String host = http.getHost();
        // Port 1 on loopback does not reach the stub server, so the next-page request made by the
        // scroll calls below fails.
        http.setHost("http://127.0.0.1:1/");
        ((AbsListView.OnScrollListener) list).onScroll(list, 0, list.getCount(), list.getCount());
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppRun.follow(picker);
        // The host is restored only after AppRun.follow(picker) returns, so the retry reaches the
        // stub server again.
        http.setHost(host);
        ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0).performClick();
        // Retrying through the first child of the list's last row loads the missing page, and the
        // 21st album appears.
        AppRun.await(() -> rows(list) == 21);
    }

    private static int rows(ListView list) {
        // Counts the wrapped adapter, so header and footer rows are left out.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The header's back on a screen, then its opener comes back. */
    private static void back(Activity opener, Activity screen) {
        // The header's back button is tapped first; ChatRun.back then waits for the opener to come
        // back.
        Ui.click(screen, R.id.header_back);
        ChatRun.back(opener, screen);
    }

    /** A group that the owner makes of the others, as the app knows it. */
    private static ForumDTO make(StubData.Account owner, String name, StubData.Account... others) {
        // Ids are joined with a trailing comma, for example "12,34,"; with no other accounts the
        // list is empty.
        StringBuilder ids = new StringBuilder();
        for (StubData.Account a : others) {
            ids.append(a.id).append(',');
        }
        JsonObject made = ChatRun.post(owner, "services/lexin/forum/create?name=" + name + "&ids=" + ids);
        // Only the answer's forum object is turned into the ForumDTO that the chat helpers use.
        return new Gson().fromJson(made.get("forum"), ForumDTO.class);
    }

    private static Activity chat(Main main, ForumDTO forum) {
        // Opens the chat through the app's own UIUtils entry, passing the group's id as a string.
        UIUtils.toChatView(main, String.valueOf(forum.getId()), forum);
        return AppRun.follow(main);
    }

    /** Taps the card of that kind in the group's chat, once it came; the screen it opens. */
    private static Activity open(Activity chat, ListView messages, String sysType) {
        // Waits for the card whose sysType matches, then taps its message body.
        ChatRun.row(messages, m -> sysType.equals(m.getSysType())).findViewById(R.id.message_body).performClick();
        return AppRun.follow(chat);
    }

    private static void deletePicture(ListView grid, int position) {
        // The long-click listener is called directly with a null view, and the position also
        // serves as the row id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        Ui.dialogButton(R.id.confirm_dialog_positive);
    }

    static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 20 by 20 bitmap encoded as PNG; PNG is lossless, so the quality argument has no
        // effect.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** A file sent to the server as another account (multipart, part file0); the answer. */
    static JsonObject upload(StubData.Account as, String path, String name, byte[] bytes) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(AppRun.server().getBaseUrl() + "services/lexin/" + path).openConnection();
        http.setDoOutput(true);
        // The token comes straight from the stub data for that account, so no sign-in is needed.
        http.setRequestProperty("Authorization", AppRun.server().getData().issueToken(as));
        // The boundary b0 declared here must match the delimiter lines written below.
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = http.getOutputStream()) {
            // A single part named file0 with its filename; the blank line ends the part headers
            // before the raw bytes.
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"file0\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
            out.write(bytes);
            // The closing delimiter ends with "--".
            out.write("\r\n--b0--\r\n".getBytes());
        }
        // The status is checked first, because HttpURLConnection's getInputStream throws for error
        // statuses.
        assertEquals(200, http.getResponseCode());
        return new Gson().fromJson(new String(http.getInputStream().readAllBytes(), "UTF-8"), JsonObject.class);
    }

    /** Hands the scanner's text to the groups list (the camera is a device); the screen that it opens. */
    private static Activity scan(Activity groups, String text) {
        menu(groups, 0);
        // The plus menu's first entry starts the scanner for a result, identified here by its scan
        // action.
        Intent scanner = shadowOf(groups).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // Answers that request with RESULT_OK and the scanned text in the "result" extra, as a
        // scanner would.
        Ui.returnResult(groups, scanner, Activity.RESULT_OK, new Intent().putExtra("result", text));
        return AppRun.follow(groups);
    }

    /** The groups list from the contacts page. */
    static Activity groups(Main main) {
        ChatRun.contacts(main);
        // On the contacts page, tv_contacts opens the groups list.
        Ui.click(main, R.id.tv_contacts);
        Activity groups = AppRun.follow(main);
        assertTrue(groups instanceof StudentsGroupActivity);
        return groups;
    }

    /** An entry of the groups list's plus menu. */
    private static void menu(Activity groups, int position) {
        Ui.click(groups, R.id.header_plus);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, position, position);
        // Idling runs the work queued by the click before the caller goes on.
        AppRun.idle();
    }

    /** Ticks a person's box in the contacts picker. */
    private static void pick(Activity contacts, String name) {
        ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.view_contacts_elv);
        // Walks the app's contact groups in order, on the assumption that they index the adapter's
        // groups and children the same way.
        List<ContactGroup> groups = AppContext.getInstance().getGroupList();
        for (int g = 0; g < groups.size(); g++) {
            for (int c = 0; c < groups.get(g).getList().size(); c++) {
                User user = groups.get(g).getList().get(c);
                if (name.equals(user.getName())) {
                    // A child view is made fresh from the adapter and its checkbox is clicked, so
                    // the group does not have to be expanded on screen.
                    list.getExpandableListAdapter().getChildView(g, c, false, null, list)
                            .findViewById(R.id.cb_user_selected).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    /** The server's group of that id. */
    static Object group(long id) {
        // Reads the groups seeded in the stub server's GroupStub and compares each group's id,
        // unboxed from a Long, with the one asked for.
        for (Object g : (List<?>) Ui.value(Ui.stubField("GroupStub", "seed"), "groups")) {
            if (id == (Long) Ui.value(g, "id")) {
                return g;
            }
        }
        throw new AssertionError("no group " + id);
    }
}

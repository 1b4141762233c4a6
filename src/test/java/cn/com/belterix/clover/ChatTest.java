/*
 * Robolectric tests of Main's message tab, the chat screen and the screens it opens. Each test
 * creates stub accounts and signs one in through ChatRun.signIn, then works the screens through
 * the ChatRun and Ui helpers. ChatRun.Peer accounts on the stub XMPP server send messages to the
 * app and read back what it sends. Server-side changes go through AppRun.server().getData().
 * Network recovery is played by calling XmppConnectTool.disconnect and then broadcasting
 * CONNECTIVITY_ACTION. Results are read from the views, from XmppDbTool's store or from a peer's
 * inbox; the last test works on XmppDbTool alone, without signing in.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.service.SendReceiptService;
import cn.com.belterix.clover.service.xmpp.LoginObservable;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.DBContactsHelper;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.FriendsApplyView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.fragment.SessionFragment;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;

import com.google.gson.JsonObject;
import com.lidroid.xutils.db.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main's message tab: the XMPP sign-in, conversations, contacts and the chat with another account. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void aMessageFromAnotherAccountListsItsConversation() {
        StubData.Account me = Ui.account(StubData.TYPE_TEACHER, "Ma Lin", "101");
        StubData.Account other = Ui.account(StubData.TYPE_PARENT, "Ye Qing", "101");
        Main main = ChatRun.signIn(me);
        assertEquals(ViewType.CHAT, main.getCurrentType());
        View page = ChatRun.messages(main);
        assertEquals(Ui.text(R.string.view_message_title), ((TextView) page.findViewById(R.id.header_title)).getText().toString());
        ChatRun.Peer peer = new ChatRun.Peer(other);
        // Two messages from the same sender make one conversation whose latest is m2. Its row
        // shows the picture text expected for a body with messageType 1 and a source, and the
        // count "2" covers both unread messages.
        peer.send(me, "{\"msg\":\"Hello teacher\",\"userName\":\"Ye Qing\"}", "m1");
        peer.send(me, "{\"messageType\":1,\"userName\":\"Ye Qing\",\"source\":\"services/lexin/chat/file/9\"}", "m2");
        ListView list = (ListView) page.findViewById(R.id.list);
        // The row helper waits until the conversation list has loaded m2, so no separate wait for
        // delivery is needed.
        View row = ChatRun.row(list, m -> "m2".equals(m.getUuid()));
        assertEquals("Ye Qing", ChatRun.text(row, R.id.item_conversation_title));
        assertEquals(Ui.text(R.string.picture), ChatRun.text(row, R.id.item_conversation_content));
        assertEquals("2", ChatRun.text(row, R.id.new_msg_count));
        ChatRun.click(list, m -> "m2".equals(m.getUuid()), false);
        Activity chat = AppRun.follow(main);
        assertTrue(chat instanceof FleafChatView);
        ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
        // Waiting for the first message's row proves the chat screen loaded the history that
        // arrived before it was opened.
        ChatRun.row(messages, ChatRun.saying("Hello teacher"));
        ChatRun.back(main, chat);
        // The row is fetched again on every check, because the list may rebuild its views after
        // the opener resumes.
        AppRun.await(() -> ChatRun.row(list, m -> "m2".equals(m.getUuid())).findViewById(R.id.new_msg_count).getVisibility() != View.VISIBLE);
        ChatRun.click(list, m -> "m2".equals(m.getUuid()), true);
        ChatRun.menu(R.string.view_conversation_delete);
        // Deleting from the dialog must remove the conversation from the store, not just from the
        // list on screen.
        assertTrue(XmppDbTool.getInstance(main).selectConversations(me.id).stream().noneMatch(m -> "m2".equals(m.getUuid())));
    }

    @Test
    public void theMessageTabShowsTheSignInAndSignsInAgainWhenTheNetworkComesBack() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Fu Lan", "101");
        Main main = ChatRun.signIn(me);
        TextView title = (TextView) ChatRun.messages(main).findViewById(R.id.header_title);
        Ui.click(main, R.id.view_main_tab_home);
        assertEquals(ViewType.TWEET, main.getCurrentType());
        Ui.click(main, R.id.view_main_tab_message);
        assertEquals(ViewType.CHAT, main.getCurrentType());
        // Dropping the connection must be reported in the page header as a failed sign-in.
        XmppConnectTool.getInstance(main).disconnect();
        AppRun.await(() -> Ui.text(R.string.login_fail).equals(title.getText().toString()));
        // The connectivity broadcast is what makes the app sign in again; the header then goes
        // back to the normal title.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.await(() -> Ui.text(R.string.view_message_title).equals(title.getText().toString()));
        assertTrue(XmppConnectTool.getInstance(main).isXmppLogin());
        // a sign-in that the server refuses
        List<Object> seen = new CopyOnWriteArrayList<Object>();
        LoginObservable.getInstance().addObserver((o, status) -> seen.add(status));
        // Changing the password on the server makes the password the app stored be refused at the
        // next sign-in.
        AppRun.server().getData().setPassword(me, "changed1");
        XmppConnectTool.getInstance(main).disconnect();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Seeing LOGINING proves a new attempt was made. Checking the last status for FAIL proves
        // it ended refused, rather than passing on the earlier failure.
        AppRun.await(() -> seen.contains(LoginObservable.LoginStatus.LOGINING)
                && seen.get(seen.size() - 1) == LoginObservable.LoginStatus.FAIL);
        // the header is told after this observer (the last added is told first) and posts its text
        AppRun.idle();
        AppRun.await(() -> Ui.text(R.string.login_fail).equals(title.getText().toString()));
    }

    @Test
    public void aChatSendsAndReceivesWithReadReceipts() {
        StubData.Account me = Ui.account(StubData.TYPE_TEACHER, "Lu Ping", "101");
        StubData.Account other = Ui.account(StubData.TYPE_PARENT, "He Yun", "101");
        Main main = ChatRun.signIn(me);
        ChatRun.Peer peer = new ChatRun.Peer(other);
        // "r":-1 marks the message as asking for a read receipt.
        peer.send(me, "{\"msg\":\"Are you free?\",\"userName\":\"He Yun\",\"r\":-1}", "q1");
        // Tapping the conversation row is expected to open the chat screen with this sender.
        ChatRun.click((ListView) ChatRun.messages(main).findViewById(R.id.list), ChatRun.saying("Are you free?"), false);
        Activity chat = AppRun.follow(main);
        ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
        // a received message shows no delivered badge; the history is loaded, its spinner gone
        assertEquals(View.GONE, ChatRun.row(messages, ChatRun.saying("Are you free?")).findViewById(R.id.chat_read_status).getVisibility());
        assertNull(chat.findViewById(R.id.loading).getAnimation());
        // the message asked for a receipt: SendReceiptService sends it; signed off, it is not marked sent
        Intent receipt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        XmppConnectTool.getInstance(main).disconnect();
        // The service runs while signed off. It is started with startId 2 and must stop itself
        // without sending, so the stored message keeps r = -1.
        ServiceController<SendReceiptService> receipts = Robolectric.buildService(SendReceiptService.class, receipt).create().startCommand(0, 2);
        AppRun.await(() -> shadowOf(receipts.get()).isStoppedBySelf());
        assertEquals(-1, XmppDbTool.getInstance(chat).selectOneMessage("q1").getR());
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.await(() -> XmppConnectTool.getInstance(main).isXmppLogin());
        // After the new sign-in, the same service instance gets another command (startId 3). This
        // time the receipt reaches the peer as sys 2, with the original uuid in "msg".
        receipts.startCommand(0, 3);
        JsonObject read = peer.next();
        assertEquals(2, read.get("sys").getAsInt());
        assertEquals("q1", read.get("msg").getAsString());
        // Sending with an empty input box must only raise the invalid-input toast and send
        // nothing.
        Ui.click(chat, R.id.msg_edit_send);
        assertEquals(Ui.text(R.string.warn_invalid_input), Ui.awaitToast());
        Ui.type(chat, R.id.msg_edit_text, "Yes, at four");
        Ui.click(chat, R.id.msg_edit_send);
        // An outgoing message carries the text, the sender's display name and r = -1, so it asks
        // the peer for a receipt in turn.
        JsonObject got = peer.next();
        assertEquals("Yes, at four", got.get("msg").getAsString());
        assertEquals("Lu Ping", got.get("userName").getAsString());
        assertEquals(-1, got.get("r").getAsInt());
        // Waits for the state -2 that a sent message reaches, then takes its uuid; the peer's
        // receipt must name that uuid.
        int sent = ChatRun.position(messages, m -> "Yes, at four".equals(m.getMessage()) && m.getSendStatus() == -2);
        String uuid = ((XmppMsg) messages.getItemAtPosition(sent)).getUuid();
        assertEquals(Ui.text(R.string.item_chat_message_reach), ChatRun.text(ChatRun.row(messages, ChatRun.saying("Yes, at four")), R.id.chat_read_status));
        // The peer's receipt, sys 2 with the uuid in "msg", must change the badge from delivered
        // to read and set the stored r to 1.
        peer.send(me, "{\"sys\":2,\"msg\":\"" + uuid + "\"}", "r1");
        AppRun.await(() -> Ui.text(R.string.item_chat_message_read).equals(
                ChatRun.text(ChatRun.row(messages, ChatRun.saying("Yes, at four")), R.id.chat_read_status)));
        assertEquals(1, XmppDbTool.getInstance(chat).selectOneMessage(uuid).getR());
        // another friend's receipt, through the same service, goes to that friend
        StubData.Account third = Ui.account(StubData.TYPE_PARENT, "Wu Jia", "101");
        ChatRun.Peer thirdPeer = new ChatRun.Peer(third);
        thirdPeer.send(me, "{\"msg\":\"And you?\",\"userName\":\"Wu Jia\",\"r\":-1}", "q2");
        AppRun.await(() -> XmppDbTool.getInstance(chat).selectOneMessage("q2") != null);
        ChatRun.chatWith(main, third);
        // Opening the chat may start other services too. This loop pops started intents until it
        // finds the one for SendReceiptService.
        do {
            receipt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SendReceiptService.class.getName().equals(receipt.getComponent().getClassName()));
        // The existing controller gets the new intent with startId 4. The receipt must reach the
        // third account, which shows the intent decides the receiver.
        receipts.withIntent(receipt).startCommand(0, 4);
        assertEquals("q2", thirdPeer.next().get("msg").getAsString());
    }

    @Test
    public void aMessageThatFailedIsSentAgain() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Tang Xi", "101");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Qin Hao", "101");
        Main main = ChatRun.signIn(me);
        ChatRun.Peer peer = new ChatRun.Peer(other);
        Activity chat = ChatRun.chatWith(main, other);
        // Signed off, the send fails, so the message is stored with send status 1.
        XmppConnectTool.getInstance(main).disconnect();
        Ui.type(chat, R.id.msg_edit_text, "See you");
        Ui.click(chat, R.id.msg_edit_send);
        ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
        ChatRun.position(messages, m -> "See you".equals(m.getMessage()) && m.getSendStatus() == 1);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.await(() -> XmppConnectTool.getInstance(main).isXmppLogin());
        // After reconnecting, tapping the failed mark resends the message. The peer receives it,
        // and the status turns to -2, the same state a normal send reaches.
        ChatRun.row(messages, ChatRun.saying("See you")).findViewById(R.id.item_chat_state_send_fail).performClick();
        assertEquals("See you", peer.next().get("msg").getAsString());
        ChatRun.position(messages, m -> "See you".equals(m.getMessage()) && m.getSendStatus() == -2);
    }

    @Test
    public void theContactsPageShowsTheServersGroupsAndOpensAChatOrTheDialer() {
        StubData.Account me = Ui.account(StubData.TYPE_TEACHER, "Shen Yi", "101");
        StubData.Account other = Ui.account(StubData.TYPE_PARENT, "Kong Wei", "101");
        Main main = ChatRun.signIn(me);
        ChatRun.contacts(main);
        assertTrue(Ui.top(main) instanceof SessionFragment);
        ExpandableListView contacts = (ExpandableListView) Ui.find(main, R.id.view_contacts_elv);
        // The account's contacts come from the server as three groups.
        AppRun.await(() -> contacts.getExpandableListAdapter().getGroupCount() == 3);
        // the search finds a contact on this first visit
        Ui.find(main, R.id.et_search_keyword).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.search_input)).setText("ng wei");
        assertEquals("Kong Wei", ((ListView) search.findViewById(R.id.search_list)).getItemAtPosition(0));
        search.dismiss();
        // The groups are also stored in the local database under the signed-in id, in the order
        // the page lists them.
        List<ContactGroup> groups = DBContactsHelper.getInstance().findAll(DbManager.getCloverDbUtils(main), me.id);
        assertEquals(Arrays.asList("Colleagues", "Grade 1 Class 1", "Friends"),
                groups.stream().map(ContactGroup::getName).collect(Collectors.toList()));
        // a new friend on the server comes with a refresh
        AppRun.server().getData().addFriend(me, Ui.account(StubData.TYPE_TEACHER, "Pan Hui", null));
        ChatRun.pull(contacts);
        AppRun.await(() -> contacts.getExpandableListAdapter().getChildrenCount(2) == 1);
        contacts.expandGroup(1);
        List<User> parents = groups.get(1).getList();
        // The child index comes from the stored group read before the refresh. The test relies on
        // the adapter listing the second group's members in that same order.
        int child = parents.indexOf(parents.stream().filter(u -> u.getName().equals("Kong Wei")).findFirst().get());
        // Converts the group and child pair into a flat list position, then scrolls and waits for
        // the row the same way ChatRun.row does.
        int flat = contacts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child));
        contacts.setSelection(flat);
        AppRun.await(() -> contacts.getChildAt(flat - contacts.getFirstVisiblePosition()) != null);
        View row = contacts.getChildAt(flat - contacts.getFirstVisiblePosition());
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // With a SIM ready, the phone icon starts ACTION_DIAL and the message icon starts an SMS
        // intent, both for the contact's mobile number. With no SIM, the message icon only shows a
        // toast.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        row.findViewById(R.id.call_telephone_iv).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + other.mobile, dial.getDataString());
        row.findViewById(R.id.send_sms_iv).performClick();
        assertEquals("smsto:" + other.mobile, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        row.findViewById(R.id.send_sms_iv).performClick();
        assertEquals(Ui.text(R.string.warn_simcard_not_available), Ui.awaitToast());
        // Tapping the contact row itself opens the chat screen with that contact's id.
        contacts.performItemClick(row, flat, flat);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FleafChatView.class.getName(), chat.getComponent().getClassName());
        assertEquals(other.id, chat.getStringExtra("key_contact_id"));
    }

    @Test
    public void theSearchFindsAContactAndOpensItsChat() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Bai Lu", "101");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Zeng Rui", "101");
        Main main = ChatRun.signIn(me);
        ChatRun.messages(main).findViewById(R.id.et_search_keyword).performClick();
        // The search dialog has results to show only after AppContext has loaded the contact
        // search items.
        AppRun.await(() -> !AppContext.getInstance().getContactSearchItems().isEmpty());
        Dialog search = ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.search_input)).setText("zeng");
        ListView found = (ListView) search.findViewById(R.id.search_list);
        assertEquals("Zeng Rui", found.getItemAtPosition(0));
        found.performItemClick(null, 0, 0);
        Activity chat = AppRun.follow(main);
        assertTrue(chat instanceof FleafChatView);
        assertEquals(other.name, ((TextView) chat.findViewById(R.id.header_title)).getText().toString());
        // Picking a result opens that chat and closes the search dialog.
        assertFalse(search.isShowing());
    }

    @Test
    public void aFriendRequestOpensFriendsApplyViewWhereItIsAccepted() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Lin Yue", "102");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Guo Jun", "201");
        Main main = ChatRun.signIn(me);
        ChatRun.Peer peer = new ChatRun.Peer(other);
        // the newest row, a message that failed to go, shows its mark; the request's row takes its place without it
        XmppDbTool.getInstance(main).insertInnerMessage(new XmppMsg("f1", me.id, null, null, "x@" + AppRun.server().getXmppDomain(),
                "Lost", new Date(), 1, 0, 1, 0));
        ListView list = (ListView) ChatRun.messages(main).findViewById(R.id.list);
        // A pull reloads the conversations, so the row of the message just inserted directly into
        // the store appears.
        ChatRun.pull(list);
        assertEquals(View.VISIBLE, ChatRun.row(list, ChatRun.saying("Lost")).findViewById(R.id.msg_sendstatus_tips).getVisibility());
        // The friend request goes through the HTTP API as the other account. The app is expected
        // to learn of it and list a conversation whose sysType is NEW_APPLY.
        assertTrue(ChatRun.post(other, "services/lexin/" + other.id + "/friend/" + me.id + "/apply").get("success").getAsBoolean());
        View row = ChatRun.row(list, m -> SysType.NEW_APPLY.getSysTypeValue().equals(m.getSysType()));
        assertEquals(Ui.text(R.string.view_title_friends_apply), ChatRun.text(row, R.id.item_conversation_title));
        assertEquals(View.GONE, row.findViewById(R.id.msg_sendstatus_tips).getVisibility());
        ChatRun.click(list, m -> SysType.NEW_APPLY.getSysTypeValue().equals(m.getSysType()), false);
        Activity applies = AppRun.follow(main);
        assertTrue(applies instanceof FriendsApplyView);
        ListView requests = (ListView) applies.findViewById(R.id.class_listview);
        assertEquals("Guo Jun asks to be your friend", requests.getItemAtPosition(0));
        // Accepting the request sends an APPLY_SUCCESS message to the requester, records both
        // accounts as friends on the stub server and changes the row's text.
        requests.performItemClick(null, 0, 0);
        JsonObject answer = peer.next();
        assertEquals(SysType.APPLY_SUCCESS.getSysTypeValue(), answer.get("sysType").getAsString());
        assertTrue(me.friends.contains(other.id));
        AppRun.await(() -> Ui.text(R.string.apply_accepted, "Guo Jun asks to be your friend").equals(requests.getItemAtPosition(0)));
    }

    @Test
    public void aDraftIsKeptInTheConversation() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Yao Ning", "101");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Cao Bin", "101");
        Main main = ChatRun.signIn(me);
        Activity chat = ChatRun.chatWith(main, other);
        // Text typed and left unsent must survive leaving the screen.
        Ui.type(chat, R.id.msg_edit_text, "Half a thought");
        ChatRun.back(main, chat);
        ListView list = (ListView) ChatRun.messages(main).findViewById(R.id.list);
        View row = ChatRun.row(list, m -> m.getFriendid().startsWith(other.id + "@"));
        // The conversation shows the draft prefix followed by the text, and reopening the chat
        // puts the text back into the input box.
        assertEquals(Ui.text(R.string.chat_input_draft) + "Half a thought", ChatRun.text(row, R.id.item_conversation_content));
        chat = ChatRun.chatWith(main, other);
        assertEquals("Half a thought", Ui.text(chat, R.id.msg_edit_text));
    }

    @Test
    public void savedPhrasesAreAddedDeletedAndOneIsInserted() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Ren Jie", "101");
        Main main = ChatRun.signIn(me);
        Activity chat = ChatRun.chatWith(main, Ui.account(StubData.TYPE_STUDENT, "Luo Bo", "101"));
        Ui.click(chat, R.id.msg_edit_more);
        Ui.click(chat, R.id.msg_edit_phrases);
        Activity phrases = AppRun.follow(chat);
        ListView list = (ListView) phrases.findViewById(R.id.class_listview);
        for (String words : new String[] { "On my way", "Bye" }) {
            Ui.type(phrases, R.id.commons_input, words);
            Ui.click(phrases, R.id.commons_add);
            // Each phrase must be appended at the end of the list before the next one is added.
            AppRun.await(() -> list.getCount() > 0 && words.equals(list.getItemAtPosition(list.getCount() - 1)));
        }
        // A long press on position 1 deletes the second phrase, leaving one. Tapping position 0
        // picks the first phrase, which returns to the chat as its input text.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AppRun.await(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        Ui.returnResult(chat, phrases);
        assertEquals("On my way", Ui.text(chat, R.id.msg_edit_text));
    }

    @Test
    public void aMessageIsCopiedDeletedAndForwarded() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Dai Wen", "101");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Mo Lan", "101");
        StubData.Account third = Ui.account(StubData.TYPE_STUDENT, "Qi Yang", "101");
        Main main = ChatRun.signIn(me);
        ChatRun.Peer peer = new ChatRun.Peer(other);
        ChatRun.Peer thirdPeer = new ChatRun.Peer(third);
        Activity chat = ChatRun.chatWith(main, other);
        peer.send(me, "{\"msg\":\"Meeting at five\",\"userName\":\"Mo Lan\"}", "t1");
        peer.send(me, "{\"msg\":\"Wrong room\",\"userName\":\"Mo Lan\"}", "t2");
        ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
        // The long press goes to the message text view, which opens the operations dialog for that
        // message.
        ChatRun.row(messages, ChatRun.saying("Wrong room")).findViewById(R.id.item_chat_words).performLongClick();
        ChatRun.menu(R.string.delete);
        // Deleting removes the message from both the store and the list.
        assertNull(XmppDbTool.getInstance(chat).selectOneMessage("t2"));
        assertEquals(-1, ChatRun.indexOf(messages, "Wrong room"));
        ChatRun.row(messages, ChatRun.saying("Meeting at five")).findViewById(R.id.item_chat_words).performLongClick();
        ChatRun.menu(R.string.copy);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meeting at five", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ChatRun.row(messages, ChatRun.saying("Meeting at five")).findViewById(R.id.item_chat_words).performLongClick();
        ChatRun.menu(R.string.view_title_tweets_relay);
        Activity forward = AppRun.follow(chat);
        ListView targets = (ListView) forward.findViewById(R.id.class_listview);
        // Qi Yang is no recent chat: a classmate of the contacts, which come from the server
        int[] qi = { -1 };
        AppRun.await(() -> {
            for (int i = 0; i < targets.getCount(); i++) {
                // Keeps the index of the last row that matches; it stays -1 until the target
                // appears.
                qi[0] = "Qi Yang".equals(targets.getItemAtPosition(i)) ? i : qi[0];
            }
            return qi[0] >= 0;
        });
        targets.performItemClick(null, qi[0], qi[0]);
        Activity forwarded = AppRun.follow(forward);
        // Forwarding opens the target's chat and sends it the message text.
        assertEquals("Meeting at five", thirdPeer.next().get("msg").getAsString());
        // a notice for another conversation shows that one, and the forwarded message is not sent again
        Intent notice = new Intent(FleafChatView.NOTICEF_ACTION);
        notice.putExtra("key_contact_id", other.id);
        notice.putExtra("key_contact_name", other.name);
        // The notice is handled by the open chat screen through onNewIntent with another contact's
        // extras, so the same screen switches conversation.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(forwarded, notice);
        AppRun.follow(forwarded);
        assertEquals("Mo Lan", Ui.text(forwarded, R.id.header_title));
        Ui.type(forwarded, R.id.msg_edit_text, "Noted");
        Ui.click(forwarded, R.id.msg_edit_send);
        // The next message the first peer receives is "Noted" and not a second copy of the
        // forwarded text.
        assertEquals("Noted", peer.next().get("msg").getAsString());
    }

    @Test
    public void theChatShowsItsHistoryPageByPageAndTheConversationsRefreshWhenPulled() {
        // a school with no letters: no conversations yet, and a pull ends all the same
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Ou Yan", "701");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Ji Hong", "701");
        Main main = ChatRun.signIn(me);
        RefreshListView conversations = (RefreshListView) ChatRun.messages(main).findViewById(R.id.list);
        ChatRun.pull(conversations);
        // The pull must finish even when there is nothing to load.
        AppRun.await(() -> !conversations.isRefreshing());
        XmppDbTool db = XmppDbTool.getInstance(main);
        // Fifteen messages, one second apart and an hour ago, are stored directly; "Note 14" is
        // the newest.
        long start = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < 15; i++) {
            db.insertOutterMessage(new XmppMsg("old" + i, me.id, null, null, ChatRun.jid(other), "Note " + i,
                    new Date(start + i * 1000), 0, 1, 0, 0));
        }
        ChatRun.pull(conversations);
        ChatRun.row(conversations, ChatRun.saying("Note 14"));
        Activity chat = ChatRun.chatWith(main, other);
        ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
        ChatRun.row(messages, ChatRun.saying("Note 14"));
        // The first page shows "Note 14" but not "Note 2", so it holds at most the 12 newest notes
        // (14 down to 3).
        assertEquals(-1, ChatRun.indexOf(messages, "Note 2"));
        // two changes of the class's tweets are told to the open screens at once: the chat reloads its page twice
        MsgObservable.getInstance().notifyMsgObservers(android.os.Message.obtain(null, 8, "1"));
        MsgObservable.getInstance().notifyMsgObservers(android.os.Message.obtain(null, 8, "2"));
        // A pull on the chat list loads the older page, down to "Note 0", even after the two
        // reloads.
        ChatRun.pull(messages);
        ChatRun.row(messages, ChatRun.saying("Note 0"));
    }

    @Test
    public void theLettersRowOpensTheSchoolsLetters() {
        Main main = ChatRun.signIn(Ui.account(StubData.TYPE_STUDENT, "Hua Zi", "101"));
        ListView list = (ListView) ChatRun.messages(main).findViewById(R.id.list);
        assertEquals("Sports day", ChatRun.text(ChatRun.row(list, ChatRun.saying("Sports day")), R.id.item_conversation_content));
        ChatRun.click(list, ChatRun.saying("Sports day"), false);
        AppRun.follow(main);
        ListView letters = (ListView) Ui.find(main, R.id.class_listview);
        // The letters screen must load both of the school's letters; the first begins with the
        // row's title.
        AppRun.await(() -> letters.getCount() == 2);
        assertTrue(((String) letters.getItemAtPosition(0)).startsWith("Sports day\nClover Primary School"));
    }

    @Test
    public void conversationsCountTheUnreadAndASentMessageReplacesTheDraft() {
        // Works directly on the store: no sign-in, and each row names its owning user id ("u1" or
        // "u2").
        XmppDbTool db = XmppDbTool.getInstance(RuntimeEnvironment.getApplication());
        // isread 1: unread
        db.insertOutterMessage(new XmppMsg("a1", "u1", null, null, "a@x", "hi", new Date(1000), 0, 1, 0, 0));
        // a2 came in the same millisecond as a1: the one stored last is the conversation's latest
        db.insertOutterMessage(new XmppMsg("a2", "u1", null, null, "a@x", "there", new Date(1000), 0, 1, 0, 0));
        db.insertOutterMessage(new XmppMsg("b1", "u1", null, null, "b@x", "yo", new Date(3000), 0, 0, 0, 0));
        // c1 belongs to another user, so it must not appear among u1's conversations.
        db.insertOutterMessage(new XmppMsg("c1", "u2", null, null, "z@x", "not mine", new Date(3500), 0, 1, 0, 0));
        XmppMsg draft = new XmppMsg("b2", "u1", null, null, "b@x", "half", new Date(4000), 1, 1, 4, 0);
        db.insertInnerMessage(draft);
        List<XmppMsg> chats = db.selectConversations("u1");
        // Conversations are ordered newest first: b (draft at 4000) before a (latest at 1000). a2
        // stands for a, as the comment above says.
        assertEquals(Arrays.asList("b2", "a2"), chats.stream().map(XmppMsg::getUuid).collect(Collectors.toList()));
        // The unread counts follow the same order: b has 0 and a has 2, one for each of a1 and a2.
        assertEquals(Arrays.asList(0, 2), chats.stream().map(XmppMsg::getNotread).collect(Collectors.toList()));
        db.insertInnerMessage(new XmppMsg("b3", "u1", null, null, "b@x", "whole", new Date(5000), 1, 1, -1, 0));
        // Storing a sent message to the same friend replaces the draft, so b2 is gone.
        assertNull(db.selectOneMessage("b2"));
        // Marking a@x's history read updates both of its rows, and a's conversation, second in the
        // order, then counts 0.
        assertEquals(2, db.updateAllHistoryReadState("a@x", null, null, 0));
        assertEquals(0, db.selectConversations("u1").get(1).getNotread());
        db.updateReceiptStatus("b3");
        // updateReceiptStatus sets r to 1, the same value a received read receipt leaves in the
        // chat test.
        assertEquals(1, db.selectOneMessage("b3").getR());
    }
}

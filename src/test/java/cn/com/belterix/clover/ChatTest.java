package cn.com.belterix.clover;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        peer.send(me, "{\"msg\":\"Hello teacher\",\"userName\":\"Ye Qing\"}", "m1");
        peer.send(me, "{\"messageType\":1,\"userName\":\"Ye Qing\",\"source\":\"services/lexin/chat/file/9\"}", "m2");
        ListView list = (ListView) page.findViewById(R.id.list);
        View row = ChatRun.row(list, m -> "m2".equals(m.getUuid()));
        assertEquals("Ye Qing", ChatRun.text(row, R.id.item_conversation_title));
        assertEquals(Ui.text(R.string.picture), ChatRun.text(row, R.id.item_conversation_content));
        assertEquals("2", ChatRun.text(row, R.id.new_msg_count));
        ChatRun.click(list, m -> "m2".equals(m.getUuid()), false);
        Activity chat = AppRun.follow(main);
        assertTrue(chat instanceof FleafChatView);
        ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
        ChatRun.row(messages, ChatRun.saying("Hello teacher"));
        ChatRun.back(main, chat);
        AppRun.await(() -> ChatRun.row(list, m -> "m2".equals(m.getUuid())).findViewById(R.id.new_msg_count).getVisibility() != View.VISIBLE);
        ChatRun.click(list, m -> "m2".equals(m.getUuid()), true);
        ChatRun.menu(R.string.view_conversation_delete);
        assertTrue(XmppDbTool.getInstance(main).selectConversations(me.id).stream().noneMatch(m -> "m2".equals(m.getUuid())));
    }
}

/*
 * Tests the system messages of account "10": homework that a teacher publishes through the stub
 * server reaches a student over XMPP and is stored in the local XmppDbTool. The homework then
 * shows in ExamMessagesActivity, which is opened with the extra key_contact_id "10", and in the
 * conversations list. giveHomework posts as the teacher, messages reads the student's stored
 * history with the system account, and row polls the list until a row with the given text is on
 * screen. The tests check the database and the screen side by side: unread marks, the isread flag
 * after opening, and deletion from both.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.com.belterix.clover.manager.tweet.TweetServiceImpl;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.view.ExamMessagesActivity;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover_mmjy.R;

import com.lidroid.xutils.db.DbException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The system messages of the system account "10" (ExamMessagesActivity): homework a teacher gives reaches the class. */
@RunWith(RobolectricTestRunner.class)
public class ExamMessagesTest {

    @Test
    public void systemMessagesShowArriveAreReadAndDeleted() throws Exception {
        // Both accounts are in class 701, which is what lets the teacher's homework reach this
        // student.
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Ke Lan", "701");
        StubData.Account teacher = Ui.account(StubData.TYPE_TEACHER, "Zhou Bo", "701");
        Main main = ChatRun.signIn(me);
        giveHomework(teacher, "Reading");
        XmppDbTool db = XmppDbTool.getInstance(main);
        // The homework arrives asynchronously, so the test waits until it is stored before opening
        // the screen that loads from the database.
        AppRun.await(() -> messages(db, me).size() == 1);
        main.startActivity(new Intent(main, ExamMessagesActivity.class).putExtra("key_contact_id", "10"));
        Activity screen = AppRun.follow(main);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(Ui.text(R.string.sysn_message), ChatRun.text(row(list, "New homework: Reading"), R.id.tv_name));
        // a chat message that comes meanwhile is no system message
        new ChatRun.Peer(teacher).send(me, "{\"msg\":\"Well done\",\"userName\":\"Zhou Bo\"}", "w1");
        // Waiting until chat message w1 is stored makes the later count of two meaningful, because
        // the chat message was in the database and still was not counted.
        AppRun.await(() -> db.selectOneMessage("w1") != null);
        // nor is another account's system message (a friend request)
        assertTrue(ChatRun.post(teacher, "services/lexin/" + teacher.id + "/friend/" + me.id + "/apply").get("success").getAsBoolean());
        // The friend request is stored as a conversation whose sysType is new_apply; waiting for
        // it makes sure it is already present when the counts are taken.
        AppRun.await(() -> db.selectConversations(me.id).stream().anyMatch(m -> "new_apply".equals(m.getSysType())));
        giveHomework(teacher, "Spelling");
        // The Spelling row appears on the screen that is already open, without reopening it.
        View second = row(list, "New homework: Spelling");
        assertEquals(2, messages(db, me).size());
        // getCount includes header and footer views, so these are subtracted to count the message
        // rows alone.
        assertEquals(2, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // the server lists them too, newest first
        assertEquals("New homework: Spelling", Ui.value(new TweetServiceImpl().loadExamMessages(me.id, 1, 15,
                AppContext.getInstance()).get(0), "msg"));
        // new: marked; opened: read in the database (isread 0), its mark goes and stays gone on the next visit
        assertEquals(View.VISIBLE, second.findViewById(R.id.img_type_icon_dot).getVisibility());
        // The click goes through the list with the row's own position, and idle lets the queued
        // work of marking it read run before the database is checked.
        list.performItemClick(second, list.getPositionForView(second), 0);
        AppRun.idle();
        assertEquals(0, messages(db, me).stream().filter(m -> m.getMessage().endsWith("Spelling")).findFirst().get().getIsread());
        assertEquals(View.INVISIBLE, row(list, "New homework: Spelling").findViewById(R.id.img_type_icon_dot).getVisibility());
        screen.finish();
        main.startActivity(new Intent(main, ExamMessagesActivity.class).putExtra("key_contact_id", "10"));
        // The reopened screen builds its rows again from the database, so an invisible dot here
        // shows that the read state was stored rather than kept on screen.
        list = (ListView) AppRun.follow(main).findViewById(R.id.listView);
        assertEquals(View.INVISIBLE, row(list, "New homework: Spelling").findViewById(R.id.img_type_icon_dot).getVisibility());
        View first = row(list, "New homework: Reading");
        assertEquals(View.VISIBLE, first.findViewById(R.id.img_type_icon_dot).getVisibility());
        // The long-click listener is called directly with the Reading row, which opens the menu
        // from which the delete entry is chosen.
        list.getOnItemLongClickListener().onItemLongClick(list, first, list.getPositionForView(first), 0);
        ChatRun.menu(R.string.view_conversation_delete);
        // Deleting removes only the Reading message from the database, and Spelling stays.
        assertEquals(1, messages(db, me).size());
        assertTrue(messages(db, me).get(0).getMessage().endsWith("Spelling"));
        // the screen drops the row at once
        assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void homeworkMessagesListAndOpenAsAChatWithTheirName() {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Wu Qing", "701");
        StubData.Account teacher = Ui.account(StubData.TYPE_TEACHER, "Fan Li", "701");
        Main main = ChatRun.signIn(me);
        giveHomework(teacher, "Maps");
        giveHomework(teacher, "Poems");
        ListView conversations = (ListView) ChatRun.messages(main).findViewById(R.id.list);
        View row = ChatRun.row(conversations, ChatRun.saying("New homework: Poems"));
        assertEquals("Exams and homework", ChatRun.text(row, R.id.item_conversation_title));
        ChatRun.click(conversations, ChatRun.saying("New homework: Poems"), false);
        Activity chat = AppRun.follow(main);
        assertEquals("Exams and homework", ChatRun.text(chat.getWindow().getDecorView(), R.id.header_title));
        giveHomework(teacher, "Sums");
        ChatRun.row((ListView) chat.findViewById(R.id.view_chat_content_listview), ChatRun.saying("New homework: Sums"));
    }

    private static void giveHomework(StubData.Account teacher, String words) {
        // The words go into the query string unencoded, so callers pass single words; the server's
        // success flag must be true.
        assertTrue(ChatRun.post(teacher, "services/lexin/u/" + teacher.id + "/homework/publish?words=" + words)
                .get("success").getAsBoolean());
    }

    private static List<XmppMsg> messages(XmppDbTool db, StubData.Account me) throws DbException {
        // The system account's peer is "10@" followed by the stub server's XMPP domain, and the
        // history is read up to the current time.
        return db.selectHistoryMessage(me.id, "10@" + AppRun.server().getXmppDomain(), null, null, 1, new Date());
    }

    /** The row that shows these words, once the list has it. */
    private static View row(ListView list, String words) {
        // A one-element array lets the lambda hand back the row, since a captured local variable
        // cannot be reassigned.
        View[] found = new View[1];
        AppRun.await(() -> {
            // Only the child views on screen are scanned, so a row scrolled out of view is not
            // found; children without tv_des, such as headers, are skipped.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row.findViewById(R.id.tv_des) != null && words.equals(ChatRun.text(row, R.id.tv_des))) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        });
        // Set once the await has seen the predicate return true.
        return found[0];
    }
}

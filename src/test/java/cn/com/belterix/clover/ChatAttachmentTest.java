/*
 * Robolectric tests of chat attachments between two stub accounts: ChatRun signs one in, a Peer
 * stands for the other on the chat server, and the test plays the camera, the microphone and the
 * file picker by hand. For outgoing attachments each peer.next() message carries a type (1
 * picture, 2 voice, 3 file) and a source address, and fetch downloads that address from the stub
 * server to compare it byte for byte with what was written locally. For incoming ones, upload puts
 * a file on the server and the peer sends a message pointing at it, and taps on its row download,
 * open or play it.
 */
package cn.com.belterix.clover;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.view.FileExp;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat's attachments: a picture, a voice and a file go to the server and their address to the other side; the other side's come down. */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentTest {

    @Test
    public void aPictureAVoiceAndAFileGoToTheServerAndTheirAddressesToTheOtherSide() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Wei Tong", "101");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Hu Die", "101");
        Main main = ChatRun.signIn(me);
        ChatRun.Peer peer = new ChatRun.Peer(other);
        Activity chat = ChatRun.chatWith(main, other);
        // the camera's answer: a photo in the file the chat asked for
        Ui.click(chat, R.id.msg_edit_more);
        Ui.click(chat, R.id.msg_edit_camera);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The chat named the photo's file in EXTRA_OUTPUT; a real 40x30 PNG is written there as a
        // camera would.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", new File(photo.getPath()));
        // RESULT_OK with no data makes the chat read the photo from the path it chose itself.
        Ui.returnResult(chat, camera, Activity.RESULT_OK, null);
        JsonObject picture = peer.next();
        assertEquals(1, picture.get("messageType").getAsInt());
        ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
        // The local row of type 1 holds the path of the file the chat uploaded, whose bytes must
        // equal the server's copy.
        XmppMsg sent = (XmppMsg) messages.getItemAtPosition(ChatRun.position(messages, m -> m.getMessageType() == 1));
        assertArrayEquals(Files.readAllBytes(new File(sent.getLocalPath()).toPath()), fetch(picture.get("source").getAsString()));
        // the microphone's answer: the recorded file
        Ui.click(chat, R.id.msg_edit_voice);
        View record = chat.findViewById(R.id.msg_edit_record);
        long t = SystemClock.uptimeMillis();
        // Recording starts on the down touch, which sets the chat's attachmentPath; five bytes are
        // then written there in place of a recorder's output.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Field path = chat.getClass().getDeclaredField("attachmentPath");
        path.setAccessible(true);
        Files.write(new File((String) path.get(chat)).toPath(), new byte[] { 35, 33, 65, 77, 82 });
        // Two seconds of looper time pass between the down and the up touch, which gives the
        // length of 2 asserted below.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        JsonObject voice = peer.next();
        assertEquals(2, voice.get("messageType").getAsInt());
        assertEquals(2, voice.get("length").getAsInt());
        assertArrayEquals(new byte[] { 35, 33, 65, 77, 82 }, fetch(voice.get("source").getAsString()));
        // a file picked in FileExp
        Files.write(new File(Environment.getExternalStorageDirectory(), "plan.txt").toPath(), "Monday: reading".getBytes());
        Ui.click(chat, R.id.msg_edit_file);
        Activity files = AppRun.follow(chat);
        assertTrue(files instanceof FileExp);
        ListView list = (ListView) files.findViewById(R.id.class_listview);
        // The file list's items are names; the row named plan.txt is clicked to pick it.
        for (int i = 0; i < list.getCount(); i++) {
            if ("plan.txt".equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Hands FileExp's result to the chat as the framework would.
        Ui.returnResult(chat, files);
        JsonObject file = peer.next();
        assertEquals(3, file.get("messageType").getAsInt());
        assertEquals("plan.txt", file.get("name").getAsString());
        assertEquals("Monday: reading", new String(fetch(file.get("source").getAsString())));
    }

    @Test
    public void theOtherSidesFileIsDownloadedAndOpenedAndItsVoicePlayed() throws Exception {
        StubData.Account me = Ui.account(StubData.TYPE_STUDENT, "Jin Mu", "101");
        StubData.Account other = Ui.account(StubData.TYPE_STUDENT, "Xia Yu", "101");
        Main main = ChatRun.signIn(me);
        ChatRun.Peer peer = new ChatRun.Peer(other);
        Activity chat = ChatRun.chatWith(main, other);
        String url = upload("notes.txt", "Bring a pencil");
        // The peer's message is JSON naming type, file name, length and source; the length 14 is
        // the byte count of "Bring a pencil", and the last argument is the id that rows are found
        // by.
        peer.send(me, "{\"userName\":\"Xia Yu\",\"messageType\":3,\"name\":\"notes.txt\",\"length\":14,\"source\":\"" + url + "\"}", "f1");
        peer.send(me, "{\"userName\":\"Xia Yu\",\"messageType\":2,\"name\":\"hello.amr\",\"length\":3,\"source\":\"" + upload("hello.amr", "#!AMR") + "\"}", "v1");
        ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
        // The first tap on the file downloads it into the audio folder under its own name.
        ChatRun.row(messages, m -> "f1".equals(m.getUuid())).findViewById(R.id.item_chat_file).performClick();
        File local = new File(Constants.buildAudioPath() + "notes.txt");
        AppRun.await(() -> local.isFile() && "Bring a pencil".equals(new String(Files.readAllBytes(local.toPath()))));
        // With the file now present, a second tap opens it with an ACTION_VIEW intent.
        ChatRun.row(messages, m -> "f1".equals(m.getUuid())).findViewById(R.id.item_chat_file).performClick();
        AppRun.await(() -> {
            Intent open = shadowOf(chat.getApplication()).getNextStartedActivity();
            return open != null && Intent.ACTION_VIEW.equals(open.getAction());
        });
        String voice = Constants.buildAudioPath() + "hello.amr";
        // ShadowMediaPlayer plays only sources it has media info for; this one lasts 3000 ms with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Each MediaPlayer made from now on is collected, so the voice's player can be checked
        // after it ends.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ChatRun.row(messages, m -> "v1".equals(m.getUuid())).findViewById(R.id.item_chat_message_body).performClick();
        XmppMsg played = (XmppMsg) messages.getItemAtPosition(ChatRun.position(messages, m -> "v1".equals(m.getUuid())));
        AppRun.await(played::isPlayAudio);
        assertEquals(voice, played.getLocalPath());
        // played to its end, the voice's player is released
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(played.isPlayAudio());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    private static byte[] fetch(String address) throws Exception {
        // Addresses from the server are paths relative to its base URL.
        try (InputStream in = new URL(AppRun.server().getBaseUrl() + address).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A file sent to the server's chat uploads; its address. */
    private static String upload(String name, String words) throws Exception {
        // The file is written into the app's file folder, posted as the multipart part "file" to
        // the chat upload route, and its address is read from the answer's url field.
        File file = new File(Constants.buildFilePath(), name);
        Files.write(file.toPath(), words.getBytes());
        HttpUtils http = AppContext.getInstance().getHttpUtils();
        String answer = http.httpPostForString(null, http.getHost() + "services/lexin/chat/upload", null,
                Collections.singletonMap("file", file));
        return new JsonParser().parse(answer).getAsJsonObject().get("url").getAsString();
    }
}

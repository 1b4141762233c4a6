/*
 * Posts chat messages through the XMPP ChatManager off the main thread and reports the result.
 * sendMessage only queues send on the app executor. send builds the packet, sends it, updates the
 * stored message's status by its timestamp and the peer's JID, and then broadcasts success or
 * failure with the uuid. toJson builds the body from the message and the signed-in host.
 */
package cn.com.belterix.clover.chat;

import android.content.Context;
import android.content.Intent;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.view.FleafChatView;

import com.google.gson.JsonObject;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * Sends chat messages over the signed-in XMPP connection, on the app's executor. The body is the
 * JSON that ListenerManager reads (the sender's name and id, the text, the attachment's address),
 * the uuid goes as the "id" property. The stored message is then marked delivered (-2) or failed
 * (1), and FleafChatView.SEND_MESSAGE_SUCCESS ("uuid", "timeStamp") or SEND_MESSAGE_FAIL ("uuid")
 * is broadcast.
 */
public class ChatModel {

	private final Context context;

	public ChatModel(Context context) {
		// Keeps the application context, so the model does not hold the calling screen and can
		// still broadcast and reach the database after that screen closes.
		this.context = context.getApplicationContext();
	}

	/** fid: the JID to send to; sendType: 0 a first send, 1 a resend. */
	public void sendMessage(final XmppMsg msg, final String fid, final int sendType) {
		AppContext.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				send(msg, fid, sendType);
			}
		});
	}

	private void send(XmppMsg msg, String fid, int sendType) {
		Intent result;
		// The send time in milliseconds, as a string, picks the stored row together with fid, and
		// it also goes back in the success broadcast.
		String time = String.valueOf(msg.getTranstime().getTime());
		try {
			ChatManager manager = XmppConnectTool.getInstance(context).getChatManager();
			// A null manager means there is no connection. Throwing the same XMPPException sends
			// it down the failure path, so the row is marked 1 and SEND_MESSAGE_FAIL goes out.
			if (manager == null) {
				throw new XMPPException("not signed in");
			}
			Message packet = new Message();
			packet.setBody(toJson(msg));
			packet.setProperty("id", msg.getUuid());
			// The uuid and the send type travel as packet properties, outside the JSON body.
			packet.setProperty("type", sendType);
			// A new Chat is created for each send. The status update and the success intent run
			// only if sendMessage returns without throwing.
			manager.createChat(fid, null).sendMessage(packet);
			XmppDbTool.getInstance(context).updateSendMessageStatus(time, fid, -2);
			result = new Intent(FleafChatView.SEND_MESSAGE_SUCCESS).putExtra("timeStamp", time);
		} catch (XMPPException | IllegalStateException e) {
			// IllegalStateException: the connection was lost meanwhile
			XmppDbTool.getInstance(context).updateSendMessageStatus(time, fid, 1);
			result = new Intent(FleafChatView.SEND_MESSAGE_FAIL);
		}
		// Both paths reach this one broadcast, so the uuid extra is always present.
		context.sendBroadcast(result.putExtra("uuid", msg.getUuid()));
	}

	/**
	 * Every field is added even when it is null; Gson's addProperty stores a null string as JSON
	 * null.
	 */
	private static String toJson(XmppMsg msg) {
		AppContext app = AppContext.getInstance();
		JsonObject json = new JsonObject();
		json.addProperty("msg", msg.getMessage());
		json.addProperty("messageType", msg.getMessageType());
		// The sender's name and id come from the signed-in host at send time, not from msg.
		json.addProperty("userName", app.getHost().getName());
		json.addProperty("fromUid", app.getHost().getId());
		json.addProperty("r", msg.getR());
		json.addProperty("groupId", msg.getGroupId());
		json.addProperty("groupName", msg.getGroupName());
		json.addProperty("source", msg.getSource());
		json.addProperty("thumb", msg.getThumb());
		json.addProperty("name", msg.getName());
		json.addProperty("length", msg.getLength());
		return json.toString();
	}
}

/*
 * Turns every chat message that arrives on the signed-in XMPP connection into an XmppMsg and
 * routes it, and maps the connection's life onto the shared login status. register hooks a packet
 * listener and a connection listener onto a connection. The packet listener calls onMessage, which
 * drops error packets, bodiless packets and anything received while nobody is signed in, then
 * converts the packet with toXmppMsg. Tweet changes go to MsgObservable; receipts, applications
 * and ordinary messages go to the service's database and are then broadcast. The JSON helpers at
 * the bottom turn missing, null or malformed values into null or 0 instead of throwing.
 */
package cn.com.belterix.clover.service.xmpp.listener;

import android.content.Intent;

import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.service.xmpp.LoginObservable;
import cn.com.belterix.clover.service.xmpp.LoginTask;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.service.xmpp.XmppService;
import cn.com.belterix.clover.utils.NativeUtils;

import com.cysano.foxutils.data.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lidroid.xutils.util.LogUtils;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.util.Date;

/**
 * Listens on the signed-in connection: incoming messages are stored and announced with the
 * broadcast MESSAGE_NOTIFY (extra "message": the XmppMsg); a lost connection reports FAIL and
 * queues a new login.
 */
public class ListenerManager {

	/**
	 * Tweet changes never reach this broadcast, because onMessage returns before sending it.
	 */
	private static final String MESSAGE_NOTIFY = "cn.com.belterix.clover.xm.newMessage";

	private final XmppService service;
	/**
	 * Compared by identity, so a second register of the same connection object adds nothing, while
	 * a new connection object gets its own pair of listeners; listeners are never removed here.
	 */
	private XMPPConnection registered;

	public ListenerManager(XmppService service) {
		this.service = service;
	}

	/** Adds the listeners to the connection, once per connection. */
	public synchronized void register(XMPPConnection connection) {
		if (connection == registered) {
			return;
		}
		registered = connection;
		// The filter lets only Message packets through, which is what makes the cast in
		// processPacket hold.
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				onMessage((Message) packet);
			}
		}, new PacketTypeFilter(Message.class));
		connection.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosed() {
				// A plain close only reports FAIL; unlike the error case below, no new login is
				// queued.
				LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				LogUtils.e("xmpp connection lost", e);
				LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
				// Queues a LoginTask on the service's login track so that a fresh sign-in follows
				// the lost connection.
				service.getLoginTrack().addTask(new LoginTask(service));
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void reconnectionSuccessful() {
				LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.SUCCESS);
			}

			@Override
			public void reconnectionFailed(Exception e) {
				LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
			}
		});
	}

	private void onMessage(Message message) {
		// Error packets and messages without a body carry nothing to store or show.
		if (message.getType() == Message.Type.error || message.getBody() == null) {
			return;
		}
		ContactItem host = NativeUtils.getInstance(service).getHost();
		// With nobody signed in there is no host id for the message, so it is dropped.
		if (host == null) {
			return;
		}
		XmppMsg msg = toXmppMsg(message, host.getId());
		// a change of a class tweet goes to the open feed (TweetView.update): praise 4, comment 2, deletion 8
		int what = "tweet_praise".equals(msg.getSysType()) ? 4 : "tweet_comment".equals(msg.getSysType()) ? 2
				: "tweet_delete".equals(msg.getSysType()) ? 8 : 0;
		// A tweet change only goes to the feed and is neither stored nor broadcast; praise passes
		// the whole XmppMsg as obj, while a comment or deletion passes only its extras string.
		if (what != 0) {
			MsgObservable.getInstance().notifyMsgObservers(android.os.Message.obtain(null, what,
					what == 4 ? msg : msg.getExtras()));
			return;
		}
		// Any sys other than 2 is a message to store, including the 0 that a plain-text body gets.
		if (msg.getSys() == 2) {
			// a receipt: its text lists the uuids of our messages that were read
			service.getDbEngine().updateReceiptStatus(msg.getMessage().split(","));
		} else {
			// A message of the chat open on screen has isread set to 0 before it is stored.
			if (NativeUtils.getInstance(service).isMsgCached(msg.getFriendid(), msg.getGroupId())) {
				msg.setIsread(0);
			}
			// A new application goes to transApplyMsg, and everything else is inserted with
			// insertOutterMessage.
			if (SysType.NEW_APPLY.getSysTypeValue().equals(msg.getSysType())) {
				service.getDbEngine().transApplyMsg(msg);
			} else {
				service.getDbEngine().insertOutterMessage(msg);
			}
		}
		// Receipts and stored messages both reach this point, so listeners get the XmppMsg in
		// either case.
		Intent intent = new Intent(MESSAGE_NOTIFY);
		intent.putExtra("message", msg);
		service.sendBroadcast(intent);
	}

	/**
	 * The body is either plain text or a JSON object with "msg" (the text) and optionally sys,
	 * sysType, messageType, extras, groupId, groupName, userName, fromUid, r and an attachment's
	 * source, thumb, name, length. The friend is the sender's bare JID; the uuid is the "id"
	 * property, else the packet id.
	 */
	private XmppMsg toXmppMsg(Message message, String hostId) {
		// A missing sender becomes the empty string so the Smack parsers get a non-null address;
		// friendId and senderId then come out empty too.
		String from = message.getFrom() == null ? "" : message.getFrom();
		// For example, "u@d/r" gives friendId "u@d" and senderId "u".
		String friendId = org.jivesoftware.smack.util.StringUtils.parseBareAddress(from);
		String senderId = org.jivesoftware.smack.util.StringUtils.parseName(from);
		Object idProperty = message.getProperty("id");
		// The "id" property wins over the packet id, and with neither a generated id keeps the
		// uuid non-null.
		String uuid = idProperty != null ? idProperty.toString()
				: message.getPacketID() != null ? message.getPacketID() : StringUtils.getUUID();
		JsonObject json = parseObject(message.getBody());
		// A JSON object without "msg", and any body that is not a JSON object, keep the raw body
		// as the text.
		String text = json != null && json.has("msg") ? string(json, "msg") : message.getBody();
		// The time is when this device received the message, not a time taken from the body; a
		// plain-text body gets no group and message type 0.
		XmppMsg msg = new XmppMsg(uuid, hostId, json == null ? null : string(json, "groupId"),
				json == null ? null : string(json, "groupName"), friendId, text, new Date(),
				0, 1, 0, json == null ? 0 : integer(json, "messageType"));
		if (json != null) {
			msg.setSys(integer(json, "sys"));
			msg.setSysType(string(json, "sysType"));
			msg.setExtras(string(json, "extras"));
			msg.setUserName(string(json, "userName"));
			// An explicit fromUid replaces the sender's user part even when it is JSON null.
			msg.setFromUid(json.has("fromUid") ? string(json, "fromUid") : senderId);
			msg.setR(integer(json, "r"));
			msg.setSource(string(json, "source"));
			msg.setThumb(string(json, "thumb"));
			msg.setName(string(json, "name"));
			msg.setLength(integer(json, "length"));
		} else {
			msg.setFromUid(senderId);
		}
		return msg;
	}

	/**
	 * A body that is a bare JSON number or string, or that fails to parse, gives null, and
	 * toXmppMsg then reads it as plain text.
	 */
	private static JsonObject parseObject(String body) {
		try {
			JsonElement element = new JsonParser().parse(body);
			return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (JsonParseException e) {
			return null;
		}
	}

	/**
	 * Missing and JSON null give null, and a primitive gives its text (7 gives "7"); an object or
	 * array gives its JSON text, so extras {"a":1} arrives as the string {"a":1}.
	 */
	private static String string(JsonObject json, String key) {
		JsonElement e = json.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/**
	 * Missing, null or unconvertible values give 0: "r":"3" gives 3, while "r":"x" fails in
	 * getAsInt and the failure is caught.
	 */
	private static int integer(JsonObject json, String key) {
		JsonElement e = json.get(key);
		try {
			return e == null || e.isJsonNull() ? 0 : e.getAsInt();
		} catch (RuntimeException ex) {
			return 0;
		}
	}
}

/*
 * XmppDbEngine backed by xUtils DbUtils on the chat database, with one instance per application
 * context. Small helpers build WhereBuilder filters (unread, conversationOf). Others wrap update,
 * delete, count and save so that a DbException is logged and swallowed, giving 0, null, false or
 * an empty list. Methods declared to throw DbException call db() directly instead. Paged queries
 * take the newest rows before a time and reverse them to oldest first, and the host id is fetched
 * from NativeUtils on each call.
 */
package cn.com.belterix.clover.service.xmpp;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.utils.NativeUtils;

import com.cysano.foxutils.data.StringUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * XmppDbEngine on the chat database: messages in xmpp_msg (XmppMsg), forums in ForumDTO's table.
 * A conversation is a group (groupId), a kind of system notice (sysType, sys 1 without group) or
 * a friend (friendid); receipts (sys 2) are never stored.
 */
public class XmppDbTool implements XmppDbEngine {

	private static XmppDbTool instance;

	private final Context context;

	private XmppDbTool(Context context) {
		this.context = context;
	}

	/** context may be null; the application is used then. */
	public static synchronized XmppDbTool getInstance(Context context) {
		Context app = context != null ? context.getApplicationContext() : null;
		app = app != null ? app : AppContext.getInstance();
		// a new application (the app started again in this process) has its own database
		if (instance == null || instance.context != app) {
			instance = new XmppDbTool(app);
		}
		return instance;
	}

	private DbUtils db() {
		// The DbUtils is looked up on every call and never cached here.
		return DbManager.getChatDbUtils(context);
	}

	private String hostId() {
		return NativeUtils.getInstance(context).getXmppAccountId();
	}

	private static WhereBuilder unread() {
		// A row is unread when isread is 1 on a received row (type 0) that is not a receipt (sys
		// 2). Every unread count and read-marking query starts from this filter.
		return WhereBuilder.b("isread", "=", 1).and("type", "=", 0).and("sys", "!=", 2);
	}

	/** The rows of the conversation the message belongs to. */
	private static WhereBuilder conversationOf(XmppMsg m) {
		// There are three kinds, tried in order. Any row with a non-blank groupId belongs to a
		// group chat. A system notice (sys 1) with a sysType is matched by that type outside
		// groups. Everything else is the friend chat, where plain chats (sys 0) or rows without a
		// sysType count. Example: a row with groupId g1 and sys 1 still belongs to the g1
		// conversation.
		WhereBuilder where = WhereBuilder.b("userid", "=", m.getUserid());
		if (StringUtils.isNotBlank(m.getGroupId())) {
			return where.and("groupId", "=", m.getGroupId());
		}
		if (m.getSys() == 1 && m.getSysType() != null) {
			return where.and("sys", "=", 1).and("groupId", "=", null).and("sysType", "=", m.getSysType());
		}
		return where.and("groupId", "=", null).and("friendid", "=", m.getFriendid())
				.and(WhereBuilder.b("sys", "=", 0).or("sysType", "=", null));
	}

	/**
	 * Follows the same order as conversationOf. The prefixes g:, s: and f: keep a group, a notice
	 * type and a friend with the same id apart; for example, sys 1, sysType 5 and a blank groupId
	 * give s:5.
	 */
	private static String conversationKey(XmppMsg m) {
		if (StringUtils.isNotBlank(m.getGroupId())) {
			return "g:" + m.getGroupId();
		}
		if (m.getSys() == 1 && m.getSysType() != null) {
			return "s:" + m.getSysType();
		}
		return "f:" + m.getFriendid();
	}

	/** A page of the rows matching where, sent before sendTime (now when null), oldest first. */
	private List<XmppMsg> page(WhereBuilder where, Date sendTime, int size) throws DbException {
		where.and("transtime", "<", sendTime == null ? new Date() : sendTime);
		// The caller's builder is extended in place. Example: with size 20, the 20 newest rows
		// before sendTime come back newest first and are reversed, so the page ends with its
		// newest row.
		List<XmppMsg> list = new ArrayList<XmppMsg>(db().findAll(XmppMsg.class, where,
				"transtime DESC", size));
		Collections.reverse(list);
		return list;
	}

	private void update(XmppMsg values, WhereBuilder where, String... columns) {
		try {
			db().update(values, where, columns);
		} catch (DbException e) {
			LogUtils.e("xmpp db update failed", e);
		}
	}

	private void delete(WhereBuilder where) {
		try {
			db().delete(XmppMsg.class, where);
		} catch (DbException e) {
			LogUtils.e("xmpp db delete failed", e);
		}
	}

	private int count(WhereBuilder where) {
		try {
			// The long count is cast to int. A DbException reads as 0, which callers take as no
			// match.
			return (int) db().count(XmppMsg.class, where);
		} catch (DbException e) {
			LogUtils.e("xmpp db count failed", e);
			return 0;
		}
	}

	private void save(Object entity) {
		try {
			db().saveOrUpdate(entity);
		} catch (DbException e) {
			LogUtils.e("xmpp db save failed", e);
		}
	}

	private void markRead(WhereBuilder where) {
		XmppMsg values = new XmppMsg();
		values.setIsread(0);
		// Only the isread column is written, so the other fields of the blank XmppMsg never reach
		// the rows.
		update(values, where, "isread");
	}

	@Override
	public void deleteOneConversation(XmppMsg message) {
		delete(conversationOf(message));
	}

	@Override
	public void insertOutterMessage(XmppMsg outterMessage) {
		save(outterMessage);
	}

	@Override
	public XmppMsg insertInnerMessage(XmppMsg innerMessage) {
		// Saving a draft (sendStatus 4) leaves the existing drafts in place. saveOrUpdate then
		// replaces any row with the same uuid.
		if (innerMessage.getSendStatus() != 4) {
			// a sent message replaces the draft of its conversation
			delete(conversationOf(innerMessage).and("sendStatus", "=", 4));
		}
		save(innerMessage);
		return innerMessage;
	}

	/** sendTime: the message's send time in milliseconds. */
	@Override
	public boolean updateSendMessageStatus(String sendTime, String fid, int sendStatus) {
		long time;
		try {
			// Text that is not a whole number returns false before any query.
			time = Long.parseLong(sendTime);
		} catch (NumberFormatException e) {
			return false;
		}
		WhereBuilder where = WhereBuilder.b("transtime", "=", time).and("friendid", "=", fid)
				.and("type", "=", 1);
		// Counting first lets the method report whether a sent row (type 1) of that friend at that
		// exact millisecond exists.
		if (count(where) == 0) {
			return false;
		}
		XmppMsg values = new XmppMsg();
		values.setSendStatus(sendStatus);
		update(values, where, "sendStatus");
		return true;
	}

	/**
	 * Marks received messages read and returns how many were unread: messageType 0 the chat with
	 * friendId, -1 the group groupId, 1 the system notices of sysType.
	 */
	@Override
	public int updateAllHistoryReadState(String friendId, String groupId, String sysType, int messageType) {
		WhereBuilder where = unread();
		// Branch order matters. messageType 1 wins; next, a group is chosen for -1 or whenever
		// groupId is non-blank, so messageType 0 with a groupId still marks the group. Only
		// otherwise is the one-to-one chat used.
		if (messageType == 1) {
			where.and("sys", "=", 1).and("sysType", "=", sysType);
		} else if (messageType == -1 || StringUtils.isNotBlank(groupId)) {
			where.and("groupId", "=", groupId);
		} else {
			where.and("friendid", "=", friendId).and("groupId", "=", null);
		}
		String host = hostId();
		// Without a signed-in host, the filter covers the rows of every owner.
		if (host != null) {
			where.and("userid", "=", host);
		}
		int count = count(where);
		// The count is taken before marking, so it tells how many rows were unread. Nothing is
		// written when it is 0.
		if (count > 0) {
			markRead(where);
		}
		return count;
	}

	/** The latest message of each conversation of the user, newest first, with its unread count. */
	@Override
	public List<XmppMsg> selectConversations(String usesId) {
		Map<String, XmppMsg> latest = new LinkedHashMap<String, XmppMsg>();
		Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
		try {
			// One query reads all of the user's non-receipt rows, newest first, with rowid
			// breaking ties. The first row seen for a key is the conversation's latest, and every
			// received unread row adds to that key's count. Example: rows f:a unread, f:a read,
			// g:b give f:a with count 1 and g:b with 0.
			List<XmppMsg> all = db().findAll(XmppMsg.class, WhereBuilder.b("userid", "=", usesId)
					.and("sys", "!=", 2), "transtime DESC, rowid DESC", 0);
			for (XmppMsg m : all) {
				String key = conversationKey(m);
				if (!latest.containsKey(key)) {
					latest.put(key, m);
					unread.put(key, 0);
				}
				if (m.getType() == 0 && m.getIsread() == 1) {
					unread.put(key, unread.get(key) + 1);
				}
			}
		} catch (DbException e) {
			// A failed query leaves both maps empty, so an empty list is returned.
			LogUtils.e("xmpp db select failed", e);
		}
		List<XmppMsg> result = new ArrayList<XmppMsg>();
		for (Map.Entry<String, XmppMsg> entry : latest.entrySet()) {
			// notread is set on the returned objects themselves, and LinkedHashMap keeps the
			// newest-first order in which keys were first seen.
			entry.getValue().setNotread(unread.get(entry.getKey()));
			result.add(entry.getValue());
		}
		return result;
	}

	@Override
	public void deleteOneMessage(String messageId) {
		delete(WhereBuilder.b("uuid", "=", messageId));
	}

	@Override
	public void updateReadStatusById(String messageId) {
		markRead(WhereBuilder.b("uuid", "=", messageId));
	}

	@Override
	public XmppMsg selectOneMessage(String messageId) {
		try {
			return db().findById(XmppMsg.class, messageId);
		} catch (DbException e) {
			LogUtils.e("xmpp db select failed", e);
			return null;
		}
	}

	/**
	 * A page of the user's messages (with the friend and in the group when given, of sysType when
	 * given, of sys when >= 0) sent before sendTime, oldest first.
	 */
	@Override
	public List<XmppMsg> selectHistoryMessage(String userId, String friendId, String groupId,
			String sysType, int sys, Date sendTime) throws DbException {
		WhereBuilder where = WhereBuilder.b("userid", "=", userId).and("sys", "!=", 2);
		if (friendId != null) {
			where.and("friendid", "=", friendId);
		}
		if (groupId != null) {
			where.and("groupId", "=", groupId);
		}
		if (sysType != null) {
			where.and("sysType", "=", sysType);
		}
		if (sys >= 0) {
			where.and("sys", "=", sys);
		}
		return page(where, sendTime, PAGE_SIZE);
	}

	/** A page of the one-to-one chat of the user with the friend, before sendTime. */
	@Override
	public List<XmppMsg> selectSCMsg(String userId, String friendId, Date sendTime)
			throws DbException {
		// A probe with no groupId and sys 0 makes conversationOf choose the friend branch.
		XmppMsg probe = new XmppMsg(null, userId, null, null, friendId, null, null, 0, 0, 0, 0);
		return page(conversationOf(probe), sendTime, PAGE_SIZE);
	}

	/** Removes what is kept of a friend: the chat with them and their notices. */
	@Override
	public void deleteFriend(String id) {
		// Removes the chat with the friend and the rows whose sender is the friend, all outside
		// groups; rows inside groups are kept.
		delete(WhereBuilder.b("groupId", "=", null).and(WhereBuilder.b("friendid", "=", id)
				.or("fromUid", "=", id)));
	}

	/** Keeps entity as the one row that stands for the letters conversation. */
	@Override
	public void updateLetter(XmppMsg entity) throws DbException {
		// Forces the letters notice type onto the entity, then deletes every other letter row of
		// any owner, then saves this one. A DbException reaches the caller.
		entity.setSys(1);
		entity.setSysType(SysType.LETTER.getSysTypeValue());
		db().delete(XmppMsg.class, WhereBuilder.b("sysType", "=", SysType.LETTER.getSysTypeValue())
				.and("uuid", "!=", entity.getUuid()));
		db().saveOrUpdate(entity);
	}

	@Override
	public int countUnreadMsgByName(String name, String usesId) {
		return count(unread().and("userName", "=", name).and("userid", "=", usesId));
	}

	/** Unread one-to-one messages of the host. */
	@Override
	public int countUnreadPM() {
		return count(unread().and("sys", "=", 0).and("groupId", "=", null)
				.and("userid", "=", hostId()));
	}

	@Override
	public void updateLetterReadStatus() throws DbException {
		XmppMsg values = new XmppMsg();
		values.setIsread(0);
		// Marks every letter row read, whatever its owner or direction, and unlike markRead it
		// lets a DbException reach the caller.
		db().update(values, WhereBuilder.b("sysType", "=", SysType.LETTER.getSysTypeValue()), "isread");
	}

	/** Deletes the draft of the chat with the friend (or of the group when given). */
	@Override
	public void deleleLocalMsg(String friendId, String groupId) {
		// Drafts are found by sendStatus 4 without any owner filter. A non-null groupId selects
		// the group's draft; otherwise the friend's draft outside groups is selected.
		WhereBuilder where = WhereBuilder.b("sendStatus", "=", 4);
		if (groupId != null) {
			where.and("groupId", "=", groupId);
		} else {
			where.and("friendid", "=", friendId).and("groupId", "=", null);
		}
		delete(where);
	}

	@Override
	public void insertSingleGroup(ForumDTO entity) {
		save(entity);
	}

	@Override
	public void insertListGroup(List<ForumDTO> groupList) {
		// Each forum is saved on its own, so a failing one is logged and the rest are still saved.
		for (ForumDTO forum : groupList) {
			save(forum);
		}
	}

	@Override
	public List<ForumDTO> getGroupList() {
		try {
			return db().findAll(ForumDTO.class);
		} catch (DbException e) {
			LogUtils.e("xmpp db select failed", e);
			return new ArrayList<ForumDTO>();
		}
	}

	@Override
	public ForumDTO findGroupById(String fid) {
		try {
			return db().findFirst(ForumDTO.class, WhereBuilder.b("groupId", "=", fid));
		} catch (DbException e) {
			LogUtils.e("xmpp db select failed", e);
			return null;
		}
	}

	/**
	 * Records a member change of the group as a system notice in its conversation (type: the
	 * operation, memberIds: comma-separated ids); a removal of the host drops the group.
	 */
	@Override
	public void groupOperateMembers(String groupId, String type, String memberIds,
			SysType sysType, Long sendTime) {
		ForumDTO forum = findGroupById(groupId);
		// The notice belongs to the host and uses the group id as friendid. It carries the
		// operation in message and is stored as received, read and with sendStatus -2. A missing
		// forum leaves groupName null.
		XmppMsg notice = new XmppMsg(StringUtils.getUUID(), hostId(), groupId,
				forum == null ? null : forum.getName(), groupId, type,
				sendTime == null ? new Date() : new Date(sendTime), 0, 0, -2, 0);
		notice.setSys(1);
		notice.setSysType(sysType.getSysTypeValue());
		notice.setExtras(memberIds);
		save(notice);
		String host = hostId();
		if ((sysType == SysType.GROUP_REMOVE || sysType == SysType.GROUP_MEM_REMOVE)
				&& host != null && memberIds != null
				&& Arrays.asList(memberIds.split(",")).contains(host)) {
			deleteGroupById(groupId);
		}
	}

	@Override
	public void groupNamesChange(String groupId, String name) {
		ForumDTO forum = findGroupById(groupId);
		if (forum != null) {
			forum.setName(name);
			save(forum);
		}
		XmppMsg values = new XmppMsg(null, null, null, name, null, null, null, 0, 0, 0, 0);
		// Every stored message of the group gets the new name in groupName, even when no forum row
		// exists.
		update(values, WhereBuilder.b("groupId", "=", groupId), "groupName");
	}

	@Override
	public boolean deleteGroupById(String groupId) {
		try {
			db().delete(ForumDTO.class, WhereBuilder.b("groupId", "=", groupId));
			return true;
		} catch (DbException e) {
			LogUtils.e("xmpp db delete failed", e);
			return false;
		}
	}

	/** Marks everything received from the contact requestId as read. */
	@Override
	public void selectCurrrentContacts(String requestId) {
		markRead(unread().and("friendid", "=", requestId));
	}

	/** The message's send status; 1 (failed) when it is not stored. */
	@Override
	public int selectMessageSendStatus(String uuid) {
		XmppMsg msg = selectOneMessage(uuid);
		// The result is also 1 when the lookup throws, because selectOneMessage returns null then.
		return msg == null ? 1 : msg.getSendStatus();
	}

	@Override
	public void updateMediaMessage(XmppMsg message) {
		// Writes only the attachment, progress and send-status columns from message, and leaves
		// the text, time and read state as stored.
		update(message, WhereBuilder.b("uuid", "=", message.getUuid()), "localPath", "thumbPath",
				"source", "thumb", "length", "name", "extras", "progress", "sendStatus");
	}

	@Override
	public void updateReceiptStatus(String... uuids) {
		if (uuids == null || uuids.length == 0) {
			return;
		}
		XmppMsg values = new XmppMsg();
		values.setR(1);
		// r is set to 1 for every listed uuid in a single update.
		update(values, WhereBuilder.b("uuid", "IN", uuids), "r");
	}

	@Override
	public void deleteFriendMessage(String fid) {
		delete(WhereBuilder.b("friendid", "=", fid).and("groupId", "=", null));
	}

	/** Unread messages of the host. */
	@Override
	public int getRecentMessageCount() {
		return count(unread().and("userid", "=", hostId()));
	}

	@Override
	public boolean selectNotReadMessageCount(String fid) {
		return count(unread().and("friendid", "=", fid)
				.and("userid", "=", hostId())) > 0;
	}

	@Override
	public boolean clearAllGroups() {
		try {
			db().delete(ForumDTO.class, null);
			return true;
		} catch (DbException e) {
			LogUtils.e("xmpp db delete failed", e);
			return false;
		}
	}

	@Override
	public void deleteMessageList(List<XmppMsg> msgs) {
		List<String> uuids = new ArrayList<String>();
		for (XmppMsg msg : msgs) {
			uuids.add(msg.getUuid());
		}
		// An empty list skips the IN query.
		if (!uuids.isEmpty()) {
			delete(WhereBuilder.b("uuid", "IN", uuids));
		}
	}

	/** A page of the user's friend applications before sendTime, oldest first. */
	@Override
	public List<XmppMsg> selectApplyMsgs(String userId, Date sendTime) throws DbException {
		return page(WhereBuilder.b("userid", "=", userId).and("sysType", "=",
				SysType.NEW_APPLY.getSysTypeValue()), sendTime, PAGE_SIZE);
	}

	/** Stores msg as a friend application, replacing an earlier one from the same friend. */
	@Override
	public boolean transApplyMsg(XmppMsg msg) {
		msg.setSys(1);
		msg.setSysType(SysType.NEW_APPLY.getSysTypeValue());
		try {
			// Deletes this owner's earlier application from the same friend before saving, so one
			// row per friend and owner remains. A DbException in either step returns false.
			db().delete(XmppMsg.class, WhereBuilder.b("sysType", "=", SysType.NEW_APPLY.getSysTypeValue())
					.and("friendid", "=", msg.getFriendid()).and("userid", "=", msg.getUserid()));
			db().saveOrUpdate(msg);
			return true;
		} catch (DbException e) {
			LogUtils.e("xmpp db save failed", e);
			return false;
		}
	}

	@Override
	public void updateApplyRes(String fid, int result) {
		XmppMsg values = new XmppMsg();
		values.setApplyRes(result);
		// Sets the answer on every application row from that friend, for any owner.
		update(values, WhereBuilder.b("sysType", "=", SysType.NEW_APPLY.getSysTypeValue())
				.and("friendid", "=", fid), "applyRes");
	}

	@Override
	public void updateVoicePath(String mgId, String path) {
		XmppMsg values = new XmppMsg();
		values.setLocalPath(path);
		update(values, WhereBuilder.b("uuid", "=", mgId), "localPath");
	}

	/** Messages still sending from before the last login have failed. */
	@Override
	public void setInterruptStatus(Date lastLoginTime) {
		XmppMsg values = new XmppMsg();
		values.setSendStatus(1);
		// Example: a row still at -1 (sending) whose transtime is before lastLoginTime becomes 1
		// (failed); later rows stay at -1.
		update(values, WhereBuilder.b("sendStatus", "=", -1).and("transtime", "<", lastLoginTime),
				"sendStatus");
	}

	@Override
	public void updateXmppExtras(final String fid, String extras) {
		XmppMsg values = new XmppMsg();
		values.setExtras(extras);
		// Overwrites extras on every row with that friendid, including group rows and notices.
		update(values, WhereBuilder.b("friendid", "=", fid), "extras");
	}
}

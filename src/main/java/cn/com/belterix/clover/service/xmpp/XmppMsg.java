/*
 * A stored row of the chat table, mapped by xUtils annotations: every non-transient field is a
 * column, and uuid is the primary key used by saveOrUpdate and findById. XmppDbTool builds its
 * filters on the int codes noted on the fields, and fills notread and applyRes through
 * package-private setters. Equality and the hash code follow uuid alone, so two objects for the
 * same stored row are equal.
 */
package cn.com.belterix.clover.service.xmpp;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * A chat message or system notice as stored in the chat database (table xmpp_msg), keyed by uuid.
 */
@Table(name = "xmpp_msg")
public class XmppMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String uuid;
	private String userid; // owner: the host's XMPP account id
	/**
	 * A non-blank groupId puts the row in a group conversation, whatever its sys value.
	 */
	private String groupId;
	private String groupName;
	private String friendid; // the peer (or the group's chat id)
	private String fromUid; // the actual sender, e.g. in a group
	private String userName;
	private String name;
	/**
	 * For group member notices, this holds the operation type rather than text.
	 */
	private String message;
	/**
	 * Orders every page and conversation list. updateSendMessageStatus matches it to the
	 * millisecond.
	 */
	private Date transtime;
	private int type; // 0 received, 1 sent
	private int isread; // 1 unread, 0 read
	private int sendStatus; // -1 sending, -2 delivered, 1 failed, 4 draft, 0 received
	private int messageType; // 0 text, 1 picture, 2 voice, 3 file
	private int sys; // 0 chat, 1 system notice, 2 receipt
	/**
	 * Together with sys 1 and no group, names the kind of notice and so the conversation the row
	 * belongs to.
	 */
	private String sysType;
	private int r; // receipt: -1 wanted, 1 done
	/**
	 * A free text column: the comma-separated member ids of a group notice, or whatever
	 * updateXmppExtras writes.
	 */
	private String extras;
	private String source; // url of the original attachment
	private String thumb; // url of the picture's thumbnail
	private String localPath;
	private String thumbPath;
	private long length; // voice seconds or file bytes
	private int progress; // transfer percent, -1 none
	private int shieldStatus; // 2: conversation muted
	private String xmppBean; // the message's payload as JSON
	private int notread; // unread count of the conversation, filled by selectConversations
	private int applyRes; // answer to a friend application
	@Transient
	private boolean playAudio;
	@Transient
	private HashMap<String, Object> content; // upload values of a file or album message

	public XmppMsg() {
	}

	/**
	 * Fields not listed stay at their defaults (sys 0, r 0, sysType null), so a row built here is
	 * a plain chat until set otherwise.
	 */
	public XmppMsg(String uuid, String userid, String groupId, String groupName, String friendid,
			String message, Date transtime, int type, int isread, int sendStatus, int messageType) {
		this.uuid = uuid;
		this.userid = userid;
		this.groupId = groupId;
		this.groupName = groupName;
		this.friendid = friendid;
		this.message = message;
		this.transtime = transtime;
		this.type = type;
		this.isread = isread;
		this.sendStatus = sendStatus;
		this.messageType = messageType;
		// Only this constructor sets progress to -1; the no-argument constructor leaves it at 0.
		this.progress = -1;
	}

	public String getUuid() {
		return uuid;
	}

	public String getUserid() {
		return userid;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getFriendid() {
		return friendid;
	}

	public String getFromUid() {
		return fromUid;
	}

	public void setFromUid(String fromUid) {
		this.fromUid = fromUid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public Date getTranstime() {
		return transtime;
	}

	public void setTranstime(Date transtime) {
		this.transtime = transtime;
	}

	public int getType() {
		return type;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getSys() {
		return sys;
	}

	public void setSys(int sys) {
		this.sys = sys;
	}

	public String getSysType() {
		return sysType;
	}

	public void setSysType(String sysType) {
		this.sysType = sysType;
	}

	public int getR() {
		return r;
	}

	public void setR(int r) {
		this.r = r;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getShieldStatus() {
		return shieldStatus;
	}

	public String getXmppBean() {
		return xmppBean;
	}

	public void setXmppBean(String xmppBean) {
		this.xmppBean = xmppBean;
	}

	/** The peer as a full JID, user@domain. */
	public String getfriendIdWithServerName() {
		// An id that already contains @ is returned as is; otherwise the domain of the last
		// connection is appended. Example: friendid u1 with domain d gives u1@d, and before any
		// connection it gives just u1.
		if (friendid == null || friendid.indexOf('@') >= 0) {
			return friendid;
		}
		String domain = XmppConnectTool.getServiceName();
		return domain == null ? friendid : friendid + "@" + domain;
	}

	public int getNotread() {
		return notread;
	}

	/**
	 * Package-private, so only code in this package, such as selectConversations, sets it. Being a
	 * column, its value is also saved with the row.
	 */
	void setNotread(int notread) {
		this.notread = notread;
	}

	public int getApplyRes() {
		return applyRes;
	}

	/**
	 * Package-private; XmppDbTool writes it through updateApplyRes.
	 */
	void setApplyRes(int applyRes) {
		this.applyRes = applyRes;
	}

	public boolean isPlayAudio() {
		return playAudio;
	}

	public void setPlayAudio(boolean playAudio) {
		this.playAudio = playAudio;
	}

	public HashMap<String, Object> getContent() {
		return content;
	}

	public void setContent(HashMap<String, Object> content) {
		this.content = content;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// A message without a uuid equals only itself, although its hash code is 0.
		if (!(o instanceof XmppMsg) || uuid == null) {
			return false;
		}
		return uuid.equals(((XmppMsg) o).uuid);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal uuids give equal hashes, so messages can serve as keys in hash
		// sets.
		return uuid == null ? 0 : uuid.hashCode();
	}
}

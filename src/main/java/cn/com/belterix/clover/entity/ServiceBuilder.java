/*
 * Builds and strips chat addresses. User ids and JIDs convert both ways through the connection's
 * current XMPP domain, and a forum maps to its group chat id.
 */
package cn.com.belterix.clover.entity;

import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.utils.NativeUtils;

/**
 * Chat addresses: a friend is chatted with at the bare JID id@domain (the XMPP domain of the
 * connection), a group through the server's group account; a group chat's id is the forum's id,
 * with ":fieldId" unless the field is 3 (class groups).
 */
public class ServiceBuilder {

	/** The server's account that takes the messages of every group. */
	public static final String GROUP_ACCOUNT = "group";

	/** The host's XMPP account id. */
	public String getAccountName() {
		// Reads the id from NativeUtils' shared instance, passing null as its argument.
		return NativeUtils.getInstance(null).getXmppAccountId();
	}

	/** The user id of a JID ("10002@clover.local" gives "10002"). */
	public String trimFriendId(String friendId) {
		int at = friendId == null ? -1 : friendId.indexOf('@');
		return at < 0 ? friendId : friendId.substring(0, at);
	}

	/** The bare JID of a user id (a JID stays as it is); the id alone while the domain is not known. */
	public String buildFriendAccount(String id) {
		String user = trimFriendId(id);
		String domain = XmppConnectTool.getServiceName();
		return user == null || domain == null ? user : user + "@" + domain;
	}

	public String getGroupFriendId() {
		return buildFriendAccount(GROUP_ACCOUNT);
	}

	public String getGroupId(ForumDTO forum) {
		if (forum.getGroupId() != null) {
			return forum.getGroupId();
		}
		// A groupId the forum already carries wins. Otherwise forum 55 in field 3 gives 55, and in
		// field 2 gives 55:2.
		return forum.getFieldId() == 3 ? String.valueOf(forum.getId()) : forum.getId() + ":" + forum.getFieldId();
	}
}

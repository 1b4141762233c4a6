/*
 * Holds process-wide state in one lazily made instance: the signed-in user, read from AppContext,
 * and the chat that is on screen. A chat screen sets the open chat with addMsgCache and clears it
 * with clearMsgCache. The message listener asks isMsgCached for each incoming message. The chat
 * fields are guarded by the instance's lock.
 */
package cn.com.belterix.clover.utils;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.GroupInfoPreLoader;
import cn.com.belterix.clover.entity.ServiceBuilder;
import cn.com.belterix.clover.model.ContactItem;

/**
 * The signed-in user and the chat that is open on screen (the "message cache": messages of
 * that chat arrive already read).
 */
public class NativeUtils {

	private static NativeUtils instance;

	private final ServiceBuilder serviceBuilder = new ServiceBuilder();
	private String cachedFriendId;
	private String cachedGroupId;

	/** context is not needed (it may be null). */
	public static synchronized NativeUtils getInstance(Context context) {
		// Made on the first call under the class lock, so concurrent first calls share one
		// instance.
		if (instance == null) {
			instance = new NativeUtils();
		}
		return instance;
	}

	/** The signed-in user, or null. */
	public ContactItem getHost() {
		AppContext app = AppContext.getInstance();
		// Before the application object exists there is no host.
		return app == null ? null : app.getHost();
	}

	/** The host's XMPP account id (the user part of its JID), or null when signed out. */
	public String getXmppAccountId() {
		ContactItem host = getHost();
		return host == null ? null : host.getId();
	}

	/** Marks the chat with friendId (or the group groupId) as the one on screen. */
	public synchronized void addMsgCache(String friendId, String groupId) {
		cachedFriendId = friendId;
		cachedGroupId = groupId;
	}

	public synchronized void clearMsgCache() {
		cachedFriendId = null;
		cachedGroupId = null;
	}

	/** Whether a message of this friend or group belongs to the chat on screen. */
	public synchronized boolean isMsgCached(String friendId, String groupId) {
		// With a group open, only messages of that group match, whatever their friend id; with a
		// one-to-one chat open, only messages from that friend that have no group match. For
		// example, with group "g1" open, ("x", "g1") matches and ("x", null) does not.
		if (cachedGroupId != null) {
			return cachedGroupId.equals(groupId);
		}
		return cachedFriendId != null && groupId == null && cachedFriendId.equals(friendId);
	}

	public ServiceBuilder getServiceBuilder() {
		return serviceBuilder;
	}

	/** A new loader of the host's chat groups (each loads once). */
	public GroupInfoPreLoader getPreloader() {
		// Each call returns a new loader, so loaded state is not shared between callers.
		return new GroupInfoPreLoader(AppContext.getInstance());
	}
}

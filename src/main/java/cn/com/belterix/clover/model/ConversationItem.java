/*
 * Pairs a Conversation with an unread count; both fields are final and set only by the
 * constructor.
 */
package cn.com.belterix.clover.model;

import cn.com.belterix.lechat.core.entity.Conversation;

/** A conversation that was opened, with its unread count. */
public class ConversationItem {

	private final Conversation conversation;
	private final int unread;

	public ConversationItem(Conversation conversation, int unread) {
		this.conversation = conversation;
		this.unread = unread;
	}
}

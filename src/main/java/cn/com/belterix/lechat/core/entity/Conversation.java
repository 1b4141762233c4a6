package cn.com.belterix.lechat.core.entity;

/** A chat conversation (one-to-one or a group's): its chat id, title and owner. */
public class Conversation {

	private final String id;
	private final String name;
	private final String ownerId;

	public Conversation(String id, String name, String ownerId) {
		this.id = id;
		this.name = name;
		this.ownerId = ownerId;
	}
}

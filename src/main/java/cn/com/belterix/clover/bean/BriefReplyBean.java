/*
 * Read-only holder with getters only; the author's uid and name sit beside replyName, which names
 * the person answered rather than giving an id.
 */
package cn.com.belterix.clover.bean;

import java.io.Serializable;

/**
 * A reply under an activity comment: who wrote it (uid, name), whom it answers (replyName, empty
 * for a reply to the comment itself) and the text.
 */
public class BriefReplyBean implements Serializable {

	/**
	 * Fixed serialVersionUID for Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private long uid;
	private String name;
	private String replyName;
	private String content;

	public long getId() {
		return id;
	}

	public long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getReplyName() {
		return replyName;
	}

	public String getContent() {
		return content;
	}
}

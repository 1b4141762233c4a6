/*
 * Carries one file or link from a tweet's listing and turns it into the tweet module's Attachment.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.tweet.entity.Attachment;

import java.io.Serializable;

/**
 * A file or link as the server lists it: name, type ("link", or the file's kind), url (the
 * file's path on the server, or the link's address), size in bytes and uploader (uid).
 */
public class AttachmentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String type;
	private String url;
	private long size;
	private String uid;

	public Attachment toAttachment() {
		// The kind is derived by Attachment.Type.of from the server's type together with the name.
		return new Attachment(id, name, url, Attachment.Type.of(type, name), size);
	}
}

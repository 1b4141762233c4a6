/*
 * Holds one comment with its replies; only the reply list and the reply count have setters, so a
 * caller can swap in a fuller reply list and a new count after loading.
 */
package cn.com.belterix.clover.bean;

import com.cysano.foxutils.model.FoxBitmap;

import java.io.Serializable;
import java.util.List;

/**
 * A comment on an activity: author, time (dateline, seconds), text, attachments (type "image" or
 * "audio"), the replies sent with it (the newest few in a list, all of them for one comment) and
 * how many replies it has.
 */
public class CommentBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long uid;
	private String name;
	/**
	 * dateline is in seconds, so it is multiplied by 1000 for a java.util.Date.
	 */
	private long dateline;
	private String content;
	private List<FoxBitmap> attachments;
	private List<BriefReplyBean> comments;
	/**
	 * commentCount may exceed comments.size() when only the newest replies were sent.
	 */
	private long commentCount;

	public long getId() {
		return id;
	}

	public long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public long getDateline() {
		return dateline;
	}

	public String getContent() {
		return content;
	}

	public List<FoxBitmap> getAttachments() {
		return attachments;
	}

	public List<BriefReplyBean> getComments() {
		return comments;
	}

	public void setComments(List<BriefReplyBean> comments) {
		this.comments = comments;
	}

	public long getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(long commentCount) {
		this.commentCount = commentCount;
	}
}

/*
 * Holds a comment notice's fields and turns them into a TweetComment that the tweet screens can
 * show.
 */
package cn.com.belterix.clover.entity;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.tweet.entity.TweetComment;

import java.util.Date;

/**
 * The extras of a "commented" system message: the comment (id), the tweet it is on (moduleId),
 * its publisher, text, time (ms) and the publisher of the comment it answers.
 */
public class CommentExtra {

	private String id;
	private String moduleId;
	private String uid;
	private String name;
	private String content;
	private String parentId;
	private String replyName;
	private long time;

	public String getId() {
		return id;
	}

	public String getModuleId() {
		return moduleId;
	}

	/** The comment itself; host is the server's address, for the publisher's avatar. */
	public TweetComment createComment(String host) {
		TweetComment comment = new TweetComment();
		comment.setId(id);
		comment.setTweetId(moduleId);
		// The avatar address is derived from host and the publisher's uid; the message does not
		// send it.
		comment.setPublisher(uid, name, Constants.buildLoadAvatarUrl(host, uid));
		comment.setContent(content);
		comment.setReply(parentId, replyName);
		// A time of 0 or less, as when the extras lack it, is replaced by
		// System.currentTimeMillis(); a time of 1500 stays 1500 ms.
		comment.setCreateDate(new Date(time > 0 ? time : System.currentTimeMillis()));
		return comment;
	}
}

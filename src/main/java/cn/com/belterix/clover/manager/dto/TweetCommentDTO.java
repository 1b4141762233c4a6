/*
 * Turns a server comment into the tweet module's TweetComment, building the publisher's avatar
 * address from host and uid.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.tweet.entity.TweetComment;

import java.util.Date;

/**
 * A comment as the server sends it; createTime in ms.
 */
public class TweetCommentDTO {

	private String id;
	private String tweetId;
	private String uid;
	private String name;
	private String content;
	private String parentId;
	private String replyName;
	private long createTime;

	/** host: the server's address, for the publisher's avatar. */
	public TweetComment toTweetComment(String host) {
		TweetComment comment = new TweetComment();
		comment.setId(id);
		comment.setTweetId(tweetId);
		// The avatar url comes from Constants.buildLoadAvatarUrl, not from the answer.
		comment.setPublisher(uid, name, Constants.buildLoadAvatarUrl(host, uid));
		comment.setContent(content);
		comment.setReply(parentId, replyName);
		// createTime is read as milliseconds since the epoch, so a missing value of 0 gives the
		// epoch itself.
		comment.setCreateDate(new Date(createTime));
		return comment;
	}
}

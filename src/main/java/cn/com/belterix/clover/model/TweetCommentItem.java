/*
 * Adds nothing to TweetComment but its own serialVersionUID; it is built through the superclass
 * copy constructor.
 */
package cn.com.belterix.clover.model;

import cn.com.belterix.tweet.entity.TweetComment;

/**
 * A comment as a row of a tweet's comment list.
 */
public class TweetCommentItem extends TweetComment {

	private static final long serialVersionUID = 1L;

	public TweetCommentItem(TweetComment comment) {
		super(comment);
	}
}

/*
 * Checked exception that carries the refusal message of a comment call, exactly as passed to the
 * constructor, up to the caller.
 */
package cn.com.belterix.tweet.exception;

/**
 * A comment call that the server refused; the message is the server's.
 */
public class TweetCommentException extends Exception {
	private static final long serialVersionUID = 1L;

	public TweetCommentException(String message) {
		super(message);
	}
}

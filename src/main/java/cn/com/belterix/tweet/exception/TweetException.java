/*
 * Checked exception for any refused tweet call; the message given to the constructor is all it
 * carries.
 */
package cn.com.belterix.tweet.exception;

/**
 * A tweet call (load, praise, vote, delete, receipt) that the server refused; the message is the
 * server's.
 */
public class TweetException extends Exception {
	private static final long serialVersionUID = 1L;

	public TweetException(String message) {
		super(message);
	}
}

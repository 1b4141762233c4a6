/*
 * Checked exception that carries a settings refusal message, exactly as passed to the constructor,
 * up to the caller.
 */
package cn.com.belterix.tweet.exception;

/**
 * A settings change (e.g. a new avatar) that the server refused; the message is the server's.
 */
public class SettingException extends Exception {
	private static final long serialVersionUID = 1L;

	public SettingException(String message) {
		super(message);
	}
}

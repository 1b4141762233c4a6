package cn.com.belterix.lechat.core.exception;

/**
 * A refused sign-in; the message is shown to the user.
 */
public class ContactLoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContactLoginException(String message) {
		super(message);
	}
}

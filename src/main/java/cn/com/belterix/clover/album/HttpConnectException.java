/*
 * Checked exception for a failed course or app request; the cause-only constructor copies the
 * cause's message, or null when there is no cause.
 */
package cn.com.belterix.clover.album;

/**
 * A transport failure of the course and app calls, wrapping the exception that ended the request.
 */
public class HttpConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpConnectException(String message) {
		super(message);
	}

	public HttpConnectException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public HttpConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}

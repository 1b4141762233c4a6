/*
 * Checked exception for a failed album, class or account request; the cause-only constructor
 * reuses the cause's message, or null when no cause is given.
 */
package cn.com.belterix.clover.album;

/**
 * A request of the album, class or account API that could not be completed. The cause, when
 * there is one, is the transport error behind it.
 */
public class AlbumConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlbumConnectException(String message) {
		super(message);
	}

	public AlbumConnectException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public AlbumConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}

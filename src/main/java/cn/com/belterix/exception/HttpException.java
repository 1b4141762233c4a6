package cn.com.belterix.exception;

/**
 * A failed HTTP request. com.cysano.foxutils.exception.HttpException, which HttpUtils throws,
 * extends this one, so code that declares or catches this type also covers HttpUtils calls.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}

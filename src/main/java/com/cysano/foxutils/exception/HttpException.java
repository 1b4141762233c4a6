/*
 * Carries either an HTTP error answer or a transport failure, so callers can tell the two apart by
 * getStatusCode.
 */
package com.cysano.foxutils.exception;

/**
 * Thrown by HttpUtils: a non-2xx answer (status code and body kept) or an IO failure (cause kept).
 */
public class HttpException extends cn.com.belterix.exception.HttpException {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 unless the status constructor ran.
	 */
	private int statusCode = -1;
	private String body;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		// String.valueOf turns a null cause message into the text "null" rather than passing null
		// on.
		super(String.valueOf(cause.getMessage()), cause);
	}

	public HttpException(int statusCode, String body) {
		super("HTTP " + statusCode + ": " + body);
		this.statusCode = statusCode;
		this.body = body;
	}

	/** The HTTP status, or -1 when the request failed before an answer came. */
	public int getStatusCode() {
		return statusCode;
	}

	/** The body of a non-2xx answer, or null. */
	public String getBody() {
		return body;
	}
}

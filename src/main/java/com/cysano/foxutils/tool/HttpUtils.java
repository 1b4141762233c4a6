/*
 * Synchronous HTTP client. Each call checks connectivity when given a context, then opens a
 * connection with fixed timeouts and the shared token. POST calls write a form or multipart body,
 * and every call reads the whole answer as UTF-8 text and disconnects. Any status outside 2xx
 * becomes an HttpException with its code and body, and IO failures are wrapped in one, so callers
 * catch a single type. Calls block, so they belong off the main thread.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP calls over HttpURLConnection. Made as the "httpUtils" bean; its host property is the
 * server's base URL.
 */
public class HttpUtils {

	/** Sent as the Authorization header on every request when not null; a login sets it. */
	public static String token;

	private static final String CHARSET = "UTF-8";
	/**
	 * Milliseconds: 15 s to connect and 30 s of silence while reading before the call fails.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Not read by the request methods, which use each url as given.
	 */
	private String host;


	/** The base URL, always ending in '/'. */
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		// A null host stays null; "…/api" becomes "…/api/".
		if (host != null && !host.endsWith("/")) {
			host = host + "/";
		}
		this.host = host;
	}

	/** Appends params to url as a URL-encoded query string; null or empty params change nothing. */
	public static String formatUrl(String url, Map<String, ?> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		String query = encodeParams(params);
		if (url.endsWith("?") || url.endsWith("&")) {
			return url + query;
		}
		// "a?x=1" with {y: 2} gives "a?x=1&y=2" and "a" gives "a?y=2"; a URL ending in "?" or "&"
		// just gets the query appended.
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
	}

	public String httpGetForString(Context context, String url) throws HttpException {
		checkNetwork(context);
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod("GET");
			return readResponse(conn);
		} catch (IOException e) {
			// The IO cause is kept and the status code stays -1.
			throw new HttpException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public String httpPostForString(String url, Map<String, ?> params) throws HttpException {
		// No context, so the network check is skipped.
		return httpPostForString(null, url, params, null);
	}

	public String httpPostForString(Context context, String url, Map<String, ?> params)
			throws HttpException {
		return httpPostForString(context, url, params, null);
	}

	/**
	 * Posts params as a UTF-8 form, or as multipart/form-data when there are files (each sent
	 * under its map key).
	 */
	public String httpPostForString(Context context, String url, Map<String, ?> params,
			Map<String, File> files) throws HttpException {
		checkNetwork(context);
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (files == null || files.isEmpty()) {
				// The whole form is built first so its exact length can be declared for
				// fixed-length streaming.
				byte[] body = (params == null ? "" : encodeParams(params)).getBytes(CHARSET);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + CHARSET);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			} else {
				// A random UUID makes the boundary unlikely to occur inside any part.
				String boundary = "----FoxBoundary" + StringUtils.getUUID();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				// Chunked mode is used because file sizes are not summed up front; 0 takes the
				// default chunk size.
				conn.setChunkedStreamingMode(0);
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				writeMultipart(out, boundary, params, files);
				out.close();
			}
			return readResponse(conn);
		} catch (IOException e) {
			throw new HttpException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		if (token != null) {
			conn.setRequestProperty("Authorization", token);
		}
		return conn;
	}

	private static String readResponse(HttpURLConnection conn) throws IOException, HttpException {
		int code = conn.getResponseCode();
		// Error answers (400 and up) come on the error stream, which can be null when there is no
		// body, leaving body "".
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		String body = "";
		if (in != null) {
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
				body = buffer.toString(CHARSET);
			} finally {
				in.close();
			}
		}
		// Checked after reading so that the error body is kept in the exception; a 3xx answer that
		// reaches here also counts as a failure.
		if (code < 200 || code >= 300) {
			throw new HttpException(code, body);
		}
		return body;
	}

	private static void writeMultipart(DataOutputStream out, String boundary, Map<String, ?> params,
			Map<String, File> files) throws IOException {
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				// Each text part has a boundary line, a disposition, a content type, a blank line,
				// the value and a CRLF.
				out.writeBytes("--" + boundary + "\r\n");
				out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n")
						.getBytes(CHARSET));
				out.writeBytes("Content-Type: text/plain; charset=" + CHARSET + "\r\n\r\n");
				Object value = entry.getValue();
				out.write((value == null ? "" : value.toString()).getBytes(CHARSET));
				out.writeBytes("\r\n");
			}
		}
		for (Map.Entry<String, File> entry : files.entrySet()) {
			File file = entry.getValue();
			// Guessed from the file name only, not from its contents.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			out.writeBytes("--" + boundary + "\r\n");
			out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
					+ file.getName() + "\"\r\n").getBytes(CHARSET));
			out.writeBytes("Content-Type: " + (type == null ? "application/octet-stream" : type)
					+ "\r\n\r\n");
			InputStream in = new FileInputStream(file);
			try {
				byte[] chunk = new byte[8192];
				int n;
				while ((n = in.read(chunk)) != -1) {
					out.write(chunk, 0, n);
				}
			} finally {
				in.close();
			}
			out.writeBytes("\r\n");
		}
		// The closing boundary has a trailing "--", which ends the body.
		out.writeBytes("--" + boundary + "--\r\n");
	}

	/** key=value pairs joined by '&'; a null value is sent empty. */
	private static String encodeParams(Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				Object value = entry.getValue();
				// URLEncoder encodes keys too and writes spaces as '+', e.g. {"a b": "x&y"} gives
				// "a+b=x%26y".
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(value == null ? "" : value.toString(), CHARSET));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/** Fails fast when the device reports no connection; a null context skips the check. */
	@SuppressWarnings("deprecation")
	private static void checkNetwork(Context context) throws HttpException {
		if (context == null) {
			return;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// A missing ConnectivityManager lets the request go ahead; only a known disconnected
			// or absent network stops it.
			if (cm != null && (info == null || !info.isConnected())) {
				throw new HttpException("network unavailable");
			}
		} catch (SecurityException e) {
			// without ACCESS_NETWORK_STATE the state is unknown: try the request anyway
		}
	}
}

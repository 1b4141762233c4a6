/*
 * Lazily created singleton that owns one XMPP connection and builds a new one whenever the stored
 * one is found closed. getConnection takes the server host from the HTTP base URL, asks the
 * sign-in endpoint for the XMPP domain and port, connects, and waits for the sign-in mechanisms.
 * disconnect signs off on a helper thread. Both methods share the object's lock, so a build and a
 * sign-off never overlap, while isXmppLogin and getChatManager read the field without the lock.
 */
package cn.com.belterix.clover.service.xmpp;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.Account;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The one XMPP connection. The server host is the host of the `httpUtils` bean's URL; the XMPP
 * domain and port are those the server's sign-in answer names (xmppDomain, xmppPort).
 */
public class XmppConnectTool {

	private static final String LOGIN = "services/lexin/account/login";
	private static final int DEFAULT_PORT = 5222;

	private static XmppConnectTool instance;
	private static volatile String serviceName;

	private final Context context;
	private XMPPConnection connection;

	private XmppConnectTool(Context context) {
		this.context = context;
	}

	/** context may be null once a first caller has given one (the application is used then). */
	public static synchronized XmppConnectTool getInstance(Context context) {
		if (instance == null) {
			// Only an application context is kept, or AppContext's instance when none is given.
			// Once the instance exists, the contexts of later callers are ignored.
			Context app = context != null ? context.getApplicationContext() : null;
			instance = new XmppConnectTool(app != null ? app : AppContext.getInstance());
		}
		return instance;
	}

	/** The XMPP domain of the current connection, or null before the first connection. */
	public static String getServiceName() {
		return serviceName;
	}

	/** The connection, connected (not necessarily signed in); a new one when the old one was lost. */
	public synchronized XMPPConnection getConnection() throws XMPPException {
		if (connection != null && connection.isConnected()) {
			return connection;
		}
		HttpUtils httpUtils = AppContext.getInstance().getHttpUtils();
		String host;
		try {
			host = URI.create(httpUtils.getHost()).getHost();
		} catch (IllegalArgumentException e) {
			throw new XMPPException("bad server address: " + httpUtils.getHost());
		}
		if (host == null) {
			throw new XMPPException("no server address");
		}
		// Without a usable sign-in answer, the domain falls back to the host and the port to 5222.
		String domain = host;
		int port = DEFAULT_PORT;
		JsonObject answer = askServerInfo(httpUtils);
		if (answer != null) {
			if (answer.has("xmppDomain") && !answer.get("xmppDomain").isJsonNull()) {
				domain = answer.get("xmppDomain").getAsString();
			}
			if (answer.has("xmppPort") && !answer.get("xmppPort").isJsonNull()) {
				port = answer.get("xmppPort").getAsInt();
			}
		}
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
		config.setReconnectionAllowed(false);
		// a setting: a server that signs its TLS certificate itself (the replacement server) is trusted
		config.setSelfSignedCertificateEnabled(Boolean.getBoolean("clover.xmpp.selfSigned"));
		config.setSendPresence(true);
		XMPPConnection newConnection = new XMPPConnection(config);
		newConnection.connect();
		// the sign-in mechanisms come after TLS, and Smack's login does not wait for them
		try {
			// Polls every 100 ms for at most 100 rounds, about 10 seconds. It ends early once a
			// non-anonymous mechanism is offered or the connection closes; on timeout the
			// connection is returned anyway.
			for (int i = 0; i < 100 && newConnection.isConnected()
					&& !newConnection.getSASLAuthentication().hasNonAnonymousAuthentication(); i++) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		connection = newConnection;
		// serviceName is written only here and never cleared, so it names the domain of the newest
		// connection.
		serviceName = newConnection.getServiceName();
		return connection;
	}

	/** The server's sign-in answer for the default account, which names the XMPP domain and port. */
	private JsonObject askServerInfo(HttpUtils httpUtils) {
		Account account = AppContext.getInstance().getDefaultAccount();
		if (account == null) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", account.getUsername());
		params.put("password", account.getPassword());
		try {
			String body = httpUtils.httpPostForString(context, httpUtils.getHost() + LOGIN, params, null);
			JsonElement json = new JsonParser().parse(body);
			// HTTP failures, unparsable bodies and answers that are not a JSON object all give
			// null, which leads to the defaults.
			return json.isJsonObject() ? json.getAsJsonObject() : null;
		} catch (HttpException e) {
			return null;
		} catch (JsonParseException e) {
			return null;
		} catch (IllegalStateException e) {
			return null;
		}
	}

	public boolean isXmppLogin() {
		XMPPConnection c = connection;
		// The field is read once, so a concurrent disconnect that sets it to null cannot slip
		// between the checks.
		return c != null && c.isConnected() && c.isAuthenticated();
	}

	/** The chat manager of the signed-in connection, or null when not signed in. */
	public ChatManager getChatManager() {
		return isXmppLogin() ? connection.getChatManager() : null;
	}

	/**
	 * Signs off and drops the connection. Smack 3.2.1's disconnect() can wait for good: its writer may miss the
	 * call to stop, and the read that disconnect() then waits for ends only when the server sends more. It is
	 * waited for as long as an answer would be.
	 */
	public synchronized void disconnect() {
		if (connection != null) {
			if (connection.isConnected()) {
				final XMPPConnection closing = connection;
				Thread signOff = new Thread(new Runnable() {
					@Override
					public void run() {
						closing.disconnect();
					}
				}, "xmpp-disconnect");
				signOff.start();
				try {
					// join gives up after the reply timeout while the sign-off thread may still be
					// blocked on the old connection. The lock is held until join returns.
					signOff.join(SmackConfiguration.getPacketReplyTimeout());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// The field is cleared whether or not the sign-off finished, so the next getConnection
			// builds a new connection.
			connection = null;
		}
	}
}

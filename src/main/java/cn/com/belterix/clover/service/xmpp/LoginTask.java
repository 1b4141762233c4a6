/*
 * Runnable that signs the host in, using XmppConnectTool's shared connection and the account from
 * AppContext. A connection that is already signed in is reported as SUCCESS at once, without
 * LOGINING. Otherwise the host, the account and the password are checked, and LOGINING is posted.
 * Then login, listener registration and SUCCESS follow in that order. Any XMPPException, whether
 * from connecting or from login, ends in disconnect and FAIL.
 */
package cn.com.belterix.clover.service.xmpp;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.utils.NativeUtils;

import com.lidroid.xutils.util.LogUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Signs the host in to XMPP as hostId@domain with the default account's password, registers
 * the service's listeners and reports LOGINING, then SUCCESS or FAIL, through LoginObservable.
 */
public class LoginTask implements Runnable {

	private static final String RESOURCE = "android";

	private final XmppService service;

	public LoginTask(XmppService service) {
		this.service = service;
	}

	@Override
	public void run() {
		XmppConnectTool tool = XmppConnectTool.getInstance(service);
		if (tool.isXmppLogin()) {
			LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.SUCCESS);
			return;
		}
		ContactItem host = NativeUtils.getInstance(service).getHost();
		Account account = AppContext.getInstance().getDefaultAccount();
		// A missing password fails here, before login() is called, and FAIL is reported without
		// touching the connection.
		if (host == null || account == null || account.getPassword() == null) {
			LogUtils.e("xmpp login: no host or default account");
			LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
			return;
		}
		LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.LOGINING);
		try {
			XMPPConnection connection = tool.getConnection();
			// The host's id serves as the XMPP user name, and the fixed resource "android"
			// completes the full address.
			connection.login(host.getId(), account.getPassword(), RESOURCE);
			// Registration comes before SUCCESS, so an observer reacting to SUCCESS finds the
			// listeners already in place.
			service.getListenerManager().register(connection);
			LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.SUCCESS);
		} catch (XMPPException e) {
			// The error code is compared as text. A match only chooses the log line, because both
			// branches end the same way.
			if (e.getXMPPError() != null && XmppService.INVALID_CREDENTIALS_ERROR_CODE
					.equals(String.valueOf(e.getXMPPError().getCode()))) {
				LogUtils.e("xmpp login refused: invalid credentials");
			} else {
				LogUtils.e("xmpp login failed", e);
			}
			// a half-open connection would make the next attempt skip connecting
			tool.disconnect();
			LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
		} catch (IllegalStateException e) {
			// login() on a connection that is already authenticated or was closed meanwhile
			LogUtils.e("xmpp login failed", e);
			// Another run may have signed in meanwhile, so the connection's own state decides
			// which status is reported.
			LoginObservable.getInstance().updateLoginStatus(tool.isXmppLogin()
					? LoginObservable.LoginStatus.SUCCESS : LoginObservable.LoginStatus.FAIL);
		}
	}
}

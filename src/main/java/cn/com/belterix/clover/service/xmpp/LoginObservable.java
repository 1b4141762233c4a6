/*
 * Process-wide holder of the XMPP sign-in state, which starts as FAIL. updateLoginStatus stores
 * the new state in a volatile field, then notifies the observers synchronously on the caller's
 * thread.
 */
package cn.com.belterix.clover.service.xmpp;

import java.util.Observable;

/**
 * The XMPP sign-in state; observers get the new LoginStatus as the update argument.
 */
public class LoginObservable extends Observable {

	public enum LoginStatus {
		LOGINING, SUCCESS, FAIL
	}

	private static final LoginObservable INSTANCE = new LoginObservable();

	private volatile LoginStatus curStatus = LoginStatus.FAIL;

	private LoginObservable() {
	}

	public static LoginObservable getInstance() {
		return INSTANCE;
	}

	public LoginStatus getCurStatus() {
		return curStatus;
	}

	public void updateLoginStatus(LoginStatus status) {
		curStatus = status;
		// Without setChanged, notifyObservers would skip every observer.
		setChanged();
		notifyObservers(status);
	}
}

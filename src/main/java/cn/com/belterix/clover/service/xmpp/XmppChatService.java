/*
 * XmppService subclass that publishes itself through a static field from onCreate to onDestroy. It
 * hands out XmppDbTool as its database engine.
 */
package cn.com.belterix.clover.service.xmpp;

/**
 * The running XMPP chat service: signs the host in (XmppService) and keeps chat data in
 * XmppDbTool. Stopping it signs off.
 */
public class XmppChatService extends XmppService {

	private static XmppChatService instance;

	/** The running service, or null when it is not running. */
	public static XmppChatService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public XmppDbEngine getDbEngine() {
		return XmppDbTool.getInstance(this);
	}

	@Override
	public void onDestroy() {
		instance = null;
		// On stop, loginTrack is cleared and the sign-off runs on its own thread. FAIL is reported
		// at once, before that thread finishes.
		loginTrack.clear();
		final XmppConnectTool tool = XmppConnectTool.getInstance(this);
		// signing off writes to the network, which the main thread may not do
		new Thread(new Runnable() {
			@Override
			public void run() {
				tool.disconnect();
			}
		}, "xmpp-disconnect").start();
		LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
		super.onDestroy();
	}
}

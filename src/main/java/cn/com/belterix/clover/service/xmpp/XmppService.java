/*
 * Base service that keeps the XMPP sign-in going: on each start command and on each connectivity
 * change with an active network, it queues a new LoginTask on its TaskTrack, but only when a host
 * contact with a non-blank id is stored and XmppConnectTool reports no login. On a connectivity
 * change while already logged in it tells LoginObservable SUCCESS, and with no active network it
 * tells it FAIL. The TaskTrack and receiver are created in onCreate, so later callbacks rely on it
 * having run. Subclasses supply the database engine.
 */
package cn.com.belterix.clover.service.xmpp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.service.xmpp.listener.ListenerManager;
import cn.com.belterix.clover.utils.NativeUtils;

import com.cysano.foxutils.data.StringUtils;
import com.lidroid.xutils.util.LogUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public abstract class XmppService extends Service{
	
	public static final String INVALID_CREDENTIALS_ERROR_CODE = "401";
	protected XMPPConnection connection;
	protected TaskTrack loginTrack;
	protected LoginTask loginTask;
	
	protected ListenerManager xmppListenerManager;
    private WifiBroadcastReceiver wifiBroadcastReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		loginTrack=new TaskTrack();
        wifiBroadcastReceiver = new WifiBroadcastReceiver();
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering can deliver the current
        // network state at once; the receiver is unregistered in onDestroy.
        registerReceiver(wifiBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        ContactItem host = NativeUtils.getInstance(this).getHost();
        if (host == null || StringUtils.isBlank(host.getId())) {
            LogUtils.e("[host:为空]XmppService不做任何处理");
            // No stored host with an id means no login is queued; the default start mode is still
            // returned.
            return super.onStartCommand(intent, flags, startId);
        }
        if (!XmppConnectTool.getInstance(this).isXmppLogin()){
			// loginTask is replaced each time, so getLoginTask returns the most recently queued
			// task.
			loginTask=new LoginTask(this);
			loginTrack.addTask(loginTask);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        if (this.wifiBroadcastReceiver != null) {
            unregisterReceiver(this.wifiBroadcastReceiver);
        }
	}
	
	
	
	/**
	 * Refreshes the cached connection from XmppConnectTool; on XMPPException the field keeps its
	 * earlier value, possibly null, and that value is returned.
	 */
	public synchronized XMPPConnection getConnection(){
		try {
			connection=XmppConnectTool.getInstance(this).getConnection();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return connection;
	}

	public TaskTrack getLoginTrack(){
		return loginTrack;
	}


	/**
	 * Created on the first call and the same instance returned afterward.
	 */
	public ListenerManager getListenerManager() {
		if (xmppListenerManager == null) {
			xmppListenerManager = new ListenerManager(XmppService.this);
		}
		return xmppListenerManager;
	}


	public LoginTask getLoginTask() {
		return loginTask;
	}
	
	public abstract XmppDbEngine getDbEngine();
	
    class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager con= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo= con.getActiveNetworkInfo();
            // A network that is still connecting counts as available here, so a login can be
            // queued before it is fully up.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()){
                ContactItem host = NativeUtils.getInstance(XmppService.this).getHost();
                if (host == null || StringUtils.isBlank(host.getId())) {
                    LogUtils.e("[host:为空]XmppService不做任何处理");
                    return;
                }
                if (!XmppConnectTool.getInstance(context).isXmppLogin()) {
                    LogUtils.e("WifiBroadcastReceiver:开始重连");
                    loginTask=new LoginTask(XmppService.this);
                    loginTrack.addTask(loginTask);
                } else {
                    // Already logged in: observers are told SUCCESS and no new task is queued.
                    LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.SUCCESS);
                }
            } else {
                // No active network: observers are told FAIL while the connection itself is left
                // alone.
                LoginObservable.getInstance().updateLoginStatus(LoginObservable.LoginStatus.FAIL);
            }
        }
    }

}

/*
 * Service that, on every start, starts XmppChatService only when AppContext holds a default
 * account. It returns START_STICKY, so Android recreates it after killing it, and the check runs
 * again.
 */
package cn.com.belterix.clover.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.service.xmpp.XmppChatService;

/**
 * Woken by AwakeReceiver: keeps the chat service running while an account is stored.
 */
public class DaemonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppContext.getInstance().getDefaultAccount() != null) {
            startService(new Intent(this, XmppChatService.class));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

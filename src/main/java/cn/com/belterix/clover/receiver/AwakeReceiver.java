/*
 * Starts DaemonService for any broadcast this receiver gets that carries a non-null action; the
 * action's value is never compared.
 */
package cn.com.belterix.clover.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.belterix.clover.service.DaemonService;

import com.lidroid.xutils.util.LogUtils;

public class AwakeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		LogUtils.e("AwakeReceiver:receive");
		// A null context, null intent or action-less intent returns before any service is started.
		if (context==null || intent==null) return;
		String action = intent.getAction();
		if (action==null) return;
		Intent newIntent = new Intent(context, DaemonService.class);
		context.startService(newIntent);
	}

}

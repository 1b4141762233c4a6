/*
 * Each broadcast updates the sys and sysType fields, which subclasses can read, and then asks the
 * subclass for a view type to pick a filter.
 */
package cn.com.belterix.clover.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.belterix.clover.widget.ViewType;

public abstract class MessageReceiver extends BroadcastReceiver {

    protected int sys;
    protected String sysType;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// A missing "sys" extra gives -1, which is nonzero and so passes the checks in filter.
    	sys = intent.getIntExtra("sys", -1);
    	sysType = intent.getStringExtra("sysType");
    	ViewType type=getViewType();
    	if(type!=null){
    		filter(type);
    	}
    }
    
    protected void filter(ViewType type) {
		switch (type) {
		case TWEET:
			if (0!=sys) {
				doTweetFilter();
			}
			break;
		case APP:
			if (0!=sys) {
				doApplicationFilter();
			}
			break;
		default:
			break;
		}
	}
    
    private void doTweetFilter(){};
	
	private void doApplicationFilter(){};
	
	/**
	 * A null result skips filter entirely, though the fields above are still updated.
	 */
	protected abstract ViewType getViewType();

}

/*
 * Sends a receipt over XMPP for a comma-separated list of message ids to one friend, then marks
 * those ids in the local database. IntentService runs one intent at a time on its worker thread,
 * so the cached chat field is not used by two intents at once. When not signed in, it starts
 * XmppChatService and tries the send up to three times, two seconds apart, reopening the chat
 * before each retry. Without a network it does nothing.
 */
package cn.com.belterix.clover.service;

import android.app.IntentService;
import android.content.Intent;

import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.utils.NetWorkUtils;

import com.cysano.foxutils.data.StringUtils;
import com.google.gson.JsonObject;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class SendReceiptService extends IntentService {

	private Chat newChat;
	
	public SendReceiptService() {
		super("send receipt ");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Holds the comma-separated uuids that are split for the database update below.
		String uuids=intent.getStringExtra("message");
		String fid=intent.getStringExtra("fid");
		if(NetWorkUtils.hasNet(this)){
			if(!XmppConnectTool.getInstance(this).isXmppLogin()){
				Intent startService=new Intent(this,XmppChatService.class);
				startService(startService);
			}
			if(null == newChat || !fid.equals(newChat.getParticipant())){
				// a chat made for an earlier intent's friend is not reused
				newChat = null;
				getChat(fid);
			}
			JsonObject obj=new JsonObject();
			obj.addProperty("msg", uuids);
			// Body becomes JSON such as {"msg":"a,b","sys":2}.
			obj.addProperty("sys", 2);
			// first attempt is sent as TYPE_SEND, retries as TYPE_RESEND
			for(int count = 0, type = TYPE_SEND; count < MAX_RETRY_COUNT; count ++, type = TYPE_RESEND) {
				try {
					sendMessage(obj.toString(), type);
					// Reached only after a send that did not throw, so after three failures
					// nothing is marked.
					XmppDbTool.getInstance(this).updateReceiptStatus(uuids.split(","));
					return ;
				} catch (XMPPException e) {
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException ex) {
						// An interrupt gives up the remaining attempts without marking anything.
						return ;
					}
					// The sign-in may have finished meanwhile.
					getChat(fid);
				}
			}
		}
	}
	
	static final int MAX_RETRY_COUNT = 3;
	static final int SLEEP_TIME = 2000; //milliseconds
	static final int TYPE_SEND = 0;
	static final int TYPE_RESEND = 1;
	/**
	 * With no chat it throws, so the caller's retry loop treats it like a failed send; every
	 * attempt carries a fresh UUID "id" property.
	 */
	private void sendMessage(String msg,int type) throws XMPPException{
		if(null != newChat){
			Message msgObj=new Message();
			msgObj.setBody(msg);
			String id=StringUtils.getUUID();
			msgObj.setProperty("id", id);
			msgObj.setProperty("type", type);
			newChat.sendMessage(msgObj);
		}else{
			throw new XMPPException("not signed in");
		}
	}
	/**
	 * Creates the chat once per friend (onHandleIntent drops one with another friend); it stays
	 * null while no chat manager is available.
	 */
	private Chat getChat(String fid){
		if(newChat == null){
			ChatManager cm=XmppConnectTool.getInstance(this).getChatManager();
			if(cm != null){
				newChat=cm.createChat(fid, null);
			}
		}
		return newChat;
	}
}

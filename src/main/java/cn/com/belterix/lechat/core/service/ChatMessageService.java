package cn.com.belterix.lechat.core.service;

import android.content.Context;

import cn.com.belterix.clover.entity.XmppDto;
import cn.com.belterix.clover.manager.dto.ChatMessageDTO;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.lechat.core.entity.ChatMessage;
import cn.com.belterix.lechat.core.entity.Contact;
import cn.com.belterix.lechat.core.entity.Conversation;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBackHandler;

import java.io.FileNotFoundException;
import java.util.List;

public interface ChatMessageService {

	List<ChatMessage> loadChatMessages(Context context, String sender_id);

	void addChatMessages(List<ChatMessage> msgs, Context context);

	List<ChatMessage> receiveChatMessages(Contact contact,
			Conversation conversation, String msgId, Context context)
					throws HttpException;

	void removeChatMessages(String conversationId, String ownerId,
			Context context);

	void addChatMessage(ChatMessage message, Context context);

	void loadChatMessages(Contact contact, Conversation conversation,
			Pager<ChatMessage> pager, Context context) throws HttpException;

	void loadChatForumMessages(Contact contact, String bbsId,
			Conversation conversation, Pager<ChatMessage> pager, Context context)
					throws HttpException;

	ChatMessageDTO sendChatMessage(String peerId, ChatMessage msg,
			Context context) throws HttpException,FileNotFoundException;

	XmppDto uploadAttachment(XmppMsg msg, Context context,
			RequestCallBackHandler handler) throws HttpException, FileNotFoundException;
}

/*
 * Declares the local store behind the XMPP chat: messages, conversations, read and send states,
 * receipts, groups, friend applications, voice paths and extras. XmppService exposes an
 * implementation through its abstract getDbEngine(). Several methods declare the xUtils checked
 * DbException, so their callers must catch or rethrow it, while the others declare no checked
 * exception. The interface constant PAGE_SIZE is implicitly public static final, so every
 * implementation and caller shares the one value of 12.
 */
package cn.com.belterix.clover.service.xmpp;

import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.dto.ForumDTO;

import com.lidroid.xutils.db.DbException;

import java.util.Date;
import java.util.List;

public interface XmppDbEngine {

	/**
	 * The size of a page of messages.
	 */
	int PAGE_SIZE=12;
	
	void deleteOneConversation(XmppMsg message);

	void insertOutterMessage(XmppMsg outterMessage);

	XmppMsg insertInnerMessage(XmppMsg innerMessage);

	boolean updateSendMessageStatus(String sendTime, String fid, int sendStatus);

	int updateAllHistoryReadState(String friendId, String groupId, String sysType,int messageType);

	List<XmppMsg> selectConversations(String usesId);

	void deleteOneMessage(String messageId);

	void updateReadStatusById(String messageId);

	XmppMsg selectOneMessage(String messageId);

	List<XmppMsg> selectHistoryMessage(String userId, String friendId, String groupId, String sysType,int sys, Date sendTime) throws DbException;

	List<XmppMsg> selectSCMsg(String userId, String friendId, Date sendTime) throws DbException;

	void deleteFriend(String id);

	void updateLetter(XmppMsg entity) throws DbException;

	int countUnreadMsgByName(String name, String usesId);

	int countUnreadPM();

	void updateLetterReadStatus() throws DbException;

	void deleleLocalMsg(String friendId, String groupId);

	void insertSingleGroup(ForumDTO entity);

	void insertListGroup(List<ForumDTO> groupList);

	List<ForumDTO> getGroupList();

	ForumDTO findGroupById(String fid);

	/**
	 * sendTime is a boxed Long, so a caller can pass null here.
	 */
	void groupOperateMembers(String groupId, String type,
			String memberIds, SysType sysType, Long sendTime);

	void groupNamesChange(String groupId, String name);

	boolean deleteGroupById(String groupId);

	void selectCurrrentContacts(String requestId);

	int selectMessageSendStatus(String uuid);

	void updateMediaMessage(XmppMsg message);

	/**
	 * Varargs, so a caller can pass a String array, such as the result of splitting a
	 * comma-separated list, or no ids at all.
	 */
	void updateReceiptStatus(String... uuids);

	void deleteFriendMessage(String fid);

	int getRecentMessageCount() ;

	boolean selectNotReadMessageCount(String fid) ;
	
	boolean clearAllGroups();

	void deleteMessageList(List<XmppMsg> msgs);

	List<XmppMsg> selectApplyMsgs(String userId,Date sendTime) throws DbException;
	
	boolean transApplyMsg(XmppMsg msg);
	
	void updateApplyRes(String fid,int result);

	void updateVoicePath(String mgId,String path);

	void setInterruptStatus(Date lastLoginTime);
	
	/**
	 * final on an interface parameter does not bind implementations.
	 */
	void updateXmppExtras(final String fid, String extras);
}

/*
 * Carries the server's letter list as MsgResult plus its entries, and turns each letter into an
 * XmppMsg. Each converted letter is marked as a system row of type LETTER, so letters can be
 * listed among the chat conversations.
 */
package cn.com.belterix.clover.bean;

import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.NativeUtils;

import java.util.Date;
import java.util.List;

/** The school's letters to the user, newest first: {success, list}. */
public class LetterList extends MsgResult {

	private List<LetterBean> list;

	public List<LetterBean> getList() {
		return list;
	}

	/** A letter: its sender, title, words, time (ms) and isread (1 once the user has read it). */
	public static class LetterBean {
		private String id;
		private String sender;
		private String title;
		private String content;
		private long time;
		private int isread;

		public String getSender() {
			return sender;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}

		public long getTime() {
			return time;
		}

		/** The letter as the row of the letters in the conversations. */
		public XmppMsg convert() {
			// The row's key is "letter" followed by the id. The read flag is turned around: isread
			// 1 passes 0 and any other value passes 1. The remaining numbers (0, -2, 0) are passed
			// as they stand.
			XmppMsg msg = new XmppMsg("letter" + id, NativeUtils.getInstance(null).getXmppAccountId(), null,
					null, null, title, new Date(time), 0, isread == 1 ? 0 : 1, -2, 0);
			// Flags the row as a system row and gives it LETTER's type value, which tells it apart
			// from a person-to-person chat.
			msg.setSys(1);
			msg.setSysType(SysType.LETTER.getSysTypeValue());
			return msg;
		}
	}
}

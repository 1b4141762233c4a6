/*
 * Uploads a chat message's attachment in the background and then reports the outcome. sendMessage
 * picks one of two paths by getContent(). upload posts the local file (and its thumbnail) to the
 * chat upload endpoint and writes the returned addresses into the message. uploadToGroup sends the
 * files to a group's album or file store through AlbumApiImpl. Either way the message is saved
 * with updateMediaMessage, and then the last registered observer, if still alive, is told FINISHED
 * or ERRED.
 */
package cn.com.belterix.clover.chat;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.entity.XmppDto;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.upload.OperatingStatus;

import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the attachments of chat messages on the app's executor, then tells the chat screen that
 * registered last. A message's file (with a picture's thumbnail) goes to services/lexin/chat/upload
 * and the message takes the addresses that the server answers (source, thumb); the files of a
 * message with upload values (getContent(): a group's album or files) go to the group. FINISHED
 * lets the screen send the message, ERRED marks it failed (1).
 */
public class MessageManager {

	private static final String UPLOAD = "services/lexin/chat/upload";

	private final Context context;
	private final Gson gson = new Gson();
	/**
	 * Weak, so a closed chat screen can still be collected. Only the last registration is kept,
	 * and a cleared reference means nobody is told.
	 */
	private WeakReference<MessageObserver<XmppMsg>> observer;

	public MessageManager(Context context) {
		this.context = context;
	}

	public void registerMessageObserver(MessageObserver<XmppMsg> observer) {
		this.observer = new WeakReference<MessageObserver<XmppMsg>>(observer);
	}

	public void sendMessage(final XmppMsg msg) {
		AppContext.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				OperatingStatus status = OperatingStatus.FINISHED;
				try {
					// Any exception from either path, including a failed cast or a parse error in
					// the values, lands in the catch below and fails the message.
					if (msg.getContent() != null) {
						uploadToGroup(msg.getContent(), msg.getSysType());
					} else {
						upload(msg);
					}
				} catch (Exception e) {
					msg.setSendStatus(1);
					status = OperatingStatus.ERRED;
				}
				// Runs on both outcomes, so the stored row has the new addresses or the failed
				// status before the observer hears of it.
				XmppDbTool.getInstance(context).updateMediaMessage(msg);
				// The reference is read once into a local, so it cannot be cleared between the
				// null check and the call.
				MessageObserver<XmppMsg> o = observer == null ? null : observer.get();
				if (o != null) {
					o.msgSendCommplted(status, msg);
				}
			}
		});
	}

	private void upload(XmppMsg msg) throws Exception {
		File file = new File(msg.getLocalPath());
		// A LinkedHashMap keeps "file" ahead of "thumb" in iteration order.
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put("file", file);
		if (msg.getThumbPath() != null) {
			files.put("thumb", new File(msg.getThumbPath()));
		}
		HttpUtils http = AppContext.getInstance().getHttpUtils();
		// The answer is parsed into XmppDto. A null answer or success false throws before any
		// address is set, so the message keeps none.
		XmppDto answer = gson.fromJson(http.httpPostForString(context, http.getHost() + UPLOAD, null, files),
				XmppDto.class);
		if (answer == null || !answer.isSuccess()) {
			throw new IllegalStateException(answer == null ? "no answer" : answer.getMsg());
		}
		// A name set beforehand is kept. Otherwise the local file's name is used: /sdcard/a/b.doc
		// gives b.doc.
		if (msg.getName() == null) {
			msg.setName(file.getName());
		}
		msg.setSource(answer.getUrl());
		msg.setThumb(answer.getThumb());
	}

	/** values: forumId, localPaths and, for pictures (sysType PICTURE), albumId, name, description. */
	@SuppressWarnings("unchecked")
	private void uploadToGroup(HashMap<String, Object> values, String sysType) throws Exception {
		List<File> files = new ArrayList<File>();
		// localPaths must hold a List of String. A missing entry throws NullPointerException,
		// which fails the send.
		for (String path : (List<String>) values.get("localPaths")) {
			files.add(new File(path));
		}
		AlbumApiImpl api = new AlbumApiImpl();
		String uid = AppContext.getInstance().getHost().getId();
		// forumId must be stored as a Long; a missing or differently typed value throws here.
		long forumId = (Long) values.get("forumId");
		// Only a sysType equal to PICTURE's value goes to the group album, with name, description
		// and albumId. Every other type is uploaded as group files, with the host id parsed as a
		// long, so a non-numeric id throws NumberFormatException.
		String answer = SysType.PICTURE.getSysTypeValue().equals(sysType)
				? api.groupUpPicture(context, (String) values.get("name"), (String) values.get("description"),
						String.valueOf(values.get("albumId")), uid, String.valueOf(forumId), files, null)
				: api.upGroupFile(context, forumId, Long.parseLong(uid), files);
		// Only the success flag of the raw answer is checked; the whole answer becomes the
		// exception text.
		if (!gson.fromJson(answer, MsgResult.class).isSuccess()) {
			throw new IllegalStateException(answer);
		}
	}
}

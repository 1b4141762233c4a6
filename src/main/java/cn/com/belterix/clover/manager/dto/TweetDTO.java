/*
 * Parses a tweet or notice and turns it into the tweet module's Tweet through toTweet, which
 * copies plain fields and converts the nested parts: comments, attachments, pictures, voice, medal
 * and a referred tweet, with media made absolute against host. Field initializers hold for keys
 * the JSON leaves out, since Gson builds the object with its no-arg constructor.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.model.Vote;

import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.model.FoxMedia;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A tweet or a notice as the server sends it (times in ms, media as server paths). A notice's
 * detail comes alone with the answer's success and msg.
 */
public class TweetDTO {

	/** A picture, voice or medal: id, server path and (voice) length in seconds. */
	static class MediaDTO {
		String id;
		String path;
		int length;

		<T extends FoxMedia> T fill(T media, String host) {
			media.setId(id);
			media.setResPath(path);
			media.obj = path;
			// Relative paths are put after host, and a path already starting with http is kept,
			// e.g. host H with path img/a.jpg gives H followed by img/a.jpg.
			media.setUrl(path == null || path.startsWith("http") ? path : host + path);
			return media;
		}
	}

	/**
	 * True unless the JSON says otherwise, so an answer without a success key reads as a success.
	 */
	private boolean success = true;
	private String msg;
	private String id;
	private String uid;
	private String name;
	private String role;
	private String className;
	private String title;
	private String words;
	private long createTime;
	private String type;
	private String module;
	private int likeCount;
	private int commentCount;
	private boolean love;
	private List<LikeUser> likeUsers;
	private List<TweetCommentDTO> comments;
	private List<AttachmentDTO> attachments;
	private List<MediaDTO> pictures;
	private MediaDTO voice;
	private int voicePlayCount;
	protected int viewCount;
	private Vote vote;
	private MediaDTO medal;
	private TweetDTO refered;
	private String none;
	private boolean more;
	/**
	 * -1 unless the JSON sends visual, so a 0 from the server stays apart from a missing value.
	 */
	private int visual = -1;
	private int emotionId;
	/**
	 * Kept as a raw JsonElement so any shape of activity is accepted; toTweet passes it on as its
	 * JSON text.
	 */
	private JsonElement activity;
	private int totalCount;
	private String noticeId;
	private String noticeType;
	private int readStatus;
	private int readCount;
	private int notReadCount;
	private int receipt;
	private int receiptStatus;
	private boolean hasSent = true;
	/** Of a class situation: the id of the class app it comes from, and its extra line. */
	private String typeId;
	private String extras;

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public String getUid() {
		return uid;
	}

	public String getNoticeId() {
		return noticeId;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getExtras() {
		return extras;
	}

	/** host: the server's address (ends with '/'), for avatars and media. */
	public Tweet toTweet(String host) {
		Tweet t = new Tweet();
		t.setId(id);
		t.setUid(uid);
		t.setOwenerName(name);
		t.setRole(role);
		t.setClassName(className);
		FoxBitmap photo = new FoxBitmap();
		photo.setId(uid);
		photo.setUrl(Constants.buildLoadAvatarUrl(host, uid));
		t.setPhoto(photo);
		t.setTitle(title);
		t.setWords(words);
		t.setCreateDate(new Date(createTime));
		t.setTweetType(Tweet.TweetType.of(type));
		t.setModule(module);
		t.setPraiseCount(likeCount);
		t.setCommentsCount(commentCount);
		t.setLove(love);
		if (likeUsers != null) {
			t.setLikeUsers(new ArrayList<LikeUser>(likeUsers));
		}
		if (comments != null) {
			List<TweetComment> list = new ArrayList<TweetComment>();
			for (TweetCommentDTO dto : comments) {
				list.add(dto.toTweetComment(host));
			}
			t.setComments(list);
		}
		if (attachments != null) {
			List<Attachment> list = new ArrayList<Attachment>();
			for (AttachmentDTO dto : attachments) {
				list.add(dto.toAttachment());
			}
			t.setAttachments(list);
		}
		// An empty list is treated like a missing one and leaves the Tweet's pictures unset.
		if (pictures != null && !pictures.isEmpty()) {
			List<FoxBitmap> full = new ArrayList<FoxBitmap>();
			List<FoxBitmap> thumbs = new ArrayList<FoxBitmap>();
			for (MediaDTO dto : pictures) {
				full.add(dto.fill(new FoxBitmap(), host));
				// Full and thumb lists get separate FoxBitmap objects with the same url, so
				// loading or changing one does not affect the other.
				thumbs.add(dto.fill(new FoxBitmap(), host));
			}
			t.setPictures(full);
			t.setThumbPictures(thumbs);
		}
		if (voice != null) {
			FoxAudio audio = voice.fill(new FoxAudio(), host);
			audio.setType("audio");
			// fill sets no type or length, so both are added here; length is the voice's seconds.
			audio.setLength(voice.length);
			t.setVoice(audio);
		}
		t.setVoicePlayCount(voicePlayCount);
		t.setViewCount(viewCount);
		t.setVote(vote);
		t.setMetal(medal == null ? null : medal.fill(new FoxBitmap(), host));
		// Recurses with the same host, so a referred tweet is converted the same way, to whatever
		// depth the JSON nests.
		t.setReferedTweet(refered == null ? null : refered.toTweet(host));
		t.setNone(none);
		t.setMore(more);
		t.setVisual(visual);
		t.setEmotionId(emotionId);
		t.setActivityJson(activity == null ? null : activity.toString());
		t.setTotalCount(totalCount);
		t.setNoticeId(noticeId);
		// noticeType goes to setType while type went to setTweetType earlier; swapping them mixes
		// the two kinds.
		t.setType(noticeType);
		t.setReadStatus(readStatus);
		t.setReadCount(readCount);
		t.setNotReadCount(notReadCount);
		t.setReceipt(receipt);
		t.setReceiptStatus(receiptStatus);
		t.setHasSent(hasSent);
		return t;
	}
}

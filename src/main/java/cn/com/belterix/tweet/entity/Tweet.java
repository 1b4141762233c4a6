package cn.com.belterix.tweet.entity;

import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.tweet.model.Vote;

import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A post of a class feed (an essay, a share, a vote, an activity, ...) or a notice, with its
 * praise, comments and media. Two tweets are the same when their ids are. Kept in the tweet cache
 * by Java serialization.
 */
public class Tweet implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kinds of tweets, and the filters of a feed (ME: my own; STUDENT, TEACHER: by the
	 * publisher's role; SQUARE: the whole school's). The server names them in lower case.
	 */
	public enum TweetType {
		ESSAY, SHARE, VOTE, DECORATION, ACTIVITY, CLASS_ALBUM, ME, STUDENT, TEACHER, SQUARE;

		/** The kind a server name stands for; ESSAY for an unknown one. */
		public static TweetType of(String name) {
			for (TweetType t : values()) {
				if (t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}
			return ESSAY;
		}

		public String value() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}
	private String id;
	private String uid;
	private String owenerName;
	private String role;
	private String className;
	private FoxBitmap photo;
	private String title;
	private String words;
	private Date createDate;
	private TweetType tweetType;
	private String module;
	private int praiseCount;
	private int commentsCount;
	private boolean love;
	private List<LikeUser> likeUsers = new ArrayList<LikeUser>();
	private List<TweetComment> comments = new ArrayList<TweetComment>();
	private List<Attachment> attachments;
	private List<FoxBitmap> pictures;
	private List<FoxBitmap> thumbPictures;
	private FoxAudio voice;
	private int voicePlayCount;
	private int viewCount;
	private Vote vote;
	private FoxBitmap metal;
	private Tweet referedTweet;
	private String none;
	private boolean more;
	private int visual = -1;
	private int emotionId;
	private String activityJson;
	private int totalCount;
	private String noticeId;
	private String type;
	private int readStatus;
	private int readCount;
	private int notReadCount;
	private int receipt;
	private int receiptStatus;
	private boolean hasSent;

	public Tweet() {
	}

	/** A copy of another tweet (its lists are shared). */
	public Tweet(Tweet o) {
		id = o.id;
		uid = o.uid;
		owenerName = o.owenerName;
		role = o.role;
		className = o.className;
		photo = o.photo;
		title = o.title;
		words = o.words;
		createDate = o.createDate;
		tweetType = o.tweetType;
		module = o.module;
		praiseCount = o.praiseCount;
		commentsCount = o.commentsCount;
		love = o.love;
		likeUsers = o.likeUsers;
		comments = o.comments;
		attachments = o.attachments;
		pictures = o.pictures;
		thumbPictures = o.thumbPictures;
		voice = o.voice;
		voicePlayCount = o.voicePlayCount;
		viewCount = o.viewCount;
		vote = o.vote;
		metal = o.metal;
		referedTweet = o.referedTweet;
		none = o.none;
		more = o.more;
		visual = o.visual;
		emotionId = o.emotionId;
		activityJson = o.activityJson;
		totalCount = o.totalCount;
		noticeId = o.noticeId;
		type = o.type;
		readStatus = o.readStatus;
		readCount = o.readCount;
		notReadCount = o.notReadCount;
		receipt = o.receipt;
		receiptStatus = o.receiptStatus;
		hasSent = o.hasSent;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getOwenerName() {
		return owenerName;
	}

	public void setOwenerName(String owenerName) {
		this.owenerName = owenerName;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	/** The publisher's class (of a student). */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public FoxBitmap getPhoto() {
		return photo;
	}

	public void setPhoto(FoxBitmap photo) {
		this.photo = photo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWords() {
		return words;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public TweetType getTweetType() {
		return tweetType;
	}

	public void setTweetType(TweetType tweetType) {
		this.tweetType = tweetType;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public boolean isLove() {
		return love;
	}

	public void setLove(boolean love) {
		this.love = love;
	}

	public List<LikeUser> getLikeUsers() {
		return likeUsers;
	}

	public void setLikeUsers(List<LikeUser> likeUsers) {
		this.likeUsers = likeUsers;
	}

	public List<TweetComment> getComments() {
		return comments;
	}

	public void setComments(List<TweetComment> comments) {
		this.comments = comments;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	public List<FoxBitmap> getPictures() {
		return pictures;
	}

	public void setPictures(List<FoxBitmap> pictures) {
		this.pictures = pictures;
	}

	public List<FoxBitmap> getThumbPictures() {
		return thumbPictures;
	}

	public void setThumbPictures(List<FoxBitmap> thumbPictures) {
		this.thumbPictures = thumbPictures;
	}

	public FoxAudio getVoice() {
		return voice;
	}

	public void setVoice(FoxAudio voice) {
		this.voice = voice;
	}

	public int getVoicePlayCount() {
		return voicePlayCount;
	}

	public void setVoicePlayCount(int voicePlayCount) {
		this.voicePlayCount = voicePlayCount;
	}

	/** How many times the tweet was viewed. */
	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public Vote getVote() {
		return vote;
	}

	public void setVote(Vote vote) {
		this.vote = vote;
	}

	public FoxBitmap getMetal() {
		return metal;
	}

	public void setMetal(FoxBitmap metal) {
		this.metal = metal;
	}

	public Tweet getReferedTweet() {
		return referedTweet;
	}

	public void setReferedTweet(Tweet referedTweet) {
		this.referedTweet = referedTweet;
	}

	public String getNone() {
		return none;
	}

	public void setNone(String none) {
		this.none = none;
	}

	public boolean isMore() {
		return more;
	}

	public void setMore(boolean more) {
		this.more = more;
	}

	public int getVisual() {
		return visual;
	}

	public void setVisual(int visual) {
		this.visual = visual;
	}

	public int getEmotionId() {
		return emotionId;
	}

	public void setEmotionId(int emotionId) {
		this.emotionId = emotionId;
	}

	public String getActivityJson() {
		return activityJson;
	}

	public void setActivityJson(String activityJson) {
		this.activityJson = activityJson;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public int getNotReadCount() {
		return notReadCount;
	}

	public void setNotReadCount(int notReadCount) {
		this.notReadCount = notReadCount;
	}

	public int getReceipt() {
		return receipt;
	}

	public void setReceipt(int receipt) {
		this.receipt = receipt;
	}

	public int getReceiptStatus() {
		return receiptStatus;
	}

	public void setReceiptStatus(int receiptStatus) {
		this.receiptStatus = receiptStatus;
	}

	public boolean isHasSent() {
		return hasSent;
	}

	public void setHasSent(boolean hasSent) {
		this.hasSent = hasSent;
	}

	/** The full-size pictures as JSON (a list of FoxBitmap), as GalleryView reads them. */
	public String getPicturesJson() {
		return new Gson().toJson(pictures);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Tweet) || id == null) {
			return false;
		}
		return id.equals(((Tweet) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}

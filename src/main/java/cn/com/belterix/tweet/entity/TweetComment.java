package cn.com.belterix.tweet.entity;

import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * A comment on a tweet, or a reply to another comment (parentId, replyName). Kept in the tweet
 * cache and in the table "tweet_comment"; two comments are the same when their ids are.
 */
@Table(name = "tweet_comment")
public class TweetComment implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;
	private String tweetId;
	private String uid;
	private String publisherName;
	private String avatarUrl;
	private String content;
	private String parentId;
	private String replyName;
	private Date createDate;
	private FoxAudio voice;
	private transient FoxBitmap photo;

	public TweetComment() {
	}

	public TweetComment(TweetComment other) {
		id = other.id;
		tweetId = other.tweetId;
		uid = other.uid;
		publisherName = other.publisherName;
		avatarUrl = other.avatarUrl;
		content = other.content;
		parentId = other.parentId;
		replyName = other.replyName;
		createDate = other.createDate;
		voice = other.voice;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTweetId() {
		return tweetId;
	}

	public void setTweetId(String tweetId) {
		this.tweetId = tweetId;
	}

	/** The publisher and the address of the publisher's avatar. */
	public void setPublisher(String uid, String name, String avatarUrl) {
		this.uid = uid;
		this.publisherName = name;
		this.avatarUrl = avatarUrl;
		photo = null;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getParentId() {
		return parentId;
	}

	/** The comment this one answers, or null for a comment on the tweet itself. */
	public void setReplyTo(TweetComment parent) {
		parentId = parent == null ? null : parent.id;
		replyName = parent == null ? null : parent.publisherName;
	}

	public void setReply(String parentId, String replyName) {
		this.parentId = parentId;
		this.replyName = replyName;
	}

	public String getReplyName() {
		return replyName;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public FoxAudio getVoice() {
		return voice;
	}

	/** The publisher's avatar; its id is the publisher's uid. */
	public FoxBitmap getPhoto() {
		if (photo == null) {
			photo = new FoxBitmap();
			photo.setId(uid);
			photo.setUrl(avatarUrl);
		}
		return photo;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TweetComment) || id == null) {
			return false;
		}
		return id.equals(((TweetComment) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}

/*
 * Extends Tweet with per-row UI state: comment rows wrapped from the tweet's comments, the voice
 * state, and the voting and expanded flags. It also builds the two voice animations. One is a dot
 * animation stored as the ImageView's drawable; the other is a spinning animation loaded lazily
 * and cached on the item.
 */
package cn.com.belterix.clover.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.entity.TweetComment;

import java.util.ArrayList;
import java.util.List;

/**
 * A tweet as a row of a feed: the tweet plus its comment rows and the state of its voice player
 * and vote button. dataType tells which feed ("type_tweet", "type_square") bound it to the player.
 */
public class TweetItem extends Tweet {

	private static final long serialVersionUID = 1L;

	/**
	 * Never null: the field initializer, the copy constructor and setTweetCommentItems all leave
	 * at least an empty list.
	 */
	private List<TweetCommentItem> tweetCommentItems = new ArrayList<TweetCommentItem>();
	private MediaState voiceState = MediaState.READY;
	private String dataType;
	private boolean voting;
	private boolean expanded;
	/** Of a class situation (PaClassFragment): the class app it comes from and its extra line. */
	private String typeId;
	private String extras;
	/**
	 * transient, so Java serialization drops it and getAnimCircle reloads it after the item is
	 * read back.
	 */
	private transient Animation animCircle;

	public TweetItem() {
	}

	public TweetItem(Tweet tweet) {
		super(tweet);
		// A tweet with no comment list gives an empty row list.
		if (tweet.getComments() != null) {
			for (TweetComment comment : tweet.getComments()) {
				tweetCommentItems.add(new TweetCommentItem(comment));
			}
		}
	}

	public List<TweetCommentItem> getTweetCommentItems() {
		return tweetCommentItems;
	}

	/** null leaves no comment rows. */
	public void setTweetCommentItems(List<TweetCommentItem> items) {
		tweetCommentItems = items == null ? new ArrayList<TweetCommentItem>() : items;
	}

	public MediaState getVoiceState() {
		return voiceState;
	}

	public void setVoiceState(MediaState voiceState) {
		this.voiceState = voiceState;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public boolean isVoting() {
		return voting;
	}

	public void setVoting(boolean voting) {
		this.voting = voting;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * The playing animation of the view's voice icon: three beats of a growing dot, made once per
	 * view and kept as its picture.
	 */
	public AnimationDrawable getVoicePlayAnimation(Context context, ImageView view) {
		Drawable current = view.getDrawable();
		// Reuses the animation when the view already shows one, so the frames are built once per
		// view, even when the view later shows another item.
		if (current instanceof AnimationDrawable) {
			return (AnimationDrawable) current;
		}
		float density = context.getResources().getDisplayMetrics().density;
		AnimationDrawable anim = new AnimationDrawable();
		for (int i = 1; i <= 3; i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			// Frame i has alpha 85*i and a side of 6*i dp; e.g. at density 2.0 the dots are 12, 24
			// and 36 px with alpha 85, 170 and 255.
			dot.setColor(Color.argb(85 * i, 0x33, 0x99, 0x66));
			dot.setSize((int) (6 * i * density), (int) (6 * i * density));
			// Each frame shows for 300 ms, so one loop takes 900 ms and repeats until stopped; the
			// animation is not started here.
			anim.addFrame(dot, 300);
		}
		anim.setOneShot(false);
		view.setImageDrawable(anim);
		return anim;
	}

	/** The turning of the loading icon while the voice is prepared (anim/circle). */
	public Animation getAnimCircle(Context context) {
		if (animCircle == null) {
			// Loaded with the first context passed and then kept for this item.
			animCircle = AnimationUtils.loadAnimation(context, R.anim.circle);
		}
		return animCircle;
	}
}

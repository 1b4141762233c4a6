package cn.com.belterix.clover.common.listener;

import cn.com.belterix.clover.model.TweetItem;

/** What a feed does when the user acts on a tweet. */
public interface OnTweetActionListener {

    /** A picture of the tweet was tapped (index among its pictures). */
    void onGalleryItemClicked(int index, TweetItem tweetItem);
}

/*
 * The four states, held for each feed row in TweetItem.voiceState.
 */
package cn.com.belterix.clover.model;

/** Where an item's voice is: ready to play, being prepared (fetched), playing, or paused. */
public enum MediaState {
    READY, PREPARING, PLAYING, PAUSED
}

/*
 * Callbacks from FleafMediaPlayer in order: onVoicePrepare before a new player is built,
 * onVoiceStart after each start or resume, onVoiceProgress about once a second while playing, and
 * onVoiceStop whenever a player is released.
 */
package cn.com.belterix.clover.media;

/**
 * The screen that shows the voice the FleafMediaPlayer plays (one at a time: AppContext's
 * bindPlayerListener). The sources are read from AppContext.getCurrentAudioSource().
 */
public interface MediaplayerListener<T> {

    /** The player was bound to another source. */
    void onVoiceChanged();

    /** The voice is about to be prepared; false: no screen shows it, so it is not played. */
    boolean onVoicePrepare();

    /** The voice starts (or goes on after a pause); false: it is stopped. */
    boolean onVoiceStart();

    /**
     * Position in whole seconds, rounded down.
     */
    void onVoiceProgress(int seconds);

    void onVoicePause();

    /** The voice of that source stopped (ended, stopped, or replaced by another source). */
    void onVoiceStop(T source);

    /** The voice could not be played. */
    void onVoiceStreamError();
}

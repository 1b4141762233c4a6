/*
 * Plays one voice at a time for the bound source and reports each stage to a single listener.
 * bindAudioSource picks the source. play() either resumes a prepared player or builds a new
 * MediaPlayer that prepares asynchronously and starts in onPrepared. Completion, errors and a
 * vetoed start all end in stop(), which releases the player. While a voice plays, a ticker on a
 * main-looper Handler stores the position on the voice and tells the listener once a second.
 */
package cn.com.belterix.clover.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.com.belterix.tweet.entity.Tweet;

import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The app's voice player (AppContext.getOpenMediaPlayer()): plays the voice of the bound source,
 * from the device when it has been fetched, else streamed from its url. Used on the main thread.
 */
public class FleafMediaPlayer<T extends Tweet> {

    private static final long TICK = 1000;

    /**
     * Application context, so the player does not keep a screen alive; it is used for the streamed
     * data source and for the audio service.
     */
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next stop(); play() checks it to resume in place
     * instead of building a new player.
     */
    private boolean prepared;
    private T source;
    private MediaplayerListener<T> listener;

    /**
     * Reschedules itself only while the player is playing, so a pause, stop or completion ends the
     * chain; e.g. a position of 2,500 ms gives progress 2.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                int seconds = player.getCurrentPosition() / 1000;
                source.getVoice().setProgress(seconds);
                if (listener != null) {
                    listener.onVoiceProgress(seconds);
                }
                handler.postDelayed(this, TICK);
            }
        }
    };

    public FleafMediaPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The screen told about the playing; replaces the one before. */
    public void setListener(MediaplayerListener<T> listener) {
        this.listener = listener;
    }

    /** Forgets the listener if it is still that one. */
    public void removeListener(MediaplayerListener<T> listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public T getBindedAudioSource() {
        return source;
    }

    /** Makes the source the one to play; a voice of another source is stopped. */
    public void bindAudioSource(T source) {
        // Identity check: binding the same object again keeps its playback and does not notify the
        // listener.
        if (this.source == source) {
            return;
        }
        // Stopped before the swap, so onVoiceStop receives the old source.
        stop();
        this.source = source;
        if (listener != null) {
            listener.onVoiceChanged();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Plays the bound source's voice, or goes on with it after a pause. */
    public void play() {
        if (source == null || source.getVoice() == null) {
            return;
        }
        // A paused player resumes here; a player that is still preparing has prepared false and is
        // released below, and preparation starts again.
        if (player != null && prepared) {
            start();
            return;
        }
        if (listener != null && !listener.onVoicePrepare()) {
            return;
        }
        // Releases any earlier player first, so two never play at once.
        stop();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                fail();
                return true;
            }
        });
        try {
            FoxAudio voice = source.getVoice();
            // The uri is used when it names an existing local file; otherwise the url is streamed,
            // with an Authorization header only when HttpUtils.token is set.
            if (voice.getUri() != null && new File(voice.getUri()).isFile()) {
                player.setDataSource(voice.getUri());
            } else {
                Map<String, String> headers = HttpUtils.token == null ? null
                        : Collections.singletonMap("Authorization", HttpUtils.token);
                player.setDataSource(context, Uri.parse(voice.getUrl()), headers);
            }
            // Returns at once; playback begins later through onPrepared and start().
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(ticker);
            if (listener != null) {
                listener.onVoicePause();
            }
        }
    }

    /** Ends the voice (the source stays bound). */
    public void stop() {
        if (player == null) {
            return;
        }
        handler.removeCallbacks(ticker);
        player.release();
        player = null;
        prepared = false;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        if (listener != null) {
            listener.onVoiceStop(source);
        }
    }

    private void start() {
        player.start();
        // The listener can veto the start, in which case the player is released before any tick is
        // scheduled.
        if (listener != null && !listener.onVoiceStart()) {
            stop();
            return;
        }
        handler.postDelayed(ticker, TICK);
    }

    private void fail() {
        // The error is reported before stop(), so the listener sees onVoiceStreamError and then
        // onVoiceStop.
        if (listener != null) {
            listener.onVoiceStreamError();
        }
        stop();
    }
}

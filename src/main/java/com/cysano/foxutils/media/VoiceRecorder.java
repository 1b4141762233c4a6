/*
 * Drives a MediaRecorder the caller has configured through prepare, start, stop and release, and
 * times the take on the elapsed-real-time clock. While it records, a main-thread poll runs every
 * 100 ms and maps the latest peak amplitude to a picture. startRecording must come before
 * stopRecording, and stopRecording releases the recorder, so an instance records once.
 */
package com.cysano.foxutils.media;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Runs a MediaRecorder whose source, format and output file are already set and, while it
 * records, shows the loudness on an ImageView by picking one of the given pictures, from quiet
 * (first) to loud (last).
 */
public class VoiceRecorder {

	private static final int POLL_MILLIS = 100;
	/** getMaxAmplitude() tops out at 32767. */
	private static final int MAX_AMPLITUDE = 32767;

	private final MediaRecorder recorder;
	private final ImageView effectView;
	private final int[] effectPics;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long startTime;
	private long stopTime;
	private boolean recording;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (!recording) {
				return;
			}
			int amplitude = recorder.getMaxAmplitude();
			// Splits 0..32767 into equal bands, one per picture: with 5 pictures an amplitude of
			// 20000 gives 20000*5/32768 = 3; min caps the index at the last picture.
			int index = Math.min(effectPics.length - 1, amplitude * effectPics.length / (MAX_AMPLITUDE + 1));
			effectView.setImageResource(effectPics[index]);
			handler.postDelayed(this, POLL_MILLIS);
		}
	};

	public VoiceRecorder(MediaRecorder recorder, ImageView effectView, int[] effectPics) {
		this.recorder = recorder;
		this.effectView = effectView;
		this.effectPics = effectPics;
	}

	public void startRecording() throws IOException {
		recorder.prepare();
		recorder.start();
		startTime = SystemClock.elapsedRealtime();
		recording = true;
		if (effectView != null && effectPics != null && effectPics.length > 0) {
			// Polling is skipped when there is no view or no pictures, so poll never indexes an
			// empty array.
			handler.post(poll);
		}
	}

	/** Stops and releases the recorder; stop() throws IllegalStateException when nothing was recorded. */
	public void stopRecording() {
		if (!recording) {
			return;
		}
		recording = false;
		stopTime = SystemClock.elapsedRealtime();
		// Drops a queued poll; the recording flag cleared above also stops one already running.
		handler.removeCallbacks(poll);
		try {
			recorder.stop();
		} finally {
			recorder.release();
		}
	}

	/** Whole seconds between start and stop (or until now while still recording). */
	public int getRecordDuration() {
		long end = recording ? SystemClock.elapsedRealtime() : stopTime;
		// Integer division truncates, so 2.9 s reports 2.
		return (int) ((end - startTime) / 1000);
	}
}

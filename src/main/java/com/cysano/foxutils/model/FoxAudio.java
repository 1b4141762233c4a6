/*
 * A Serializable data holder that adds playback fields to the common media fields and holds no
 * logic.
 */
package com.cysano.foxutils.model;

/**
 * A voice clip: its length in seconds (duration, in seconds, as some answers name it) and how far
 * playback has got.
 */
public class FoxAudio extends FoxMedia {

	private static final long serialVersionUID = 1L;

	/**
	 * Length in seconds, while duration below is a separate long field; no code here keeps the two
	 * in step.
	 */
	private int length;
	private long duration;
	private int progress;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}

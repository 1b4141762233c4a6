/*
 * A Serializable bean of plain fields with getters and setters, shared by the picture and
 * voice-clip subclasses. No method checks or derives anything, so each field holds only what a
 * caller set. The public obj field is serialized with the rest, so it must hold a Serializable
 * value for writing to succeed.
 */
package com.cysano.foxutils.model;

import java.io.Serializable;

/**
 * A media file known to the app: its id, type ("image", "audio", ...), the server url and
 * resource path, the local path (uri) once it is on the device, the local folder (filePath),
 * its file name and size in bytes.
 */
public class FoxMedia implements Serializable {

	/**
	 * Fixed so that stored copies stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String type;
	private String url;
	private String resPath;
	private String filePath;
	private String uri;
	private String fileName;
	/**
	 * Zero until set, since nothing computes it from the file.
	 */
	private long size;

	/** Free extra data for the holder; callers keep e.g. the server file path here. */
	public Object obj;
	/** Free extra number for the holder; callers keep e.g. a bundled picture's id here. */
	public int what1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}

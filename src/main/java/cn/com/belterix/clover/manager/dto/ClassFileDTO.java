/*
 * Holds one class-activity file from the server's list together with the local state a transfer
 * needs, so one object serves both the list and the transfer. Fields such as id, uid, authorName,
 * micro and status have only getters here. The transfer fields (url, savePath, saveName, action,
 * modelId), the praise fields and notityStatus have setters, so they can change after the file is
 * listed.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * A file of a class activity (an opus or a result) as listed, plus what a transfer of it needs.
 * id names the stored file, rid the opus record; uid and authorName its uploader; loved (1 when
 * the signed-in user praised it) and lovedCount; micro when it is a micro lesson. notityStatus is
 * local: 0 not on the device, 1 on the device, 2 downloading. A transfer has an action
 * ("download" or "upload"), a model id (3 opus, 5 results), the url, and the folder and name to
 * save under.
 */
public class ClassFileDTO {

	private String id;
	private String rid;
	private String uid;
	private String name;
	private String resName;
	private String suffix;
	private long size;
	private String authorName;
	private int loved;
	private long lovedCount;
	private WeiKeDTO micro;
	private int status;
	/**
	 * Not part of the server's data; as an int it starts at 0, meaning not on the device, until
	 * set.
	 */
	private int notityStatus;
	private String url;
	private String savePath;
	private String saveName;
	private String action;
	/**
	 * Defaults to 0, which is neither the opus (3) nor the results (5) model.
	 */
	private int modelId;

	public String getId() {
		return id;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getAuthorName() {
		return authorName;
	}

	public int getLoved() {
		return loved;
	}

	public void setLoved(int loved) {
		this.loved = loved;
	}

	public long getLovedCount() {
		return lovedCount;
	}

	public void setLovedCount(long lovedCount) {
		this.lovedCount = lovedCount;
	}

	public WeiKeDTO getMicro() {
		return micro;
	}

	/** The server's state of the file (0 stored). */
	public int getStatus() {
		return status;
	}

	public int getNotityStatus() {
		return notityStatus;
	}

	public void setNotityStatus(int notityStatus) {
		this.notityStatus = notityStatus;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getSaveName() {
		return saveName;
	}

	public void setSaveName(String saveName) {
		this.saveName = saveName;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getModelId() {
		return modelId;
	}

	public void setModelId(int modelId) {
		this.modelId = modelId;
	}
}

/*
 * Serializable value object for one entry of a group page, so it can be put into an Intent or
 * Bundle. Only id, name and uid have setters; the remaining fields are set only by
 * deserialization.
 */
package cn.com.belterix.clover.album.model;

import java.io.Serializable;

/**
 * An album (or a picture, in a picture page) of a group; rId is the picture that stands for it.
 */
public class GroupAlbumListModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id;
	/**
	 * Id of the picture shown for this entry; exposed through getrId.
	 */
	private long rId;
	private String name;
	private String description;
	private int count;
	private String uid;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getrId() {
		return rId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public int getCount() {
		return count;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}

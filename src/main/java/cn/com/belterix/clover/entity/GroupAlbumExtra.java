/*
 * Adds the album's id and name to the sender fields that BaseExtra holds.
 */
package cn.com.belterix.clover.entity;

/** The extras of a group's new pictures: the album (id, albumName) and who added them. */
public class GroupAlbumExtra extends BaseExtra {

	private String id;
	private String albumName;

	public String getId() {
		return id;
	}

	public String getAlbumName() {
		return albumName;
	}
}

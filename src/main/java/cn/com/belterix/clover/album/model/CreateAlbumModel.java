package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * Answer of creating a class album; id is the new album's id.
 */
public class CreateAlbumModel extends MsgResult {
	private String id;

	public String getId() {
		return id;
	}
}

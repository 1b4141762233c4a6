package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * Answer of uploading pictures to a class album; count is the number of pictures stored.
 */
public class UploadPicturesModle extends MsgResult {
	private int count;

	public int getCount() {
		return count;
	}
}

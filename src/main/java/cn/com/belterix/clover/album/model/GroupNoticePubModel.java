package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * Answer of uploading pictures to a group album; id is the album that got them.
 */
public class GroupNoticePubModel extends MsgResult {
	private String id;
	private int count;

	public String getId() {
		return id;
	}

	public int getCount() {
		return count;
	}
}

/*
 * Page answer whose list holds GroupAlbumListModel entries. getList is null when the answer has no
 * list.
 */
package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

import java.util.List;

/**
 * A page of a group's albums or pictures.
 */
public class GroupAlbumModel extends MsgResult {
	private List<GroupAlbumListModel> list;

	public List<GroupAlbumListModel> getList() {
		return list;
	}
}

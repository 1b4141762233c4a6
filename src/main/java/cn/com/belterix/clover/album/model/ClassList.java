package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

import java.util.List;

/**
 * Classes found for one or more class codes.
 */
public class ClassList extends MsgResult {
	private List<ClassModel> list;

	public List<ClassModel> getList() {
		return list;
	}
}

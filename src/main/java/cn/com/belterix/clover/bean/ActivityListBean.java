/*
 * Adds only the list to MsgResult's success and msg; it has no setter, so it holds what it was
 * built or parsed with.
 */
package cn.com.belterix.clover.bean;

import cn.com.belterix.clover.entity.MsgResult;

import java.util.List;

/**
 * The activities of a class, {success, msg, list}; attending and editing answer in the same form
 * (the list then holds the one activity).
 */
public class ActivityListBean extends MsgResult {

	private List<ActivityListItemBean> list;

	public List<ActivityListItemBean> getList() {
		return list;
	}
}

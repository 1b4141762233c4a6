package cn.com.belterix.clover.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of POST cs/week/class/support: the host's classes with this week's activeness
 * (className, precent, order, isSupport).
 */
public class ActivenessMyClassesResult extends MsgResult {
	protected List<ActivenessClassItem> list;

	/** Never null. */
	public List<ActivenessClassItem> getList() {
		if (list == null) {
			list = new ArrayList<ActivenessClassItem>();
		}
		return list;
	}
}

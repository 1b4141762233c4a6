/*
 * Holds one page of the ranking as a list of ActivenessClassItem rows.
 */
package cn.com.belterix.clover.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GET cs/{schoolId}/last/week/roll: a page of the school's classes by last week's
 * activeness (classId, className, percent), highest first.
 */
public class ActivenessRankResult extends MsgResult {
	private List<ActivenessClassItem> list;

	/** Never null. */
	public List<ActivenessClassItem> getList() {
		// The empty list is stored, so later calls return the same list and items added to it
		// stay.
		if (list == null) {
			list = new ArrayList<ActivenessClassItem>();
		}
		return list;
	}
}

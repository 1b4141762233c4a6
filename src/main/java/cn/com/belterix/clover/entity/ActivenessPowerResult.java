/*
 * Holds the cheers for one class on one day as a list of Supporter entries.
 */
package cn.com.belterix.clover.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of POST cs/{classId}/date/support/detail: who cheered for the class on that day.
 */
public class ActivenessPowerResult extends MsgResult {
	private List<Supporter> list;

	/** Never null. */
	public List<Supporter> getList() {
		// A missing list yields a fresh empty list on each call, while the field itself stays
		// null.
		return list == null ? new ArrayList<Supporter>() : list;
	}

	/** One cheer: the user's name and the time (ms). */
	public static class Supporter {
		private String name;
		private long time;

		public String getName() {
			return name;
		}

		public long getTime() {
			return time;
		}
	}
}

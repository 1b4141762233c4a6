/*
 * Returns a new task on each call, typed with wildcards, so the caller must pass params of the
 * kind that task expects, e.g. a vote id for 7.
 */
package cn.com.belterix.clover.album.tools;

import android.content.Context;

import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.FindUserLiveTask;
import cn.com.belterix.clover.album.task.RefreshVoteTask;
import cn.com.belterix.clover.album.task.SelectCourseTask;

/**
 * Makes a task by its number: 0 lists the user's courses, 3 a user's space, 7 refreshes a vote.
 */
public class TaskFactory {

	public static BaseTask<?, ?> getTaskInstance(Context context, int type) {
		switch (type) {
			case 0:
				return new SelectCourseTask(context);
			case 3:
				return new FindUserLiveTask(context);
			case 7:
				return new RefreshVoteTask(context);
			default:
				// Any other number, e.g. 1 or 5, throws rather than returning null.
				throw new IllegalArgumentException("no task " + type);
		}
	}
}

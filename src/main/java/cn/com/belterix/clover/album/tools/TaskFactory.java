package cn.com.belterix.clover.album.tools;

import android.content.Context;

import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.RefreshVoteTask;

/**
 * Makes a task by its number: 7 refreshes a vote.
 */
public class TaskFactory {

	public static BaseTask<?, ?> getTaskInstance(Context context, int type) {
		switch (type) {
			case 7:
				return new RefreshVoteTask(context);
			default:
				throw new IllegalArgumentException("no task " + type);
		}
	}
}

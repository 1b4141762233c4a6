/*
 * Keeps weak references to a flow's screens, in opening order, in one shared instance. Every call
 * first purges entries whose activity was collected or is finishing, so the list holds only live
 * screens before it adds one, finishes the last one or finishes all of them.
 */
package cn.com.belterix.clover.common;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The screens of a flow (homework, exams) in the order they were opened, so that one can close
 * the top one or the whole flow. Screens that have finished otherwise are forgotten.
 */
public class ActivityManager {

	private static final ActivityManager INSTANCE = new ActivityManager();

	/**
	 * Holds weak references, so a screen that finished elsewhere is not kept alive by the list.
	 */
	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	public static ActivityManager getInstance() {
		return INSTANCE;
	}

	public void addActivity(Activity activity) {
		purge();
		activities.add(new WeakReference<Activity>(activity));
	}

	/** Finishes the screen opened last. */
	public void finishActivity() {
		purge();
		if (!activities.isEmpty()) {
			// The last entry is removed as it is finished, which keeps the list in step with the
			// screen stack. On an empty list nothing happens.
			activities.remove(activities.size() - 1).get().finish();
		}
	}

	/** Finishes every screen of the flow. */
	public void finishAllActivity() {
		purge();
		for (WeakReference<Activity> ref : activities) {
			ref.get().finish();
		}
		// Cleared after the loop, so the next flow starts from an empty list.
		activities.clear();
	}

	/**
	 * Uses the iterator's remove, so entries can be dropped while the list is being walked.
	 */
	private void purge() {
		for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext();) {
			Activity activity = it.next().get();
			if (activity == null || activity.isFinishing()) {
				it.remove();
			}
		}
	}
}

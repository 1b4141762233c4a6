/*
 * Base for screens that register with ActivityManager when created, so they can all be finished
 * together.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;

import cn.com.belterix.clover.common.ActivityManager;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * A screen of the exam flow: it joins ActivityManager's screens when made, and resertStack
 * closes the whole flow.
 */
public abstract class BaseStackActivity extends FoxIocActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered after super.onCreate, so every subclass screen is tracked without doing it
		// itself.
		ActivityManager.getInstance().addActivity(this);
	}

	protected void resertStack() {
		ActivityManager.getInstance().finishAllActivity();
	}
}

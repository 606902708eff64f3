package com.fh.util;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity stack of the legacy flight screen. MainApplication keeps the stack of the other
 * screens (pushActivity), which takes com.zenrafen.bean.BaseActivity only, so the legacy
 * screen (an AppCompatActivity) is kept here.
 */
public class MyApplication {
	private static MyApplication instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static synchronized MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}
}

/*
 * Holds a static list of activities that is only ever added to or emptied as a whole.
 */
package com.dorvinix.app;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the screens that registered themselves, so logout and registration can
 * finish them all at once.
 */
public class MyApplication extends Application {
	private static List<Activity> activityList = new ArrayList<Activity>();

	public static void addToActivityList(Activity activity) {
		activityList.add(activity);
	}

	// Finishes every listed activity and empties the list.
	public static void removeAllActivity() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Cleared after the loop, not inside it, since removing from the list during the for-each
		// would throw ConcurrentModificationException.
		activityList.clear();
	}
}

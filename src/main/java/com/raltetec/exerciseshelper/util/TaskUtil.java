/*
 * Tracks which activity is currently resumed by hooking the application's lifecycle callbacks, so
 * callers can ask whether a given context is that activity. register must run once, early, before
 * isTopActivity gives useful answers. The tracked activity is one static field shared by the whole
 * process.
 */
package com.raltetec.exerciseshelper.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class TaskUtil {
	/**
	 * Set on resume and cleared on pause. It holds a strong reference to the activity while that
	 * activity is in front.
	 */
	private static Activity resumedActivity;

	/**
	 * 记录处于前台的Activity，在Application创建时调用。
	 */
	public static void register(Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				resumedActivity = activity;
			}

			public void onActivityPaused(Activity activity) {
				// Clears only when the pausing activity is the recorded one, so a late pause of an
				// older activity cannot wipe out a newer resumed one.
				if (resumedActivity == activity) {
					resumedActivity = null;
				}
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * 判断该Activity是否在前台
	 */
	public static boolean isTopActivity(Context context) {
		// This is a reference comparison, so an application context or any other non-activity
		// context always yields false.
		return context != null && context == resumedActivity;
	}
}

/*
 * Gives static access to the app's default SharedPreferences, created lazily from the application
 * context on first use. Reads return "" or 0 when a key is missing, and writes commit at once.
 */
package com.raltetec.exerciseshelper.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltetec.exerciseshelper.app.ExercisesHelperApplication;

/**
 * 应用默认的SharedPreferences。未调用init时使用Application的Context。
 */
public class DefaultSharedPreferences {
	private static SharedPreferences prefs;

	public static synchronized void init(Context context) {
		// Uses the application context, so the static field never keeps an Activity alive.
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	private static synchronized SharedPreferences get() {
		// Lazily falls back to the application context when init was never called; both methods
		// share the class lock, so setup happens once.
		if (prefs == null) {
			init(ExercisesHelperApplication.getAppContext());
		}
		return prefs;
	}

	/** @return 保存的字符串，没有时返回"" */
	public static String getString(String key) {
		return get().getString(key, "");
	}

	/**
	 * commit writes to disk synchronously on the calling thread, so the value is stored by the
	 * time this returns.
	 */
	public static void saveString(String key, String value) {
		get().edit().putString(key, value).commit();
	}

	/** @return 保存的值，没有时返回0 */
	public static long getLong(String key) {
		return get().getLong(key, 0);
	}

	public static void saveLong(String key, long value) {
		get().edit().putLong(key, value).commit();
	}
}

/*
 * Application subclass that, at process start, keeps static handles to itself and its context and
 * registers with TaskUtil. It then configures Logg to print and write files under the cache root,
 * and installs UncaughtException as the default handler for uncaught exceptions.
 */
package com.raltetec.exerciseshelper.app;

import android.app.Application;
import android.content.Context;

import com.seldenia.logger.Logg;
import com.raltetec.exerciseshelper.base.Constant;
import com.raltetec.exerciseshelper.exception.UncaughtException;
import com.raltetec.exerciseshelper.util.TaskUtil;

public class ExercisesHelperApplication extends Application {
	
	private final static String TAG = "ExercisesHelperApplication";
	
	private static ExercisesHelperApplication mInstance;
	
	private static Context mAppContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before initLogg, because Constant.getCacheRootPath calls getAppContext, which reads
		// these fields.
		mInstance = this;
		mAppContext = getApplicationContext();
		TaskUtil.register(this);
		
		initLogg();
		
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtException());
	}
	
	public void initLogg() {
		Logg.setDebug(true);
		Logg.setPrint(true);
		Logg.setPrintFile(true);
		Logg.setMaxLogFileLength(1024*1024*10);
		
		Logg.setLogFilePath(Constant.getCacheRootPath()+"/log");
		Logg.i(TAG, "log init success");
	}
	
	/**
	 * Falls back to mInstance when the cached context is null; mInstance is only set in onCreate,
	 * so a call before that throws NullPointerException.
	 */
	public static Context getAppContext() {
		if (mAppContext == null) {
			mAppContext = mInstance.getApplicationContext();
		}
		return mAppContext;
	}
}

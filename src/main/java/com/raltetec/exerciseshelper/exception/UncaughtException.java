/*
 * Handles a thread's uncaught exception by logging it with its throwable through Logg and then
 * killing the app's own process.
 */
package com.raltetec.exerciseshelper.exception;

import com.seldenia.logger.Logg;

public class UncaughtException implements Thread.UncaughtExceptionHandler {
	private static final String TAG="UncaughtException";
	private Thread.UncaughtExceptionHandler mUeHandler;

	public UncaughtException() {
		// 获取系统默认的UncaughtException处理器
		mUeHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable pThrowable) {
		Logg.e(TAG, "",
				pThrowable);
		// Logging has to come first because the process is killed in the next step.
		onFC();
	}

	private void onFC() {
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}

}

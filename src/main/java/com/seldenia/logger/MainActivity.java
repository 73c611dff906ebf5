/*
 * Activity that shows a bundled layout and turns on Logg console and file output, with a maximum
 * file length of 1024*1024*10 = 10,485,760. It then logs one test message at each of five levels.
 */
package com.seldenia.logger;

import android.app.Activity;
import android.os.Bundle;

import com.mstpad.R;

public class MainActivity extends Activity {

	private String tag = "MainActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abs__action_bar_home);
		
		Logg.setDebug(true);
		Logg.setPrint(true);
		Logg.setPrintFile(true);
		
		
		Logg.setMaxLogFileLength(1024*1024*10);
		
		String msg="输出日志内容测试1";
		Logg.i(tag, msg);
		Logg.e(tag, msg);
		Logg.v(tag, msg);
		Logg.d(tag, msg);
		Logg.w(tag, msg);
	}

}

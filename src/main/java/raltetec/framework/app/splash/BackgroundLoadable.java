package raltetec.framework.app.splash;

import android.view.View;

/**
 * 后台加载类 加载资源时 避免写Thread 和 Handler的写法
 * 使用方法如同AsyncTask
 */
public interface BackgroundLoadable {
	
	
	/**
	 * 加载之前需要做的事请在这里做，一般是初始化
	 */
	 void onPreLoad();
	
	/**
	 * 后台加载方法，许多事需要在后台执行,请把这些执行在这个方法下
	 * @return 加载结果
	 */
	 View loadInBackground();

	/**
	 * 在后台加载完后的事请在这个方法中执行
	 * @param result	后台加载的结果
	 */
	 void onPostLoad(View result);
}

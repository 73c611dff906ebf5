package raltetec.framework.app.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

import raltetec.framework.app.slidingmenu.lib.SlidingMenu;

/**
 * SlidingMenu的基础活动接口
 *
 */
public interface SlidingActivityBase {
	
	/**
	 * 给侧滑菜单设置视图 一般是 fragment
	 * @param view  侧滑视图
	 */
	public void setBehindContentView(View view);
	
	/**
	 * 给侧滑菜单设置视图 一般是 layout
	 * @param layoutResID   侧滑用的视图
	 */
	public void setBehindContentView(int layoutResID);
	
	/**
	 * @return 获取侧滑菜单
	 */
	public SlidingMenu getSlidingMenu();
	
	/**
	 * 切换菜单的显示与隐藏
	 */
	public void toggle();
	
	/**
	 * 显示内容
	 */
	public void showContent();
	
	/**
	 * 显示菜单
	 */
	public void showMenu();
	
	/**
	 * 显示第二菜单
	 */
	public void showSecondaryMenu();
	
	/**
	 * 使侧滑栏可用
	 *
	 */
	public void setSlidingActionBarEnabled(boolean b);

	/**
	 * Sets the behind content view.
	 *
	 * @param view The desired content to display.
	 * @param layoutParams Layout parameters for the view.
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

}

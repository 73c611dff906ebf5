/*
 * FragmentActivity that forwards its sliding-menu API to a single SlidingMenu created in onCreate.
 * The menu view is supplied through setBehindContentView. The sliding-window choice must be made
 * before onPostCreate, which inserts the menu into the window around the existing content.
 */
package raltetec.framework.app.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import raltetec.framework.app.slidingmenu.lib.SlidingMenu;

/**
 * 带侧滑菜单的 FragmentActivity。setContentView 的视图是内容层，setBehindContentView 的视图是主菜单；
 * 菜单在 onPostCreate 时放进窗口。findViewById 也查找菜单里的视图（放进窗口之前也能找到）。
 */
public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;
	/** true：整个窗口（含标题栏）一起滑动 */
	private boolean mSlidingWindow = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 先建菜单：super.onCreate 之后 getSlidingMenu 和 findViewById 就可用
		mSlidingMenu = new SlidingMenu(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so setContentView has already placed the content that the menu
		// moves into its above layer. Calling setSlidingActionBarEnabled after this point has no
		// effect.
		mSlidingMenu.attachToActivity(this, mSlidingWindow);
	}

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null) {
			// When both hierarchies hold the same id, the content view wins.
			v = mSlidingMenu.findViewById(id);
		}
		return v;
	}

	@Override
	public void setBehindContentView(int layoutResID) {
		// Inflated with a null parent, so any root layout params in the XML are dropped and
		// replaced with MATCH_PARENT by the overload below.
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setBehindContentView(View view) {
		setBehindContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showSecondaryMenu();
	}

	@Override
	public void setSlidingActionBarEnabled(boolean b) {
		mSlidingWindow = b;
	}
}

/*
 * Stacks a primary menu, a secondary menu and the CustomViewAbove content layer in one frame, and
 * opens a menu by translating the content layer horizontally. The content's translationX is the
 * single offset state: positive exposes the left side, negative the right. mPage records the
 * target page, and applyPage or an animator brings the offset to it. Drawing adds a fade over the
 * exposed menu and a shadow at the content edge. attachToActivity must run after the activity's
 * content exists. Setters that change widths re-place the content immediately.
 */
package raltetec.framework.app.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：内容层 {@link CustomViewAbove} 盖在菜单上，横向移开内容露出菜单。
 * setMenu 的视图在 LEFT / LEFT_RIGHT 模式下是左菜单，RIGHT 模式下是右菜单；
 * LEFT_RIGHT 模式的右菜单是 setSecondaryMenu 的视图。
 * showMenu / showSecondaryMenu / showContent 立即到位，手指拖动松开后有短动画。
 */
public class SlidingMenu extends FrameLayout {

	/** 模式：只有左菜单 */
	public static final int LEFT = 0;
	/** 模式：只有右菜单 */
	public static final int RIGHT = 1;
	/** 模式：左右两个菜单 */
	public static final int LEFT_RIGHT = 2;

	/** 只能从屏幕边缘拖出菜单 */
	public static final int TOUCHMODE_MARGIN = 0;
	/** 全屏都能拖出菜单 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** 不能拖出菜单 */
	public static final int TOUCHMODE_NONE = 2;

	/** 位置：左菜单打开 / 显示内容 / 右菜单打开 */
	static final int PAGE_LEFT = 0;
	static final int PAGE_CONTENT = 1;
	static final int PAGE_RIGHT = 2;

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final CustomViewAbove mViewAbove;
	private final Paint mFadePaint = new Paint();
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	/**
	 * Target page. It can differ from the on-screen offset while a drag or animation is in
	 * progress.
	 */
	private int mPage = PAGE_CONTENT;
	/**
	 * Pixels of content still visible when a menu is fully open. The menu width is the layer width
	 * minus this value.
	 */
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private Drawable mSecondaryShadow;
	/**
	 * Maximum fade alpha as a fraction of 255; the default gives about 84.
	 */
	private float mFadeDegree = 0.33f;
	/**
	 * True when the whole decor child slides. This turns on the status-bar padding in
	 * fitSystemWindows.
	 */
	private boolean mFitWindow;
	private ValueAnimator mAnimator;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mSecondaryMenu = new FrameLayout(context);
		mViewAbove = new CustomViewAbove(context, this);
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added last so the content layer draws above both menus and receives touches first.
		addView(mViewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Applies the menu margins and starts the content at offset 0 with both menus hidden.
		layoutMenus();
		applyPage();
	}

	/**
	 * 把菜单放进窗口。slideWindow 为 true 时整个窗口内容（含标题栏）作为内容层滑动，
	 * 否则只滑动 android.R.id.content 里的视图。
	 */
	public void attachToActivity(Activity activity, boolean slideWindow) {
		ViewGroup parent;
		View content;
		if (slideWindow) {
			TypedArray a = activity.getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.windowBackground });
			// If the theme sets no window background the id is 0, and the moved content ends up
			// with no background.
			int background = a.getResourceId(0, 0);
			a.recycle();
			parent = (ViewGroup) activity.getWindow().getDecorView();
			// The decor view's first child is the window's root content, including the title area.
			content = parent.getChildAt(0);
			// 菜单在内容下面，内容要有不透明的背景
			content.setBackgroundResource(background);
		} else {
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
			content = parent.getChildAt(0);
		}
		mFitWindow = slideWindow;
		// The content is detached first because a view can have only one parent. The menu is then
		// added to the same parent and hosts the content inside its above layer.
		parent.removeView(content);
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mViewAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** 设置主菜单视图（LEFT / LEFT_RIGHT 在左，RIGHT 在右） */
	public void setMenu(View view) {
		mMenu.removeAllViews();
		// Added without explicit params, so whatever layout params the view already carries are
		// used.
		mMenu.addView(view);
	}

	/** 设置 LEFT_RIGHT 模式的右菜单 */
	public void setSecondaryMenu(int res) {
		mSecondaryMenu.removeAllViews();
		// Inflated with a null parent, so the XML root params are replaced with MATCH_PARENT.
		mSecondaryMenu.addView(LayoutInflater.from(getContext()).inflate(res, null),
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		// Re-applies the menu margins and re-resolves the current page, which may now map to the
		// other side.
		mMode = mode;
		layoutMenus();
		setPage(mPage, false);
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void setShadowWidthRes(int resId) {
		// getDimension returns pixels; the fractional part is truncated.
		mShadowWidth = (int) getResources().getDimension(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow = getResources().getDrawable(resId);
		invalidate();
	}

	/** 菜单打开后内容层仍露出的宽度 */
	public void setBehindOffsetRes(int resId) {
		// Changes the menu width, so the current page's position is recomputed without animation.
		mBehindOffset = (int) getResources().getDimension(resId);
		layoutMenus();
		setPage(mPage, false);
	}

	/** 菜单上的渐暗程度，0 到 1 */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setViewInterceptTouchListener(CustomViewAbove.ViewInterceptTouchListener listener) {
		mViewAbove.setViewInterceptTouchListener(listener);
	}

	/** @return 左菜单或右菜单打开时为 true */
	public boolean isMenuShowing() {
		// Reads the target page, so it becomes true as soon as a page is set, even while the
		// animation toward it is still running.
		return mPage != PAGE_CONTENT;
	}

	/** 打开主菜单（RIGHT 模式下就是右菜单） */
	public void showMenu() {
		// In RIGHT mode, setPage remaps PAGE_LEFT to PAGE_RIGHT.
		setPage(PAGE_LEFT, false);
	}

	/** 打开右菜单（LEFT 模式下没有右菜单，打开左菜单） */
	public void showSecondaryMenu() {
		setPage(PAGE_RIGHT, false);
	}

	public void showContent() {
		setPage(PAGE_CONTENT, false);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			// Always opens the primary menu, never the secondary one.
			showMenu();
		}
	}

	boolean hasLeft() {
		return mMode != RIGHT;
	}

	boolean hasRight() {
		return mMode != LEFT;
	}

	/** 菜单关闭时，在内容层 x 处按下能否开始拖动 */
	boolean touchAllowed(float x, int width, int margin) {
		switch (mTouchMode) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			// Example: width 720, margin 96 gives a left zone of x ≤ 96 and a right zone of x ≥
			// 624. Each zone counts only if that side has a menu.
			return (hasLeft() && x <= margin) || (hasRight() && x >= width - margin);
		default:
			return false;
		}
	}

	float getOffset() {
		// The content layer's translation is the offset; no separate field tracks it.
		return mViewAbove.getTranslationX();
	}

	void dragTo(float x) {
		int w = menuWidth();
		// Clamps to [-w, w] and collapses the side without a menu to 0. Example in LEFT mode with
		// w 600: x -50 gives 0, and x 700 gives 600.
		setOffset(Math.max(hasRight() ? -w : 0, Math.min(hasLeft() ? w : 0, x)));
	}

	/** 拖动结束：快速甩动按方向，否则看是否拖过一半 */
	void endDrag(float velocity) {
		float x = getOffset();
		int page;
		if (velocity > 0) {
			// A rightward fling opens the left menu, unless the content sat toward the right menu
			// or there is no left menu; in those cases it closes.
			page = x < 0 || !hasLeft() ? PAGE_CONTENT : PAGE_LEFT;
		} else if (velocity < 0) {
			page = x > 0 || !hasRight() ? PAGE_CONTENT : PAGE_RIGHT;
		} else if (x > menuWidth() / 2f) {
			page = PAGE_LEFT;
		} else if (x < -menuWidth() / 2f) {
			page = PAGE_RIGHT;
		} else {
			page = PAGE_CONTENT;
		}
		setPage(page, true);
	}

	void setPage(int page, boolean animate) {
		// A side without a menu is swapped for the other side, which keeps mPage consistent with
		// the mode.
		if (page == PAGE_LEFT && !hasLeft()) {
			page = PAGE_RIGHT;
		} else if (page == PAGE_RIGHT && !hasRight()) {
			page = PAGE_LEFT;
		}
		mPage = page;
		// Any running animation is cancelled first so two animators never compete over the offset.
		stopAnimation();
		float to = pageOffset(page);
		// Animated moves take 250 ms. A zero-distance move, or animate set to false, goes straight
		// to applyPage, which also fixes menu visibility.
		if (animate && getOffset() != to) {
			mAnimator = ValueAnimator.ofFloat(getOffset(), to);
			mAnimator.setDuration(250);
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each animation frame updates both the translation and the menu visibility
					// through setOffset.
					setOffset((Float) animation.getAnimatedValue());
				}
			});
			mAnimator.start();
		} else {
			applyPage();
		}
	}

	void stopAnimation() {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 尺寸定下来后把内容层放到当前位置
		if ((mAnimator == null || !mAnimator.isStarted()) && !mViewAbove.isDragging()) {
			applyPage();
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (!mFitWindow) {
			return super.fitSystemWindows(insets);
		}
		// 整个窗口滑动时，菜单和内容都避开状态栏
		setPadding(insets.left, insets.top, insets.right, insets.bottom);
		// Returning true consumes the insets, so children do not apply them again.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float x = getOffset();
		// With the menu closed nothing is exposed, so there is no fade or shadow.
		if (x == 0) {
			return;
		}
		int top = mViewAbove.getTop();
		int bottom = mViewAbove.getBottom();
		// On-screen x of the content's leading edge after translation: its left edge when shifted
		// right, its right edge when shifted left.
		int edge = (int) x + (x > 0 ? mViewAbove.getLeft() : mViewAbove.getRight());
		if (mFadeDegree > 0) {
			// open is 0 when closed and 1 when fully open. Math.max(1, ...) avoids dividing by
			// zero before layout.
			float open = Math.min(1f, Math.abs(x) / Math.max(1, menuWidth()));
			// Alpha falls as the menu opens. Example: degree 0.33 at half open gives 0.33 * 255 *
			// 0.5 ≈ 42.
			mFadePaint.setColor(Color.argb((int) (mFadeDegree * 255 * (1 - open)), 0, 0, 0));
			if (x > 0) {
				canvas.drawRect(mViewAbove.getLeft(), top, edge, bottom, mFadePaint);
			} else {
				canvas.drawRect(edge, top, mViewAbove.getRight(), bottom, mFadePaint);
			}
		}
		// A negative offset outside RIGHT mode uses the secondary shadow; every other case uses
		// the primary one.
		Drawable shadow = x > 0 || mMode == RIGHT ? mShadow : mSecondaryShadow;
		if (shadow != null && mShadowWidth > 0) {
			if (x > 0) {
				// The shadow sits just outside the content edge, over the exposed menu.
				shadow.setBounds(edge - mShadowWidth, top, edge, bottom);
			} else {
				shadow.setBounds(edge, top, edge + mShadowWidth, bottom);
			}
			shadow.draw(canvas);
		}
	}

	private int menuWidth() {
		// Never negative, so a behind offset wider than the layer gives width 0 and every page
		// offset becomes 0.
		return Math.max(0, mViewAbove.getWidth() - mBehindOffset);
	}

	private float pageOffset(int page) {
		return page == PAGE_LEFT ? menuWidth() : (page == PAGE_RIGHT ? -menuWidth() : 0);
	}

	/** 内容层立即到 mPage 的位置，对应的菜单可见 */
	private void applyPage() {
		setOffset(pageOffset(mPage));
		// Visibility is set again from the page rather than the offset, so an open page keeps its
		// menu visible even while the width is still 0 before layout.
		showSide(mPage == PAGE_LEFT ? 1 : (mPage == PAGE_RIGHT ? -1 : 0));
	}

	private void setOffset(float x) {
		mViewAbove.setTranslationX(x);
		showSide(x > 0 ? 1 : (x < 0 ? -1 : 0));
		invalidate();
	}

	/** side > 0 左边菜单可见，side < 0 右边菜单可见，0 都不可见 */
	private void showSide(int side) {
		// In RIGHT mode the primary menu is the one on the right.
		boolean menuVisible = mMode == RIGHT ? side < 0 : side > 0;
		mMenu.setVisibility(menuVisible ? VISIBLE : INVISIBLE);
		mSecondaryMenu.setVisibility(mMode == LEFT_RIGHT && side < 0 ? VISIBLE : INVISIBLE);
	}

	/** 菜单宽度 = 总宽度 - behind offset，主菜单贴在它所在的一边 */
	private void layoutMenus() {
		LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
		// The margin is placed on the side away from the menu's edge, so the menu covers exactly
		// the area uncovered when it is fully open. Example: width 720, offset 120 gives a LEFT
		// menu spanning 0 to 600.
		lp.leftMargin = mMode == RIGHT ? mBehindOffset : 0;
		lp.rightMargin = mMode == RIGHT ? 0 : mBehindOffset;
		mMenu.setLayoutParams(lp);
		lp = (LayoutParams) mSecondaryMenu.getLayoutParams();
		// The secondary menu is always right-aligned, matching the side revealed by a negative
		// offset.
		lp.leftMargin = mBehindOffset;
		mSecondaryMenu.setLayoutParams(lp);
	}
}

/*
 * Content layer of the sliding menu. It decides when a horizontal gesture becomes a menu drag and
 * feeds the finger's travel to its owning SlidingMenu. startTouch records the down positions and
 * the current offset. checkDragStart promotes the gesture to a drag once it passes the touch slop
 * in an allowed direction. onTouchEvent then calls dragTo on each move and endDrag with the fling
 * velocity on release. Interception and direct touch share this state, so a gesture can begin on
 * either path.
 */
package raltetec.framework.app.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 侧滑菜单的内容层（above）：盖在菜单上，横向拖动时跟着手指移动，露出左/右菜单。
 * 菜单打开时点一下内容就收回菜单。
 */
public class CustomViewAbove extends FrameLayout {

	/**
	 * 内容里的控件（如 ViewPager）决定是否自己处理这次拖动。
	 */
	public interface ViewInterceptTouchListener {
		/**
		 * @param location 本视图 getLocationInWindow 的结果
		 * @param ev 触摸事件（本视图坐标）
		 * @return true 表示拖动留给内容里的控件，菜单不拦截
		 */
		boolean isInterceptTouchListener(int[] location, MotionEvent ev);
	}

	/** TOUCHMODE_MARGIN 时能开始拖动的边缘宽度 (dp) */
	private static final int MARGIN_DIP = 48;

	private final SlidingMenu mMenu;
	private final int mTouchSlop;
	private final int mMinFling;
	/**
	 * Edge zone width in pixels, e.g. 48dp at density 2 is 96px.
	 */
	private final int mMargin;
	private final int[] mLocation = new int[2];
	private ViewInterceptTouchListener mInterceptListener;
	private VelocityTracker mVelocity;
	/**
	 * mDownRawX is re-based when a drag starts, so the menu does not jump by the slop distance.
	 */
	private float mDownX, mDownY, mDownRawX, mStartOffset;
	/**
	 * mQuickReturn means the gesture began with a menu open, so a tap closes it.
	 */
	private boolean mTouchAllowed, mDragging, mQuickReturn;

	CustomViewAbove(Context context, SlidingMenu menu) {
		super(context);
		mMenu = menu;
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMargin = (int) (MARGIN_DIP * getResources().getDisplayMetrics().density);
	}

	void setViewInterceptTouchListener(ViewInterceptTouchListener listener) {
		mInterceptListener = listener;
	}

	boolean isDragging() {
		return mDragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			startTouch(ev);
		}
		if (mInterceptListener != null) {
			getLocationInWindow(mLocation);
			// If the listener claims the gesture, this event is not intercepted. The check runs
			// before the drag checks so that scrolling children keep priority.
			if (mInterceptListener.isInterceptTouchListener(mLocation, ev)) {
				return false;
			}
		}
		if (action == MotionEvent.ACTION_MOVE && !mDragging) {
			checkDragStart(ev);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
		}
		// Takes the event stream from children once dragging. It also does so while a menu is
		// open, so a tap on the content reaches the close logic instead of a child.
		return mDragging || mQuickReturn;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			startTouch(ev);
			// A down outside the permitted area returns false, letting the rest of the gesture go
			// elsewhere.
			if (!mTouchAllowed) {
				return false;
			}
		}
		// 本视图跟着手指移动，速度用屏幕坐标算
		if (mVelocity == null) {
			mVelocity = VelocityTracker.obtain();
		}
		// Works on a copy so that setLocation does not alter the event being dispatched; the copy
		// is recycled right after use.
		MotionEvent raw = MotionEvent.obtain(ev);
		raw.setLocation(ev.getRawX(), ev.getRawY());
		mVelocity.addMovement(raw);
		raw.recycle();

		if (action == MotionEvent.ACTION_MOVE) {
			if (!mDragging) {
				checkDragStart(ev);
			}
			if (mDragging) {
				// Example: starting offset 0, drag re-based at raw x 120, finger now at 300 gives
				// dragTo(180). SlidingMenu clamps this to the menu width.
				mMenu.dragTo(mStartOffset + ev.getRawX() - mDownRawX);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (mDragging) {
				mVelocity.computeCurrentVelocity(1000);
				// A cancel ends with zero velocity, so only the halfway rule decides the final
				// page.
				float v = action == MotionEvent.ACTION_UP ? mVelocity.getXVelocity() : 0;
				// Speeds at or below the system minimum fling velocity count as zero.
				mMenu.endDrag(Math.abs(v) > mMinFling ? v : 0);
			} else if (mQuickReturn && action == MotionEvent.ACTION_UP) {
				// A tap without a drag while a menu was open animates back to the content.
				mMenu.setPage(SlidingMenu.PAGE_CONTENT, true);
			}
			mDragging = false;
			mQuickReturn = false;
			// The tracker is recycled when the gesture ends and obtained again on the next event.
			mVelocity.recycle();
			mVelocity = null;
		}
		return true;
	}

	private void startTouch(MotionEvent ev) {
		// Touching during a settle animation freezes the menu where it is, and that position
		// becomes the start of the drag.
		mMenu.stopAnimation();
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownRawX = ev.getRawX();
		mStartOffset = mMenu.getOffset();
		mDragging = false;
		// 菜单打开时触摸内容：可拖回，点一下收回
		mQuickReturn = mStartOffset != 0;
		// Touch is always allowed while a menu is open. While closed, the touch mode and the edge
		// margin decide.
		mTouchAllowed = mQuickReturn || mMenu.touchAllowed(mDownX, getWidth(), mMargin);
	}

	private void checkDragStart(MotionEvent ev) {
		if (!mTouchAllowed) {
			return;
		}
		float dx = ev.getRawX() - mDownRawX;
		float dy = ev.getY() - mDownY;
		// Example: dx 5, dy 30, slop 16. The movement counts as vertical, and the whole gesture is
		// dropped for the menu.
		if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
			// 竖向滑动，这次不拖菜单
			mTouchAllowed = false;
			return;
		}
		// Still within the slop, or not clearly horizontal: waits for more movement.
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return;
		}
		boolean allowed;
		// With the left menu open (positive offset) only a leftward drag is accepted, and the
		// right menu mirrors this. From the closed position, the drag direction must have a menu
		// on that side.
		if (mStartOffset > 0) {
			allowed = dx < 0;
		} else if (mStartOffset < 0) {
			allowed = dx > 0;
		} else {
			allowed = dx > 0 ? mMenu.hasLeft() : mMenu.hasRight();
		}
		if (allowed) {
			mDragging = true;
			mQuickReturn = false;
			mDownRawX = ev.getRawX();
		} else {
			mTouchAllowed = false;
		}
	}
}

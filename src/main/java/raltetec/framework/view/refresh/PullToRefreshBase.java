/*
 * Wraps a scrollable child view under a header built in code. A downward drag that starts while
 * the child sits at its top grows the header to half the finger's travel. onInterceptTouchEvent
 * and onTouchEvent share mInitialY and mBeingDragged, and pullTo resizes the header while the drag
 * lasts. Letting go past the header's full height enters the refreshing state and notifies the
 * listener. mRefreshing blocks new pulls until onRefreshComplete, which shows the result text and
 * hides the header later through the posted mHideHeader runnable.
 */
package raltetec.framework.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新的基类: 顶部是代码生成的头部(ProgressBar + TextView), 下面是可刷新的 View。
 * 下拉超过头部高度后松开, 进入刷新状态并回调一次 OnRefreshListener.onRefresh()。
 * setRefreshing() 只显示刷新状态, 不回调监听; onRefreshComplete() 结束刷新并短暂显示结果文字。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** NONE 关闭下拉; PULL_DOWN_TO_REFRESH 为默认的下拉刷新 */
	public static enum Mode {
		NONE, PULL_DOWN_TO_REFRESH
	}

	public static interface OnRefreshListener {
		void onRefresh();
	}

	public static interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/**
	 * Milliseconds the result text stays on screen after onRefreshComplete before mHideHeader
	 * runs.
	 */
	private static final int HIDE_DELAY = 800;

	protected T mRefreshableView;
	private Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener mOnRefreshListener;
	private LinearLayout mHeader;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderText;
	/**
	 * Full header height in pixels; a pull must reach it to trigger a refresh.
	 */
	private int mHeaderHeight;
	/**
	 * Minimum downward travel, in pixels, before a touch counts as a pull.
	 */
	private int mTouchSlop;
	/**
	 * Y of the last ACTION_DOWN; every pull distance is measured from it.
	 */
	private float mInitialY;
	private boolean mBeingDragged;
	private boolean mRefreshing;

	/**
	 * Posted with a delay by onRefreshComplete and removed by any new pull or refresh, so a late
	 * run cannot hide a header the user is pulling.
	 */
	private final Runnable mHideHeader = new Runnable() {
		@Override
		public void run() {
			mHeader.setVisibility(View.GONE);
		}
	};

	public PullToRefreshBase(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		mMode = mode;
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 50dp in pixels; for example, at density 2.0 this gives 100, and the text padding below
		// becomes 20.
		mHeaderHeight = (int) (50 * context.getResources().getDisplayMetrics().density);

		mHeader = new LinearLayout(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeader.addView(mHeaderProgress);
		mHeaderText = new TextView(context);
		mHeaderText.setPadding(mHeaderHeight / 5, 0, 0, 0);
		mHeader.addView(mHeaderText);
		mHeader.setVisibility(View.GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));

		// Called from the constructor, so a subclass's own field initializers have not yet run
		// when createRefreshableView executes.
		mRefreshableView = createRefreshableView(context);
		// Height 0 with weight 1 lets the child fill whatever space the header leaves.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	/** 创建被包裹的 View, 在构造函数中调用(XML 属性只作用于外层控件) */
	protected abstract T createRefreshableView(Context context);

	/** 被包裹的 View 已在顶部, 可以开始下拉 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** 显示刷新状态(头部滚出), 不回调 onRefresh */
	public void setRefreshing() {
		setRefreshing(true);
	}

	/**
	 * 进入刷新状态, 不回调 onRefresh。
	 * @param doScroll true 时显示头部, false 时只记录状态
	 */
	public void setRefreshing(boolean doScroll) {
		mRefreshing = true;
		// Cancels a pending hide left from an earlier completion so the refreshing header stays
		// up.
		removeCallbacks(mHideHeader);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText("正在刷新...");
		if (doScroll) {
			setHeaderHeight(mHeaderHeight);
		}
	}

	/**
	 * 结束刷新状态; 头部可见时短暂显示 message 后收起。flag 不影响显示。
	 */
	public void onRefreshComplete(String message, boolean flag) {
		mRefreshing = false;
		removeCallbacks(mHideHeader);
		// When the header is hidden, for example after setRefreshing(false), only the state is
		// cleared.
		if (mHeader.getVisibility() == View.VISIBLE) {
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderText.setText(message);
			// Resets the header to full height, because it may still be at a partial pull height.
			setHeaderHeight(mHeaderHeight);
			postDelayed(mHideHeader, HIDE_DELAY);
		}
	}

	private void setHeaderHeight(int height) {
		mHeader.getLayoutParams().height = height;
		mHeader.setVisibility(View.VISIBLE);
		mHeader.requestLayout();
	}

	private boolean canPull() {
		// No pull while refreshing, so a second onRefresh cannot start before onRefreshComplete.
		return mMode != Mode.NONE && !mRefreshing;
	}

	/** 下拉时更新头部, offset 为手指移动距离 */
	private void pullTo(float offset) {
		removeCallbacks(mHideHeader);
		// The header grows at half the finger's travel and is never negative. For example, offset
		// 150 gives 75; with a 100 pixel header the prompt changes only once the offset reaches
		// 200.
		int height = (int) Math.max(0, offset / 2);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText(height >= mHeaderHeight ? "松开立即刷新" : "下拉刷新");
		setHeaderHeight(height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When pulling is off, every event goes to the child untouched.
		if (!canPull()) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mInitialY;
			// Takes the gesture only once it moves down past the slop while the child is at its
			// top; upward moves and scrolled lists stay with the child.
			if (!mBeingDragged && dy > mTouchSlop && isReadyForPull()) {
				mBeingDragged = true;
				pullTo(dy);
			}
			break;
		}
		// Returning true routes the rest of the gesture to onTouchEvent.
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return false;
		}
		float dy = ev.getY() - mInitialY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 被包裹的 View 不处理事件时(如列表为空被隐藏)由这里接收
			mInitialY = ev.getY();
			mBeingDragged = false;
			// Claims the gesture only if the child is at its top, so later moves arrive here.
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			// Reached either after interception, when already dragging, or after this view claimed
			// ACTION_DOWN.
			if (!mBeingDragged && dy > mTouchSlop) {
				mBeingDragged = true;
			}
			if (mBeingDragged) {
				pullTo(dy);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				// Only a lift, not a cancel, triggers a refresh, and only when dy / 2 reaches
				// mHeaderHeight; for example, 100 pixels needs a 200 pixel drag.
				if (ev.getAction() == MotionEvent.ACTION_UP && dy / 2 >= mHeaderHeight) {
					// 先进入刷新状态, 监听里同步调用 onRefreshComplete 时不会被覆盖
					setRefreshing(true);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else {
					// A short pull or a cancelled gesture hides the header without refreshing.
					mHeader.setVisibility(View.GONE);
				}
			}
			return true;
		}
		return false;
	}
}

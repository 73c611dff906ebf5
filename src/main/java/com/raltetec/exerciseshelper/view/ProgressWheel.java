/*
 * Custom view that draws a full grey ring and, over it, a blue arc whose sweep in degrees is the
 * stored progress. The arc starts at 12 o'clock. Both paints share a 3dp stroke. The setters only
 * store the value and invalidate, and onDraw recomputes the oval from the current size and padding
 * on every pass.
 */
package com.raltetec.exerciseshelper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条: 灰色圆环上从顶部顺时针画出 progress 度(0..360)的圆弧。
 */
public class ProgressWheel extends View {

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	/** 已画的角度 */
	private int progress = 0;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts 3dp to pixels, e.g. 9px at density 3.
		float width = 3 * context.getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(width);
		rimPaint.setColor(Color.LTGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(width);
		barPaint.setColor(0xFF33B5E5);
	}

	/** 进度归零 */
	public void resetCount() {
		progress = 0;
		invalidate();
	}

	/** @param degrees 圆弧角度, 0..360 */
	public void setProgress(int degrees) {
		progress = degrees;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the path, so the oval is inset by half the stroke width to keep
		// the whole stroke inside the padded bounds.
		float half = rimPaint.getStrokeWidth() / 2;
		oval.set(getPaddingLeft() + half, getPaddingTop() + half,
				getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		canvas.drawArc(oval, 0, 360, false, rimPaint);
		// 0 degrees points to 3 o'clock and the sweep runs clockwise, so -90 starts at the top.
		// Progress is passed through as given.
		canvas.drawArc(oval, -90, progress, false, barPaint);
	}
}

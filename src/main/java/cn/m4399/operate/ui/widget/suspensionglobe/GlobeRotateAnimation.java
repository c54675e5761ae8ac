/*
 * Animates a view by interpolating a rotation angle and a pixel translation together, rotating
 * about the view's own centre. The constructor stores raw start and end values with their
 * measurement types. initialize, which the Animation framework runs before any frame, resolves
 * those values into pixels. applyTransformation then builds each frame's matrix from the resolved
 * values. Rotation is set first and the translation is post-applied, so the offset moves the
 * already rotated view.
 */
package cn.m4399.operate.ui.widget.suspensionglobe;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class GlobeRotateAnimation extends Animation {

	/**
	 * Each delta is kept as a type and raw value pair, so resolveSize can turn it into pixels once
	 * the sizes are known.
	 */
	private int type_from_x = ABSOLUTE;
	private float value_from_x = 0;
	private int type_from_y = ABSOLUTE;
	private float value_from_y = 0;
	private int type_to_x = ABSOLUTE;
	private float value_to_x = 0;
	private int type_to_y = ABSOLUTE;
	private float value_to_y = 0;

	private float mFromXDelta;
	private float mToXDelta;
	private float mFromYDelta;
	private float mToYDelta;

	private float pivot_x;
	private float pivot_y;
	private int type_pivot_x = ABSOLUTE;
	private int type_pivot_y = ABSOLUTE;
	private float value_pivot_x = 0;
	private float value_pivot_y = 0;

	private float fromDegrees;
	private float toDegrees;

	public GlobeRotateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, float fromDegrees, float toDegrees) {
		value_from_x = fromXDelta;
		value_to_x = toXDelta;
		value_from_y = fromYDelta;
		value_to_y = toYDelta;

		type_from_x = ABSOLUTE;
		type_to_x = ABSOLUTE;
		type_from_y = ABSOLUTE;
		type_to_y = ABSOLUTE;

		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;

		// A value of 0.5 relative to self puts the pivot at the view's centre; for a 100 by 60
		// view, initialize resolves it to (50, 30).
		value_pivot_x = 0.5f;
		type_pivot_x = RELATIVE_TO_SELF;
		value_pivot_y = 0.5f;
		type_pivot_y = RELATIVE_TO_SELF;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in the interpolated fraction: going from 0 to 360 degrees, interpolatedTime 0.5
		// gives 180.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

		// 逆时针旋转为负值
		if (pivot_x == 0.0f && pivot_y == 0.0f) {
			t.getMatrix().setRotate(degrees);
		} else {
			t.getMatrix().setRotate(degrees, pivot_x, pivot_y);
		}

		float dx = mFromXDelta;
		float dy = mFromYDelta;
		if (mFromXDelta != mToXDelta) {
			dx = mFromXDelta + ((mToXDelta - mFromXDelta) * interpolatedTime);
		}
		if (mFromYDelta != mToYDelta) {
			dy = mFromYDelta + ((mToYDelta - mFromYDelta) * interpolatedTime);
		}
		// 按当前插值进度线性平移
		t.getMatrix().postTranslate(dx, dy);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mFromXDelta = resolveSize(type_from_x, value_from_x, width, parentWidth);
		mToXDelta = resolveSize(type_to_x, value_to_x, width, parentWidth);
		mFromYDelta = resolveSize(type_from_y, value_from_y, height, parentHeight);
		mToYDelta = resolveSize(type_to_y, value_to_y, height, parentHeight);

		// 获取xy转化后的值
		pivot_x = resolveSize(type_pivot_x, value_pivot_x, width, parentWidth);
		pivot_y = resolveSize(type_pivot_y, value_pivot_y, height, parentHeight);
	}
}

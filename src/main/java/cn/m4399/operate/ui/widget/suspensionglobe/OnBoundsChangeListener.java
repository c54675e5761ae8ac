/*
 * Callback interface that reports a rectangle as a top-left position plus a width and a height.
 */
package cn.m4399.operate.ui.widget.suspensionglobe;

public interface OnBoundsChangeListener {

	void onBoundsChanged(int x, int y, int width, int height);
}

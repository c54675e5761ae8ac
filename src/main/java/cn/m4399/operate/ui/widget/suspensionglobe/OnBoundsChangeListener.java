package cn.m4399.operate.ui.widget.suspensionglobe;

public interface OnBoundsChangeListener {

	void onBoundsChanged(int left, int top, int right, int bottom);
}

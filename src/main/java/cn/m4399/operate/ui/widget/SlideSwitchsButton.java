/*
 * On/off switch drawn as a background image with a ball image on top, sized to the on-state
 * background bitmap. It starts on, with the ball at the right end. Each toggle runs a 220 ms
 * translation of the ball and flips isOn at once; when the animation ends it swaps the background
 * and reports the new state to the OnSwitchListener. onTouch turns a short tap, or the first drag
 * toward the other side, into one toggle per gesture.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class SlideSwitchsButton extends ViewGroup implements View.OnTouchListener {
	private float width = 0;
	private float height = 0;
	private float ballWidth = 0;

	private boolean isOn = true;
	public  interface OnSwitchListener{
		public void onSwitch(boolean isOn);
	}
	private OnSwitchListener switchListener = null;
	ImageView ball = null;
	private boolean dragged = false;
	private float downX = 0F;
	private float maxSlide;
	
	public SlideSwitchsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init(){
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), FtnnRes.RDrawable("m4399_ope_usercenter_popwindow_open"));
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		bitmap = BitmapFactory.decodeResource(getResources(), FtnnRes.RDrawable("m4399_ope_usercenter_popwindow_slide_boll"));
		ballWidth = bitmap.getWidth();
		// Horizontal travel of the ball: the on position is at x = maxSlide, and off is shown as a
		// translation of -maxSlide.
		maxSlide = width - ballWidth;
		ball = new ImageView(getContext());
		ball.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_usercenter_popwindow_slide_boll"));
		// Placed by hand here because onLayout does nothing; the 1 px offset drops the ball below
		// the top edge.
		ball.layout((int)maxSlide, 1, (int)(ballWidth + maxSlide), (int)ballWidth + 1);
		isOn = true;
		setBackgroundResource(FtnnRes.RDrawable("m4399_ope_usercenter_popwindow_open"));
		addView(ball);
		ball.setVisibility(View.VISIBLE);
		setOnTouchListener(this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces the measured size with the bitmap size, whatever the parent asks for.
		setMeasuredDimension((int)width, (int)height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN :
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A tap is an up event within 5.5 px of the down point, and counts only when no drag
			// toggle already happened in this gesture.
			if (!dragged && Math.abs(event.getX() - downX) < 5.5){
				animateSwitch();
			}
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Toggles once per gesture when the finger moves toward the other side. For example,
			// with the switch on, down at 40 and now at 30, the gap is 10 > 0, so it switches off.
			if(shouldToggle(downX, event.getX()) && !dragged){
				animateSwitch();
				dragged = true;
			}
		}

		// redraw ball when needed.
		invalidate();
		return true;
	}

	private boolean shouldToggle(float dragStart, float nowXPos) {
		float gap = dragStart - nowXPos;
		// Leftward movement turns an on switch off, and rightward movement turns an off switch on;
		// a zero gap never toggles.
		return gap > 0 && isOn || gap < 0 && !isOn;
	}
	public void setSwitchListener(OnSwitchListener listener){
		this.switchListener = listener;
	}
	
	private void animateSwitch(){
		Animation animation;
		if (isOn){
			animation = new TranslateAnimation( 0, -maxSlide, 0, 0);
		}else{
			animation = new TranslateAnimation( -maxSlide, 0, 0, 0);
		}
		animation.setDuration(220);
		animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
		// Keeps the ball at its end position after the animation, since its layout never moves.
		animation.setFillAfter(true);
		// Flipped before the animation ends, so shouldToggle during the animation already sees the
		// new state.
		isOn = !isOn;
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				updateBackground();
				// The listener must be set before the first toggle ends, as it is called here with
				// no null check.
				switchListener.onSwitch(isOn);
			}
		});
		// setAnimation only schedules the animation; the invalidate in onTouch causes the draw
		// that starts it.
		ball.setAnimation(animation);
	}
	
	private void updateBackground(){
		if (isOn){
			setBackgroundResource(FtnnRes.RDrawable("m4399_ope_usercenter_popwindow_open"));
		}else{
			setBackgroundResource(FtnnRes.RDrawable("m4399_ope_usercenter_popwindow_close"));
		}
	}
	
}

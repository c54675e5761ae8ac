/*
 * Drives a floating logo whose window is moved through OnBoundsChangeListener, with a
 * SuspensionGlobeView dock panel that opens beside it. The globe moves between five states.
 * COLLAPSE shows the normal logo, fading it. SLIENT follows 3 s without interaction and leaves the
 * logo half hidden at its dock edge. EXPAND has the dock panel open. WAIT_BE_DRAG and DRAGING
 * cover a drag. onInterceptTouchEvent tells taps from drags. Once a drag starts, onTouchEvent
 * moves the window with the finger, snaps it to an edge on release and saves the position.
 * setState handles each state change and stops or restarts the idle timer. bindController and
 * setGlobeWindow must be called before touch events arrive, since the handlers use dockController,
 * globeWindow and activity.
 */
package cn.m4399.operate.ui.widget.suspensionglobe;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

public class SuspensionGlobeContent extends LinearLayout {
    /**
     * Each row is one logo style, chosen by the configured index: column 0 is the normal image and
     * column 1 the image shown once the logo has slid into its edge.
     */
    private static String[][] logoStyles = {
            {
                "m4399_ope_pop_logo_one_normal",
                "m4399_ope_pop_logo_one_hide"
            },
            {
                "m4399_ope_pop_logo_two_normal",
                "m4399_ope_pop_logo_two_hide"
            },
            {
                "m4399_ope_pop_logo_three_normal",
                "m4399_ope_pop_logo_three_hide"
            },
            {
                "m4399_ope_pop_logo_four_normal",
                "m4399_ope_pop_logo_four_hide"
            }
    };
    /**
     * Screen position of the globe before an expand moved it; the window returns here when the
     * controller reports it has collapsed.
     */
    private PointF mLastPosition = null;
    private OnBoundsChangeListener globeWindow;
    private GlobeState state = GlobeState.COLLAPSE;
    /**
     * Pixels a finger may move from its down point before the gesture counts as a drag.
     */
    private int touchSlop = 35;
    private boolean measured = false;
    private DockSide dockSide = DockSide.LEFT;
    private float downX, downY;
    private ImageView logoView;
    private Activity activity;
    /**
     * Larger distance, used only when a release happens while silent.
     */
    private final int moveThreshold = 50;

    private boolean restorePending = false;
    private Handler mHandler = new Handler();
    private SuspensionGlobeView dockController = null;
    private int logoStyle;
    /**
     * Posted 3000 ms after the logo is set up and after each collapse; puts the globe into SLIENT
     * unless removed first.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setState(GlobeState.SLIENT);
        }
    };
    /**
     * Dims the logo from full to 60% opacity over 3 s, once; reset and replayed on each collapse
     * that does not come from SLIENT.
     */
    private Animation fadeAnimation;
    /**
     * Set by a logo click so the next applyState runs clearRestore once for that click.
     */
    private boolean logoClicked = false;

    public SuspensionGlobeContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The logo style index is read once at construction, so later config changes do not apply
        // to this view.
        logoStyle = OperateCenter.getInstance().getConfig().getPopLogoStyle();
        fadeAnimation = new AlphaAnimation(1.0f, 0.6f);
        fadeAnimation.setDuration(3000);
        fadeAnimation.setRepeatCount(0);
    }

    public void bindController(Activity activity, SuspensionGlobeView dockController) {
        this.activity = activity;
        this.dockController = dockController;
        this.dockController.setCallback(new SuspensionGlobeView.ExpandListener() {
            @Override
            public void onChange(boolean visible) {
                // If the panel is hidden while the globe is expanded, the globe collapses so state
                // matches the screen.
                if (!visible) {
                    if (state == GlobeState.EXPAND) {
                        setState(GlobeState.COLLAPSE);
                    }
                }
            }

            @Override
            public void onCollapsed() {
                // Moves the window back to the spot saved in onExpand; nothing moves if no expand
                // has recorded one.
                if (mLastPosition != null) {
                    globeWindow.onBoundsChanged((int) mLastPosition.x, (int) mLastPosition.y, -1, -1);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // onMeasure runs many times, so the flag limits logo lookup, the click listener and the
        // first idle timer to once, after the children exist.
        if (!measured) {
            initLogo();
            measured = true;
        }
    }

    /**
     * 创建logo，设置监听器
     */
    private void initLogo() {
        logoView = (ImageView) findViewById(FtnnRes.RId("pop_window_logo"));
        logoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logoClicked = true;
                toggle();
            }
        });

        // logoStyle must be 0 to 3, since it indexes logoStyles directly.
        String imgName = logoStyles[logoStyle][0];
        logoView.setImageResource(FtnnRes.RDrawable(imgName));
        mHandler.postDelayed(hideRunnable, 3000);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean interceptToUpper = false;

        final float xn = ev.getX();
        final float yn = ev.getY();

        // An outside touch toggles: an expanded globe collapses and a collapsed one expands.
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            toggle();
        } else {

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = xn;
                    downY = yn;
                    // Touching a silent logo brings it back to COLLAPSE, which restarts the fade
                    // and the idle timer.
                    if (state == GlobeState.SLIENT) {
                        setState(GlobeState.COLLAPSE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (state == GlobeState.WAIT_BE_DRAG) {
                        setState(GlobeState.COLLAPSE);
                    } else if (state == GlobeState.SLIENT) {
                        // Uses the larger threshold: down at (10,10) and up at (70,10) gives |dx|
                        // 60, which reaches 50, so the globe toggles.
                        if (isOutsideSlop(downX, downY, xn, yn)) {
                            toggle();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int xDiff = (int) Math.abs(xn - downX);
                    final int yDiff = (int) Math.abs(yn - downY);
                    // With touchSlop 35, a move from (0,0) to (40,5) gives xDiff 40 > 35, so the
                    // panel is hidden and a drag begins.
                    if (xDiff > touchSlop || yDiff > touchSlop) {
                        if (state != GlobeState.EXPAND) {
                            dockController.hide();
                            setState(GlobeState.WAIT_BE_DRAG);
                        }

                        if (state == GlobeState.EXPAND) {
                            // An expanded globe collapses first so the logo image and timers
                            // reset; the COLLAPSE step posts the idle timer and WAIT_BE_DRAG
                            // removes it again.
                            dockController.hide();
                            setState(GlobeState.COLLAPSE);
                            setState(GlobeState.WAIT_BE_DRAG);
                        }
                    }
                    break;
            }

            // Returning true takes the gesture from the children, so the logo click does not fire
            // and the remaining events go to onTouchEvent.
            if (state == GlobeState.WAIT_BE_DRAG) {
                interceptToUpper = true;
            }
        }

        return interceptToUpper;
    }

    private boolean isOutsideSlop(float downX, float downY, float xn, float yn) {
        // The release counts as outside if either axis moved by 50 px or more.
        return !(Math.abs(downY - yn) < moveThreshold) || !(Math.abs(downX - xn) < moveThreshold);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down on an expanded globe collapses it and consumes the event.
                if (state == GlobeState.EXPAND) {
                    toggle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Order matters: collapse first, which restarts the idle timer, then snap to an
                // edge, then store the resulting screen location.
                if (state == GlobeState.DRAGING) {
                    setState(GlobeState.COLLAPSE);
                    snapToEdge(event);
                    savePosition();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == GlobeState.WAIT_BE_DRAG || state == GlobeState.DRAGING) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    // The first move switches WAIT_BE_DRAG to DRAGING directly; the idle timer was
                    // already removed on entering WAIT_BE_DRAG.
                    state = GlobeState.DRAGING;
                    // Raw screen coordinates are used, so the window follows the finger even
                    // though the view itself moves.
                    updatePosition(x, y, -1, -1);
                }
                break;
        }
        return false;
    }

    private void savePosition() {
        // Saved as floats under "x_position" and "y_position" in the private "setting"
        // preferences; commit writes them synchronously.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int[] location = new int[2];
        getLocationOnScreen(location);
        editor.putFloat("x_position", location[0]);
        editor.putFloat("y_position", location[1]);
        editor.commit();
    }

    /**
     * 播放收起到停靠边缘的动画
     */
    private void playSilentAnimation() {
        // The first 75 ms step slides the logo its full width toward the dock edge and the second,
        // starting at 75 ms, slides it back by half. For width 100 on the left this is -100 then
        // +50, leaving it half hidden. Fill-after keeps that offset.
        AnimationSet animation = new AnimationSet(true);
        Animation animation1;
        Animation animation2;
        float width = logoView.getWidth();
        if (dockSide == DockSide.BOTTOM) {
            animation1 = new TranslateAnimation(0, 0, 0, width);
            animation2 = new TranslateAnimation(0, 0, 0, -(width / 2));
        } else if (dockSide == DockSide.RIGHT) {
            animation1 = new TranslateAnimation(0, width, 0, 0);
            animation2 = new TranslateAnimation(0, -(width / 2), 0, 0);
        } else if (dockSide == DockSide.TOP) {
            animation1 = new TranslateAnimation(0, 0, 0, -width);
            animation2 = new TranslateAnimation(0, 0, 0, (width / 2));
        } else {

            animation1 = new TranslateAnimation(0, -width, 0, 0);
            animation2 = new TranslateAnimation(0, (width / 2), 0, 0);
        }
        animation1.setDuration(75);
        animation1.setFillAfter(true);
        animation.addAnimation(animation1);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the slide ends the logo switches to the style's hidden image.
                logoView.setImageResource(FtnnRes.RDrawable(logoStyles[logoStyle][1]));
            }
        });
        animation2.setStartOffset(75);
        animation2.setDuration(75);
        animation1.setFillAfter(true);
        animation.addAnimation(animation2);
        animation.setFillAfter(true);
        logoView.startAnimation(animation);
    }

    /**
     * 展开球体：移到停靠位置并取消淡出动画
     */
    private void onExpand() {
        // Stops the idle timer so an expanded globe does not slide away.
        mHandler.removeCallbacks(hideRunnable);
        // Half the width serves as the radius between top-left and centre: at width 80 and
        // location (0,300) the centre (40,340) goes to placeAt, and a result of (40,360) moves the
        // window to (0,320).
        int size = getWidth() >> 1;
        int[] location = new int[2];
        getLocationOnScreen(location);
        PointF position = dockController.placeAt(dockSide, location[0] + size, location[1] + size);
        // placeAt may return null; the window then stays put, but the panel still expands.
        if (position != null) {
            mLastPosition = new PointF(location[0], location[1]);
            position.x = position.x - size;
            position.y = position.y - size;
            globeWindow.onBoundsChanged((int) position.x, (int) position.y, -1, -1);
            this.invalidate();
        }
        dockController.expand(dockSide);
        if (logoView.getAnimation() == fadeAnimation) {
            fadeAnimation.cancel();
        }
    }

    /**
     * Called only from setState when entering COLLAPSE, with the state being left.
     */
    private void applyState(GlobeState preState) {
        if (logoClicked) {
            clearRestore();
            logoClicked = false;
        }

        if (preState == GlobeState.EXPAND) {
            // The panel is collapsed only while the bound activity exists and is not finishing.
            if (activity != null && !activity.isFinishing()) {
                dockController.collapse();
            }
        }
        mHandler.removeCallbacks(hideRunnable);

        // Restores the normal image, since SLIENT switched to the hidden one.
        String imageName = logoStyles[logoStyle][0];
        logoView.setImageResource(FtnnRes.RDrawable(imageName));

        // From SLIENT the logo slides back out from its half-hidden offset over 150 ms. Otherwise
        // it fades, because setState has already set COLLAPSE.
        if (preState == GlobeState.SLIENT) {
            Animation animation = null;
            if (dockSide == DockSide.BOTTOM) {
                animation = new TranslateAnimation(0, 0, logoView.getWidth() / 2, 0);

            } else if (dockSide == DockSide.RIGHT) {
                animation = new TranslateAnimation(logoView.getWidth() / 2, 0, 0, 0);

            } else if (dockSide == DockSide.TOP) {
                animation = new TranslateAnimation(0, 0, -logoView.getWidth() / 2, 0);
            } else {
                animation = new TranslateAnimation(-logoView.getWidth() / 2, 0, 0, 0);
            }
            animation.setDuration(150);
            animation.setFillAfter(true);
            logoView.startAnimation(animation);
        } else {
            if (state != GlobeState.EXPAND) {
                fadeAnimation.reset();
                logoView.startAnimation(fadeAnimation);
            }
        }
        // Restarts the 3 s idle timer for every collapse.
        mHandler.postDelayed(hideRunnable, 3000);
    }

    private void updatePosition(int x, int y, int w, int h) {
        // Clamps vertically so the logo centre stays on screen. With height 1920 and logo height
        // 100, y is kept within 50..1870. Horizontally the top-left is only kept at 0 or more, so
        // x 20 with width 100 gives max(0, -30) = 0.
        int height = SessionInfo.getInstance().getDeviceInfo().getHeight();
        int centerY = logoView.getHeight() / 2;
        int centerX = logoView.getWidth() / 2;
        if (y > height - centerY) {
            y = height - centerY;
        } else if (y < centerY) {
            y = centerY;
        }
        globeWindow.onBoundsChanged(Math.max(0, x - centerX), y - centerY, w, h);
    }

    private void clearRestore() {
        if (restorePending) {
            restorePending = false;
        }
    }


    private void snapToEdge(MotionEvent event) {
        int newX = 0;
        int y = (int) event.getRawY();
        int x = (int) event.getRawX();

        // Edge 1 docks left at x 0, edge 2 right at the screen width, edge 3 at the bottom with y
        // clamped later by updatePosition, and any other result at the top.
        int edge = findEdge(x, y);
        if (edge == 1) {
            newX = 0;
            this.dockSide = DockSide.LEFT;
        } else if (edge == 2) {
            newX = SessionInfo.getInstance().getDeviceInfo().getWidth();
            this.dockSide = DockSide.RIGHT;
        } else if (edge == 3) {
            newX = x;
            y = SessionInfo.getInstance().getDeviceInfo().getHeight();
            this.dockSide = DockSide.BOTTOM;
        } else {
            newX = x;
            y = 0;
            this.dockSide = DockSide.TOP;
        }
        moveToPoint(newX, y);
    }

    private void moveToPoint(int newX, int newY) {
        updatePosition(newX, newY, -1, -1);
    }

    /**
     * 返回触点所在区域：0 顶部，1 左半，2 右半，3 底部
     */
    private int findEdge(int x, int y) {
        int width = SessionInfo.getInstance().getDeviceInfo().getWidth();
        int height = SessionInfo.getInstance().getDeviceInfo().getHeight();
        int middle = width >> 1;
        int edgeHeight = height / 6;
        int edge = 0;
        for (int i = 0; i < 4; i++) {
            Rect mRect = new Rect();
            int left;
            int top;
            int right;
            int bottom;
            if (i == 0) {
                bottom = edgeHeight;
                top = 0;
                left = 0;
                right = width;
            } else if (i == 1 || i == 2) {
                left = (i - 1) * middle;
                right = i * middle;
                top = edgeHeight;
                bottom = height - edgeHeight;
            } else {
                bottom = height;
                top = height - edgeHeight;
                left = 0;
                right = width;
            }
            mRect.set(left, top, right, bottom);
            if (mRect.contains(x, y)) {
                edge = i;
                break;
            } else {
                edge = 0;
            }
        }
        return edge;
    }

    /**
     * WAIT_BE_DRAG and DRAGING are ignored. From SLIENT the globe collapses now and expands 380 ms
     * later, after the 150 ms slide-out has finished.
     */
    public void toggle() {
        if (state == GlobeState.EXPAND) {
            setState(GlobeState.COLLAPSE);
        } else if (state == GlobeState.COLLAPSE) {
            setState(GlobeState.EXPAND);
        } else if (state == GlobeState.SLIENT){
            setState(GlobeState.COLLAPSE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setState(GlobeState.EXPAND);
                }
            }, 380);
        }
    }

    /**
     * WAIT_BE_DRAG and DRAGING only set the state and stop the idle timer. COLLAPSE hands the old
     * state to applyState, even when it was already COLLAPSE, which restarts the fade and the
     * timer.
     */
    public void setState(GlobeState state) {
        switch (state) {
            case WAIT_BE_DRAG:
                this.state = GlobeState.WAIT_BE_DRAG;
                mHandler.removeCallbacks(hideRunnable);
                break;
            case EXPAND:
                this.state = GlobeState.EXPAND;
                onExpand();
                break;
            case COLLAPSE:
                GlobeState preState = this.state;
                this.state = GlobeState.COLLAPSE;
                applyState(preState);
                break;
            case DRAGING:
                this.state = GlobeState.DRAGING;
                mHandler.removeCallbacks(hideRunnable);
                break;
            case SLIENT:
                this.state = GlobeState.SLIENT;
                playSilentAnimation();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        int keyCode = event.getKeyCode();
        // Back collapses an expanded globe and consumes the key; all other keys, and back in other
        // states, use normal dispatch.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GlobeState.EXPAND == state) {
                setState(GlobeState.COLLAPSE);
                ret = true;
            } else {
                ret = super.dispatchKeyEvent(event);
            }

        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    public void setDockSide(DockSide dockSide) {
        // Affects the next silent animation and expand; snapToEdge overwrites it after each drag.
        this.dockSide = dockSide;
    }

    public void setGlobeWindow(OnBoundsChangeListener globeWindow) {
        this.globeWindow = globeWindow;
    }

    public enum GlobeState {
        WAIT_BE_DRAG, EXPAND, COLLAPSE, DRAGING, SLIENT
    }

    public enum DockSide {
        TOP, LEFT, RIGHT, BOTTOM
    }
}

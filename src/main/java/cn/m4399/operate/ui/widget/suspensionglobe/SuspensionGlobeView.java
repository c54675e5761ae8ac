/*
 * A full-screen transparent window panel that places the menu items from SuspensionGlobeMenu on an
 * arc around the globe's centre and animates them out and back. The constructor adds itself hidden
 * to the WindowManager and fills its items through addItems, whose pick listener calls hide.
 * placeAt sets the centre and dock side, picks the arc's angles, shifts the centre so the arc
 * stays on screen, and stacks all items on the centre. expand, collapse and hide then flip the
 * expanded flag, switch the window between touchable and pass-through, and run one animation per
 * item. onLayout moves children only after an animation has ended, gated by layoutEnabled. The
 * callback must be set before any expand, collapse or hide, because they call it unchecked.
 */
package cn.m4399.operate.ui.widget.suspensionglobe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import cn.m4399.operate.config.SessionInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Radial panel view that lays out the suspension globe
 * menu items around the globe and animates them
 * when the menu expands or collapses.
 */
public class SuspensionGlobeView extends ViewGroup {

    /**
     * onChange reports the new expanded state after each expand, collapse or hide. onCollapsed
     * fires from each item's animation end while not expanded, so it fires once per item.
     */
    interface ExpandListener {
        void onChange(boolean expanded);

        void onCollapsed();
    }

    // 悬浮球尺寸
    private static final int globeSize = FtnnRes.dip2px(55);
    // 窗口管理者
    private WindowManager windowManager = null;
    // 悬浮球中心点x坐标
    private float centerX;
    // 悬浮球中心点y坐标
    private float centerY;
    // 展开子菜单半径
    private int radius;
    // 子菜单栏
    private List<RelativeLayout> items = null;
    // 子菜单项尺寸，固定尺寸
    private int itemSize = SuspensionGlobeMenu.ITEM_SIZE;
    // 子菜单项间隔
    private int itemGap = 10;
    // 悬浮球吸边停靠侧边
    private SuspensionGlobeContent.DockSide anchor = SuspensionGlobeContent.DockSide.LEFT;
    // 展开菜单起始角度
    private float startAngle = 0f;
    // 展开菜单终止角度
    private float endAngle = 180f;
    // 悬浮球子菜单是否展开
    private boolean expanded = false;
    // 是否允许布局子菜单项
    private boolean layoutEnabled = false;
    // 展开状态回调
    private ExpandListener callback;

    public SuspensionGlobeView(Activity act) {
        super(act);
        // 不可见
        setVisibility(GONE);
        setBackgroundColor(Color.TRANSPARENT);

        // 添加窗口
        windowManager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        // The window is added here and removed only by detach.
        windowManager.addView(this, createLayoutParams(true));

        // 添加悬浮球子菜单项
        items = new ArrayList<RelativeLayout>();
        // Any item action closes the menu through hide.
        SuspensionGlobeMenu.getInstance().addItems(act, items, new SuspensionGlobeMenu.OnItemPickedListener() {
            @Override
            public void onItemPicked() {
                hide();
            }
        });
        // Children are added in list order, matching the index each item gets on the arc.
        for (int i = 0; i < items.size(); i++) {
            addView(items.get(i));
        }
    }

    // 悬浮球展开监听
    public void setCallback(ExpandListener callback) {
        this.callback = callback;
    }

    // 展开菜单
    public void expand(SuspensionGlobeContent.DockSide side) {
        // Animations are built while expanded is still false. As a result animateItem aims each
        // item at its arc position and uses the show animation.
        if (!expanded) {
            setVisibility(VISIBLE);
            if (items != null) {
                for (int index = 0; index < items.size(); ++index) {
                    animateItem(items.get(index), index, 280L);
                }
            }
            // The expanded params keep the window touchable, so a tap outside the items reaches
            // onTouchEvent and collapses the menu.
            windowManager.updateViewLayout(this, createLayoutParams(true));
            callback.onChange(true);
            expanded = true;
            invalidate();
        }
    }

    // 收起子菜单
    public void collapse() {
        // The window turns pass-through first. Animations are then built while expanded is still
        // true, so each item gets the hide animation back toward the centre.
        if (expanded) {
            windowManager.updateViewLayout(this, createLayoutParams(false));
            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    animateItem(items.get(i), i, 280L);
                }
            }
            callback.onChange(false);
            expanded = false;
            invalidate();
        }
    }

    public void hide() {
        // Here expanded is cleared and the panel set GONE before animateItem runs. animateItem
        // therefore builds show-type animations toward the arc, and a GONE view does not draw
        // them. finishAnimations later keeps the panel GONE.
        if (expanded) {
            setVisibility(GONE);
            expanded = false;
            invalidate();
            windowManager.updateViewLayout(this, createLayoutParams(false));
            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    animateItem(items.get(i), i, 280L);
                }
            }
            callback.onChange(false);
        }
    }

    /**
     * Removes the window added by the constructor. It clears expanded without any animation or
     * callback.
     */
    public void detach() {
        expanded = false;
        windowManager.removeView(this);
    }

    /**
     * 布置悬浮球
     *
     * @param anchor  悬浮球位置
     * @param start_x 已布置的悬浮球起始x坐标
     * @param start_y 已布置的悬浮球起始y坐标
     * @return 当前悬浮球x,y坐标(目标位)
     */
    public PointF placeAt(SuspensionGlobeContent.DockSide anchor, float start_x, float start_y) {
        centerX = start_x;
        centerY = start_y;
        this.anchor = anchor;

        // resolveAngles resets both angles from the dock side on every call. That reset is what
        // keeps the two-item trim below from shrinking the arc further on repeated calls.
        resolveAngles();
        // 子菜单栏为2个(去掉接近中心点两个悬浮球子菜单显示)
        if (items.size() == 2) {
            float gap = (endAngle - startAngle) / 4;
            endAngle -= gap;
            startAngle += gap;
        }

        // 设备屏幕高度和宽度
        int height = SessionInfo.getInstance().getDeviceInfo().getHeight();
        int width = SessionInfo.getInstance().getDeviceInfo().getWidth();

        Rect rect = computeBounds();
        PointF point = null;
        // The centre shifts only along the docked edge, by exactly the amount the arc's bounds
        // overflow the screen. Example: width 1080 and bounds right 1130 give centerX -= 50.
        switch (this.anchor) {
            case TOP:
            case BOTTOM:
                if (rect.left < 0) {
                    centerX += -rect.left;
                } else if (rect.right > width) {
                    centerX -= rect.right - width;
                }
                moveTo((int) centerX, (int) centerY);
                point = new PointF(centerX, centerY);
                break;
            case LEFT:
            case RIGHT:
                if (rect.top < 0) {
                    centerY += -rect.top;
                } else if (rect.bottom > height) {
                    centerY -= rect.bottom - height;
                }
                moveTo((int) centerX, (int) centerY);
                point = new PointF(centerX, centerY);
                break;
            // Any other DockSide value moves without clamping and leaves the returned point null.
            default:
                moveTo((int) centerX, (int) centerY);
                break;
        }

        return point;
    }

    // 计算边界
    private Rect computeBounds() {
        // Recomputes the same radius onMeasure stores, because this can run before any measure
        // pass.
        int offset = computeRadius(Math.abs(endAngle - startAngle), items.size(), globeSize);
        // 计算靠近中间(水平或垂直)的子菜单角度
        int count = items.size();
        float slice = (endAngle - startAngle) / (count - 1);
        // Integer division picks slice number count/2, measured from 0 degrees. Example: 5 items
        // over 180 degrees gives slice 45 and middleAngle 90.
        int middleAngle = (int) (slice * (count / 2));

        // x1,y1 is an item's top-left corner when it sits on the centre. itemBounds shifts that
        // corner, so the bounds cover item boxes.
        int x1 = (int) (centerX - (itemSize >> 1));
        int y1 = (int) (centerY - (itemSize >> 1));
        Rect startItem = itemBounds(x1, y1, offset, startAngle, itemSize);
        Rect middleItem = itemBounds(x1, y1, offset, middleAngle, itemSize);
        Rect endItem = itemBounds(x1, y1, offset, endAngle, itemSize);

        int left = startItem.left < middleItem.left ? startItem.left : middleItem.left;
        left = left < endItem.left ? left : endItem.left;
        int right = startItem.right > middleItem.right ? startItem.right : middleItem.right;
        right = right > endItem.right ? right : endItem.right;
        int top = startItem.top < middleItem.top ? startItem.top : middleItem.top;
        top = top < endItem.top ? top : endItem.top;
        int bottom = startItem.bottom > middleItem.bottom ? startItem.bottom : middleItem.bottom;
        bottom = bottom > endItem.bottom ? bottom : endItem.bottom;

        return new Rect(left, top, right, bottom);
    }

    // 开始移动
    public void moveTo(int toX, int toY) {
        // Stacks every item on the new centre. This is the collapsed spot the show animation later
        // translates out from.
        centerX = toX;
        centerY = toY;

        int startX = (int) (centerX - (itemSize >> 1));
        int startY = (int) (centerY - (itemSize >> 1));
        computeBounds();
        // layout the items
        int count = items.size();
        for (int index = 0; index < count; ++index) {
            RelativeLayout item = items.get(index);
            item.layout(startX, startY, startX + itemSize, startY + itemSize);
        }
        invalidate();
        // requestLayout leads to onLayout, which repositions items only when layoutEnabled is
        // true.
        requestLayout();

    }

    /**
     * @see android.view.View#measure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The radius is refreshed on each measure pass for onLayout and animateItem to use.
        radius = computeRadius(Math.abs(endAngle - startAngle), items.size(), globeSize);

        int count = items.size();
        for (int index = 0; index < count; ++index) {
            RelativeLayout item = items.get(index);
            item.measure(itemSize, itemSize);
        }
    }

    /**
     * Picks each item's target corner: on the arc when showing, on the centre when expanded (going
     * back). It then animates a translation from where the item is currently laid out. The real
     * layout changes only later, in onLayout.
     */
    private void animateItem(View v, int index, long duration) {
        // Blocks onLayout from moving children while animations run. Each animation end sets it
        // back to true.
        layoutEnabled = false;
        boolean backward = expanded;

        int toX = (int) (centerX - (itemSize >> 1));
        int toY = (int) (centerY - (itemSize >> 1));

        int offset = 0;
        if (!backward) {
            offset = radius;
        }

        int count = items.size();
        float around = (endAngle - startAngle);
        // Item i sits at startAngle + i*slice. Example: 3 items on LEFT land at -90, 0 and 90
        // degrees.
        float slice = around / (count - 1);
        Rect pos = itemBounds(toX, toY, offset, slice * index + startAngle, itemSize);
        toX = pos.left;
        toY = pos.top;

        // Deltas are measured from the current layout, so show animations start at the stacked
        // centre and hide animations start at the arc position.
        int deltaX = toX - v.getLeft();
        int deltaY = toY - v.getTop();

        Animation animation;
        Interpolator interpolator;
        if (expanded) {
            // hide by winding to the base point
            interpolator = new AccelerateInterpolator();
        } else {
            // appear with unwinding from the base point
            interpolator = new OvershootInterpolator(1.5f);
        }

        // compute animation timing offset
        long delay = computeDelay(count, expanded, index, 0.05f, duration, interpolator);
        if (expanded) {
            animation = createHideAnimation(0f, deltaX, 0f, deltaY, delay, duration, interpolator);
        } else {
            animation = createShowAnimation(0f, deltaX, 0f, deltaY, delay, duration, interpolator);
        }

        // define animation listener
        final int finalIndex = computeIndex(expanded, count, index);
        final boolean finalAnimate = (finalIndex == --count);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Every item's end re-enables layout. Only the last scheduled item posts
                // finishAnimations, which runs on a later message-loop turn after this callback
                // returns.
                layoutEnabled = true;

                if (!expanded) {
                    callback.onCollapsed();
                }

                if (finalAnimate) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishAnimations();
                        }
                    }, 0);
                }
            }
        });

        v.setAnimation(animation);
    }

    /**
     * Clears the fill-after animations so the children's real layout is drawn. It hides the panel
     * if the menu ended collapsed, then relayouts by the current expanded state.
     */
    private void finishAnimations() {
        // follow up
        int count = items.size();
        for (int index = 0; index < count; ++index) {
            View view = items.get(index);
            view.clearAnimation();
        }
        if (!expanded) {
            setVisibility(GONE);
        }
        requestLayout();
    }

    private Animation createShowAnimation(float fromX, float toX, float fromY, float toY,
                                          long offset, long duration, Interpolator interpolator) {
        // The fade-in runs for the first half of duration (140 ms of 280). The move uses
        // GlobeRotateAnimation with last arguments 0 and 720 over the full duration. Both start
        // after offset and fill after, so the item holds its end state until cleared.
        AnimationSet set = new AnimationSet(false);
        // create alpha animation (increase visibility)
        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setStartOffset(offset);
        alphaAnim.setDuration(duration >> 1);
        alphaAnim.setInterpolator(interpolator);
        alphaAnim.setFillAfter(true);
        set.addAnimation(alphaAnim);
        set.setFillAfter(true);

        // create the moving rotation animation
        Animation rotateAnim = new GlobeRotateAnimation(0f, toX, 0f, toY, 0f, 720f);
        rotateAnim.setStartOffset(offset);
        rotateAnim.setDuration(duration);
        rotateAnim.setInterpolator(interpolator);
        rotateAnim.setFillAfter(true);

        set.addAnimation(rotateAnim);
        return set;
    }

    private Animation createHideAnimation(float fromX, float toX, float fromY, float toY,
                                          long offset, long duration, Interpolator interpolator) {
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);

        // The fade starts half a duration after the delay and lasts duration minus that new
        // offset, while the move starts at the original delay. Example: duration 280, delay 20
        // gives a fade from 160 ms lasting 120 ms, and a move from 20 ms lasting 280 ms.
        offset += duration >> 1;
        Animation alphaAnim = new AlphaAnimation(1f, 0f);
        alphaAnim.setStartOffset(offset);
        alphaAnim.setDuration(duration - offset);
        alphaAnim.setInterpolator(interpolator);
        alphaAnim.setFillAfter(true);
        set.addAnimation(alphaAnim);

        Animation rotateAnim = new GlobeRotateAnimation(0f, toX, 0f, toY, 720f, 0f);
        rotateAnim.setStartOffset(offset - (duration >> 1));
        rotateAnim.setDuration(duration);
        rotateAnim.setInterpolator(interpolator);
        rotateAnim.setFillAfter(true);
        set.addAnimation(rotateAnim);

        return set;
    }

    /**
     * Spaces starts linearly by ofMaxDuration of duration per step, then reshapes the spacing with
     * the interpolator. Example: duration 280, fraction 0.05, count 4 give deltaT 14 and maxOffset
     * 56. Index 2 then gives 28/56 = 0.5, and the delay is 56 times the interpolation of 0.5.
     */
    private long computeDelay(int count, boolean expanded, int index, float ofMaxDuration, long duration, Interpolator interpolator) {
        index = computeIndex(expanded, count, index);
        float deltaT = duration * ofMaxDuration;
        long preOffset = (long) (deltaT * index);
        float maxOffset = deltaT * count;
        float timePrecentage = preOffset / maxOffset;
        return (long) (maxOffset * interpolator.getInterpolation(timePrecentage));
    }

    /**
     * Mirrors the index when expanded, so collapsing staggers from the last item back to the
     * first. Example: with count 4, indices 0..3 become 3..0.
     */
    private static int computeIndex(boolean expanded, int count, int index) {
        if (expanded) {
            index = (count - 1) - index;
        }
        return index;
    }

    /**
     * @see ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Laying out the items
        int startX = (int) (centerX - (itemSize >> 1));
        int startY = (int) (centerY - (itemSize >> 1));
        // Offset is the radius only while expanded, so collapsed children sit stacked on the
        // centre.
        int offset = 0;
        if (expanded) {
            offset = radius;

        }
        int count = items.size();
        float around = endAngle - startAngle;
        float slice = around / (count - 1);
        float beginAngle = startAngle;
        for (int index = 0; index < count; ++index) {
            Rect location = itemBounds(startX, startY, offset, beginAngle, itemSize);
            // layout the next child in line
            beginAngle += slice;
            // Positions are computed on every pass, but children move only once an animation end
            // has set layoutEnabled. Before that they keep the spot moveTo gave them.
            if (layoutEnabled) {
                items.get(index).layout(location.left, location.top, location.right, location.bottom);
            }
        }
    }

    // compute bounds for the item
    private static Rect itemBounds(int fX, int fY, int offset, float angle, int size) {
        double radAngle = Math.toRadians(angle);
        double x = fX + (offset * Math.cos(radAngle));
        double y = fY + (offset * Math.sin(radAngle));
        int left = (int) x;
        int top = (int) y;
        int right = (int) (x + size);
        int bottom = (int) (y + size);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Chooses the radius at which neighbours spaced arc/(count-1) apart have centres about
     * itemSize+itemGap apart, using chord = 2r·sin(step/2). The result is never below minRadius.
     * Example: 180 degrees, 4 items and a gap of 140 give step 60 and 70/0.5 = 140.
     */
    private int computeRadius(float arc, int count, int minRadius) {
        int radius = minRadius;
        if (count < 2) {
            return radius;
        } else {
            // compute the optimal layout radius
            int gap = itemSize + itemGap;
            radius = (int) (gap / 2 / Math.sin(Math.toRadians(arc / (count - 1) / 2)));
            radius = Math.max(radius, minRadius);
        }
        return radius;
    }

    /**
     * Each side gets a 180-degree arc facing away from its edge. LEFT runs -90 to 90 through 0
     * (right), RIGHT 270 to 90 through 180 (left), TOP 180 to 0 through 90 (down), and BOTTOM 180
     * to 360 through 270 (up).
     */
    private void resolveAngles() {
        switch (anchor) {
            case TOP:
                startAngle = 180f;
                endAngle = 0f;
                break;
            case LEFT:
                startAngle = -90f;
                endAngle = 90f;
                break;
            case RIGHT:
                startAngle = 270f;
                endAngle = 90f;
                break;
            case BOTTOM:
                startAngle = 180f;
                endAngle = 360f;
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch down on the panel outside a clickable item collapses the menu. Returning false
        // leaves the gesture unconsumed, so later move and up events are not delivered here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                collapse();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return false;
    }

    // 创建悬浮球布局参数
    private WindowManager.LayoutParams createLayoutParams(boolean expanded) {
        // A full-screen translucent panel. When expanded it stays touchable and focusable to catch
        // the outside tap. When collapsed it adds NOT_TOUCHABLE and NOT_FOCUSABLE so touches and
        // keys reach the windows below.
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        localLayoutParams.format = PixelFormat.TRANSLUCENT;

        if (expanded) {
            localLayoutParams.flags &= (~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            localLayoutParams.flags &= (~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        return localLayoutParams;
    }
}

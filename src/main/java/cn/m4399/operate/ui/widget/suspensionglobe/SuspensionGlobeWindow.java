/*
 * Owns the separate sub-panel window that hosts the globe content view, from adding it beside the
 * activity window to updating and removing it. attachContent must run first: it fetches the
 * WindowManager and links the content back to this object. onBoundsChanged then receives new
 * positions and sizes and pushes them through update. showAtEdge picks an edge and coordinates,
 * from a saved position or the configured default, and adds the view once. destroy removes the
 * view and drops the content, so the same object cannot show it again.
 */
package cn.m4399.operate.ui.widget.suspensionglobe;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.config.SessionInfo;

/**
 * 悬浮球外框，负责与窗口相关的操作
 */
public class SuspensionGlobeWindow implements OnBoundsChangeListener {

    /**
     * Static, so constructing any window replaces the activity that every instance's showAtEdge
     * reads.
     */
    private static Activity activity = null;
    private int defaultWidth;
    private int defaultHeight;
    private int width;
    private int height;
    /**
     * A negative configured size, such as a LayoutParams constant like MATCH_PARENT, overrides the
     * tracked size in addToWindow and update.
     */
    private int configuredWidth;
    private int configuredHeight;

    /**
     * Set when the view is added and cleared on destroy; it guards against adding twice and
     * against updating a view that is not in the window.
     */
    private boolean shown = false;

    private WindowManager windowManager = null;
    private SuspensionGlobeContent globeContent = null;

    public SuspensionGlobeWindow(Activity ac) {
        activity = ac;
    }

    /**
     * 绑定内容视图并获取WindowManager
     */
    public void attachContent(SuspensionGlobeContent contentView) {
        if (null != contentView) {
            Context context = contentView.getContext();
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        globeContent = contentView;
        globeContent.setGlobeWindow(this);

        defaultWidth = LayoutParams.WRAP_CONTENT;
        defaultHeight = LayoutParams.WRAP_CONTENT;
    }

    /**
     * 将内容加入到window中显示
     */
    private void addToWindow(IBinder windowToken, int x, int y) {
        // Only the first call adds the view, and later calls do nothing until destroy, so a
        // repeated showAtEdge cannot add a duplicate.
        if (!shown && globeContent != null) {
            shown = true;
            WindowManager.LayoutParams layoutParams = createLayoutParams(windowToken);
            layoutParams.x = x;
            layoutParams.y = y;

            if (configuredHeight < 0) {
                layoutParams.height = height = configuredHeight;
            }

            if (configuredWidth < 0) {
                layoutParams.width = width = configuredWidth;
            }
            windowManager.addView(globeContent, layoutParams);
        }
    }

    /**
     * update some properties of globe
     *
     * @param x      指定的x坐标 像素
     * @param y      指定的y坐标 像素
     * @param w      指定控件的宽度（-1表示不变） 像素
     * @param h      指定控件的长度（-1表示不变） 像素
     * @param force  是否强制刷新布局
     */
    private void update(int x, int y, int w, int h, boolean force) {
        // A size of -1 leaves the stored value alone; any other size is stored, even when the view
        // is not in the window.
        if (w != -1) {
            this.width = w;
        }

        if (h != -1) {
            this.height = h;
        }

        if (!shown || null == globeContent) {
            return;
        }

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) globeContent.getLayoutParams();
        boolean change = force;

        // A negative configured size wins over the requested one; otherwise the value just stored
        // is used. Either is applied only when a new size was passed.
        int newWidth = configuredWidth < 0 ? configuredWidth : width;
        if (w != -1 && lp.width != newWidth) {
            change = true;
            this.width = newWidth;
            lp.width = newWidth;
        }

        int newHeight = configuredHeight < 0 ? configuredHeight : height;
        if (h != -1 && lp.height != newHeight) {
            change = true;
            this.height = newHeight;
            lp.height = newHeight;
        }

        // Each coordinate is compared on its own, so a move from x 0 to x 10 with y unchanged
        // still sets change and triggers one updateViewLayout.
        if (lp.x != x) {
            change = true;
            lp.x = x;
        }
        if (lp.y != y) {
            change = true;
            lp.y = y;
        }

        // Keeps animations disabled and the flag set filtered; each counts as a change only when
        // the stored value differs.
        if (-1 != lp.windowAnimations) {
            change = true;
            lp.windowAnimations = -1;
        }

        int flag = filterFlags(lp.flags);
        if (flag != lp.flags) {
            change = true;
            lp.flags = flag;
        }

        // 如果传入的参数与原来的不一致，则进行一次刷新操作
        if (change) {
            windowManager.updateViewLayout(globeContent, lp);
        }
    }

    private WindowManager.LayoutParams createLayoutParams(IBinder windowToken) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Top-left gravity makes x and y plain pixel offsets from the top-left corner, which the
        // edge coordinates in showAtEdge rely on.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // size
        lp.width = width = defaultWidth;
        lp.height = height = defaultHeight;
        lp.format = PixelFormat.TRANSLUCENT;// 设置背景透明
        lp.flags = filterFlags(lp.flags);
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        lp.token = windowToken;
        // disable animations
        lp.windowAnimations = -1;
        // set name
        lp.setTitle("SuspensionGlobe:" + Integer.toHexString(this.hashCode()));
        return lp;
    }

    /**
     * Applying it to its own result returns the same value, so update reports a flag change at
     * most once. For example, FLAG_FULLSCREEN together with FLAG_NOT_FOCUSABLE becomes
     * FLAG_NOT_FOCUSABLE alone.
     */
    private int filterFlags(int flags) {
        // clear focus, touch and fullscreen related flags, then make the window non-focusable
        return flags & ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    /**
     * 在屏幕边框上显示
     */
    public void showAtEdge() {
        int screenHeight = SessionInfo.getInstance().getDeviceInfo().getHeight();
        int screenWidth = SessionInfo.getInstance().getDeviceInfo().getWidth();

        SharedPreferences settings = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        IBinder windowToken = activity.getWindow().getDecorView().getWindowToken();
        // A saved position wins over the configured default; both stored floats are truncated to
        // int before the edge lookup.
        if (settings.contains("x_position") && settings.contains("y_position")) {
            int position_x = (int) settings.getFloat("x_position", -1);
            int position_y = (int) settings.getFloat("y_position", -1);
            // The found edge pins one coordinate to that edge and keeps the other saved one. On a
            // 1080 by 1920 screen, a saved (900, 1000) falls in the right-hand band, so the globe
            // is added at (1080, 1000) docked RIGHT.
            switch (findEdge(position_x, position_y)) {
                case 0:
                    globeContent.setDockSide(SuspensionGlobeContent.DockSide.TOP);
                    addToWindow(windowToken, position_x, 0);
                    break;
                case 1:
                    globeContent.setDockSide(SuspensionGlobeContent.DockSide.LEFT);
                    addToWindow(windowToken, 0, position_y);
                    break;
                case 2:
                    globeContent.setDockSide(SuspensionGlobeContent.DockSide.RIGHT);
                    addToWindow(windowToken, screenWidth, position_y);
                    break;
                case 3:
                    globeContent.setDockSide(SuspensionGlobeContent.DockSide.BOTTOM);
                    addToWindow(windowToken, position_x, screenHeight);
                    break;
            }
        } else {
            OperateCenterConfig.PopWinPosition position = OperateCenter.getInstance().getConfig().getPopWinPosition();
            // Without a saved position the globe goes to the middle of the configured edge, for
            // example (0, 960) for POS_LEFT on a screen 1920 pixels high.
            switch (position) {
                case POS_LEFT:
                    globeContent.setDockSide(SuspensionGlobeContent.DockSide.LEFT);
                    addToWindow(windowToken, 0, screenHeight >> 1);
                    break;
                case POS_RIGHT:
                    globeContent.setDockSide(SuspensionGlobeContent.DockSide.RIGHT);
                    addToWindow(windowToken, screenWidth, screenHeight >> 1);
                    break;
                case POS_TOP:
                    globeContent.setDockSide(SuspensionGlobeContent.DockSide.TOP);
                    addToWindow(windowToken, screenWidth >> 1, 0);
                    break;
                case POS_BOTTOM:
                    globeContent.setDockSide(SuspensionGlobeContent.DockSide.BOTTOM);
                    addToWindow(windowToken, screenWidth >> 1, screenHeight);
                    break;
            }
        }
    }

    /**
     * Tests four bands in order: a top strip one sixth of the screen high, then the left and right
     * halves of the middle band, then a bottom strip of the same height. It returns 0 to 3 for
     * top, left, right and bottom. Rect.contains excludes the right and bottom borders, so a point
     * on the far edge, such as y equal to the screen height, matches no band and falls back to 0,
     * the top.
     */
    private int findEdge(int x, int y) {
        Rect rect = new Rect();
        // 初始化上下左右四个矩形的范围
        int screenWidth = SessionInfo.getInstance().getDeviceInfo().getWidth();
        int screenHeight = SessionInfo.getInstance().getDeviceInfo().getHeight();
        int middle = screenWidth >> 1;
        int edgeHeight = screenHeight / 6;
        for (int i = 0; i < 4; i++) {
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            if (i == 0) {
                left = 0;
                top = 0;
                right = screenWidth;
                bottom = edgeHeight;
            } else if (i == 1 || i == 2) {
                left = (i - 1) * middle;
                top = edgeHeight;
                right = i * middle;
                bottom = screenHeight - edgeHeight;
            } else {
                left = 0;
                top = screenHeight - edgeHeight;
                right = screenWidth;
                bottom = screenHeight;
            }
            rect.set(left, top, right, bottom);
            if (rect.contains(x, y)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * 关闭窗口
     */
    public void destroy() {
        if (this.isShowing() && null != globeContent) {
            shown = false;
            // Removal is synchronous, and clearing the content afterwards makes showContent,
            // hideContent and any later addToWindow do nothing for this object.
            windowManager.removeViewImmediate(globeContent);
            globeContent = null;
        }
    }

    public void hideContent() {
        if (null != globeContent) {
            globeContent.setVisibility(View.GONE);
        }
    }

    public void showContent() {
        if (null != globeContent) {
            globeContent.setVisibility(View.VISIBLE);
        }
    }

    public boolean isShowing() {
        return shown;
    }

    @Override
    public void onBoundsChanged(int x, int y, int w, int h) {
        // Never forces a refresh, so the window layout is only pushed when a value actually
        // differs.
        update(x, y, w, h, false);
    }
}

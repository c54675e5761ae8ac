/*
 * Keeps one shared controller that builds, shows and removes the floating globe for the activity
 * last passed to setActivity. show creates a touch view, inflates the content layout and binds the
 * two. It then wraps the content in a window and docks that window at a screen edge. hide detaches
 * the touch view and destroys that window. setActivity must be called before show, because the
 * activity is held in a static field that the show and hide guards read.
 */
package cn.m4399.operate.ui.widget.suspensionglobe;

import android.app.Activity;
import android.view.LayoutInflater;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.PersonalMessageManager;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

/**
 * 悬浮球的管理类
 */
public class SuspensionGlobeManager {

    private static SuspensionGlobeManager instance = null;
    /**
     * Static, so every setActivity call replaces the activity seen by both show and hide.
     */
    private static Activity currentActivity = null;

    SuspensionGlobeWindow globeWindow;
    SuspensionGlobeView menuView;
    SuspensionGlobeContent globeContent;

    public static synchronized SuspensionGlobeManager getInstance() {
        if (instance == null) {
            instance = new SuspensionGlobeManager();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * 显示悬浮球
     */
    public void show() {
        // 是否开启游戏助手
        boolean gameAssist = SessionInfo.getInstance().getGameInfo().isGameAssistantEnabled();
        SdkLog.d("Game assistant enabled? : " + gameAssist);
        if (gameAssist) {
            // Runs before the creation checks, so an existing but hidden globe becomes visible
            // even when no new window is built.
            showContent();
            // Skips creation when a globe is already showing or the user is not logged in, so a
            // second window is never built over a showing one.
            if (globeWindow != null && globeWindow.isShowing() || !OperateCenter.getInstance().isLogin()) {
                SdkLog.d("createSuspensionGlobeNavi  param error login " + OperateCenter.getInstance().isLogin() + " , "
                        + SessionInfo.getInstance().getGameInfo().getAssistantState());
            } else if (currentActivity != null && !currentActivity.isFinishing()) {
                // Prepare touch view
                menuView = new SuspensionGlobeView(currentActivity);
                // Create content and bind with touch view
                globeContent = (SuspensionGlobeContent) LayoutInflater.from(OperateCenter.getInstance().getConfig().getAppContext()).
                    inflate(FtnnRes.RLayout("m4399_ope_suspension_globe_view"), null);
                globeContent.bindController(currentActivity, menuView);
                // Create window and attach content
                globeWindow = new SuspensionGlobeWindow(currentActivity);
                globeWindow.attachContent(globeContent);
                // Show at edge
                PersonalMessageManager.getInstance().refresh();
                globeWindow.showAtEdge();
            } else {
                SdkLog.d("show SuspensionGlobeNavi fail beacuse of activity is " + currentActivity);
            }
        }
    }

    /**
     * 隐藏指示器
     */
    public void hide() {
        if (currentActivity != null && !currentActivity.isFinishing()) {
            if (null != globeWindow && globeWindow.isShowing()) {
                // The touch view is detached before the window removes the content view it is
                // bound to.
                menuView.detach();
                globeWindow.destroy();
            }
        }
    }

    public void showContent() {
        if (null != globeWindow) {
            globeWindow.showContent();
        }
    }

    public void hideContent() {
        if (null != globeWindow) {
            globeWindow.hideContent();
        }
    }
}

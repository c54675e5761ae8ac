package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * 游戏接入 SDK 时的配置，通过 {@link Builder} 创建
 */
public class OperateCenterConfig {

    /**
     * 悬浮球初始停靠的屏幕边
     */
    public enum PopWinPosition {
        POS_LEFT, POS_RIGHT, POS_TOP, POS_BOTTOM
    }

    private Context appContext;
    private String gameKey;
    private boolean debugEnabled = false;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private int popLogoStyle = 0;
    private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;

    private OperateCenterConfig() {
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameKey() {
        return gameKey;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * @return ActivityInfo.SCREEN_ORIENTATION_* 之一
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * @return 悬浮球图标样式，0..3
     */
    public int getPopLogoStyle() {
        return popLogoStyle;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    @Override
    public String toString() {
        return "OperateCenterConfig: {gameKey: " + gameKey + ", debug: " + debugEnabled
                + ", orientation: " + orientation + ", popLogoStyle: " + popLogoStyle
                + ", popWinPosition: " + popWinPosition + "}";
    }

    public static class Builder {
        private OperateCenterConfig config;

        public Builder(Context context) {
            super();
            config = new OperateCenterConfig();
            config.appContext = context.getApplicationContext();
        }

        public Builder setGameKey(String gameKey) {
            config.gameKey = gameKey;
            return this;
        }

        public Builder setDebugEnabled(boolean debug) {
            config.debugEnabled = debug;
            return this;
        }

        /**
         * @param orientation ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE、SENSOR_LANDSCAPE、
         *                    PORTRAIT 或 SENSOR_PORTRAIT，其他值被忽略
         */
        public Builder setOrientation(int orientation) {
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                config.orientation = orientation;
            }
            return this;
        }

        /**
         * @param style 悬浮球图标样式 0..3，其他值被忽略
         */
        public Builder setPopLogoStyle(int style) {
            if (style >= 0 && style <= 3) {
                config.popLogoStyle = style;
            }
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition position) {
            if (position != null) {
                config.popWinPosition = position;
            }
            return this;
        }

        public OperateCenterConfig build() {
            return config;
        }
    }
}

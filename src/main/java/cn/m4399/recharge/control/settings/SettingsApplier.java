/*
 * Applies SDK settings. applySettings switches SdkLog on or off from the debug flag, then hands
 * the same SettingsParams object to the RechargeSettings singleton. Other code reads these values
 * from there later, for example the game name and union in pay params.
 */
package cn.m4399.recharge.control.settings;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.utils.common.SdkLog;

/** Apply the settings of SDK. */
public final class SettingsApplier {
    public void applySettings(SettingsParams in) {
        SdkLog.setLogEnabled(in.isDebugEnabled());

        RechargeSettings.getSettings().setSettingsParams(in);
    }

    /** The settings of SDK. */
    public static class SettingsParams {
        /**
         * Defaults are debug logging off, orientation 0 and excess off; the string fields stay
         * null until set.
         */
        private boolean debugEnabled = false;
        private String gameUnion;
        private String gameName;
        private int orientation = 0;
        /**
         * SubjectFormatters.create checks RechargeSettings.isSupportExcess to choose between the
         * excess formatter and the plain formatter.
         */
        private boolean supportExcess = false;
        private String extraInfo;

        public boolean isDebugEnabled() {
            return debugEnabled;
        }

        public void setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
        }

        public String getGameUnion() {
            return gameUnion;
        }

        public void setGameUnion(String gameUnion) {
            this.gameUnion = gameUnion;
        }

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public boolean isSupportExcess() {
            return supportExcess;
        }

        public void setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
        }

        public String getExtraInfo() {
            return extraInfo;
        }

        public void setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
        }
    }
}

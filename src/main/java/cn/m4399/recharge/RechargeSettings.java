/*
 * Holds game-level payment settings in a lazily created singleton, and all its getters read one
 * SettingsParams object. Builder collects values into a fresh SettingsParams; create hands it to
 * SettingsApplier and then logs the singleton's values. The getters need setSettingsParams to have
 * installed an object first, since settingsParams starts null.
 */
package cn.m4399.recharge;

import android.content.pm.ActivityInfo;

import cn.m4399.recharge.control.settings.SettingsApplier;
import cn.m4399.recharge.utils.common.SdkLog;

public class RechargeSettings {
  /**
   * Aliases of the platform orientation constants, for callers of setOrientation.
   */
  public static final int PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  public static final int LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

  private static RechargeSettings instance;

  private SettingsApplier.SettingsParams settingsParams;

  private RechargeSettings() {
    super();
  }

  public static RechargeSettings getSettings() {
    if (instance == null) {
      instance = new RechargeSettings();
    }
    return instance;
  }

  public final String getGameUnion() {
    return settingsParams.getGameUnion();
  }

  public final String getGameName() {
    return settingsParams.getGameName();
  }

  public final int getOrientation() {
    return settingsParams.getOrientation();
  }

  public final boolean isSupportExcess() {
    return settingsParams.isSupportExcess();
  }

  public void setSupportExcess(boolean support) {
    settingsParams.setSupportExcess(support);
  }

  /**
   * The server value is stored and read as the params' extra info.
   */
  public final String getServer() {
    return settingsParams.getExtraInfo();
  }

  public void setSettingsParams(SettingsApplier.SettingsParams params) {
    this.settingsParams = params;
  }

  @Override
  public String toString() {
    return "RechargeSettings: {gameUnion: " + getGameUnion() + ", gameName" + getGameName()
        + ", orientation: " + getOrientation() + ", supportExcess: " + isSupportExcess()
        + ", serverId: " + getServer() + "}";
  }

  public static class Builder {
    private SettingsApplier settingsStore;

    private SettingsApplier.SettingsParams settingsParams;

    /**
     * Each builder starts from a new SettingsParams, so values from earlier builders are not
     * carried over.
     */
    public Builder() {
      super();
      settingsStore = new SettingsApplier();

      settingsParams = new SettingsApplier.SettingsParams();
    }

    public Builder setDebugEnabled(boolean debug) {
      settingsParams.setDebugEnabled(debug);
      return this;
    }

    public Builder setGameUnion(String gameUnion) {
      settingsParams.setGameUnion(gameUnion);
      return this;
    }

    public Builder setGameName(String gameName) {
      settingsParams.setGameName(gameName);
      return this;
    }

    public Builder setOrientation(int orientation) {
      // Only these four orientation constants are stored; any other value is ignored and the
      // params keep their current orientation.
      if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
          || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
        settingsParams.setOrientation(orientation);
      }
      return this;
    }

    public Builder setSupportExcess(boolean supportExcess) {
      settingsParams.setSupportExcess(supportExcess);
      return this;
    }

    public Builder setServer(String server) {
      settingsParams.setExtraInfo(server);
      return this;
    }

    public void create() {
      // The log line calls getSettings().toString(), whose getters read the singleton's
      // settingsParams, so they show only what setSettingsParams has installed.
      settingsStore.applySettings(settingsParams);

      SdkLog.v("After RechargeSettings created: " + getSettings());
    }
  }
}

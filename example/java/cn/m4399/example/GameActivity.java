package cn.m4399.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.User;

import java.util.Arrays;

/**
 * 示例游戏：只做宿主的那一部分——构建配置、初始化 SDK，每个功能一个按钮，并显示每个回调的值。
 */
public class GameActivity extends Activity {

    private TextView log;
    private OperateCenter operateCenter = OperateCenter.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        log = new TextView(this);

        addButton(buttons, "初始化", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateCenter.setConfig(new OperateCenterConfig.Builder(GameActivity.this)
                        .setGameKey("115716")
                        .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        .setPopLogoStyle(0)
                        .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT)
                        .build());
                operateCenter.init(GameActivity.this, new OperateCenter.OnInitGloabListener() {
                    @Override
                    public void onInitFinished(boolean isLogin, User userInfo) {
                        show("onInitFinished(" + isLogin + ", " + userInfo + ")");
                    }

                    @Override
                    public void onUserAccountLogout(boolean fromUserCenter, int resultCode) {
                        show("onUserAccountLogout(" + fromUserCenter + ", " + resultCode + ")");
                    }

                    @Override
                    public void onSwitchUserAccountFinished(User userInfo) {
                        show("onSwitchUserAccountFinished(" + userInfo + ")");
                    }
                });
            }
        });
        addButton(buttons, "登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateCenter.login(GameActivity.this, new OperateCenter.OnLoginFinishedListener() {
                    @Override
                    public void onLoginFinished(boolean success, int resultCode, User userInfo) {
                        show("onLoginFinished(" + success + ", " + resultCode + ", " + userInfo + ")");
                    }
                });
            }
        });
        addButton(buttons, "注销", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateCenter.logout();
            }
        });
        addButton(buttons, "当前账号", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show("getCurrentAccount() = " + operateCenter.getCurrentAccount()
                        + ", getCacheAccounts() = " + Arrays.toString(operateCenter.getCacheAccounts()));
            }
        });
        addButton(buttons, "充值 10 元", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateCenter.recharge(GameActivity.this, 10, "order_" + System.currentTimeMillis(), "元宝",
                        new OperateCenter.OnRechargeFinishedListener() {
                            @Override
                            public void onRechargeFinished(boolean isSuccess, int status, String message) {
                                show("onRechargeFinished(" + isSuccess + ", " + status + ", " + message + ")");
                            }
                        });
            }
        });
        addButton(buttons, "检查更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateCenter.doCheck(GameActivity.this, new OperateCenter.OnCheckFinishedListener() {
                    @Override
                    public void onCheckResponse(UpgradeInfo upgradeInfo) {
                        show("onCheckResponse(" + upgradeInfo.getResultCode() + ", " + upgradeInfo.getResultMsg() + ")");
                    }
                });
            }
        });
        addButton(buttons, "下载更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateCenter.doDownload(GameActivity.this, new OperateCenter.OnDownloadListener() {
                    @Override
                    public void onDownloadStart() {
                        show("onDownloadStart()");
                    }

                    @Override
                    public void onDownloadProgress(long written, long totalSize) {
                    }

                    @Override
                    public void onDownloadSuccess() {
                        show("onDownloadSuccess()");
                    }

                    @Override
                    public void onDownloadFail(int errorCode, String errorMsg) {
                        show("onDownloadFail(" + errorCode + ", " + errorMsg + ")");
                    }
                });
            }
        });
        addButton(buttons, "安装更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateCenter.doInstall(GameActivity.this);
            }
        });
        addButton(buttons, "退出游戏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateCenter.shouldQuitGame(GameActivity.this, new OperateCenter.OnQuitGameListener() {
                    @Override
                    public void onQuitGame(boolean shouldQuit) {
                        show("onQuitGame(" + shouldQuit + ")");
                    }
                });
            }
        });
        buttons.addView(log);
        ScrollView root = new ScrollView(this);
        root.addView(buttons);
        setContentView(root);
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    private void show(String callback) {
        log.append(callback + "\n");
        System.out.println("[示例游戏] " + callback);
    }
}

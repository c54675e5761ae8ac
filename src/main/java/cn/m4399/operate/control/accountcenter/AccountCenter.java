/*
 * Handles account-level actions for the game: logging in through LoginFlow, logging out through
 * LogoutHelper, reading and changing the session user and the cached account names, and the
 * quit-game prompt. A static login flag is shared by every instance and by LoginFlow,
 * LoginValidator and LogoutHelper, which all change it through setLoggedIn. That method also posts
 * messages to a main-looper handler, so the floating suspension globe is shown or hidden on the UI
 * thread. User data comes from the SessionInfo singleton, and cached account names come from the
 * AccountStore singleton, which the constructor initialises with the given context.
 */
package cn.m4399.operate.control.accountcenter;

import static cn.m4399.recharge.utils.common.FtnnRes.RDrawable;
import static cn.m4399.recharge.utils.common.FtnnRes.RStringStr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;

import java.util.List;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.config.AccountStore;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.model.AccountInfo;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.PictureDialogs;
import cn.m4399.operate.ui.widget.suspensionglobe.SuspensionGlobeManager;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 用户中心业务:登陆、注销等
 */
public class AccountCenter {
    /**
     * Static, so every instance and the static helpers see a single login state; it is changed
     * only inside setLoggedIn.
     */
    private static boolean loggedIn = false;
    /**
     * Bound to the main looper, so the globe is shown or hidden on the UI thread even when
     * setLoggedIn is called from a network callback; message 0 shows the globe and message 1 hides
     * it.
     */
    private static Handler loginStateHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    SuspensionGlobeManager.getInstance().show();
                    break;
                case 1:
                    SuspensionGlobeManager.getInstance().hide();
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run, and the default one
            // does nothing.
            return false;
        }
    });

    /**
     * Set from the value returned by AccountStore.init in the constructor; removeCacheAccount uses
     * it.
     */
    private AccountStore cacheStore;
    /**
     * Held in a field because the dialog callbacks fire after quitGame returns; each call replaces
     * the listener from the previous call.
     */
    private OperateCenter.OnQuitGameListener quitListener = null;
    private SessionInfo session = SessionInfo.getInstance();
    private LoginFlow loginFlow = new LoginFlow();

    public AccountCenter(Context context) {
        cacheStore = AccountStore.getInstance().init(context);
    }

    public static boolean isLogin() {
        return loggedIn;
    }

    /**
     * A true value sends the show message on every call, even when already logged in, while a
     * false value sends the hide message only on a true-to-false change. Example: false then true
     * sends 0, true then false sends 1, false then false sends nothing.
     */
    static void setLoggedIn(boolean logged) {
        if (logged) {
            loggedIn = logged;
            loginStateHandler.sendEmptyMessage(0);
        } else {
            if (logged != loggedIn) {
                loginStateHandler.sendEmptyMessage(1);
            }
            loggedIn = logged;

        }
    }

    /**
     * Clears only local session data and the flag, with no server request; LogoutHelper sends the
     * server request and calls this first.
     */
    public static void logout() {
        SessionInfo.getInstance().clearUserInfo();
        setLoggedIn(false);
    }

    public void login(Context context, OperateCenter.OnLoginFinishedListener listener) {
        loginFlow.login(context, listener);
    }

    public void logoutAccount(boolean needPopPage) {
        // Always passes calledByUser as false; when needPopPage is true, LogoutHelper reports no
        // result after a server reply, but it still notifies the init listener when no local state
        // exists.
        LogoutHelper.logout(false, needPopPage);
    }

    /**
     * Shows one of three quit prompts, chosen by whether the game is flagged as a game-box game
     * and whether any installed activity handles the forums action. Each prompt reports the user's
     * choice through listener.onQuitGame: true means quit and false means stay.
     */
    public void quitGame(final Context context, OperateCenter.OnQuitGameListener listener) {
        quitListener = listener;
        Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
        PackageManager pm = context.getPackageManager();
        // An empty result means no installed activity answers the forums action, so the companion
        // app is treated as not installed.
        List<ResolveInfo> infos = pm
                .queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        boolean isInstallGbox = true;
        if (infos.size() == 0) {
            isInstallGbox = false;
        }

        boolean isGboxGame = SessionInfo.getInstance().getGameInfo().isGameBoxGame();

        // Not a box game: a text dialog where the negative button reports quit (true) and the
        // positive button reports staying (false).
        if (!isGboxGame) {
            //非游戏盒游戏
            Spanned quitToGboxMsg = Html.fromHtml(String.format("<font color='#74C956'>"
                    + RStringStr("m4399_ope_stay_at_game") + "</font>,"
                    + RStringStr("m4399_ope_stay_msg")));
            new BaseDialog.Builder(context)
                    .setTitle(RStringStr("m4399_ope_update_quit_game_title"))
                    .setMessage(quitToGboxMsg)
                    .setNegativeButton(RStringStr("m4399_ope_update_quit_game"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    quitListener.onQuitGame(true);
                                }
                            })
                    .setPositiveButton(
                            RStringStr("m4399_ope_stay_at_game"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    quitListener.onQuitGame(false);
                                }
                            }).build().show();
        } else {
            // A box game without the companion app: a picture dialog that offers a download page.
            if (!isInstallGbox) {
                //游戏盒游戏，未安装游戏盒
                PictureDialogs.showDialog(context,
                        RStringStr("m4399_ope_pop_title_download_gbox"),
                        true,
                        RDrawable("m4399_ope_dialog_without_gamebox"),
                        RStringStr("m4399_ope_pop_quit_without_gamebox_msg"),
                        RStringStr("m4399_ope_to_download"),
                        RStringStr("m4399_ope_pop_quit_game"),
                        new PictureDialogs.ChoiceListener() {
                            @Override
                            public void onChoice(boolean confirmed) {
                                // Confirming means going to the download page, so it reports
                                // staying (false); declining reports quitting (true).
                                quitListener.onQuitGame(!confirmed);
                                if(confirmed){
                                    // The activity is started from the application context, which
                                    // Android only allows with FLAG_ACTIVITY_NEW_TASK set.
                                    Context appContext = OperateCenter.getInstance().getConfig().getAppContext();
                                    Intent intent = new Intent(appContext, CustomWebActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("custom.web.url", SessionInfo.getInstance().getGameStoreUrl());
                                    appContext.startActivity(intent);
                                }
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Closing the dialog any other way reports staying in the game.
                                quitListener.onQuitGame(false);
                            }
                        });
            } else {
                //游戏盒游戏，已安装游戏盒
                PictureDialogs.showDialog(context,
                        RStringStr("m4399_ope_pop_title"),
                        true,
                        RDrawable("m4399_ope_dialog_with_gamebox"),
                        RStringStr("m4399_ope_pop_quit_with_gamebox_msg"),
                        RStringStr("m4399_ope_pop_go_gamecircle"),
                        RStringStr("m4399_ope_pop_quit_game"),
                        new PictureDialogs.ChoiceListener() {
                            @Override
                            public void onChoice(boolean confirmed) {
                                // The same inversion as the download dialog: confirming opens the
                                // forum and reports staying in the game.
                                quitListener.onQuitGame(!confirmed);
                                if(confirmed){
                                    // The intent carries the forum and game ids as ints (parsed
                                    // with 0 as the fallback passed to str2Int), plus the client
                                    // id, uid, access token and device id from the current
                                    // session.
                                    Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");

                                    SessionInfo session = SessionInfo.getInstance();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("forums_id",
                                            StringUtils.str2Int(session.getGameInfo().getForumsId(), 0));
                                    intent.putExtra("game_id",
                                            StringUtils.str2Int(session.getGameInfo().getGameId(), 0));
                                    intent.putExtra("client_id", session.getGameInfo().getClientId());
                                    intent.putExtra("uid", session.getUserInfo().getUid());
                                    intent.putExtra("access_token", session.getUserInfo().getAccessToken());
                                    intent.putExtra("device_id", SessionInfo.getInstance()
                                            .getDeviceInfo().getId());
                                    context.startActivity(intent);

                                }
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                quitListener.onQuitGame(false);
                            }
                        });
            }
        }
    }

    /**
     * 更新当前用户服务区
     *
     * @param server 服务器区
     */
    public void setServer(String server) {
        // Changes the server on the live session user; LoginUrlHandler copies this value into the
        // account it builds after a web login.
        session.getUserInfo().setServer(server);
    }

    public boolean removeCacheAccount(String account) {
        return cacheStore.removeAccount(account);
    }

    public String[] getCacheAccounts() {
        // Reads through AccountStore.getInstance() rather than through the cacheStore field.
        return AccountStore.getInstance().getAccounts();
    }

    /**
     * Builds a new User from the session's current AccountInfo on every call.
     */
    public User getCurrentAccount() {
        AccountInfo info = session.getUserInfo();

        return new User(info.getUid(), info.getBindedPhone(), info.getName(), info.getNick(),
                info.getState());
    }
}

/*
 * Builds the item views for the floating globe's menu and carries out the action behind each tap.
 * One shared instance registers itself with PersonalMessageManager when it is created, so it can
 * show a dot on the main item when a NEW message state arrives. addItems must run before any click
 * or state callback, because it stores the activity and pick listener those handlers read and it
 * creates mainItem. Which items appear depends on switches in the session's game config. Most
 * items fire an intent action at one fixed package and fall back to a guide dialog or a web page
 * when nothing resolves. The main item and the launch items call onItemPicked right after acting.
 * The discover item calls it only after a good server reply.
 */
package cn.m4399.operate.ui.widget.suspensionglobe;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.PersonalMessageManager;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.model.OauthConfig;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.PictureDialogs;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮球菜单
 */

public class SuspensionGlobeMenu implements PersonalMessageManager.StateListener {
	// 悬浮图标尺寸
	public static final int ITEM_SIZE = FtnnRes.dip2px(45f);
	// 菜单实例
	private static SuspensionGlobeMenu instance = new SuspensionGlobeMenu();
	// 悬浮球主菜单
	RelativeLayout mainItem = null;
	/**
	 * Stored by addItems and read at click time as the dialog parent and launch context. It stays
	 * null until addItems has run.
	 */
	private Activity activity = null;
	// 是否显示新信息标志
	private boolean hasNewSign = false;
	// 菜单加载的loading对话框
	private FtnnProgressDialog loadingDialog = null;
	// 菜单栏点击监听回调
	public OnItemPickedListener listener = null;

	/**
	 * hasNewSign starts true so that a NEW state reported later can show the dot. Registering here
	 * routes state updates to onStateChanged.
	 */
	public SuspensionGlobeMenu() {
		hasNewSign = true;
		PersonalMessageManager.getInstance().addListener(this);
	}

	/**
	 * Returns the eagerly created instance, so every caller shares the same activity, listener and
	 * dot state.
	 */
	public static SuspensionGlobeMenu getInstance() {
		return instance;
	}

	// 添加悬浮球子菜单 listener参数为菜单项点击监听器
	public void addItems(Activity act, List<RelativeLayout> items, OnItemPickedListener listener) {
		// Each call overwrites both fields. Handlers built by earlier calls read these fields when
		// clicked, so they act on the latest activity and listener.
		activity = act;
		this.listener = listener;
		// A switch value of 1 turns an item on; any other value leaves it out.
		OauthConfig config = SessionInfo.getInstance().getGameInfo();
		// 获取配置信息
		int hasWebsite = config.getWebsiteSwitch();
		int hasGift = config.getGiftSwitch();
		int hasRaiders = config.getRaidersSwitch();
		int hasDiscover = config.getDiscoverSwitch();
		// 主菜单
		items.add(createMainItem());

		// The order of appends fixes each item's index, which the view uses to spread items along
		// its arc. Example: box flag on, website=1, circle on, raiders and gift off, discover=1
		// gives main, website, circle, discover.
		if (config.isGameBoxEnabled()) {
			if (hasWebsite == 1) {
				items.add(createWebsiteItem());
			}

			if (config.isGameCircleEnabled()) {
				items.add(createCircleItem());
			}

			if (hasRaiders == 1) {
				items.add(createRaidersItem());
			}

			if (hasGift == 1) {
				items.add(createGiftItem());
			}
		} else {
			// Without the box flag the circle item can still appear, but website, raiders and gift
			// never do.
			if (config.isGameCircleEnabled()) {
				items.add(createCircleItem());
			}
		}
		if (hasDiscover == 1) {
			items.add(createDiscoverItem());
		}
	}

	/**
	 * Inflates one item from the app context with no parent and sizes its icon to ITEM_SIZE
	 * square. The same resource name is used for both the drawable and the label string, so each
	 * name needs both resources.
	 */
	private RelativeLayout createItemView(String drawableName, View.OnClickListener onClickListener) {
		RelativeLayout item = (RelativeLayout) LayoutInflater.from(
				OperateCenter.getInstance().getConfig().getAppContext()).inflate(
				FtnnRes.RLayout("m4399_ope_view_child_popupwin"), null);
		ImageView image = (ImageView) item.findViewById(FtnnRes.RId("pop_window_view"));
		image.setLayoutParams(new RelativeLayout.LayoutParams(ITEM_SIZE, ITEM_SIZE));
		image.setBackgroundResource(FtnnRes.RDrawable(drawableName));
		((TextView) item.findViewById(FtnnRes.RId("pop_window_view_text"))).setText(FtnnRes.RString(drawableName));
		// Only the icon gets the click listener, so taps on the label text do nothing.
		image.setOnClickListener(onClickListener);

		return item;
	}

	private RelativeLayout createMainItem() {
		// The view is kept in mainItem so the dot can be found later by onStateChanged and by this
		// click handler.
		mainItem = createItemView("m4399_ope_pop_expand_count", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the user centre hides the dot and clears hasNewSign, so later NEW states
				// no longer show it.
				ImageView view = (ImageView) mainItem.findViewById(FtnnRes.RId("pop_window_view_sign_dot"));
				view.setVisibility(View.GONE);

				hasNewSign = false;

				// 打开个人中心
				Intent intent = new Intent(activity, UserCenterActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);

				// The view's pick listener hides the menu in response.
				listener.onItemPicked();
			}
		});
		return mainItem;
	}

	// 用于监听是否需要显示新信息标志
	@Override
	public void onStateChanged(int state) {
		ImageView image = (ImageView) mainItem.findViewById(FtnnRes.RId("pop_window_view_sign_dot"));
		// Showing the dot also clears hasNewSign, and only the constructor sets it to true. This
		// method therefore shows the dot at most once per instance, and only if no main-item tap
		// came first.
		if (state == PersonalMessageManager.ComplainMsgState.NEW && hasNewSign) {
			hasNewSign = false;
			image.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts from the application context rather than an activity, which Android allows only with
	 * FLAG_ACTIVITY_NEW_TASK. This lets it work even when no live activity is stored.
	 */
	private void openWebPage() {
		Context ctx = OperateCenter.getInstance().getConfig().getAppContext();
		Intent intent = new Intent(ctx, CustomWebActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("custom.web.url", SessionInfo.getInstance().getGameStoreUrl());
		ctx.startActivity(intent);
	}

	// 创建"每日一荐"
	private RelativeLayout createDiscoverItem() {
		// Each tap asks the server for a recommendation URL and opens the reply in
		// CustomWebActivity.
		return createItemView("m4399_ope_pop_expand_discover_game", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// loading对话框
				if ((loadingDialog == null || !loadingDialog.isShowing()) && activity != null) {
					loadingDialog = FtnnProgressDialog.show(activity,
							FtnnRes.RStringStr("m4399_ope_loading_page"));
					loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back dismisses the dialog but returns false, so default key handling
							// still runs. The HTTP request is not cancelled and its callbacks
							// still fire.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
							}
							return false;
						}
					});
				}

				// 异步—获取"每日一荐"游戏链接
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams param = new RequestParams(); // 请求参数
				param.put("type", "gameRecommend");
				param.put("device", SessionInfo.getInstance().buildDeviceJsonForCurrentUser());
				param.put("state", SessionInfo.getInstance().getUserInfo().getState());
				param.put("topbar", "true");
				client.post("https://m.gameapi.example/openapi/game-getUrl.html", param, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							// The dialog is dismissed before parsing, so it closes on good and bad
							// replies alike.
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							// Only code "100" counts as success. Any other code, or a reply with
							// no code or result (getString throws JSONException), shows the
							// generic error toast and leaves the menu open.
							if (response.getString("code").equals("100")) {
								String webPageURL = response.getString("result");

								// 传递数据
								Intent intent = new Intent(activity, CustomWebActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("custom.web.title", "每日一荐");
								intent.putExtra("custom.web.url", webPageURL);
								activity.startActivity(intent);
								// 隐藏悬浮球菜单
								listener.onItemPicked();
							} else {
								FtnnToast.showToast(activity, FtnnRes.RString("m4399_ope_error_known"), 500);
							}
						} catch (JSONException e) {
							FtnnToast.showToast(activity, FtnnRes.RString("m4399_ope_error_known"), 500);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
										  JSONObject errorResponse) {
						// On a failed request the dialog closes and the same toast appears.
						// onItemPicked is not called, so the menu stays open.
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						FtnnToast.showToast(activity, FtnnRes.RString("m4399_ope_error_known"), 500);
					}
				});
			}
		});
	}

	// 创建"游戏圈"
	private RelativeLayout createCircleItem() {
		// The four launch items (circle, website, raiders, gift) differ only in the intent action
		// they pass to launchGameBox. Each reports the pick right after launching.
		return createItemView("m4399_ope_pop_expand_game_circle", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchGameBox("com.m4399.gamecenter.action.FORUMS_DETAILS",
						SessionInfo.getInstance().getGameInfo().getName());
				listener.onItemPicked();
			}
		});
	}

	// 创建"游戏官网"
	private RelativeLayout createWebsiteItem() {
		return createItemView("m4399_ope_pop_expand_website", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchGameBox("com.m4399.gamecenter.action.GAME_DETAILS",
						SessionInfo.getInstance().getGameInfo().getName());
				listener.onItemPicked();
			}
		});
	}

	// 创建"游戏攻略"
	private RelativeLayout createRaidersItem() {
		return createItemView("m4399_ope_pop_expand_raiders", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchGameBox("com.m4399.gamecenter.action.GAME_STRATEGY",
						SessionInfo.getInstance().getGameInfo().getName());
				listener.onItemPicked();
			}
		});
	}

	// 创建"礼包"
	private RelativeLayout createGiftItem() {
		return createItemView("m4399_ope_pop_expand_gift", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchGameBox("com.m4399.gamecenter.action.GAME_GIFT",
						SessionInfo.getInstance().getGameInfo().getName());
				listener.onItemPicked();
			}
		});
	}

	// 提示未安装相应的游戏盒子对话框
	private void showGuideDialog(final String action) {
		// 获取引导图资源id
		int pictureResId = 0;
		// Maps each of the four known actions to its guide picture and message. Any other action
		// passes pictureResId 0 and a null desc on unchanged.
		String desc = null;
		if (action.equals("com.m4399.gamecenter.action.FORUMS_DETAILS")) {
			pictureResId = FtnnRes.RDrawable("m4399_ope_dialog_img_game_circle");
			desc = FtnnRes.RStringStr("m4399_ope_pop_game_circle_msg");
		} else if (action.equals("com.m4399.gamecenter.action.GAME_DETAILS")) {
			pictureResId = FtnnRes.RDrawable("m4399_ope_dialog_img_website");
			desc = FtnnRes.RStringStr("m4399_ope_pop_website_msg");
		} else if (action.equals("com.m4399.gamecenter.action.GAME_STRATEGY")) {
			pictureResId = FtnnRes.RDrawable("m4399_ope_dialog_raiders");
			desc = FtnnRes.RStringStr("m4399_ope_pop_user_raiders_msg");
		} else if (action.equals("com.m4399.gamecenter.action.GAME_GIFT")) {
			pictureResId = FtnnRes.RDrawable("m4399_ope_dialog_img_gift_bag");
			desc = FtnnRes.RStringStr("m4399_ope_pop_gift_bag_msg");
		}

		// Only a confirmed choice opens the web page; declining does nothing here.
		PictureDialogs.showDownloadDialog(activity, pictureResId, desc, new PictureDialogs.ChoiceListener() {
			@Override
			public void onChoice(boolean confirmed) {
				if (confirmed) {
					openWebPage();
				}
			}
		});
	}

	// 调起游戏盒子，启动页面
	// param action 页面的action
	// param gameName 游戏名称
	private void launchGameBox(String action, String gameName) {
		// Resolves the action against one fixed package through the application context's
		// PackageManager. An empty result means no activity there handles the action.
		Context ctx = OperateCenter.getInstance().getConfig().getAppContext();
		Intent intent = new Intent(action).setPackage("com.m4399.gamecenter");
		// 判断用户手机是否安装此应用
		if (ctx.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)
				.size() == 0) {
			// The guide dialog needs a live activity as its parent. When the activity is missing
			// or finishing, the code goes straight to the web page.
			if (activity != null && !activity.isFinishing()) {
				// 提示引导对话框
				showGuideDialog(action);
			} else {
				openWebPage();
			}
		} else {
			SessionInfo session = SessionInfo.getInstance();
			// Starts from the application context, so NEW_TASK is required.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 设置 FLAG_ACTIVITY_CLEAR_TOP标志, 若要启动的 Activity 已经在栈中,
			// 则将所有位于它上面的 Activity 关闭, 使它处于栈顶
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// forums_id and game_id are sent as ints through str2Int with 0 as its default
			// argument. The other ids and the token are sent as returned by the session.
			intent.putExtra("forums_id", StringUtils.str2Int(session.getGameInfo().getForumsId(), 0));
			intent.putExtra("game_id", StringUtils.str2Int(session.getGameInfo().getGameId(), 0));
			intent.putExtra("client_id", session.getGameInfo().getClientId());
			intent.putExtra("uid", session.getUserInfo().getUid());
			intent.putExtra("access_token", session.getUserInfo().getAccessToken());
			intent.putExtra("device_id", SessionInfo.getInstance().getDeviceInfo().getId());
			SdkLog.v("Try to jump to GameBox with context: %s, %s", session.getGameInfo(), session.getUserInfo());

			ctx.startActivity(intent);
		}
	}

	// 悬浮球菜单栏项点击监听
	interface OnItemPickedListener {
		// 点击回调方法
		void onItemPicked();
	}
}

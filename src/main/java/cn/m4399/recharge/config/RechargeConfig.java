/*
 * Fetches the game's payment configuration, keeps it in a lazily created singleton and reports the
 * outcome through a ConfigCallback. load stores the preload flag and the callback, then posts the
 * device JSON, IMSI and phone number taken from AppEnv, so AppEnv.init must already have run. A
 * reply holding result.pay_config is applied to the fields, saved locally, and its channel icons
 * are queued for caching. Any other outcome falls back to the last saved copy, but only outside
 * preload mode, which also keeps the dialog hidden.
 */
package cn.m4399.recharge.config;

import android.content.Context;

import cn.m4399.recharge.model.Currency;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public final class RechargeConfig {
	private static RechargeConfig instance;
	// 配置数据
	private JSONObject configJson;

	private FtnnProgressDialog progressDialog;

	private int primarySms;
	private int payOrderLifetime;
	private int iabAvailableVersion;
	private String iabDownloadUrl;
	private String refundNotifyTarget;
	private String refundSmsKeynumber;

	private boolean preload;
	/**
	 * A no-op default, so the callback can be invoked even when load was given null; a later load
	 * with null keeps the previous callback.
	 */
	private ConfigCallback callback = new ConfigCallback() {
		public void onSuccess(JSONObject response) {
		}

		public void onError(int error, String msg) {
		}
	};

	private PropertyUtils configStore;
	private String helpForumsUrl;
	/**
	 * Set only after a server config is applied; the local fallback does not set it.
	 */
	private boolean loaded = false;
	private Currency currency;

	public interface ConfigCallback {
		public void onSuccess(JSONObject response);

		public void onError(int error, String msg);
	}

	private RechargeConfig() {
	}

	public static RechargeConfig getInstance() {
		if (instance == null) {
			instance = new RechargeConfig();
		}
		return instance;
	}

	public JSONObject getConfigJson() {
		return configJson;
	}

	/**
	 * Copies server values into fields, with defaults for missing keys: currency rate 0,
	 * primary_sms -1, order lifetime 48, and null for the URLs and refund fields. For example,
	 * {"currency_name":"X"} yields a Currency with rate 0. configJson is assigned first because
	 * preloadImages reads it.
	 */
	public void applyConfigJson(JSONObject pay_config) {
		configJson = pay_config;
		SdkLog.v("%d, %s", pay_config.length(), pay_config.toString());
		currency = new Currency(pay_config.optString("currency_name", ""),
				pay_config.optInt("currency_rate", 0));
		helpForumsUrl = pay_config.optString("help_forums_url", null);
		primarySms = pay_config.optInt("primary_sms", -1);
		payOrderLifetime = pay_config.optInt("pay_order_lifetime", 48);
		iabAvailableVersion = pay_config.optInt("iab_available_version", -1);
		iabDownloadUrl = pay_config.optString("iab_download_url", null);
		refundNotifyTarget = pay_config.optString("refund_notify_target", null);
		refundSmsKeynumber = pay_config.optString("refund_sms_keynumber", null);

		preloadImages();
	}

	public final Currency getCurrency() {
		return currency;
	}

	public final int getPrimarySms() {
		return primarySms;
	}

	public final int getIabAvailableVersion() {
		return iabAvailableVersion;
	}

	public final String getIabDownloadUrl() {
		return iabDownloadUrl;
	}
	
	public final int getPayOrderLifetime() {
		return payOrderLifetime;
	}

	public final String getHelpForumsUrl() {
		return helpForumsUrl;
	}

	// 加载配置
	// preload 为true 的情况 只是后台加载配置，没有界面显示操作
	public void load(Context context, boolean preload,
			final ConfigCallback callback) {
		this.preload = preload;
		// 设置回调
		if (callback != null) {
			this.callback = callback;
		}

		// 创建加载配置信息的对话框
		if (context != null)
			progressDialog = new FtnnProgressDialog(context);

		requestConfig();
	}

	// 加载配置数据的请求
	private void requestConfig() {
		// The store is created before the request is sent, so the save and read calls in the
		// response handlers have a store to use.
		configStore = new PropertyUtils(AppEnv.getContext(), "rec_sdk",
				"pay_config");
		// 构造请求
		String url = "https://api.paysdk.example/openapi/game-conf.html";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("device", AppEnv.getInstance().getNetworkParams());
		params.put("imsi", SystemUtils.getImsi(AppEnv.getContext()));
		params.put("phone", AppEnv.getTelNum());

		SdkLog.v("preload: " + preload + ", load rec config params: " + params);

		// 执行请求
		client.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				if (!preload && progressDialog != null) {
					progressDialog.show(FtnnRes
							.RStringStr("m4399_rec_on_fetching_config"));
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (!preload && progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			// 请求成功的操作
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				SdkLog.v("load rec config, onSuccess: [ statusCode="
						+ statusCode + ", response=" + response + "]");

				// Any level may be missing; a null response, a missing result and a missing
				// pay_config all lead to the local fallback.
				JSONObject result = response == null ? null : response.optJSONObject("result");
				JSONObject pay_config = result == null ? null : result.optJSONObject("pay_config");
				if (pay_config != null) {
					applyPayConfig(pay_config);
				} else {
					fallbackToLocalConfig();
				}
			}

			// 请求失败的结果
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				SdkLog.v("load rec config, onFailure: [ statusCode="
						+ statusCode + ", errorResponse=" + errorResponse
						+ "]");
				fallbackToLocalConfig();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				SdkLog.v("load rec config, onFailure: [ statusCode="
						+ statusCode + ", responseString=" + responseString
						+ "]");
				fallbackToLocalConfig();
			}
		});
	}

	private void applyPayConfig(JSONObject pay_config) {
		String version = pay_config.optString("version");
		// An empty version is not saved, so any earlier saved version stays in place.
		if (!StringUtils.isEmpty(version)) {
			saveProperty("pay_config_version", version);
		}

		applyConfigJson(pay_config);

		if (null != configJson) {
			// This saved content is what fallbackToLocalConfig reads when a later request fails.
			saveProperty("pay_config_content", pay_config.toString());
		}

		loaded = true;
		callback.onSuccess(pay_config);
	}

	// 预加载图片，img为url 地址
	private void preloadImages() {
		ImageLoader loader = AppEnv.getImageLoader();
		DisplayImageOptions options = AppEnv.getDisplayOptions();
		// 支付渠道集合
		JSONObject pay_channels;
		// With no pay_channels entry, or a JSON null one, the whole config is scanned as the
		// channel map. Values that are not objects, such as the version string, are skipped.
		if (configJson.isNull("pay_channels")) {
			pay_channels = configJson;
		} else {
			pay_channels = configJson.optJSONObject("pay_channels");
		}
		Iterator<String> keys = pay_channels.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject chn_obj = pay_channels.optJSONObject(key);
			if (chn_obj == null)
				continue;
			// Only warms the image cache; with a null listener nothing is done with the loaded
			// bitmap here.
			loader.loadImage(chn_obj.optString("ico_url"), options, null);
		}
	}

	// 请求失败 采用配置表 或者提示信息，
	private void fallbackToLocalConfig() {
		// In preload mode the error goes straight to the callback. Otherwise a saved copy is
		// passed to onSuccess without going through applyConfigJson, so the getters keep their
		// earlier values. With no saved copy, onError gets 3008.
		if (!preload) {
			// 读取原有的配置表
			try {
				JSONObject conf = readLocalConfig("pay_config_content");
				if (conf != null) {
					callback.onSuccess(conf);
				} else {
					callback.onError(
							3008,
							FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			callback.onError(
					3008,
					FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
		}
	}

	// 属性保存：key value
	private void saveProperty(String key, String value) {
		configStore.setProperty(key, value);
	}

	// 获取数据
	private JSONObject readLocalConfig(String conf_key) {
		String pay_config_str = configStore.getProperty("pay_config_content",
				null);

		SdkLog.v("read local rec config: " + pay_config_str);

		// Returns null when nothing is saved or the saved text no longer parses, and the caller
		// turns that into 3008.
		if (pay_config_str != null) {
			try {
				return new JSONObject(pay_config_str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
}

/*
 * Holds process-wide runtime state in static fields: the application context, package name, phone
 * number, a JSON string of device and network parameters, a configured Universal Image Loader with
 * its display options, and the screen metrics. init must run before the static getters are used,
 * because each getter reads a field that only init or a setter fills. The device JSON is set whole
 * by setNetworkParams and then patched in place. getNetworkParams adds the current network type on
 * every read, and setPhoneParam adds the phone number on top of that.
 */
package cn.m4399.recharge.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取游戏的运行时参数，获取游戏的网络参数
 * 
 */
public class AppEnv {

	private static AppEnv instance;
	private static Context context;
	private static String packageName;
	private static String networkParams;

	private AppEnv() {
	}

	/**
	 * 调用初始化参数
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// Keeps the application context rather than the caller's, so the static field is not tied
		// to one screen; every later step in init reads this field.
		AppEnv.context = context.getApplicationContext();
		AppEnv.packageName = AppEnv.context.getPackageName();

		// Resources are set up before initDisplayOptions, which looks up its placeholder drawable
		// through FtnnRes.
		FtnnRes.init(AppEnv.context);
		LaunchHistory.init(AppEnv.context);

		telNum = SystemUtils.getTelNum(AppEnv.context);

		initDisplayOptions();
		initImageLoader();
		initResolution();
	}

	/**
	 * Created on first call; all state is static, so the instance only gives access to the
	 * instance methods.
	 */
	public static AppEnv getInstance() {
		if (instance == null) {
			instance = new AppEnv();
		}

		return instance;
	}

	public static Context getContext() {
		return context;
	}

	private static String telNum;

	/**
	 * 获取当前游戏中的phone
	 * 
	 * @return
	 */
	public static String getTelNum() {
		return telNum;
	}

	/**
	 * 手动设置手机号码
	 * 
	 * @param telnum
	 */
	public void setPhoneParam(String telnum) {
		// Updates the number read by getTelNum, then writes PHONE into the device JSON.
		// getNetworkParams is called first, so the stored result also carries a fresh
		// NETWORK_TYPE. If the stored string is not valid JSON, only telNum changes.
		telNum = telnum;
		// device
		String device = getNetworkParams();
		try {
			JSONObject device_obj = new JSONObject(device);
			device_obj.put("PHONE", telnum);
			this.networkParams = device_obj.toString();
		} catch (JSONException e) {

		}
	}

	private static DisplayImageOptions displayOptions;

	// 初始化显示时的资源文件
	private void initDisplayOptions() {
		// The fade-in lasts 300 ms. The same drawable stands in for both an empty URI and a failed
		// load, and RGB_565 uses two bytes per pixel instead of four, with no alpha.
		FadeInBitmapDisplayer displayer = new FadeInBitmapDisplayer(300);

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		displayOptions = builder
				.showImageForEmptyUri(FtnnRes.RDrawable("m4399_rec_ftnnyb"))
				.showImageOnFail(FtnnRes.RDrawable("m4399_rec_ftnnyb"))
				.cacheInMemory(true).cacheOnDisk(true).displayer(displayer)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public static DisplayImageOptions getDisplayOptions() {
		return displayOptions;
	}

	private static ImageLoader imageLoader;

	// 初始化图片加载图
	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();

		// Worker priority is NORM_PRIORITY - 2, that is 5 - 2 = 3. LIFO loads the most recently
		// requested image first, and the disk cache keeps at most 16 files, named by the MD5 of
		// the URL.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				AppEnv.context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheFileCount(16).writeDebugLogs().build();

		imageLoader.init(config);
	}

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	private static DisplayMetrics resolution;

	private static void initResolution() {
		resolution = SystemUtils.getResolution(AppEnv.context);
	}

	public void setNetworkParams(String networkParams) {
		AppEnv.networkParams = networkParams;
	}

	public String getNetworkParams() {

		// device
		try {
			// Re-parses the stored string on every call and writes back a copy with the current
			// NETWORK_TYPE, so the value follows the active network. If parsing fails, the stored
			// string is returned unchanged.
			JSONObject device_obj = new JSONObject(networkParams);
			device_obj.put("NETWORK_TYPE",
					SystemUtils.getActiveNetworkType(AppEnv.context));
			this.networkParams = device_obj.toString();
		} catch (JSONException e) {

		}
		return networkParams;
	}
}

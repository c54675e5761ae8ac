/*
 * Sends a payment order to the URL and parameters supplied by a PayNotify source and turns the
 * JSON reply into a callback result. A progress dialog is shown unless the mode carries
 * MODE_NO_DIALOG. When stat is success, the source parses the reply and the result goes to the
 * callback; every other outcome goes through notifyResult to both the source and the callback. A
 * request_unusual reply opens a captcha dialog unless MODE_NO_CAPTCHA is set. The captcha image
 * and its check share one persistent cookie store, and a passed check sends the original order
 * again.
 */
package cn.m4399.recharge.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import cn.m4399.recharge.control.notify.PayNotify;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.CaptchaDialog;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrderRequest<Type> {

	// flags of requesting mode
	public static int MODE_DEFAULT = 0x01;
	// not show loading bar
	public static int MODE_NO_DIALOG = 0x02;
	// not handle required captcha
	public static int MODE_NO_CAPTCHA = 0x04;

	// request result
	public static int RESULT_OK = 0;

	/**
	 * Starts at 0, which has neither flag, so until requestWithMode is called the dialog is shown
	 * and captcha is handled. Flags combine with |: MODE_NO_DIALOG | MODE_NO_CAPTCHA = 0x06 makes
	 * both checks return true.
	 */
	private int mode;
	private Context mContext;
	private FtnnProgressDialog progressDialog;
	private CaptchaDialog captchaDialog;
	private String dialogMessage;

	/**
	 * Shared by loadCaptcha and checkCaptcha, so the check arrives in the same cookie session that
	 * fetched the image; the order request itself does not use it.
	 */
	private PersistentCookieStore cookieStore;

	private PayNotify<Type> requestSource;
	private OrderCallback<Type> callback;

	/**
	 * source holds the parsed object on success and is null on every failure.
	 */
	public interface OrderCallback<Type> {
		public void onResult(boolean succ, int errCode, String errMsg,
				Type source);
	}

	public OrderRequest(Context context, PayNotify<Type> source,
			OrderCallback<Type> callback) {
		this.mContext = context;
		this.requestSource = source;
		this.callback = callback;

		cookieStore = new PersistentCookieStore(mContext);
	}

	/**
	 * Send request with the current mode.
	 * 
	 * @param message
	 */
	public void requestWithMessage(String message) {
		// Keeps the mode from the last requestWithMode call, or 0 if there was none.
		this.dialogMessage = message;
		sendRequest();
	}

	/**
	 * Send request with mode.
	 * 
	 * @param mode
	 * @param message
	 */
	public void requestWithMode(int mode, String message) {
		this.dialogMessage = message;
		this.mode = mode;
		sendRequest();
	}

	/**
	 * Request terminal payment order.
	 */
	public void sendRequest() {
		// Uses a new client for each call. The captcha path calls this again after a passed check,
		// reusing the same mode and message.
		AsyncHttpClient client = new AsyncHttpClient();
		SdkLog.v("requestImpl params: { %s; %s }", requestSource.getUrl(),
				requestSource.getParams().toString());
		client.post(requestSource.getUrl(), requestSource.getParams(),
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						if (!hasNoDialogFlag(mode)) {
							progressDialog = FtnnProgressDialog.show(
									mContext,
									dialogMessage);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// The null check covers a dialog that onStart never created.
						if (!hasNoDialogFlag(mode) && null != progressDialog) {
							progressDialog.dismiss();
						}
					}

					// Request successfully.
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						SdkLog.v("requestImp, onSuccess: [ statusCode="
								+ statusCode + ", response=" + response + "]");
						// A success with no JSON body is reported as 3002 with an empty message;
						// the transport failures below use the same code with the no-network text.
						if (response != null) {
							handleResponse(response);
						} else {
							notifyResult(false, 3002,
									"");
						}
					}

					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						SdkLog.v("requestImp, onFailure: [ statusCode="
								+ statusCode + ", errorResponse="
								+ errorResponse + "]");
						notifyResult(false, 3002,
								FtnnRes.RStringStr("m4399_rec_result_no_network"));

					}

					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						SdkLog.v("requestImp, onFailure: [ statusCode="
								+ statusCode + ", responseString="
								+ responseString + "]");
						notifyResult(false, 3002,
								FtnnRes.RStringStr("m4399_rec_result_no_network"));
					}
				});
	}

	private void handleResponse(JSONObject response) {
		// order status
		String stat = response.optString("stat");
		// Only the success path skips requestSource.onResult; there the source builds the result
		// object through parse instead.
		if ("success".equals(stat)) {
			callback.onResult(true, RESULT_OK, null,
					requestSource.parse(response));
		} else {
			// Joins both server message fields, and a missing field adds nothing, so {msg:"a"}
			// gives "a".
			String msg = new StringBuilder()
					.append(response.optString("msg", ""))
					.append(response.optString("error_msg", "")).toString();
			SdkLog.d("onRequestSuccess, but order error: " + msg);
			// error and any unknown stat map to 3009 and mark_repeat maps to 4002. request_unusual
			// maps to 3009 only when captcha handling is turned off.
			if ("error".equals(stat)) {
				notifyResult(false, 3009, msg);
			} else if ("request_unusual".equals(stat)) {
				if (hasNoCaptchaFlag(mode)) {
					notifyResult(false, 3009, msg);
				} else {
					// captcha required
					showCaptchaDialog();
				}
			} else if ("mark_repeat".equals(stat)) {
				notifyResult(false, 4002, msg);
			} else {
				notifyResult(false, 3009, msg);
			}
		}
	}

	/**
	 * Tells the source first and then the caller, always with no parsed object.
	 */
	private void notifyResult(boolean succ, int errCode, String errMsg) {
		requestSource.onResult(succ, errCode);
		callback.onResult(succ, errCode, errMsg, null);
	}

	private void showCaptchaDialog() {
		// The dialog is reused across captcha rounds. Its listeners are set again each time, and a
		// fresh image is requested after the dialog is shown.
		if (captchaDialog == null) {
			captchaDialog = new CaptchaDialog(mContext);
		}

		captchaDialog.setOnRefreshListener(new VerCodeClickListener());
		captchaDialog.setOnConfirmListener(new IdOkButtonListener());
		captchaDialog.show();

		loadCaptcha();
	}

	private void loadCaptcha() {
		// set cookie
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		// Only PNG and JPEG replies are accepted; the library routes other content types to
		// onFailure.
		String[] allowedTypes = new String[] { "image/png", "image/jpeg" };
		client.post("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=captcha",
				new BinaryHttpResponseHandler(allowedTypes) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] binaryData) {
						Bitmap bmp = null;
						// decodeByteArray returns null for bytes it cannot decode, and that null
						// is still passed to the dialog.
						if (null != binaryData)
							bmp = BitmapFactory.decodeByteArray(binaryData, 0,
									binaryData.length);
						if (captchaDialog != null) {
							captchaDialog.setCaptchaImage(bmp);
							// A new image hides any earlier wrong-code error.
							captchaDialog
									.setErrorVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] binaryData, Throwable error) {
						showToast(getString("m4399_rec_id_refresh_no_network"));
					}
				});
	}

	private void checkCaptcha(String capCode) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Sends the order parameters plus the typed captcha, so the code is checked against the
		// same order.
		RequestParams params = requestSource.getParams();
		params.put("captcha", capCode);

		SdkLog.v("checkIdCode params: " + params);

		client.setCookieStore(cookieStore);
		client.post("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=checkcap",
				params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						SdkLog.v("checkIdCode, onSuccess: [ statusCode="
								+ statusCode + ", errorResponse=" + response
								+ "]");
						// Only stat success passes. Any other stat shows the error in the dialog
						// so the player can retry, and a missing body is treated like a network
						// failure.
						if (null != response) {
							if (response.optString("stat").equals("success")) {
								onCaptchaPassed();
							} else {
								onCaptchaFailed();
							}
						} else {
							showToast(getString("m4399_rec_id_fail_no_network"));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						showToast(getString("m4399_rec_id_fail_no_network"));
						SdkLog.v("checkIdCode, onFailure: [ statusCode="
								+ statusCode + ", errorResponse="
								+ errorResponse + "]");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						showToast(getString("m4399_rec_id_fail_no_network"));
						SdkLog.v("checkIdCode, onFailure: [ statusCode="
								+ statusCode + ", responseString="
								+ responseString + "]");
					}
				});
	}

	private void onCaptchaPassed() {
		// Closes the dialog and resends the order with the first attempt's mode and message;
		// another request_unusual reply would open the captcha again.
		captchaDialog.dismiss();
		// restart request
		sendRequest();
	}

	private void onCaptchaFailed() {
		captchaDialog.setErrorVisibility(View.VISIBLE);
	}

	class IdOkButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// verify idcode
			String idCode = captchaDialog.getCaptchaText();
			checkCaptcha(idCode);
		}
	}

	// Reloads the captcha image.
	class VerCodeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Resets the dialog, then fetches a new image through the same cookie store.
			captchaDialog.resetCaptcha();
			loadCaptcha();
		}
	}

	private void showToast(String msg) {
		FtnnToast.showToast(mContext, msg, 2000);
	}

	private boolean hasNoDialogFlag(int mode) {
		// Masks out the flag bit. With mode 0x03 the result is 0x02, which equals MODE_NO_DIALOG,
		// so the dialog is skipped.
		return (OrderRequest.MODE_NO_DIALOG & mode) == MODE_NO_DIALOG;
	}

	private boolean hasNoCaptchaFlag(int mode) {
		return (OrderRequest.MODE_NO_CAPTCHA & mode) == MODE_NO_CAPTCHA;
	}

	private String getString(String key) {
		return FtnnRes.RStringStr(key);
	}
}

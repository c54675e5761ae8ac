/*
 * Lets the login web page pass its JSON response to parseLoginResponse. When the "code" field is
 * "100", an AccountInfo is built from the "result" object and LoginFlow.onLoginFinished is called
 * with success. Any other code first sends error_description to the listener, if present, and then
 * reports failure with code 17. Null or unparseable input returns with no callback, so LoginFlow's
 * listener hears nothing.
 */
package cn.m4399.operate.control.accountcenter;

import android.webkit.JavascriptInterface;

import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.model.AccountInfo;
import cn.m4399.recharge.utils.common.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUrlHandler {

	public interface LoginUrlListener {
		/**
		 * 错误接口回调
		 * 
		 * @param errorname
		 *            错误信息
		 */
		void onLoginError(String errorname);

	}

	private LoginUrlListener mListener = null;

	public void setListener(LoginUrlListener listener) {
		mListener = listener;
	}

	@JavascriptInterface
	public void parseLoginResponse(String response) {
		SdkLog.v("parseLoginResponse: " + response);
		if (null == response) {
			return;
		}
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(response);
		} catch (JSONException e1) {
			return;
		}
		if (jsonObj == null) {
			return;
		}
		String code = jsonObj.optString("code");
		// optString returns "" when "code" is missing, so that case goes to the failure branch; a
		// numeric 100 also matches, because optString converts numbers to text.
		if (code.equals("100")) {
			// The server stored on the current session user, for example through
			// AccountCenter.setServer, is carried into the new account.
			AccountInfo account = new AccountInfo(jsonObj.optJSONObject("result"), SessionInfo.getInstance().getUserInfo().getServer());
			account.setAccountType(jsonObj.optJSONObject("result").optString("account_type"));
			onLoginFinished(true, 16, account);
		} else {
			if (jsonObj.has("error") && jsonObj.has("error_description")) {
				try {
					String errorDescription = jsonObj.getString("error_description");
					mListener.onLoginError(errorDescription);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// Failure is reported to LoginFlow even after the error listener has been called.
			onLoginFinished(false, 17, null);
		}
	}

	private void onLoginFinished(boolean succeed, int code, AccountInfo info) {
		LoginFlow.onLoginFinished(succeed, code, info);
	}
}

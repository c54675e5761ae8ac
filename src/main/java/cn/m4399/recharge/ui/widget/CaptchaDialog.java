package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 验证码对话框：服务器认为下单异常时，要求用户输入图片验证码
 */
public class CaptchaDialog extends Dialog {

	private ImageView captchaImage;
	private TextView refreshText;
	private EditText captchaInput;
	private TextView errorText;
	private Button confirmButton;

	public CaptchaDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(FtnnRes.RLayout("m4399_rec_dialog_captcha"));

		captchaImage = (ImageView) findViewById(FtnnRes.RId("captcha_image"));
		refreshText = (TextView) findViewById(FtnnRes.RId("captcha_refresh"));
		captchaInput = (EditText) findViewById(FtnnRes.RId("captcha_input"));
		errorText = (TextView) findViewById(FtnnRes.RId("captcha_error"));
		confirmButton = (Button) findViewById(FtnnRes.RId("captcha_confirm"));
	}

	/**
	 * 点击验证码图片或“换一张”时重新加载验证码
	 */
	public void setOnRefreshListener(View.OnClickListener listener) {
		captchaImage.setOnClickListener(listener);
		refreshText.setOnClickListener(listener);
	}

	/**
	 * 点击“确定”时提交输入的验证码
	 */
	public void setOnConfirmListener(View.OnClickListener listener) {
		confirmButton.setOnClickListener(listener);
	}

	public void setCaptchaImage(Bitmap bitmap) {
		captchaImage.setImageBitmap(bitmap);
	}

	/**
	 * 验证码错误提示的可见性
	 * 
	 * @param visibility View.VISIBLE、View.INVISIBLE 或 View.GONE
	 */
	public void setErrorVisibility(int visibility) {
		errorText.setVisibility(visibility);
	}

	public String getCaptchaText() {
		return captchaInput.getText().toString().trim();
	}

	/**
	 * 换一张验证码前清除旧的图片、输入和错误提示
	 */
	public void resetCaptcha() {
		captchaImage.setImageBitmap(null);
		captchaInput.setText("");
		errorText.setVisibility(View.INVISIBLE);
	}
}

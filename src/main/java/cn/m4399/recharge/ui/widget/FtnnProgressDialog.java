package cn.m4399.recharge.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 带提示文字的等待对话框
 */
public class FtnnProgressDialog extends ProgressDialog {

	public FtnnProgressDialog(Context context) {
		super(context);
		setCancelable(false);
	}

	public FtnnProgressDialog(Context context, String message) {
		this(context);
		setMessage(message);
	}

	public static FtnnProgressDialog show(Context context, String message) {
		FtnnProgressDialog dialog = new FtnnProgressDialog(context, message);
		dialog.show();
		return dialog;
	}

	public void show(String message) {
		setMessage(message);
		show();
	}
}

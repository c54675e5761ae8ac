/*
 * Lets a page script call onCommitSuccess, which forwards the call to the CommitListener set
 * through setListener.
 */
package cn.m4399.operate.control.accountcenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

public class ComplaintsJSHandler {
	private CommitListener mListener;
	
	@JavascriptInterface
	@SuppressLint("DefaultLocale")
	public void onCommitSuccess(){
		mListener.onCommitSuccess();
	}

	public void setListener(CommitListener listener) {
		mListener = listener;
	}

	public interface CommitListener {
		void onCommitSuccess();
	}
}

/*
 * Base dialog that inflates a common layout and fills it from a DialogData value: a title bar with
 * an optional logo, a scrollable message and up to two buttons. setDialogData stores the data and
 * optionally both listeners, then inflates a fresh content view and binds title and buttons in
 * that order. The order matters because binding looks views up in the newly inflated layout.
 * Subclasses add their own views into that layout after setDialogData and reach the buttons
 * through the protected fields.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * model dialog
 * 
 * 
 */
public class MessageDialog extends Dialog {
	
	public static interface LeftClickListener{
		public void onLeftClick();
	}
	
	public static interface RightClickListener{
		public void onRightClick();
	}
	/**
	 * Listeners must already be set for the one-button case to show anything; each call replaces
	 * the whole content view.
	 */
	public void setDialogData(DialogData dialogData){
		this.dialogData = dialogData;
		
		init();
		
		bindTitle();
		bindButtons();
	}
	
	public void setDialogData(DialogData dialogData, RightClickListener rightClickListener, LeftClickListener leftClickListener){
		this.dialogData = dialogData;
		this.rightListener = rightClickListener;		
		this.leftListener = leftClickListener;
		init();
		
		bindTitle();
		bindButtons();
	}
	public void setRightListener(RightClickListener rightListener) {
		this.rightListener = rightListener;
	}
	public void setLeftListener(LeftClickListener leftListener) {
		this.leftListener = leftListener;
	}
	
	private void bindTitle(){
		titleContainer = (RelativeLayout)contentView.findViewById(FtnnRes.RId("dialog_title_container"));
		messageView = (TextView)contentView.findViewById(FtnnRes.RId("tv_dialog_msg"));		
		// Lets a long message scroll inside its own TextView.
		messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
		titleView = (TextView)titleContainer.findViewById(FtnnRes.RId("tv_dialog_title"));
		titleLogoView = (ImageView)titleContainer.findViewById(FtnnRes.RId("iv_dialog_title_logo"));
		messageView.setText(dialogData.message);
		titleView.setText(dialogData.title);
		// An iconRes of 0 means no logo and hides the image.
		if(dialogData.iconRes != 0){			
			titleLogoView.setVisibility(View.VISIBLE);
			titleLogoView.setImageResource(dialogData.iconRes);
		}else{
			titleLogoView.setVisibility(View.GONE);
		}
	}
	
	protected void bindButtons(){
		// buttons must be non-null. Counts other than 0, 1 or 2 match no case and leave both
		// buttons as the layout declares them.
		int buttonsCnt = dialogData.buttons.length;
		leftButton = (Button)contentView.findViewById(FtnnRes.RId("btn_dialog_left"));
		rightButton = (Button)contentView.findViewById(FtnnRes.RId("btn_dialog_right"));
		switch(buttonsCnt){
			case 0:
				leftButton.setVisibility(View.GONE);
				rightButton.setVisibility(View.GONE);
				break;
			// With one label, a set left listener wins and the label goes on the left button;
			// otherwise a right listener puts it on the right. With neither, the label is not
			// bound at all.
			case 1:
				if(leftListener != null){
					rightButton.setVisibility(View.GONE);
					leftButton.setText(dialogData.buttons[0]);					
					bindLeftButton();
				}else if(rightListener != null){
					leftButton.setVisibility(View.GONE);
					rightButton.setText(dialogData.buttons[0]);
					bindRightButton();
				}
				break;
			case 2:
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
				leftButton.setText(dialogData.buttons[0]);
				rightButton.setText(dialogData.buttons[1]);
				bindRightButton();
				bindLeftButton();
				break;
		}
	}
	
	private void bindLeftButton(){
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  // Reads the field at click time, so a listener set after binding is still used.
			  leftListener.onLeftClick();
			}
		});		
	}
	
	private void bindRightButton(){
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rightListener.onRightClick();
			}
		});
	}
	
	public static class DialogData{
		public String title;
		public String message;
		public String[] buttons;
		public int iconRes;
		public boolean dismissable = true;
	}
	
	protected TextView titleView;
	protected TextView messageView;
	protected Button leftButton;
	protected Button rightButton;
	protected DialogData dialogData;
	protected LeftClickListener leftListener;
	protected RightClickListener rightListener;
	protected Context mContext;
	protected View contentView;
	private RelativeLayout titleContainer;
	protected ImageView titleLogoView;

	public MessageDialog(Context context) {
		super(context,FtnnRes.RStyle("m4399DialogStyle"));
		// Must run before any content is set, as Android requires window features to be requested
		// before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
	}
	
	/**
	 * Calls with a layout ID are ignored; content arrives only as the View inflated in init.
	 */
	@Override
	public void setContentView(int layoutResID) {
		
	}
	
	private void init(){		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		contentView = inflater.inflate(FtnnRes.RLayout("m4399_ope_dialog_common"), null);
		setContentView(contentView);
	}
	
}

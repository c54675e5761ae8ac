/*
 * Title bar view that inflates its layout into itself and keeps the right-side container and the
 * title text view for later use. setTitle writes the title once the layout has been inflated.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Navigation Bar 
 * 
 */
public class NavigationBarView extends LinearLayout{
	LinearLayout rightViewGroup = null;
	TextView titleView = null;
	
	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		//初始化布局
		View root = LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_ope_view_navigation_bar"), this);
		rightViewGroup = (LinearLayout)root.findViewById(FtnnRes.RId("navigation_right_view_group"));
		titleView =  (TextView)root.findViewById(FtnnRes.RId("navigation_title"));	
	}
		
	public void setTitle(String title){
		// Skipped if the title view was not found in the layout.
		if(titleView != null)
			titleView.setText(title);
	}
	
}

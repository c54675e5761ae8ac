/*
 * Holds one process-wide initialization listener in a lazily created singleton, so it can be set
 * in one place and read elsewhere; it is null until setListener is called.
 */
package cn.m4399.operate.config;

import cn.m4399.operate.OperateCenter;

/**
 * 类描述：用来保存初始化的回调
 */
public class InitListenerHolder {

	private static InitListenerHolder instance;
	private OperateCenter.OnInitGloabListener listener;
	
	public static InitListenerHolder getInstance() {
		synchronized (InitListenerHolder.class) {
			if (instance == null) {
				instance = new InitListenerHolder();
			}
		}
		return instance;
	}
	
	public OperateCenter.OnInitGloabListener getListener() {
		return listener;
	}
	
	public void setListener(
			OperateCenter.OnInitGloabListener listener) {
		this.listener = listener;
	}
	
}

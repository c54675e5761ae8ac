package cn.m4399.recharge.ui.fragment.abs;

import cn.m4399.recharge.model.Exceptions;

/**
 * Factory for creating pay fragments within a recharging process.
 * 
 */
public interface FragmentFactory {
	/**
	 * 创建支付类型 Fragment 对象
	 */
	TypeFragment create(boolean firstOpen, boolean isRetry) throws Exceptions.FragmentException;
}

package cn.m4399.recharge.config;

import java.util.HashSet;

/**
 * 支付类型编号集合
 */
public final class PayCodes {
	public static int unsetCode = -1;

	public static HashSet<Integer> sdkCodes = new HashSet<Integer>();
	static {
		sdkCodes.add(79);
		sdkCodes.add(86);
		sdkCodes.add(80);
		sdkCodes.add(116);
		sdkCodes.add(118);
		sdkCodes.add(117);
	}

	public static int[] codeArray = new int[] { 73, 74, 75 };
	public static HashSet<Integer> codeSet = new HashSet<Integer>();
	static {
		codeSet.add(73);
		codeSet.add(74);
		codeSet.add(75);
	}

	public static HashSet<Integer> extendedCodeSet = new HashSet<Integer>();
	static {
		extendedCodeSet.add(73);
		extendedCodeSet.add(74);
		extendedCodeSet.add(75);
		extendedCodeSet.add(72);
		extendedCodeSet.add(222);
	}
}

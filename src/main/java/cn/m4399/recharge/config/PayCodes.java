/*
 * Groups payment type codes into fixed sets used for membership checks. multiCardCodes and
 * multiCardCodeSet hold the same three codes, one as an array and one as a set. extendedCodeSet
 * holds those three codes plus 72 and 222.
 */
package cn.m4399.recharge.config;

import java.util.HashSet;

/**
 * 支付类型编号集合
 */
public final class PayCodes {
	public static int primarySmsCode = -1;

	public static HashSet<Integer> sdkCodes = new HashSet<Integer>();
	static {
		sdkCodes.add(79);
		sdkCodes.add(86);
		sdkCodes.add(80);
		sdkCodes.add(116);
		sdkCodes.add(118);
		sdkCodes.add(117);
	}

	public static int[] multiCardCodes = new int[] { 73, 74, 75 };
	public static HashSet<Integer> multiCardCodeSet = new HashSet<Integer>();
	static {
		multiCardCodeSet.add(73);
		multiCardCodeSet.add(74);
		multiCardCodeSet.add(75);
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

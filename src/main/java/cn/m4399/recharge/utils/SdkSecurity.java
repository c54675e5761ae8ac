package cn.m4399.recharge.utils;

import android.os.Bundle;

import cn.m4399.recharge.utils.common.StringUtils;

import java.util.Arrays;

/**
 * 与安全支付插件（cn.m4399.securepayment）之间的签名：
 * <ul>
 * <li>购买请求：把请求的各字段按名称排序，拼成 "名=值&amp;名=值" 后取 md5，放在 "sdk_signature" 里；</li>
 * <li>购买结果：插件用 "order=订单号&amp;response_code=结果码&amp;response_message=结果信息&amp;sdk_signature=请求的签名"
 * 的 md5 作为结果的 "sdk_signature"。只有回答了当前这一笔请求的结果才能通过校验。</li>
 * </ul>
 */
public class SdkSecurity {

	private static final String SIGNATURE = "sdk_signature";

	// 正在等待结果的购买请求
	private static String pendingOrder;
	private static String pendingSignature;

	/**
	 * 给购买请求签名，并记下这笔请求，等待它的结果
	 * 
	 * @param purchase
	 *            购买请求的各字段
	 */
	public static synchronized void signPurchase(Bundle purchase) {
		purchase.remove(SIGNATURE);
		String[] keys = purchase.keySet().toArray(new String[0]);
		Arrays.sort(keys);

		StringBuilder content = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				content.append('&');
			}
			Object value = purchase.get(keys[i]);
			content.append(keys[i]).append('=').append(value == null ? "" : value);
		}

		String signature = StringUtils.strToMd5(content.toString());
		purchase.putString(SIGNATURE, signature);

		pendingOrder = purchase.getString("order");
		pendingSignature = signature;
	}

	/**
	 * 校验插件返回的购买结果
	 * 
	 * @param result
	 *            购买结果：response_code（int）、response_message 和 sdk_signature
	 * @return 结果属于当前等待的请求且签名正确时为 true
	 */
	public static synchronized boolean validateResult(Bundle result) {
		if (result == null || pendingSignature == null) {
			return false;
		}

		Object code = result.get("response_code");
		if (!(code instanceof Integer)) {
			return false;
		}

		String message = result.getString("response_message");
		String content = "order=" + (pendingOrder == null ? "" : pendingOrder)
				+ "&response_code=" + code
				+ "&response_message=" + (message == null ? "" : message)
				+ "&" + SIGNATURE + "=" + pendingSignature;
		String expected = StringUtils.strToMd5(content);
		if (!expected.equals(result.getString(SIGNATURE))) {
			return false;
		}

		// 每笔请求只接受一次结果
		pendingOrder = null;
		pendingSignature = null;
		return true;
	}
}

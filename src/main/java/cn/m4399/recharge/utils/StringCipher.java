package cn.m4399.recharge.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 本地保存的字符串的可逆编码：与固定密钥异或后 Base64，相同的输入总得到相同的输出
 */
public class StringCipher {

	private static final byte[] KEY = { 0x34, 0x33, 0x39, 0x39, 0x53, 0x44, 0x4b };

	public static String encode(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			return Base64.encodeToString(xor(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String decode(String cipher) {
		if (cipher == null) {
			return null;
		}
		try {
			return new String(xor(Base64.decode(cipher, Base64.NO_WRAP)), "UTF-8");
		} catch (IllegalArgumentException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static byte[] xor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= KEY[i % KEY.length];
		}
		return data;
	}
}

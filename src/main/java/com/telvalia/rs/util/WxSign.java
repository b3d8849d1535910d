/*
 * Supplies the random nonce and the MD5 signature for pay requests.
 */
package com.telvalia.rs.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.codec.digest.DigestUtils;

public class WxSign {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 32位随机字符串
	 */
	public static String getNonceStr() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 签名：除sign外的非空参数按键名排序拼成k=v&...&key=商户秘钥，MD5后转大写
	 */
	public static String createSign(SortedMap<Object, Object> parameters, String key) {
		// For {appid=a, mch_id=1, sign=x, z=""} with key k, the signed text is
		// appid=a&mch_id=1&key=k, taken in the sorted map's key order.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
			Object v = entry.getValue();
			if (v != null && !"".equals(v) && !"sign".equals(entry.getKey())) {
				sb.append(entry.getKey()).append('=').append(v).append('&');
			}
		}
		sb.append("key=").append(key);
		// Uses UTF-8 bytes so that non-ASCII values hash the same way on every platform; the
		// uppercased hex digest is 32 characters.
		return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
	}
}

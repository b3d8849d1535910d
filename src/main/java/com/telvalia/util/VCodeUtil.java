/*
 * Issues a four-character image captcha by storing the code in Redis under a random key and
 * returning the rendered image Base64-encoded with that key. checkCode later reads and deletes the
 * stored code, so each key can be checked only once.
 */
package com.telvalia.util;

import com.af.plugins.ConvertTools;
import com.af.plugins.RedisTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class VCodeUtil {
	public static JSONObject getCode() throws IOException {
		String vcode = VerifyCodeUtils.generateVerifyCode(4);
		String uuid = UUID.randomUUID().toString().replace("-", "");
		saveCode(uuid, vcode);
		int w = 105;
		int h = 47;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		VerifyCodeUtils.outputImage(w, h, output, vcode);
		try {
			JSONObject resultJson = new JSONObject();
			resultJson.put("img", ConvertTools.base64Encode(output.toByteArray()));
			resultJson.put("uuid", uuid);
			return resultJson;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			output.close();
		}
	}

	// 验证验证码
	public static String checkCode(String uuid, String userCode) {
		String code;
		try (Jedis jedis = RedisTools.getJedis()) {
			jedis.auth("<REDIS_PASSWORD>");
			code = jedis.get(uuid);
			// The key is deleted even when the guess is wrong, so any retry needs a fresh getCode
			// call.
			jedis.del(uuid);
		}
		// A key that has expired or was already checked yields no value and lands here.
		if (StringUtils.isBlank(code)) {
			return "验证码已过期，请重新输入";
		}
		// The comparison ignores case, so "ab3k" matches a stored "AB3K".
		if (!StringUtils.isBlank(userCode) && userCode.equalsIgnoreCase(code)) {
			return "ok";
		} else {
			return "验证码错误，请重新输入";
		}
	}

	// 保存验证码到redis
	public static void saveCode(String key, String val) {
		RedisTools.setValueByExpire(key, val, "<REDIS_PASSWORD>", "120");
	}
}

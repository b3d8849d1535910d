/*
 * Stand-in for the plugin library's RedisTools, which is not served: Jedis connections to the
 * Redis server set by the system properties redis.host (default 127.0.0.1) and redis.port
 * (default 6379).
 */
package com.af.plugins;

import redis.clients.jedis.Jedis;

public class RedisTools {

	public static Jedis getJedis() {
		return new Jedis(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port", 6379));
	}

	public static void setValueByExpire(String key, String value, String password, String seconds) {
		try (Jedis jedis = getJedis()) {
			jedis.auth(password);
			jedis.setex(key, Integer.parseInt(seconds), value);
		}
	}
}

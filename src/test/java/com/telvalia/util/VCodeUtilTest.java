/*
 * Tests VCodeUtil's image code against a local redis-server started once for the class. The
 * server's port reaches RedisTools through the redis.port system property. stored reads a code
 * straight from Redis and checks that its expiry is set.
 */
package com.telvalia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.af.plugins.RedisTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Against a redis-server of its own, with the password the code has.
 */
public class VCodeUtilTest {

	private static final String PASSWORD = "<REDIS_PASSWORD>";
	private static Process redis;

	@BeforeClass
	public static void startRedis() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a free port number for redis-server
		// to use.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// --save "" and --appendonly no keep nothing on disk, and output goes to target/redis.log.
		// redis-server must be on the PATH.
		redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
				"--requirepass", PASSWORD, "--save", "", "--appendonly", "no").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/redis.log"))).start();
		System.setProperty("redis.port", String.valueOf(port));
		// Polls for up to about 10 seconds (100 tries of 100 ms) until the port accepts
		// connections. If it never does, the method returns anyway and the tests fail later.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopRedis() {
		redis.destroy();
	}

	private static String stored(String uuid) {
		try (Jedis jedis = RedisTools.getJedis()) {
			jedis.auth(PASSWORD);
			long ttl = jedis.ttl(uuid);
			// TTL is -1 for a key with no expiry and -2 for a missing key, so this passes only for
			// a key expiring within 120 seconds.
			assertTrue(ttl > 0 && ttl <= 120);
			return jedis.get(uuid);
		}
	}

	@Test
	public void getCodeGivesAnImageAndKeepsTheCodeForTwoMinutes() throws Exception {
		JSONObject code = VCodeUtil.getCode();
		assertEquals(32, code.getString("uuid").length());
		assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(code.getString("img")))));
		assertEquals(4, stored(code.getString("uuid")).length());
	}

	@Test
	public void checkCodeIgnoresCaseAndHoldsForOneTry() throws Exception {
		String uuid = VCodeUtil.getCode().getString("uuid");
		// The lowercase form of the stored code is accepted. The second check of the same uuid
		// then gets the expired message, which shows the code is gone after one success.
		assertEquals("ok", VCodeUtil.checkCode(uuid, stored(uuid).toLowerCase()));
		assertEquals("验证码已过期，请重新输入", VCodeUtil.checkCode(uuid, "ABCD"));
	}

	@Test
	public void checkCodeRejectsAWrongCode() throws Exception {
		String uuid = VCodeUtil.getCode().getString("uuid");
		// A wrong code gives the wrong-code message instead of the expired one.
		assertEquals("验证码错误，请重新输入", VCodeUtil.checkCode(uuid, stored(uuid) + "X"));
	}
}

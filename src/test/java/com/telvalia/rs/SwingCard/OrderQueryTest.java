/*
 * Checks how OrderQuery.orderQuery turns a pay API reply into a code: 200 with the trade, 500, or
 * 501 with an error text. Each test points the config at a local HTTP server, either the
 * PayQueryServer from payapi or a stub that returns fixed XML. The server is stopped after its one
 * query.
 */
package com.telvalia.rs.SwingCard;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.telvalia.rs.entity.WxConfig;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import payapi.PayQueryServer;

public class OrderQueryTest {

	/**
	 * The server is stopped in a finally block, so it shuts down even when orderQuery throws;
	 * stop(0) does not wait for open exchanges.
	 */
	private static JSONObject query(HttpServer server, String key) {
		WxConfig config = new WxConfig();
		config.setAppID("wx-app");
		config.setMchID("1000");
		config.setKey(key);
		config.PAY_QUERY_API = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			return new OrderQuery().orderQuery(config, "T20200501");
		} finally {
			server.stop(0);
		}
	}

	/** A pay API of the tests alone that answers every query with reply. */
	private static JSONObject answered(String reply) throws Exception {
		// Port 0 lets the system pick a free port, which query reads back from the server's
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every path gets the same 200 reply, with the content length set to the exact byte
			// count.
			byte[] body = ("<xml>" + reply + "</xml>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return query(server, "k");
	}

	@Test
	public void unpaidOrderGives500() throws Exception {
		assertEquals(500, query(PayQueryServer.start(0, "merchant-key"), "merchant-key").getInt("code"));
	}

	@Test
	public void wrongKeyGives501WithTheMessage() throws Exception {
		JSONObject result = query(PayQueryServer.start(0, "merchant-key"), "other-key");
		assertEquals(501, result.getInt("code"));
		assertEquals("签名错误", result.getString("error"));
	}

	@Test
	public void paidOrderGives200WithTheTrade() throws Exception {
		// bank_type is not among the reply fields and must not break the parse.
		JSONObject result = answered("<return_code>SUCCESS</return_code><result_code>SUCCESS</result_code>"
				+ "<trade_state>SUCCESS</trade_state><out_trade_no>T20200501</out_trade_no><transaction_id>42</transaction_id>"
				+ "<total_fee>1500</total_fee><time_end>20200501120000</time_end><bank_type>CMB</bank_type>");
		assertEquals(200, result.getInt("code"));
		JSONObject trade = result.getJSONObject("trade");
		assertEquals("T20200501", trade.getString("out_trade_no"));
		assertEquals("42", trade.getString("transaction_id"));
		assertEquals("1500", trade.getString("total_fee"));
		assertEquals("20200501120000", trade.getString("time_end"));
	}

	@Test
	public void failedCallGives501() throws Exception {
		JSONObject result = answered("<return_code>FAIL</return_code><return_msg>mch_id error</return_msg>");
		assertEquals(501, result.getInt("code"));
		assertEquals("mch_id error", result.getString("error"));
	}

	@Test
	public void failedResultGives501OnlyForSystemError() throws Exception {
		String failed = "<return_code>SUCCESS</return_code><result_code>FAIL</result_code><err_code>";
		// An err_code of SYSTEMERROR gives 501, while ORDERNOTEXIST gives 500 and hands the
		// err_code back under the key Err_code.
		assertEquals(501, answered(failed + "SYSTEMERROR</err_code>").getInt("code"));
		JSONObject result = answered(failed + "ORDERNOTEXIST</err_code><err_code_des>no order</err_code_des>");
		assertEquals(500, result.getInt("code"));
		assertEquals("ORDERNOTEXIST", result.getString("Err_code"));
	}
}

/*
 * Stand-in for the pay API's order query, a billing service that can't be had here. It checks each
 * posted query's signature with its own merchant key (FAIL and a message when it does not match) and
 * answers every order as unpaid (trade_state NOTPAY), signed with that key.
 * Start: payapi.PayQueryServer PORT KEY; WxConfig.PAY_QUERY_API = http://127.0.0.1:PORT/
 */
package payapi;

import com.sun.net.httpserver.HttpServer;
import com.telvalia.rs.util.WxSign;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PayQueryServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static HttpServer start(int port, String key) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			SortedMap<Object, Object> reply = new TreeMap<Object, Object>();
			try {
				SortedMap<Object, Object> query = new TreeMap<Object, Object>();
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(exchange.getRequestBody()).getDocumentElement().getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
						query.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
					}
				}
				if (!WxSign.createSign(query, key).equals(query.get("sign"))) {
					reply.put("return_code", "FAIL");
					reply.put("return_msg", "签名错误");
				} else {
					reply.put("return_code", "SUCCESS");
					reply.put("return_msg", "OK");
					reply.put("result_code", "SUCCESS");
					// appid and mch_id are echoed without any check, whereas the real order query
					// rejects an app or merchant it does not know.
					reply.put("appid", query.get("appid"));
					reply.put("mch_id", query.get("mch_id"));
					reply.put("nonce_str", WxSign.getNonceStr());
					reply.put("out_trade_no", query.get("out_trade_no"));
					reply.put("trade_state", "NOTPAY");
					reply.put("trade_state_desc", "订单未支付");
					reply.put("sign", WxSign.createSign(reply, key));
				}
			} catch (Exception e) {
				reply.put("return_code", "FAIL");
				reply.put("return_msg", "XML格式错误");
			}
			StringBuilder xml = new StringBuilder("<xml>");
			for (Map.Entry<Object, Object> entry : reply.entrySet()) {
				xml.append('<').append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
						.append("]]></").append(entry.getKey()).append('>');
			}
			byte[] body = xml.append("</xml>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}

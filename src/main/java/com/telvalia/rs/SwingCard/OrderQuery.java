/*
 * Queries the payment state of one order from a remote payment API and reduces the XML reply to a
 * JSON status object. orderQuery has getPaySendEntity build the request entity, then has
 * unifiedOrder sign it, serialize it to XML, post it to the config's PAY_QUERY_API and return the
 * raw reply. orderQuery then parses that reply with XmlUtils and maps return_code, result_code,
 * trade_state and err_code onto a numeric code plus error text. The JSONObject it fills is an
 * instance field, so each call on one instance writes into and returns that same object. Any
 * exception from building, sending or parsing comes back wrapped in a RuntimeException.
 */
package com.telvalia.rs.SwingCard;

import com.telvalia.rs.entity.WxConfig;
import com.telvalia.rs.entity.WxNofityReturnData;
import com.telvalia.rs.entity.WxPaySendData;
import com.telvalia.rs.util.PayFee;
import com.telvalia.rs.util.WxSign;
import com.telvalia.rs.util.XmlUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class OrderQuery {
	
	/**
	 * Static so that the static unifiedOrder and the instance methods both use it to log sent and
	 * received XML at debug level.
	 */
	static Logger log = Logger.getLogger(OrderQuery.class);
	
	// 查询结果
	private JSONObject result = new JSONObject();
	
	/**
	 * 订单查询
	 * 
	 * @param wxconfig
	 * @param out_trade_no
	 * @return
	 */
	public JSONObject orderQuery(WxConfig wxconfig,String out_trade_no) {
		String returnXml = "";
		try {
			// 拼装信息
			WxPaySendData sendData = getPaySendEntity(wxconfig,out_trade_no);
			// 调用订单查询API
			returnXml = unifiedOrder(sendData, wxconfig);
			log.debug("returnXml="+returnXml);
			// xml信息解析成对象
			WxNofityReturnData reData = (WxNofityReturnData) XmlUtils.formatXml(returnXml, WxNofityReturnData.class);
			// Code mapping: 200 when paid, with trade details from PayFee.xml; 201 while the user
			// is still paying; 501 for a failed return_code or a SYSTEMERROR result; 500 for every
			// other failure. Each check calls equals on the parsed value, so a reply that lacks
			// one of these fields raises NullPointerException, which the catch turns into a
			// RuntimeException.
			if (reData.getReturn_code().equals("SUCCESS")) {
				if (reData.getResult_code().equals("SUCCESS")) {
					// 支付成功
					if (reData.getTrade_state().equals("SUCCESS")) {
						result.put("code", 200);
						// 封装支付信息
						JSONObject trade = PayFee.xml(reData);
						result.put("trade", trade);
					}
					// 支付中
					else if(reData.getTrade_state().equals("USERPAYING")){
						result.put("code", 201);
						result.put("error", reData.getErr_code_des());
						result.put("Err_code", reData.getErr_code());
						
					}else{ // 支付失败
						// Any trade_state other than SUCCESS or USERPAYING, for example NOTPAY or
						// CLOSED, lands here with code 500.
						result.put("code", 500);
						result.put("error", reData.getErr_code_des());
						result.put("Err_code", reData.getErr_code());
					}
				} else {
					// 系统异常
					if (reData.getErr_code().equals("SYSTEMERROR")) {
						result.put("code", 501);
						result.put("error", reData.getErr_code_des());
						result.put("Err_code", reData.getErr_code());
					}else{
						result.put("code", 500);
						result.put("error", reData.getErr_code_des());
						result.put("Err_code", reData.getErr_code());
					}
				}
			} else {
				// Only return_msg is reported in this branch; no Err_code key is added.
				result.put("code", 501);
				result.put("error", reData.getReturn_msg());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log.debug("orderResult:"+out_trade_no+"=" +result);
		return result;
	}

	/**
	 * 获取 WxPaySendData
	 * 
	 * @param wxconfig
	 * @param out_trade_no
	 * @return
	 */
	public WxPaySendData getPaySendEntity(WxConfig wxconfig, String out_trade_no) {
		// The entity carries only appid, mch_id, out_trade_no and a fresh nonce; its sign is set
		// later by unifiedOrder.
		WxPaySendData wpsd = new WxPaySendData();
		// 公众APPID
		wpsd.setAppid(wxconfig.getAppID());
		// 商户号
		wpsd.setMch_id(wxconfig.getMchID());
		wpsd.setOut_trade_no(out_trade_no);
		wpsd.setNonce_str(WxSign.getNonceStr());
		return wpsd;
	}

	/**
	 * 调用订单查询API
	 * 
	 * @param data
	 * @param config
	 * @return
	 */
	public static String unifiedOrder(WxPaySendData data, WxConfig config) {
		String returnXml = null;

		try {
			// 生成签名
			SortedMap<Object, Object> parameters = new TreeMap<Object, Object>();
			parameters.put("appid", data.getAppid());
			parameters.put("mch_id", data.getMch_id());
			parameters.put("nonce_str", data.getNonce_str());
			parameters.put("out_trade_no", data.getOut_trade_no());
			parameters.put("sign", WxSign.createSign(parameters, config.getKey()));

			data.setSign(WxSign.createSign(parameters, config.getKey()));

			// 生成xml
			XStream xs = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("-_", "_")));
			xs.alias("xml", WxPaySendData.class);

			String xml = xs.toXML(data);
			log.debug("sendXml="+xml);
			// A new client is made for each call, and its connection manager is shut down once the
			// body has been read.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(config.PAY_QUERY_API);
			StringEntity postEntity = new StringEntity(xml, "UTF-8");
			postRequest.addHeader("Content-Type", "text/xml");
			postRequest.setEntity(postEntity);

			HttpResponse httpResponse = httpclient.execute(postRequest);
			HttpEntity entity = httpResponse.getEntity();

			// A response without an entity leaves returnXml null, and that null is what the caller
			// receives.
			if (entity != null) {
				returnXml = EntityUtils.toString(entity, "UTF-8");
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return returnXml;
	}

	/**
	 * Maps a trade_state code to a user message: REFUND, NOTPAY, CLOSED and REVOKED each get their
	 * own text, and any other code keeps the default failure text. Every message ends with a
	 * prompt to scan again; code must not be null.
	 */
	private String convertState(String code) {

		String msg = "支付失败";
		if (code.equals("REFUND")) {
			msg = "已转入退款";
		}

		if (code.equals("NOTPAY")) {
			msg = "未支付";
		}

		if (code.equals("CLOSED")) {
			msg = "订单已关闭";
		}

		if (code.equals("REVOKED")) {
			msg = "订单已撤销";
		}

		return msg + ",请重新扫码";

	}
}

/*
 * Copies four fields of a parsed pay reply into a JSONObject.
 */
package com.telvalia.rs.util;

import com.telvalia.rs.entity.WxNofityReturnData;

import org.json.JSONObject;

public class PayFee {

	/**
	 * 已支付订单的信息：订单号、支付流水号、金额、支付时间
	 */
	public static JSONObject xml(WxNofityReturnData reData) {
		JSONObject trade = new JSONObject();
		// org.json drops a key whose value is null, so an element missing from the reply leaves
		// its key out.
		trade.put("out_trade_no", reData.getOut_trade_no());
		trade.put("transaction_id", reData.getTransaction_id());
		trade.put("total_fee", reData.getTotal_fee());
		trade.put("time_end", reData.getTime_end());
		return trade;
	}
}

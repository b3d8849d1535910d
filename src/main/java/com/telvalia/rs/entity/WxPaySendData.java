/*
 * Carries the five fields of an order query request, each set through its own setter; sign has a
 * setter but no getter.
 */
package com.telvalia.rs.entity;

/**
 * 订单查询请求，字段名即xml元素名
 */
public class WxPaySendData {
	private String appid;
	private String mch_id;
	private String nonce_str;
	private String out_trade_no;
	private String sign;

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getMch_id() {
		return mch_id;
	}

	public void setMch_id(String mch_id) {
		this.mch_id = mch_id;
	}

	public String getNonce_str() {
		return nonce_str;
	}

	public void setNonce_str(String nonce_str) {
		this.nonce_str = nonce_str;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}

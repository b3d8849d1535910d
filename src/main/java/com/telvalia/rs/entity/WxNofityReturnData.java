/*
 * Holds a parsed pay query reply. It has getters but no setters, so it is filled by a reader that
 * sets fields directly, such as XStream in XmlUtils.formatXml, which skips elements with no
 * matching field.
 */
package com.telvalia.rs.entity;

/**
 * 支付接口的应答，字段名即xml元素名
 */
public class WxNofityReturnData {
	private String return_code;
	private String return_msg;
	private String result_code;
	private String err_code;
	private String err_code_des;
	private String trade_state;
	private String out_trade_no;
	private String transaction_id;
	/**
	 * The fee stays the text it arrived as, and PayFee copies it unchanged.
	 */
	private String total_fee;
	private String time_end;

	public String getReturn_code() {
		return return_code;
	}

	public String getReturn_msg() {
		return return_msg;
	}

	public String getResult_code() {
		return result_code;
	}

	public String getErr_code() {
		return err_code;
	}

	public String getErr_code_des() {
		return err_code_des;
	}

	public String getTrade_state() {
		return trade_state;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	public String getTotal_fee() {
		return total_fee;
	}

	public String getTime_end() {
		return time_end;
	}
}

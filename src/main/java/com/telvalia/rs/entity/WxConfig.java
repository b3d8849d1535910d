/*
 * Holds per-merchant settings for the payment integration: signing key, app and merchant ids,
 * notify and redirect URLs, API endpoints, certificate details and several business-logic paths.
 * Each value has a getter and setter, but many URL and endpoint fields are also public, and
 * OrderQuery reads PAY_QUERY_API directly rather than through its getter. Fields from subMchID
 * onward default to empty strings and useThreadToDoReport to true. filiale, key, secret, appID,
 * mchID, REDIRECT_URL and the four notify URLs stay null until set.
 */
package com.telvalia.rs.entity;

public class WxConfig {
	
     // 分公司
	 private String filiale;


	public String getFiliale() {
		return filiale;
	}

	public void setFiliale(String filiale) {
		this.filiale = filiale;
	}

	/**
	 * Returns Object's default class-name-and-hash form, so no field values such as key or
	 * certPassword appear when an instance is logged or concatenated.
	 */
	@Override
	public String toString() {
		return super.toString();
	}
	
    // 秘钥
	 private String key;
	 
	 /**
	  * Unlike the notify URLs below, this one is private and reachable only through its accessors.
	  */
	 private String REDIRECT_URL;
	 
	 // secret
	 private String secret;
	 
	 // appID
	 private String appID;
	 
	 // mchID
	 private String mchID;
	 
	 /**
	  * These four are public and have no initializer, so each reads as null until set either
	  * directly or through its setter.
	  */
	 public String NOTIFY_URL;
	 public String OTHERNOTIFY_URL;
	 public String CODENOTIFY_URL;
	 public String CARDNOTYFY_URL;
	 
	/**
	 * OrderQuery.unifiedOrder passes this value to WxSign.createSign to sign each query request.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getREDIRECT_URL() {
		return REDIRECT_URL;
	}

	public void setREDIRECT_URL(String rEDIRECT_URL) {
		REDIRECT_URL = rEDIRECT_URL;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	/**
	 * appID and mchID are copied into every order query request as appid and mch_id.
	 */
	public String getMchID() {
		return mchID;
	}

	public void setMchID(String mchID) {
		this.mchID = mchID;
	}

	public String getNOTIFY_URL() {
		return NOTIFY_URL;
	}

	public void setNOTIFY_URL(String nOTIFY_URL) {
		NOTIFY_URL = nOTIFY_URL;
	}

	public String getOTHERNOTIFY_URL() {
		return OTHERNOTIFY_URL;
	}

	public void setOTHERNOTIFY_URL(String oTHERNOTIFY_URL) {
		OTHERNOTIFY_URL = oTHERNOTIFY_URL;
	}

	public String getCODENOTIFY_URL() {
		return CODENOTIFY_URL;
	}

	public void setCODENOTIFY_URL(String cODENOTIFY_URL) {
		CODENOTIFY_URL = cODENOTIFY_URL;
	}

	public String getCARDNOTYFY_URL() {
		return CARDNOTYFY_URL;
	}

	public void setCARDNOTYFY_URL(String cARDNOTYFY_URL) {
		CARDNOTYFY_URL = cARDNOTYFY_URL;
	}

	 /**
		 * 微信支付平台分配的子商户号(服务商模式下才需要设置该项)
		 */
		private String subMchID = "";
		
		
		/**
		 * 商户证书本地路径
		 */
		private String certLocalPath="";
		
		/**
		 * CertPassword 商户证书密码
		 */
		private String certPassword="";

		/**
		 * 是否使用异步线程的方式来上报API测速，默认为异步模式
		 */
		private boolean useThreadToDoReport = true;

		/**
		 * 机器IP
		 */
		private String ip = "";
		
		public String getSubMchID() {
			return subMchID;
		}

		public void setSubMchID(String subMchID) {
			this.subMchID = subMchID;
		}

		public String getCertLocalPath() {
			return certLocalPath;
		}

		public void setCertLocalPath(String certLocalPath) {
			this.certLocalPath = certLocalPath;
		}

		public String getCertPassword() {
			return certPassword;
		}

		public void setCertPassword(String certPassword) {
			this.certPassword = certPassword;
		}

		/**
		 * Defaults to true, the asynchronous reporting mode, when it is never set.
		 */
		public boolean isUseThreadToDoReport() {
			return useThreadToDoReport;
		}

		public void setUseThreadToDoReport(boolean useThreadToDoReport) {
			this.useThreadToDoReport = useThreadToDoReport;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}
		
		/* 业务逻辑*/
		public String getYwblurl() {
			// These accessors come before the fields they use, which Java permits because field
			// order does not matter to methods.
			return ywblurl;
		}

		public void setYwblurl(String ywblurl) {
			this.ywblurl = ywblurl;
		} 


		public String getJfurl() {
			return jfurl;
		}

		public void setJfurl(String jfurl) {
			this.jfurl = jfurl;
		}

		public String getJburl() {
			return jburl;
		}

		public void setJburl(String jburl) {
			this.jburl = jburl;
		}

		public String getFaliurl() {
			return faliurl;
		}

		public void setFaliurl(String faliurl) {
			this.faliurl = faliurl;
		}
		

		public String getCburl() {
			return cburl;
		}

		public void setCburl(String cburl) {
			this.cburl = cburl;
		}
		

		public String getLogicpath() {
			return logicpath;
		}

		public void setLogicpath(String logicpath) {
			this.logicpath = logicpath;
		}

		/**
		 * Six public business-logic URLs and paths, each an empty string until configured.
		 */
		public String ywblurl = "";
		public String jfurl = "";
		public String jburl = "";
		public String faliurl = "";
		public String cburl = "";
		public String logicpath = "";
		
		// 支付
		public String DOWN_PAY_API = "";
		public String PAY_API = "";
		
		
		public String getDOWN_PAY_API() {
			return DOWN_PAY_API;
		}

		public void setDOWN_PAY_API(String dOWN_PAY_API) {
			DOWN_PAY_API = dOWN_PAY_API;
		}

		public String getPAY_API() {
			return PAY_API;
		}

		public void setPAY_API(String pAY_API) {
			PAY_API = pAY_API;
		}

		/**
		 * This is the POST target that OrderQuery.unifiedOrder uses, read there through the public
		 * field rather than this getter.
		 */
		public String getPAY_QUERY_API() {
			return PAY_QUERY_API;
		}

		public void setPAY_QUERY_API(String pAY_QUERY_API) {
			PAY_QUERY_API = pAY_QUERY_API;
		}

		public String getREFUND_API() {
			return REFUND_API;
		}

		public void setREFUND_API(String rEFUND_API) {
			REFUND_API = rEFUND_API;
		}

		public String getREFUND_QUERY_API() {
			return REFUND_QUERY_API;
		}

		public void setREFUND_QUERY_API(String rEFUND_QUERY_API) {
			REFUND_QUERY_API = rEFUND_QUERY_API;
		}

		public String getREVERSE_API() {
			return REVERSE_API;
		}

		public void setREVERSE_API(String rEVERSE_API) {
			REVERSE_API = rEVERSE_API;
		}

		public String getDOWNLOAD_BILL_API() {
			return DOWNLOAD_BILL_API;
		}

		public void setDOWNLOAD_BILL_API(String dOWNLOAD_BILL_API) {
			DOWNLOAD_BILL_API = dOWNLOAD_BILL_API;
		}

		public String getREPORT_API() {
			return REPORT_API;
		}

		public void setREPORT_API(String rEPORT_API) {
			REPORT_API = rEPORT_API;
		}

		public String getHttpsRequestClassName() {
			return HttpsRequestClassName;
		}

		public void setHttpsRequestClassName(String httpsRequestClassName) {
			HttpsRequestClassName = httpsRequestClassName;
		}

		// 被请求业务逻辑
		public String userlogicpath = "";
		
		public String getUserlogicpath() {
			return userlogicpath;
		}

		public void setUserlogicpath(String userlogicpath) {
			this.userlogicpath = userlogicpath;
		}
		
        // 刷卡逻辑
		public String cardlogicpath = "";

		public String getCardlogicpath() {
			return cardlogicpath;
		}

		public void setCardlogicpath(String cardlogicpath) {
			this.cardlogicpath = cardlogicpath;
		}
		
		// 支付
		public String PAY_QUERY_API = "";
		/**
		 * These endpoint fields come after their accessors and default to empty strings, so an
		 * unconfigured endpoint reads as "" rather than null.
		 */
		public String REFUND_API = "";
		public String REFUND_QUERY_API = "";
		public String REVERSE_API = "";
		public String DOWNLOAD_BILL_API = "";
		public String REPORT_API = "";
		/**
		 * Holds a class name as a plain string.
		 */
		public String HttpsRequestClassName = "";
		
}

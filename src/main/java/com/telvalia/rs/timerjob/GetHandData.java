/*
 * Once a day at 01:00, Spring's scheduler calls the logic service's generic save entry under the
 * name getHandData, with a JSON payload whose data object is empty.
 */
package com.telvalia.rs.timerjob;

import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
@Lazy(value = false)
public class GetHandData {

	/**
	 * Messages are logged under the LogicService category, not this class.
	 */
	static Logger log = Logger.getLogger(LogicService.class);
	@Autowired
	private LogicService logicService;

	//0 0 1 * * ? 的意思是每天凌晨1点执行一次
	@Scheduled(cron = "0 0 1 * * ?")
	public void doJob() {
		log.debug("进入了定时器获抄表结算数据");
		try {
			log.debug("开始执行抄表结算数据");
			JSONObject logicparam = new JSONObject();
			// The resulting payload string is {"data":{}}.
			logicparam.put("data", new JSONObject());
			logicService.xtSave("getHandData", logicparam.toString());
		} catch (Exception e) {
			// A failure is only printed and the method returns normally.
			e.printStackTrace();
		}
		
	}
	
}

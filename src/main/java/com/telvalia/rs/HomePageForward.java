/*
 * Answers GET requests on the home path with a redirect to the homeUrl property from
 * systemConfig.properties, which is loaded once per class load and reloaded when the file changes.
 */
package com.telvalia.rs;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 重定向到主页面
 */
@Component
@Path("home")
@Singleton
@Transactional
public class HomePageForward {
	static Logger log = Logger.getLogger(HomePageForward.class);

	public static PropertiesConfiguration systemConfig;
	static {
		// 加载配置文件
		try {
			systemConfig = new PropertiesConfiguration("systemConfig.properties");
			// Lets an edited homeUrl take effect on the next read without a restart.
			systemConfig.setReloadingStrategy(new FileChangedReloadingStrategy());
		} catch (ConfigurationException e) {
			// A load failure is only printed, leaving systemConfig null, so each later home call
			// fails and is answered with 500.
			e.printStackTrace();
		}
	}

	@GET
	public void home(@Context HttpServletResponse response) {
		// A failed redirect is logged and answered with 500.
		try {
			// 转到配置文件中的 homeUrl
			response.sendRedirect(systemConfig.getString("homeUrl"));
		} catch (Exception e) {
			log.error("转发首页异常",e);
			throw new WebApplicationException(e);
		}
	}
}

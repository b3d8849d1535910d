/*
 * Parses the values text as a JSON object and runs the named logic with it through LogicServer. It
 * returns the result's toString, and a null result stays null. The three-argument form passes
 * straight to the two-argument one.
 */
package com.telvalia.rs;

import com.telvalia.logic.LogicServer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogicService {

	@Autowired
	private LogicServer logicServer;

	public String xtSave(String alias, String values, HttpServletRequest request) throws IOException {
		return xtSave(alias, values);
	}

	/**
	 * 以JSON对象文本values为参数执行业务逻辑，返回结果的文本
	 */
	public String xtSave(String alias, String values) throws IOException {
		Object result = logicServer.run(alias, new JSONObject(values));
		return result == null ? null : result.toString();
	}
}

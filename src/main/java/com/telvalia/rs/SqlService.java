/*
 * Parses values as JSON, runs the aliased SQL for one page through SqlServer, and returns the row
 * array as JSON text.
 */
package com.telvalia.rs;

import com.telvalia.sql.SqlServer;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlService {

	@Autowired
	private SqlServer sqlServer;

	/**
	 * 第pageNo页(从1起)pageSize行的JSON文本；values为{data: …}的JSON文本
	 */
	public String txExecute(String alias, int pageNo, int pageSize, String values) {
		return sqlServer.query(alias, new JSONObject(values), pageNo, pageSize).toString();
	}
}

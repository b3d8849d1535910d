/*
 * Looks up a SQL alias in sql.xml and reads the mapped file's text.
 */
package com.telvalia.sql;

import com.telvalia.util.ResourceHelper;

import java.io.IOException;
import java.util.Map;

public class SqlMapper {

	/**
	 * sql.xml中的各项：alias → 其属性(path, mobile)
	 */
	public static Map<String, Map<String, String>> getMap() {
		return ResourceHelper.getMap("sql.xml", "sql");
	}

	/**
	 * alias对应的sql文本，未映射时为null
	 */
	public static String getSql(String alias) {
		Map<String, String> attrs = getMap().get(alias);
		if (attrs == null) {
			return null;
		}
		try {
			// Read from the class path again on each call; only the alias map is cached.
			return ResourceHelper.getString(attrs.get("path"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

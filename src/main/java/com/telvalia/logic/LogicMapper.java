/*
 * Gives the alias-to-attributes entries of logic.xml, read and cached by ResourceHelper.
 */
package com.telvalia.logic;

import com.telvalia.util.ResourceHelper;

import java.util.Map;

public class LogicMapper {

	/**
	 * logic.xml中的各项：alias → 其属性(path, mobile)
	 */
	public static Map<String, Map<String, String>> getMap() {
		return ResourceHelper.getMap("logic.xml", "logic");
	}
}

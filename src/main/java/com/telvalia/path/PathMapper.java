/*
 * Gives the alias-to-attributes entries of path.xml, read once and cached by ResourceHelper.
 */
package com.telvalia.path;

import com.telvalia.util.ResourceHelper;

import java.util.Map;

public class PathMapper {

	/**
	 * path.xml中的各项：alias → 其属性(path, mobile)
	 */
	public static Map<String, Map<String, String>> getMap() {
		return ResourceHelper.getMap("path.xml", "path");
	}
}

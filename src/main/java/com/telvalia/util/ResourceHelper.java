/*
 * Reads text resources from the class path and parses mapping files such as sql.xml into attribute
 * maps keyed by alias. getMap keeps each parsed file in a static map. Because getMap is
 * synchronized, only one thread at a time parses a file or reads that cache.
 */
package com.telvalia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ResourceHelper {

	/**
	 * 读取类路径下资源的文本(UTF-8)
	 */
	public static String getString(String path) throws IOException {
		InputStream in = ResourceHelper.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new IOException("资源不存在: " + path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// Bytes are decoded only after the whole stream is read, so a UTF-8 character split
			// across two 4096-byte reads stays intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static final Map<String, Map<String, Map<String, String>>> maps = new HashMap<String, Map<String, Map<String, String>>>();

	/**
	 * 映射文件(如sql.xml)中名为element的各项：alias → 其全部属性；每个文件只读一次
	 */
	public static synchronized Map<String, Map<String, String>> getMap(String file, String element) {
		Map<String, Map<String, String>> map = maps.get(file);
		if (map != null) {
			return map;
		}
		map = new HashMap<String, Map<String, String>>();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(getString(file)))).getElementsByTagName(element);
			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap attrs = nodes.item(i).getAttributes();
				Map<String, String> attr = new HashMap<String, String>();
				for (int j = 0; j < attrs.getLength(); j++) {
					attr.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
				}
				// A later element with the same alias replaces the earlier one, and the attribute
				// map also holds the alias itself.
				map.put(((Element) nodes.item(i)).getAttribute("alias"), attr);
			}
		} catch (Exception e) {
			throw new RuntimeException("读取" + file + "失败", e);
		}
		// Cached only after a full parse, so a failed read is tried again on the next call.
		maps.put(file, map);
		return map;
	}
}

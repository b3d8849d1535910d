/*
 * Turns an XML reply whose root is xml into an object of the given type.
 */
package com.telvalia.rs.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

public class XmlUtils {

	/**
	 * 将根为xml的报文解析成type的对象，type中没有的元素忽略
	 */
	public static Object formatXml(String xml, Class<?> type) {
		// The name coder keeps underscores as they are, so elements such as return_code map
		// straight onto fields of that name.
		XStream xs = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("-_", "_")));
		xs.alias("xml", type);
		xs.allowTypes(new Class[] { type });
		xs.ignoreUnknownElements();
		return xs.fromXML(xml);
	}
}

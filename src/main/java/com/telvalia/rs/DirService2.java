/*
 * Serves, under "dir2", the logic, sql and path configuration entries flagged for mobile, as
 * "name,md5" pairs joined by "|", plus the file contents on request. getMap walks each mapper's
 * map, builds the listing and an XML index for its type, and caches that XML in the shared static
 * map. The first XML built for a type is kept for the life of the class, so a ".xml" request only
 * resolves after a listing has run for that type.
 */
package com.telvalia.rs;

import com.telvalia.logic.LogicMapper;
import com.telvalia.path.PathMapper;
import com.telvalia.sql.SqlMapper;
import com.telvalia.util.ResourceHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.log4j.Logger;

@Path("dir2")
public class DirService2 {
	static Logger log = Logger.getLogger(DirService2.class);
	/**
	 * Keyed by type ("logic", "sql", "path"), shared by all instances and requests.
	 */
	private static Map<String, String> xmls = new ConcurrentHashMap<String, String>();

	@GET
	public String getfiles() {
		// With XML on, getMap always appends its XML entry, so no part is empty and a plain "|"
		// join leaves no gaps.
		String result = "";
		result += getLogicMap(true);
		result += "|" + getSqlMap(true);
		result += "|" + getPathMap(true);
		return result;
	}

	@GET
	@Path("noxml")
	public String getfilesNoXML() {
		String result = "";

		// Without XML, a type with no mobile entries returns "", which union skips instead of
		// leaving a doubled "|".
		result = union(result, getLogicMap(false), "|");

		result = union(result, getSqlMap(false), "|");

		result = union(result, getPathMap(false), "|");

		return result;
	}

	/**
	 * Either side null or empty returns the other, so union("", "a", "|") gives "a" and union("a",
	 * "b", "|") gives "a|b".
	 */
	private String union(String first, String second, String separator) {
		if (first == null || first.equals("")) {
			return second;
		}
		if (second == null || second.equals("")) {
			return first;
		}
		return first + separator + second;
	}

	// 得到文件内容
	@POST
	public String getFile(String fileName) {
		try {
			// "/logic.xml" looks up "logic"; a type not yet listed gives null.
			if (fileName.endsWith(".xml")) {
				// 用户取xml配置内容，名字可带列表中的前导"/"
				String type = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length() - 4);
				return xmls.get(type);
			}
			String path;
			if (fileName.endsWith("logic")) {
				Map<String, Map<String, String>> map = LogicMapper.getMap();
				// The map key is the text between the last "/" and the last ".", so
				// "logics/abc.logic" looks up "abc". An unknown key throws inside the try, and the
				// answer is 404.
				path = map.get(
						fileName.substring(fileName.lastIndexOf("/") + 1,
								fileName.lastIndexOf("."))).get("path");
			} else if (fileName.endsWith("path")) {
				Map<String, Map<String, String>> map = PathMapper.getMap();
				path = map.get(
						fileName.substring(fileName.lastIndexOf("/") + 1,
								fileName.lastIndexOf("."))).get("path");
			} else {
				// Any name not ending in "logic" or "path" is looked up as sql.
				Map<String, Map<String, String>> map = SqlMapper.getMap();
				path = map.get(
						fileName.substring(fileName.lastIndexOf("/") + 1,
								fileName.lastIndexOf("."))).get("path");
			}
			return ResourceHelper.getString(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when a lookup or read throws, since every other path returns.
		throw new NotFoundException(fileName);
	}

	private String getLogicMap(boolean hasXml) {
		// 得到logic文件的MD5
		return getMap(LogicMapper.getMap(), "logic", hasXml);
	}

	private String getSqlMap(boolean hasXml) {
		// 的到sql文件的MD5
		return getMap(SqlMapper.getMap(), "sql", hasXml);
	}

	private String getPathMap(boolean hasXml) {
		// 的到path文件的MD5
		return getMap(PathMapper.getMap(), "path", hasXml);
	}

	private String getMap(Map<String, Map<String, String>> map, String type,
			boolean hasXml) {
		String result = "";
		String xml = "<cfg>";
		for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
			// 在map中，绑定mobile为true的才要发送到手机
			if ("true".equals(entry.getValue().get("mobile"))) {
				// The separator goes before every entry but the first.
				if (!result.equals("")) {
					result += "|";
				}
				String file = entry.getKey();
				String path = entry.getValue().get("path");
				if (type.equals("logic")) {
					file = "logics/" + file + ".logic";
				} else if (type.equals("path")) {
					file = "paths/" + file + ".path";
				} else {
					file = "sqls/" + file + ".sql";
				}
				result += file + "," + getMD5(path);
				// 生成xml内容
				// 去掉前面部分的路径
				file = file.substring(file.indexOf("/") + 1);
				xml += "<" + type + " alias='" + entry.getKey() + "' "
						+ "path='" + file + "' />";
			}
		}
		xml += "</cfg>";
		if (!xmls.containsKey(type)) {
			xmls.put(type, xml);
		}
		if (!hasXml)
			return result;
		if (!result.equals("")) {
			result += "|";
		}
		// The leading "/" matches the names getFile accepts for XML.
		result += "/" + type + ".xml," + getStringMD5(xml);
		return result;
	}

	private String getMD5(String fileName) {
		// 得到fileName对应文件的MD5值
		String content = null;
		try {
			// On a read failure content stays null, and getStringMD5 then throws.
			content = ResourceHelper.getString(fileName);
		} catch (IOException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		return getStringMD5(content);
	}

	private String getStringMD5(String input) {
		// 得到String的MD5值
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes());
			// Signum 1 keeps the value positive; leading zero bytes are dropped, so a hash can
			// print with fewer than 32 hex digits.
			return new BigInteger(1, md.digest()).toString(16);
		} catch (Exception e) {
			throw new RuntimeException("md5加密失败", e);
		}
	}
}

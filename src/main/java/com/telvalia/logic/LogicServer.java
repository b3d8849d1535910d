/*
 * Runs a named logic script. The alias picks a path in logic.xml, and the script text is read from
 * that path. Rhino then evaluates the script in a fresh scope that holds each parameter and the
 * sql object. Context.enter and Context.exit bracket every run on the calling thread.
 */
package com.telvalia.logic;

import com.telvalia.sql.SqlServer;
import com.telvalia.util.ResourceHelper;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 执行logic.xml中命名的业务逻辑。logic文件是JavaScript，由Mozilla Rhino执行：params的每个顶层键是一个
 * 脚本变量，sql是SqlServer；最后一条语句的值以Java对象返回(JSONArray、JSONObject、String、数值)，无值时为null。
 */
@Component
public class LogicServer {

	@Autowired
	private SqlServer sqlServer;

	public Object run(String alias, JSONObject params) throws IOException {
		Map<String, String> attrs = LogicMapper.getMap().get(alias);
		if (attrs == null) {
			throw new IllegalArgumentException("未找到名为【" + alias + "】的logic映射文件");
		}
		String source = ResourceHelper.getString(attrs.get("path"));
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			for (String key : params.keySet()) {
				ScriptableObject.putProperty(scope, key, Context.javaToJS(params.get(key), scope));
			}
			// Set after the parameters, so a parameter named sql is overridden by the SqlServer.
			ScriptableObject.putProperty(scope, "sql", Context.javaToJS(sqlServer, scope));
			Object result = cx.evaluateString(scope, source, alias, 1, null);
			// Wrapped Java results, such as a JSONArray from sql.query, come back as themselves.
			if (result instanceof Wrapper) {
				return ((Wrapper) result).unwrap();
			}
			return result == null || result instanceof Undefined ? null : Context.jsToJava(result, Object.class);
		} finally {
			Context.exit();
		}
	}
}

/*
 * Runs a SQL statement named in sql.xml through Hibernate and returns its rows as a JSONArray of
 * objects keyed by column. Each call opens its own Session. The Session is closed before the
 * method returns, whether the query succeeds or throws.
 */
package com.telvalia.sql;

import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 执行sql.xml中命名的SQL
 */
@Component
public class SqlServer {

	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * SQL的全部结果行，每行为 列名 → 值；SQL中的 :name 参数取自params的data(对象或其JSON文本)
	 */
	public JSONArray query(String alias, JSONObject params) {
		return query(alias, params, 0, 0);
	}

	/**
	 * 第pageNo页(从1起)的pageSize行，由方言生成分页SQL；pageSize为0时取全部
	 */
	public JSONArray query(String alias, JSONObject params, int pageNo, int pageSize) {
		String sql = SqlMapper.getSql(alias);
		if (sql == null) {
			throw new IllegalArgumentException("未找到名为【" + alias + "】的SQL映射文件");
		}
		Session session = sessionFactory.openSession();
		try {
			SQLQuery query = session.createSQLQuery(sql);
			Object data = params.opt("data");
			// data may be a JSONObject or its JSON text, and it must be present whenever the SQL
			// names parameters.
			JSONObject values = data instanceof String ? new JSONObject((String) data) : (JSONObject) data;
			for (String name : query.getNamedParameters()) {
				// JSONObject.get throws when a named parameter has no matching key in data.
				query.setParameter(name, values.get(name));
			}
			if (pageSize > 0) {
				// Page numbers start at 1: pageNo 3 with pageSize 10 skips 20 rows and returns
				// rows 21 to 30.
				query.setFirstResult((pageNo - 1) * pageSize);
				query.setMaxResults(pageSize);
			}
			query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
			JSONArray rows = new JSONArray();
			for (Object row : query.list()) {
				rows.put(new JSONObject((Map<?, ?>) row));
			}
			return rows;
		} finally {
			session.close();
		}
	}
}

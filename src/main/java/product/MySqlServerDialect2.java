/*
 * Hibernate SQL Server dialect that maps national character JDBC types to Hibernate string types
 * and pages queries past the first page with a ROW_NUMBER column filtered by BETWEEN, wrapped
 * around the whole query or spliced into its select list.
 */
package product;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.type.StandardBasicTypes;

public class MySqlServerDialect2 extends SQLServerDialect {
	public MySqlServerDialect2() {
		super();
		registerHibernateType(Types.NCHAR, StandardBasicTypes.CHARACTER.getName());
		// NCHAR of length 1 maps to character and of length up to 255 to string; longer NCHAR
		// falls back to the capacity-free entry above.
		registerHibernateType(Types.NCHAR, 1, StandardBasicTypes.CHARACTER.getName());
		registerHibernateType(Types.NCHAR, 255, StandardBasicTypes.STRING.getName());
		registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
		registerHibernateType(Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName());
		registerHibernateType(Types.NCLOB, StandardBasicTypes.CLOB.getName());
	}

	// Returns last index if there are many orderby
	static int getLastIndexOfOrderBy(String sql) {
		Pattern pattern = Pattern.compile("order\\s+by\\s+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);
		int index = -1;
		// Keeps scanning so the last match wins, e.g. an outer ORDER BY after one in a subquery;
		// none leaves -1.
		while (matcher.find()) {
			index = matcher.start();
		}
		return index;
	}

	@Override
	public String getLimitString(String querySelect, int offset, int limit) {
		int lastIndexOfOrderBy = getLastIndexOfOrderBy(querySelect);
		// The first page uses the base limit handling. A later page of a query with no ORDER BY, or
		// ending in ")", numbers the rows of the whole query as they come.
		if (offset == 0) {
			return super.getLimitString(querySelect, 0, limit);
		}
		if (lastIndexOfOrderBy < 0 || querySelect.endsWith(")")) {
			// Rows run from offset+1 through limit inclusive, e.g. offset 20 and limit 30 give 21
			// to 30.
			return "SELECT * FROM (SELECT query_.*,ROW_NUMBER() OVER(ORDER BY (SELECT 0)) AS _page_row_num_hb FROM (" + querySelect + ") query_ ) temp "
					+ " WHERE _page_row_num_hb BETWEEN " + (offset + 1) + " AND " + limit;
		}

		// E.g. "select a from t order by a" with offset 10, limit 20 becomes a select of a plus
		// ROW_NUMBER() OVER(order by a) from t, filtered BETWEEN 11 AND 20.
		String orderby = querySelect.substring(lastIndexOfOrderBy);
		int indexOfFrom = querySelect.toLowerCase().indexOf("from");
		String selectFld = querySelect.substring(0, indexOfFrom);
		String selectFromTableAndWhere = querySelect.substring(indexOfFrom, lastIndexOfOrderBy);

		return "SELECT * FROM (" + selectFld + ",ROW_NUMBER() OVER(" + orderby + ") AS _page_row_num_hb " + selectFromTableAndWhere + " ) temp " + " WHERE _page_row_num_hb BETWEEN "
				+ (offset + 1) + " AND " + limit;
	}

	public boolean supportsLimitOffset() {
		return true;
	}
}

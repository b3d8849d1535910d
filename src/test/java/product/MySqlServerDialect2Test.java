/*
 * Tests MySqlServerDialect2.getLimitString, which rewrites a query to return rows from an offset
 * up to a last row number. A first page gets a plain TOP. A later page wraps the query in a
 * ROW_NUMBER subquery, and one case runs that SQL on H2 to check the rows it returns.
 */
package product;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MySqlServerDialect2Test {

	private final MySqlServerDialect2 dialect = new MySqlServerDialect2();

	@Test
	public void firstPageUsesTop() {
		// With offset 0 the limit goes in as TOP 10 right after select.
		assertEquals("select top 10 a from t order by a", dialect.getLimitString("select a from t order by a", 0, 10));
	}

	@Test
	public void laterPageNumbersTheRowsInTheQueryOrder() {
		// Offset 20 and last row 30 become BETWEEN 21 AND 30. The ORDER BY moves into OVER(...),
		// since the wrapped query may not keep it.
		assertEquals("SELECT * FROM (select a ,ROW_NUMBER() OVER(order by a) AS _page_row_num_hb from t where b = 1  ) temp  WHERE _page_row_num_hb BETWEEN 21 AND 30",
				dialect.getLimitString("select a from t where b = 1 order by a", 20, 30));
	}

	@Test
	public void laterPageOfAnUnorderedQueryKeepsItsOffset() throws Exception {
		// H2 in SQL Server mode runs the rewritten SQL in memory; the named database lives as long
		// as this connection.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:dialect;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE");
				Statement st = con.createStatement()) {
			// Five rows, 1 to 5, in insertion order.
			st.execute("create table t (a int); insert into t values (1), (2), (3), (4), (5)");
			List<Integer> rows = new ArrayList<Integer>();
			// rows 3 and 4: offset 2, last row 4
			for (ResultSet rs = st.executeQuery(dialect.getLimitString("select a from t", 2, 4)); rs.next();) {
				rows.add(rs.getInt("a"));
			}
			assertEquals(Arrays.asList(3, 4), rows);
		}
	}
}

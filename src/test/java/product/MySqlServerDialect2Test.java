package product;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MySqlServerDialect2Test {

	private final MySqlServerDialect2 dialect = new MySqlServerDialect2();

	@Test
	public void firstPageUsesTop() {
		assertEquals("select top 10 a from t order by a", dialect.getLimitString("select a from t order by a", 0, 10));
	}

	@Test
	public void laterPageNumbersTheRowsInTheQueryOrder() {
		assertEquals("SELECT * FROM (select a ,ROW_NUMBER() OVER(order by a) AS _page_row_num_hb from t where b = 1  ) temp  WHERE _page_row_num_hb BETWEEN 21 AND 30",
				dialect.getLimitString("select a from t where b = 1 order by a", 20, 30));
	}
}

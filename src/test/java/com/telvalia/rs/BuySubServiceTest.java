package com.telvalia.rs;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * BuySubService's Oracle SQL, on H2 in Oracle mode, through the program's Spring context.
 */
public class BuySubServiceTest {

	private static ClassPathXmlApplicationContext context;
	private static BuySubService service;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void start() {
		System.setProperty("jdbc.url", "jdbc:h2:mem:buysub;MODE=Oracle;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		service = context.getBean(BuySubService.class);
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		reading("1001", "2020-01-01", 100);
		reading("1001", "2020-01-31", 421);
		reading("1002", "2020-01-01", 0);
		reading("1002", "2020-01-11", 100);
		purchase("1001", "2020-01-01", 300);
		purchase("1001", "2020-01-31", 50);
		purchase("1002", "2020-01-01", 90);
		purchase("1002", "2020-01-11", 10);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	private static void reading(String user, String date, int base) {
		jdbc.update("insert into t_handplan (f_user_id, f_hand_date, f_tablebase) values (?, ?, ?)", user, Timestamp.valueOf(date + " 00:00:00"), base);
	}

	private static void purchase(String user, String date, int gas) {
		jdbc.update("insert into t_sellinggas (f_user_id, f_operate_date, f_pregas, f_state) values (?, ?, ?, '有效')", user, Timestamp.valueOf(date + " 00:00:00"), gas);
	}

	@Test
	public void fixedNumIsTheRatioToFourPlacesAndFollowsNewRows() {
		// readings 321 + 100 against purchases 300 + 90
		assertEquals(new BigDecimal("1.0795"), service.getFixedNum());
		reading("1001", "2020-03-01", 721);
		purchase("1001", "2020-03-01", 20);
		try {
			// readings 721 against purchases 300 + 50.10 + 90
			assertEquals(new BigDecimal("1.6383"), service.getFixedNum());
		} finally {
			jdbc.update("delete from t_handplan where f_hand_date = ?", Timestamp.valueOf("2020-03-01 00:00:00"));
			jdbc.update("delete from t_sellinggas where f_operate_date = ?", Timestamp.valueOf("2020-03-01 00:00:00"));
		}
	}

	@Test
	public void fixedNumSpreadsAPurchaseOverEveryReadingIntervalItCovers() {
		// 200 bought on Jan 1 lasts to Jan 21, 10 a day; read 10 a day to Jan 11, then 20 a day
		reading("1003", "2020-01-01", 0);
		reading("1003", "2020-01-11", 100);
		reading("1003", "2020-01-21", 300);
		purchase("1003", "2020-01-01", 200);
		purchase("1003", "2020-01-21", 50);
		try {
			// readings 321 + 100 + 300 against purchases 300 + 90 + 200
			assertEquals(new BigDecimal("1.2220"), service.getFixedNum());
		} finally {
			jdbc.update("delete from t_handplan where f_user_id = '1003'");
			jdbc.update("delete from t_sellinggas where f_user_id = '1003'");
		}
	}

	@Test
	public void fixedNumWithNoGasBoughtIsOne() {
		JdbcTemplate shared = jdbc;
		System.setProperty("jdbc.url", "jdbc:h2:mem:buysub-none;MODE=Oracle;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		try (ClassPathXmlApplicationContext none = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			jdbc = new JdbcTemplate(none.getBean(DataSource.class));
			reading("1001", "2020-01-01", 0);
			reading("1001", "2020-01-31", 30);
			purchase("1001", "2020-01-01", 0);
			purchase("1001", "2020-01-31", 0);
			assertEquals(new BigDecimal(1), none.getBean(BuySubService.class).getFixedNum());
		} finally {
			jdbc = shared;
		}
	}

	@Test
	public void allGasSpreadsPurchasesOverThePeriod() {
		// 300 over Jan, then 10 a day (300 over the 30 days since the first purchase) for the 30 days to Mar 1;
		// 90 over Jan 1-11, then 9 a day (90 over the 10 days since the first purchase) for the 50 days to Mar 1
		assertEquals(new BigDecimal("1140.00"), service.getAllGas(Timestamp.valueOf("2020-01-01 00:00:00"), Timestamp.valueOf("2020-03-01 00:00:00")));
		// from Feb 1, only the 29 days of each user's last stage: 10 and 9 a day
		assertEquals(new BigDecimal("551.00"), service.getAllGas(Timestamp.valueOf("2020-02-01 00:00:00"), Timestamp.valueOf("2020-03-01 00:00:00")));
	}
}

/*
 * Checks getFixedNum on a base of two users, 1001 and 1002, each with a reading and a purchase on
 * Jan 1, Jan 31 and Mar 1. Tests that add users delete them in a finally block, so every test sees
 * only that base. Each expected value is summed daily readings over summed daily purchases. It is
 * rounded to six decimals and compared with no tolerance.
 */
package com.telvalia.rs;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * NewBuySubService's SQL Server SQL, on H2 in SQL Server mode, through the program's Spring context.
 */
public class NewBuySubServiceTest {

	private static ClassPathXmlApplicationContext context;
	private static JdbcTemplate jdbc;
	private static final String READING = "insert into t_handplan (f_user_id, f_hand_date, f_tablebase) values (?, ?, ?)";
	private static final String PURCHASE = "insert into t_sellinggas (f_user_id, f_operate_date, f_pregas, f_state, f_type) values (?, ?, ?, '有效', '购气')";

	@BeforeClass
	public static void start() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database for the whole run, so rows written here
		// stay visible to later connections.
		System.setProperty("jdbc.url", "jdbc:h2:mem:newbuysub;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		String[] days = { "2020-01-01", "2020-01-31", "2020-03-01" };
		int[][] readings = { { 100, 400, 1000 }, { 0, 600, 900 } };
		int[][] purchases = { { 300, 600, 100 }, { 300, 300, 50 } };
		for (int user = 0; user < 2; user++) {
			for (int day = 0; day < 3; day++) {
				Timestamp date = Timestamp.valueOf(days[day] + " 00:00:00");
				jdbc.update(READING, "100" + (user + 1), date, readings[user][day]);
				jdbc.update(PURCHASE, "100" + (user + 1), date, purchases[user][day]);
			}
		}
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	private static void add(String sql, String user, String day, int amount) {
		jdbc.update(sql, user, Timestamp.valueOf(day + " 00:00:00"), amount);
	}

	/**
	 * Covers Jan 1 to Mar 1, the period of the first test, so its 1.203947 is the base that other
	 * tests compare with.
	 */
	private static double fixedNumJanToMar() {
		return context.getBean(NewBuySubService.class).getFixedNum(1, Timestamp.valueOf("2020-01-01 00:00:00"), Timestamp.valueOf("2020-03-01 00:00:00"));
	}

	private static void remove(String user) {
		jdbc.update("delete from t_handplan where f_user_id = ?", user);
		jdbc.update("delete from t_sellinggas where f_user_id = ?", user);
	}

	@Test
	public void fixedNumCountsEveryUsersIntervalsAndOnlyThePeriodAsked() {
		NewBuySubService service = context.getBean(NewBuySubService.class);
		// daily sums over Jan 1 - Mar 1: readings 910 + 920, purchases 910 + 610
		assertEquals(1.203947, service.getFixedNum(1, Timestamp.valueOf("2020-01-01 00:00:00"), Timestamp.valueOf("2020-03-01 00:00:00")), 0);
		// Jan 1 - Jan 31 alone: readings 310 + 620, purchases 310 + 310
		assertEquals(1.5, service.getFixedNum(1, Timestamp.valueOf("2020-01-01 00:00:00"), Timestamp.valueOf("2020-01-31 00:00:00")), 0);
	}

	@Test
	public void usersWithoutPurchaseIntervalsLeaveTheNextUsersPurchases() {
		// between 1001 and 1002: one user with readings alone, one with a single purchase
		add(READING, "10015", "2020-01-01", 0);
		add(READING, "10015", "2020-01-31", 300);
		add(READING, "10016", "2020-01-01", 0);
		add(READING, "10016", "2020-01-31", 300);
		add(PURCHASE, "10016", "2020-01-01", 300);
		try {
			// The unchanged 1.203947 shows that neither added user adds to either sum and that
			// 1002's purchases are still counted.
			assertEquals(1.203947, fixedNumJanToMar(), 0);
		} finally {
			remove("10015");
			remove("10016");
		}
	}

	@Test
	public void aUsersLateFirstReadingStillEndsItsSumsAtThePeriodEnd() {
		// readings from Jan 31, 10 a day; purchases 5 a day from Jan 31: Jan 31 - Mar 1 adds 310 and 155
		add(READING, "1003", "2020-01-31", 0);
		add(READING, "1003", "2020-03-31", 600);
		// This purchase falls before the user's first reading.
		add(PURCHASE, "1003", "2020-01-01", 300);
		add(PURCHASE, "1003", "2020-01-31", 300);
		add(PURCHASE, "1003", "2020-03-31", 300);
		try {
			// (1830 + 310) / (1520 + 155) = 2140 / 1675 = 1.2776119…, which rounds to 1.277612,
			// where cutting off would give 1.277611.
			assertEquals(1.277612, fixedNumJanToMar(), 0);
		} finally {
			remove("1003");
		}
	}
}

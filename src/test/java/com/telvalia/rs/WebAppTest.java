/*
 * Starts the web application in Jetty on a free local port, seeds six t_handplan rows, and drives
 * the /rs/ endpoints over HTTP. A log4j appender on the getHandData logger collects each message
 * into logicLog. The batch tests count those messages as runs, and the @Before method empties the
 * list. The list is guarded by its own lock, because messages arrive on server threads while the
 * tests read it.
 */
package com.telvalia.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvalia.rs.timerjob.GetHandData;
import com.telvalia.util.ResourceHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The web application as web.xml starts it, on H2 in SQL Server mode.
 */
public class WebAppTest {

	private static Server server;
	private static String base;
	private static WebApplicationContext spring;
	private static final List<String> logicLog = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("jdbc.url", "jdbc:h2:mem:web;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Loads classes from the parent loader first, so the webapp and the test share them; only
		// then do getBean with SqlService.class and the log4j loggers line up across the two.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		// The port is read back from the connector after start, since port 0 was asked for.
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rs/";
		spring = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
		JdbcTemplate jdbc = new JdbcTemplate(spring.getBean(DataSource.class));
		String insert = "insert into t_handplan (f_user_id, f_hand_date, f_tablebase, f_last_tablebase, f_meternumber) values (?, ?, ?, ?, ?)";
		// For M1, the expected amounts equal f_tablebase minus f_last_tablebase: May 1 gives 10
		// and 5, May 20 gives 20, and June 3 gives 7. The 2019 row and M2 fall outside the month
		// and year tests.
		jdbc.update(insert, "1", "2020-05-01 08:00:00", 110, 100, "M1");
		jdbc.update(insert, "1", "2020-05-01 18:00:00", 115, 110, "M1");
		jdbc.update(insert, "1", "2020-05-20 08:00:00", 135, 115, "M1");
		jdbc.update(insert, "1", "2020-06-03 08:00:00", 142, 135, "M1");
		jdbc.update(insert, "1", "2019-05-10 08:00:00", 50, 0, "M1");
		jdbc.update(insert, "2", "2020-05-01 08:00:00", 99, 0, "M2");
		Logger.getLogger("getHandData").addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				synchronized (logicLog) {
					logicLog.add(event.getRenderedMessage());
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void clearLog() {
		synchronized (logicLog) {
			logicLog.clear();
		}
	}

	private static HttpURLConnection call(String method, String path, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so the 302 and its Location header stay visible.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/plain");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return con;
	}

	private static String text(HttpURLConnection con) throws Exception {
		// Any other status fails here, before the body is read.
		assertEquals(200, con.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			for (int b; (b = in.read()) >= 0;) {
				out.write(b);
			}
		}
		return out.toString("UTF-8");
	}

	/**
	 * Batch runs can finish after the response, so this polls for up to ten seconds for the
	 * expected count. It then waits 200 ms more so that any extra runs would show.
	 */
	private static int logicRuns(int expected) throws InterruptedException {
		for (int i = 0; i < 100 && logicLog.size() < expected; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		synchronized (logicLog) {
			return logicLog.size();
		}
	}

	private static String md5(String text) throws Exception {
		// Hex of the MD5 through BigInteger, so leading zero digits are dropped.
		return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())).toString(16);
	}

	@Test
	public void homeRedirectsToHomeUrl() throws Exception {
		HttpURLConnection con = call("GET", "home", null);
		assertEquals(302, con.getResponseCode());
		assertTrue(con.getHeaderField("Location").endsWith("/index.html"));
	}

	@Test
	public void monthUseIsPerDayOfThatMeterAndMonth() throws Exception {
		JSONObject result = new JSONObject(text(call("POST", "usegas/month", "{\"meterNo\":\"M1\",\"month\":\"2020-05\"}")));
		assertEquals("0000", result.getString("echoCode"));
		// The 15 is the two May 1 amounts, 10 plus 5; similar compares element by element, so the
		// days must come in this order.
		assertTrue(new JSONArray("[{date:1,gas:15},{date:20,gas:20}]").similar(result.getJSONArray("usageDetail")));
	}

	@Test
	public void yearUseIsPerMonthOfThatMeterAndYear() throws Exception {
		JSONObject result = new JSONObject(text(call("POST", "usegas/year", "{\"meterNo\":\"M1\",\"year\":\"2020\"}")));
		assertEquals("0000", result.getString("echoCode"));
		// May is 15 plus 20 and June is 7, and the 2019 row is not counted.
		assertTrue(new JSONArray("[{date:5,gas:35},{date:6,gas:7}]").similar(result.getJSONArray("usageDetail")));
	}

	@Test
	public void withoutMeterNoMonthAndYearFail() throws Exception {
		assertEquals(500, call("POST", "usegas/month", "{\"month\":\"2020-05\"}").getResponseCode());
		assertEquals(500, call("POST", "usegas/year", "{\"year\":\"2020\"}").getResponseCode());
	}

	@Test
	public void batchRunByResultRunsTheLogicForEachItem() throws Exception {
		text(call("POST", "ReadMeterBusiness/batchRun/getHandData", "{\"params\":[{\"a\":1},{\"a\":2},{\"a\":3}]}"));
		assertEquals(3, logicRuns(3));
	}

	@Test
	public void batchRunByNameRunsTheLogicForEachRow() throws Exception {
		text(call("POST", "ReadMeterBusiness/batchRun/getHandData/getHandData", "{\"logicParams\":{},\"sqlParams\":{}}"));
		// Six matches the six seeded rows.
		assertEquals(6, logicRuns(6));
	}

	@Test
	public void batchRunByUnmappedNameRunsNothing() throws Exception {
		text(call("POST", "ReadMeterBusiness/batchRun/getHandData/noSuchSql", "{\"logicParams\":{},\"sqlParams\":{}}"));
		// logicRuns(0) skips the polling and only waits the extra 200 ms, so a stray run would
		// still be caught.
		assertEquals(0, logicRuns(0));
	}

	@Test
	public void batchRunLogsEachFailure() throws Exception {
		List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				synchronized (events) {
					events.add(event);
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger logger = Logger.getLogger(ReadMeterBatchBusinessService.class);
		logger.addAppender(appender);
		try {
			text(call("POST", "ReadMeterBusiness/batchRun/noSuchLogic", "{\"params\":[{\"a\":1},{\"a\":2}]}"));
			// Waits for up to six events, then counts only those that carry an exception: one per
			// failed item.
			for (int i = 0; i < 100 && events.size() < 6; i++) {
				Thread.sleep(100);
			}
			Thread.sleep(200);
		} finally {
			// Removed in finally so that later tests are not recorded here.
			logger.removeAppender(appender);
		}
		synchronized (events) {
			assertEquals(2, events.stream().filter(e -> e.getThrowableInformation() != null).count());
		}
	}

	@Test
	public void txExecutePagesWithRowNumber() throws Exception {
		// The data is JSON text rather than an object, and page 2 of size 2 is the SQL's third and
		// fourth rows.
		JSONArray page = new JSONArray(spring.getBean(SqlService.class).txExecute("getHandData", 2, 2, "{\"data\":\"{}\"}"));
		assertEquals(2, page.length());
		// The date column reaches the text through Timestamp.toString, hence the trailing .0.
		assertEquals("2020-05-01 18:00:00.0", page.getJSONObject(0).getString("f_hand_date"));
		assertEquals("2020-05-20 08:00:00.0", page.getJSONObject(1).getString("f_hand_date"));
	}

	@Test
	public void dir2ListsMobileFilesWithMd5() throws Exception {
		String logic = "logics/ProcessingDataByUseGas1.logic," + md5(ResourceHelper.getString("logics/ProcessingDataByUseGas1.logic"));
		String sql = "sqls/getUseGasByTime1.sql," + md5(ResourceHelper.getString("sqls/getUseGasByTime1.sql"));
		// noxml lists only the files, logic first, each as path,md5, joined by |.
		assertEquals(logic + "|" + sql, text(call("GET", "dir2/noxml", null)));
		String logicXml = "<cfg><logic alias='ProcessingDataByUseGas1' path='ProcessingDataByUseGas1.logic' /></cfg>";
		String[] all = text(call("GET", "dir2", null)).split("\\|");
		assertEquals(logic, all[0]);
		// The digest is of exactly the logic.xml text that the POST checks below also expect.
		assertEquals("/logic.xml," + md5(logicXml), all[1]);
		assertEquals(sql, all[2]);
		assertTrue(all[3].startsWith("/sql.xml,"));
		assertEquals(logicXml, text(call("POST", "dir2", "logic.xml")));
		// The leading slash is optional when asking for a file.
		assertEquals(logicXml, text(call("POST", "dir2", "/logic.xml")));
	}

	@Test
	public void dir2GetFileAnswersTheFileText() throws Exception {
		assertEquals(ResourceHelper.getString("sqls/getUseGasByTime1.sql"), text(call("POST", "dir2", "sqls/getUseGasByTime1.sql")));
		assertEquals(ResourceHelper.getString("logics/ProcessingDataByUseGas1.logic"),
				text(call("POST", "dir2", "logics/ProcessingDataByUseGas1.logic")));
	}

	@Test
	public void nightlyJobRunsGetHandData() throws Exception {
		spring.getBean(GetHandData.class).doJob();
		// No polling here, so doJob must log its single message before it returns; the trailing 6
		// matches the run count in batchRunByName.
		assertEquals(1, logicLog.size());
		assertTrue(logicLog.get(0).endsWith(" 6"));
	}
}

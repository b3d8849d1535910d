/*
 * Checks four static helpers of the class Test: comparing dates by day, adding a month, showing
 * two dates side by side, and Base64 decoding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

/**
 * The static helpers of Test.
 */
public class DateToolsTest {

	/**
	 * Written in full, since importing org.junit.Test would hide the class Test that these tests
	 * call.
	 */
	@org.junit.Test
	public void compareFormatDateComparesCalendarDays() throws Exception {
		assertFalse(Test.compareFormatDate("2020-01-17 14:12:42", "2020-03-01", "yyyy-MM-dd"));
		assertTrue(Test.compareFormatDate("2020-03-01 00:00:01", "2020-03-01", "yyyy-MM-dd"));
	}

	@org.junit.Test
	public void getDelayDateClampsToMonthEnd() throws Exception {
		// 2020 is a leap year, so one month after January 31 is February 29, with the time
		// unchanged.
		assertEquals("2020-02-29 10:00:00", Test.getDelayDate("2020-01-31 10:00:00", "month", "1"));
	}

	@org.junit.Test(expected = RuntimeException.class)
	public void getDelayDateRejectsUnknownType() throws Exception {
		Test.getDelayDate("2020-01-31 10:00:00", "WEEK", "1");
	}

	@org.junit.Test
	public void dateDispShowsBothDatesAndTheDifference() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The second argument prints first, and -1000 is the second argument minus the first, in
		// milliseconds.
		assertEquals("2020-01-01 00:00:00-2020-01-01 00:00:01 时间差:-1000",
				Test.dateDisp(f.parse("2020-01-01 00:00:01"), f.parse("2020-01-01 00:00:00")));
	}

	@org.junit.Test
	public void decodeDataDecodesBase64AndPassesNull() {
		assertEquals("抄表", Test.decodeData("5oqE6KGo"));
		assertNull(Test.decodeData(null));
	}
}

/*
 * Checks that parseTime reads a dotted yyyy.MM.dd date as that day's midnight and gives null, not
 * an exception, for a slash-separated one.
 */
package com.telvalia.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;

import org.junit.Test;

public class EntityUtilTest {

	@Test
	public void parsesDottedDateOrGivesNull() {
		assertEquals(Timestamp.valueOf("2020-05-17 00:00:00"), new EntityUtil().parseTime("2020.05.17"));
		assertNull(new EntityUtil().parseTime("17/05/2020"));
	}
}

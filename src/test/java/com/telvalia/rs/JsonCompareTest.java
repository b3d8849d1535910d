/*
 * Checks that JsonCompare.hasKey is true for a key the object holds and false for one it lacks.
 */
package com.telvalia.rs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class JsonCompareTest {

	@Test
	public void hasKeyTellsWhetherTheKeyIsThere() {
		JSONObject jo = new JSONObject("{\"meterNo\":\"M1\"}");
		assertTrue(JsonCompare.hasKey(jo, "meterNo"));
		assertFalse(JsonCompare.hasKey(jo, "month"));
	}
}

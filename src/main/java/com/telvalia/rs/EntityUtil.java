/*
 * Converts a dotted year.month.day string into a java.sql Timestamp at the start of that day in
 * the default time zone.
 */
package com.telvalia.rs;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EntityUtil {

	public Timestamp parseTime(String strTime) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
		System.out.println("这里被执行了");
		Timestamp dates = null;
		try {
			Date date = simpleDateFormat.parse(strTime);
			dates = new Timestamp(date.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Stays null when parsing fails, since the ParseException is only printed.
		return dates;

	}
	
}

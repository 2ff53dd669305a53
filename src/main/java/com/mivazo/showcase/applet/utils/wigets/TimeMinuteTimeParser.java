package com.mivazo.showcase.applet.utils.wigets;

import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.RegularTimePeriod;

/**
 * Handles a specific format/style of time period descriptor where by all
 * months and days and hours are described by a minute chunk and the exact
 * minute chunk to display is specified as a HHmm simple style date.
 */
public class TimeMinuteTimeParser implements TimeParser
{
	private Day day;

	/**
	 * This implementation requires an external party to specify
	 * a day to work off of.
	 */
	public TimeMinuteTimeParser(Day day)
	{
		this.day = day;
	}

	/**
	 * Parse the passed time representation and return a RegularTimePeriod representation
	 * of it.
	 */
	public RegularTimePeriod parse(String time)
	{
		// Expects at least four characters as HHmm; shorter input throws
		// StringIndexOutOfBoundsException and non-digits NumberFormatException.
		String hourString = time.substring(0, 2);
		int hourInt = Integer.parseInt(hourString);
		String minuteString = time.substring(2,4);
		int minuteInt = Integer.parseInt(minuteString);

		// Minutes of 60 or more carry into the hour: "0975" becomes 10:15 on the given day.
		while (minuteInt >= 60)
		{
			++hourInt;
			minuteInt -= 60;
		}

		Hour hour = new Hour(hourInt, day);
		return new Minute(minuteInt, hour);
	}
}

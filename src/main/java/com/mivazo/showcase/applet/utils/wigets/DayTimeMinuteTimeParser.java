package com.mivazo.showcase.applet.utils.wigets;

import com.mivazo.showcase.applet.utils.DateUtil;

import java.util.Date;

import org.jfree.data.time.Minute;
import org.jfree.data.time.RegularTimePeriod;

/**
 * Handles a specific format/style of time period descriptor where by all
 * months and days and hours are described by a minute chunk and the exact
 * minute chunk to display is specified as a date and time.
 */
public class DayTimeMinuteTimeParser implements TimeParser
{
	/**
	 * Parse the passed time representation and return a RegularTimePeriod representation
	 * of it.
	 */
	public RegularTimePeriod parse(String dateTime)
	{
		// Any exception from parsing the string or building the Minute is swallowed, so a bad or
		// unparsable input yields null instead of an exception.
		Minute minute = null;

		try
		{
			Date date = DateUtil.parseDateTime(dateTime);
			minute = new Minute(date);
		}
		catch (Exception e)
		{
			// We'll return null which will be handled by the caller.
			// there is really nothing else that we could do.
		}	

		return minute;
	}
}

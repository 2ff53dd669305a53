package com.mivazo.showcase.applet.utils.wigets;

import org.jfree.data.time.RegularTimePeriod;

/**
 * Tells how to parse the XY data specified by a time series into a time period.
 */
public interface TimeParser
{
	/**
	 * returns a RegularTimePeriod.
	 */
	public RegularTimePeriod parse(String s);
}

package com.mivazo.showcase.applet.utils.wigets;

import javax.swing.JToolTip;

import org.jfree.chart.entity.ChartEntity;

/**
 * Will help us configure a tool tip based on a chart entity. The handle to the document
 * will be provided on construction.
 */
public interface ToolTipHelper
{
	/**
	 * Help us figure out if the passed tool tip should be set to green.
	 */
	public void configureToolTip(JToolTip toolTip, ChartEntity entity);
}

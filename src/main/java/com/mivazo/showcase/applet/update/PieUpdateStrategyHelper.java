/*
 * Applies updates to a pie chart. The source document absorbs each update, and a fresh dataset
 * built from the whole source is set on the plot. Ignore state is delegated to the supplied
 * IgnoreUpdate. The helper counts as destroyed when its component is no longer displayable.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.JFreeChartUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.awt.Component;

import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;
import org.w3c.dom.Document;

public class PieUpdateStrategyHelper implements UpdateStrategyHelper
{
	private Component component;
	private Document source;
	private IgnoreUpdate ignoreUpdate;
	private PiePlot plot;

	public PieUpdateStrategyHelper(Component component, PiePlot plot, Document source, IgnoreUpdate ignoreUpdate)
	{
		this.component = component;
		this.plot = plot;
		this.source = source;
		this.ignoreUpdate = ignoreUpdate;
	}

	public boolean isDestroyed()
	{
		return !component.isDisplayable();
	}

	public void updateSource(Document d)
	{
		ShowcaseUtil.transferWholesaleUpdateData(source, d);
		synchronized (source) {
			DomUtil.transferEverything(d, source);
		}
		// The dataset is rebuilt from the whole source after every update rather than patched, and
		// setting it on the plot makes the chart show the new data.
		PieDataset dataset = JFreeChartUtil.createPieDataset(source);
		plot.setDataset(dataset);
	}

	public boolean isIgnoreUpdate()
	{
		return ignoreUpdate.isIgnoreUpdate();
	}

	public void addStatusChangedListener(SimpleEventListener statusChangeListener)
	{
		ignoreUpdate.addStatusChangedListener(statusChangeListener);
	}
}

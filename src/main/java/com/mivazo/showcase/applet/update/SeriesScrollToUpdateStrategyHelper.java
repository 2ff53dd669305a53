/*
 * Keeps a series source document in step with updates and drives a scroll bar from it. Whether the
 * source is in append mode is read once, in the constructor. In append mode each update merges
 * minimal data into the source; otherwise the source content is replaced wholesale.
 * postSourceUpdate recomputes the scroll values from the source and reapplies them to the scroll
 * bar.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollBarWrapper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableValueAndMaxHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesScrollableValueAndMaxHelperImpl;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.awt.Component;

import org.w3c.dom.Document;

public class SeriesScrollToUpdateStrategyHelper implements ExtendedUpdateStrategyHelper
{
	private Component component;
	private Document source;
	private ScrollBarWrapper scrollBarWrapper;
	private IgnoreUpdate ignoreUpdate;
	private ScrollableValueAndMaxHelper scrollableValueAndMaxHelper;
	private boolean isAppend;

	public SeriesScrollToUpdateStrategyHelper(Component component, Document source, ScrollBarWrapper scrollBarWrapper, IgnoreUpdate ignoreUpdate)
	{
		this.component = component;
		this.source = source;
		this.scrollBarWrapper = scrollBarWrapper;
		this.ignoreUpdate = ignoreUpdate;
		scrollableValueAndMaxHelper = new SeriesScrollableValueAndMaxHelperImpl(source);
		scrollableValueAndMaxHelper.updateValues();
		scrollableValueAndMaxHelper.applyTo(scrollBarWrapper);
		// Fixed for the helper's lifetime, so it also decides whether the strategy re-registers on
		// each update's observer node.
		isAppend = GraphUtil.isAppend(source);
	}

	public boolean isDestroyed()
	{
		return !component.isDisplayable();
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void preUpdateSource()
	{
		//nada
	}

	public void updateSource(Document d)
	{
		// Append mode merges only minimal data under the lock; otherwise the wholesale step runs
		// first, followed by the locked full transfer.
		if (isAppend()) {
			synchronized (source) {
				ShowcaseUtil.transferMinimalUpdateData(d, source);
			}
		} else {
			ShowcaseUtil.transferWholesaleUpdateData(source, d);

			synchronized (source) {
				DomUtil.transferEverything(d, source);
			}
		}
	}

	public void postSourceUpdate()
	{
		scrollableValueAndMaxHelper.updateValues();
		scrollableValueAndMaxHelper.applyTo(scrollBarWrapper);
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

/*
 * Keeps a pie-category source document in step with updates and drives a scroll bar from it. The
 * constructor sizes the scroll bar from the initial source. Each update replaces the source
 * content under its lock, and postSourceUpdate recomputes the values and reapplies them. Append
 * mode is always off and preUpdateSource does nothing, so the strategy never moves to a new
 * observer.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.showcasejpanel.widgets.PieCategoryScrollableValueAndMaxHelperImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollBarWrapper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableValueAndMaxHelper;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.awt.Component;

import org.w3c.dom.Document;

public class PieCategoryUpdateStrategyHelper implements ExtendedUpdateStrategyHelper
{
	private Component component;
	private Document source;
	private ScrollBarWrapper scrollBarWrapper;
	private IgnoreUpdate ignoreUpdate;
	private ScrollableValueAndMaxHelper scrollableValueAndMaxHelper;

	public PieCategoryUpdateStrategyHelper(Component component, Document source, ScrollBarWrapper scrollBarWrapper,
		IgnoreUpdate ignoreUpdate)
	{
		this.component = component;
		this.source = source;
		this.scrollBarWrapper = scrollBarWrapper;
		this.ignoreUpdate = ignoreUpdate;
		scrollableValueAndMaxHelper = new PieCategoryScrollableValueAndMaxHelperImpl(source);
		// Values must be computed before they are applied, or the scroll bar would start from
		// unset values.
		scrollableValueAndMaxHelper.updateValues();
		scrollableValueAndMaxHelper.applyTo(scrollBarWrapper);
	}

	public boolean isDestroyed()
	{
		// Counts as destroyed once the component is no longer displayable, for example after its
		// window is disposed.
		return !component.isDisplayable();
	}

	public void updateSource(Document d)
	{
		// Both transfers run under the source lock, so code synchronizing on the source never sees
		// a half-applied update.
		synchronized (source) {
			ShowcaseUtil.transferWholesaleUpdateData(source, d);
			DomUtil.transferEverything(d, source);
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

	public boolean isAppend()
	{
		return false;
	}

	public void preUpdateSource()
	{
	}

}

/*
 * Contract for strategies driven by a helper with append mode and pre/post update hooks.
 */
package com.mivazo.showcase.applet.update;

public interface ExtendedUpdateStrategy
{
	public void implementStrategy(ExtendedUpdateStrategyHelper updateStrategyHelper);
}

/*
 * Callback that receives the current collection of dynamic parameters on a change, and may throw
 * any exception.
 */
package com.mivazo.showcase.applet.globalmenu;

import com.mivazo.showcase.applet.utils.wigets.MinimalDynamicParameter;

import java.util.Collection;

public interface DynaParamListener {
	public void change(Collection<MinimalDynamicParameter> collection) throws Exception;
}

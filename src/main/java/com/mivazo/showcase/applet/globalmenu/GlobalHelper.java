/*
 * Extends the global menu provider with adding and removing listeners for dynamic-parameter
 * changes and for pause and resume events.
 */
package com.mivazo.showcase.applet.globalmenu;

public interface GlobalHelper extends GlobalMenuProvider {
	public void addDynaParamListener(DynaParamListener dynaParamListener);
	public void removeDynaParamListener(DynaParamListener dynaParamListener);
	public void addPauseResumeListener(PauseResumeListener pauseResumeListener);
	public void removePauseResumeListener(PauseResumeListener pauseResumeListener);
}

/*
 * Callback with one method for pause and one for resume.
 */
package com.mivazo.showcase.applet.globalmenu;

public interface PauseResumeListener {
	public void pause();
	public void resume();
}

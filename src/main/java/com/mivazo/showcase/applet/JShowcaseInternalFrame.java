/*
 * Hosts one ShowcaseJPanel at a time and keeps the frame's name in step with that panel. changeTo
 * swaps the child on the event thread, detaching the name listener from the old panel and
 * attaching it to the new one. When the child's name changes, the inner listener posts setName to
 * the event thread, and setName then notifies every listener registered here. serialize delegates
 * to the current child, and dispose hands focus back to the component given at construction.
 */
package com.mivazo.showcase.applet;

import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.wigets.NameChangedListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

public class JShowcaseInternalFrame extends JInternalFrame implements GraphChangeListener, ShowcaseSerializable {
	private static final long serialVersionUID = 1;

	private Set<NameChangedListener> nameChangeListeners;
	private ShowcaseJPanel child;
	private NameChangedListener nameChangedListener;
	private Component focusComponent;

	public JShowcaseInternalFrame(Component focusComponent) {
		this.focusComponent = focusComponent;
		// Synchronized because listeners may be added or removed from threads other than the one
		// calling setName.
		this.nameChangeListeners = Collections.synchronizedSet(new HashSet<NameChangedListener>());

		// Registered on the current child only; it defers the rename to the event thread so the
		// Swing name change and listener callbacks run there.
		nameChangedListener = new NameChangedListener() {
			public void nameChanged(final String to) {
				Runnable r = new Runnable() {
					public void run() {
						JShowcaseInternalFrame.this.setName(to);
					}
				};
				SwingUtilities.invokeLater(r);
			}
		};
	}

	/**
	 * Passes null instead of a Cursor that is the default cursor.
	 */
	public void setCursor(Cursor cursor) {
		// Swaps the shared default cursor for null, which under AWT makes this frame inherit its
		// parent's cursor.
		if (cursor == Cursor.getDefaultCursor()) {
			cursor = null;
		}
		super.setCursor(cursor);
	}

	public void addNameChangedListener(NameChangedListener ncl) {
		nameChangeListeners.add(ncl);
	}

	public void removeNameChangedListener(NameChangedListener ncl) {
		nameChangeListeners.remove(ncl);
	}

	public void setName(String name) {
		super.setName(name);
		// Iterates a snapshot array, so a listener may add or remove listeners during notification
		// without disturbing the loop.
		Object[] ncls = nameChangeListeners.toArray();
		for (int ii = 0; ii < ncls.length; ii++) {
			((NameChangedListener)ncls[ii]).nameChanged(name);
		}
	}

	/**
	 * Only implemented if the contained child is there.
	 */
	public String serialize() {
		String retMe = null;
		if (this.child != null) {
			retMe = this.child.serialize();
		}
		return retMe;
	}

	public void changeTo(ShowcaseJPanel newChild) {
		final ShowcaseJPanel finalChild = newChild;
		Runnable r = new Runnable() {
			public void run() {
				if (finalChild == null) {
					ExceptionUtil.exceptionOccured(new Exception("Attempt to add null ShowcaseJPanel."));
					// A null child is reported, and the frame is disposed only when it holds no
					// components.
					if (JShowcaseInternalFrame.this.getComponentCount() == 0) {
						JShowcaseInternalFrame.this.dispose();
					}
				} else {
					Container contentPane = JShowcaseInternalFrame.this.getContentPane();
					// Removes the old panel and its listener, so renaming the old panel no longer
					// renames this frame.
					if (JShowcaseInternalFrame.this.child != null) {
						contentPane.remove(JShowcaseInternalFrame.this.child);
						JShowcaseInternalFrame.this.child.removeNameChangedListener(JShowcaseInternalFrame.this.nameChangedListener);
					}
					JShowcaseInternalFrame.this.child = finalChild;
					contentPane.add(finalChild);
					String childName = finalChild.getName();
					// A null or blank child name leaves the frame's current name unchanged.
					if (childName != null && !childName.trim().isEmpty()) {
						JShowcaseInternalFrame.this.setName(childName);
					}
					finalChild.addNameChangedListener(JShowcaseInternalFrame.this.nameChangedListener);
					JShowcaseInternalFrame.this.revalidate();
				}
			}
		};
		SwingUtilities.invokeLater(r);
	}

	public void dispose() {
		super.dispose();
		Runnable r = new Runnable() {
			public void run() {
				// Posted after disposal so focus moves back once the frame has closed.
				JShowcaseInternalFrame.this.focusComponent.requestFocus();
			}
		};
		SwingUtilities.invokeLater(r);
	}
}

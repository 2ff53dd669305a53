package com.mivazo.showcase.applet;

import static org.junit.Assert.fail;

import com.mivazo.showcase.applet.desktoppane.JShowcaseDesktopPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import standin.AppletViewer;
import standin.EsalpsServer;

/**
 * Test helper: the program as a user starts it, the web-server stand-in serving a
 * copy of stubs/site/ (tests may change its files) and the applet viewer showing
 * ShowcaseApplet on a page of it.
 */
public class ShowcaseFixture {

	/**
	 * A fresh temporary copy of stubs/site for each fixture, so writes by one test never reach
	 * another.
	 */
	public final File site;
	public final EsalpsServer server;
	/** The page's folder on the server, a path of its own so that each fixture has an empty cookie jar. */
	public final String base;
	public final AppletViewer viewer;

	public ShowcaseFixture() throws Exception {
		this(true);
	}

	/**
	 * @param http false gives the viewer a file page (no JavaScript: file persistence)
	 * @param without names of stubs/site files the server does not have
	 */
	public ShowcaseFixture(boolean http, String... without) throws Exception {
		site = Files.createTempDirectory("site").toFile();
		for (File f : new File("stubs/site").listFiles()) {
			if (!Arrays.asList(without).contains(f.getName())) {
				Files.copy(f.toPath(), new File(site, f.getName()).toPath());
			}
		}
		server = EsalpsServer.start(site, 0);
		// The server URL followed by the temporary folder's name and a slash, so each fixture's
		// page has a path of its own.
		base = server.getUrl() + site.getName() + "/";
		// For a file page the URL is the local showcase.html in the copy, which the server does
		// not serve.
		viewer = new AppletViewer(http ? new URL(base + "showcase.html") : new File(site, "showcase.html").toURI().toURL());
		// Waiting for the Pie menu (up to 20 s) means a fixture returns only once its menu has
		// loaded.
		item("Pie");
	}

	public ShowcaseApplet applet() {
		return viewer.getApplet();
	}

	public void write(String name, String content) throws Exception {
		Files.write(new File(site, name).toPath(), content.getBytes("UTF-8"));
	}

	/** The menu item at the end of a path of menu texts, selecting each menu on the way (menus fill on selection). */
	public JMenuItem item(final String... path) throws Exception {
		// A one-element array so the callable can write the match; each step searches inside the
		// previous one.
		final Component[] found = { applet() };
		for (int i = 0; i < path.length; i++) {
			final Container parent = (Container) found[0];
			final String text = path[i];
			waitFor("menu item " + text, new Callable<Boolean>() {
				public Boolean call() {
					// A JMenu's items live in its popup menu, so the search looks there.
					found[0] = find(parent instanceof JMenu ? ((JMenu) parent).getPopupMenu() : parent, text);
					return found[0] != null;
				}
			});
			// Only menus before the last path element are deselected and selected again. Toggling
			// fires the selection anew even if the menu was already selected, so a menu that fills
			// on selection fills again.
			if (found[0] instanceof JMenu && i < path.length - 1) {
				final JMenu menu = (JMenu) found[0];
				onEdt(new Runnable() {
					public void run() {
						menu.setSelected(false);
						menu.setSelected(true);
					}
				});
			}
		}
		return (JMenuItem) found[0];
	}

	public void click(String... path) throws Exception {
		final JMenuItem item = item(path);
		onEdt(new Runnable() {
			public void run() {
				item.doClick(0);
			}
		});
	}

	private static JMenuItem find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText())) {
				return (JMenuItem) child;
			}
			// Other JMenus are not entered: a submenu's items are reached only by naming that
			// submenu in the path.
			if (child instanceof Container && !(child instanceof JMenu)) {
				JMenuItem item = find((Container) child, text);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	public JTabbedPane tabs() {
		return (JTabbedPane) findComponent(applet(), JTabbedPane.class);
	}

	public JShowcaseDesktopPane pane() {
		return (JShowcaseDesktopPane) tabs().getSelectedComponent();
	}

	public JInternalFrame[] frames() {
		return pane().getAllFrames();
	}

	/** Opens a menu item's chart and gives its new frame. */
	public JInternalFrame open(String... path) throws Exception {
		// The frames present before the click, so that newFrame can tell which one the click
		// added.
		List<JInternalFrame> before = Arrays.asList(frames());
		click(path);
		return newFrame(before, "a new frame");
	}

	/** Waits for and gives a frame of the current tab that is not one of those before. */
	public JInternalFrame newFrame(final List<JInternalFrame> before, String what) throws Exception {
		final JInternalFrame[] added = new JInternalFrame[1];
		waitFor(what, new Callable<Boolean>() {
			public Boolean call() {
				for (JInternalFrame frame : frames()) {
					if (!before.contains(frame)) {
						// With several new frames, the last in getAllFrames order is returned.
						added[0] = frame;
					}
				}
				return added[0] != null;
			}
		});
		return added[0];
	}

	public static Component findComponent(Component c, Class<?> type) {
		if (type.isInstance(c)) {
			return c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Component found = findComponent(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A showing window (dialog) whose components hold the given type, or null. */
	public static Window window(Class<?> holding) {
		for (Window w : Window.getWindows()) {
			// Windows named with the "Applet" prefix are skipped, so the window holding the applet
			// itself is never returned.
			if (w.isShowing() && findComponent(w, holding) != null && !(w.getName() != null && w.getName().startsWith("Applet"))) {
				return w;
			}
		}
		return null;
	}

	public static void onEdt(Runnable r) throws Exception {
		// invokeAndWait throws an Error when called on the event thread, so code already there
		// runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeAndWait(r);
		}
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 20 s, then fails. The condition runs on the calling thread,
		// not the event thread.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	public void close() throws Exception {
		// The viewer closes before the server stops.
		viewer.close();
		server.stop();
	}
}

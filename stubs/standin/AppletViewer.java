// Stand-in for the browser's part (the Java Plug-in running the applet on a page):
// a window holding a ShowcaseApplet with its AppletStub (document base = the page
// URL) and AppletContext (streams kept in memory, showDocument/showStatus print).
// Applet > Reload does stop() and destroy() of the applet, then init() and start()
// of a new ShowcaseApplet in the same context, as a browser does on reload.
// Closing the window stops and destroys the applet.
//
// Usage: standin.AppletViewer <page URL>
//        standin.AppletViewer --serve <folder> [<page>]
//   The second form also starts the web-server stand-in (EsalpsServer) on a free
//   loopback port for <folder> and shows the applet on http://127.0.0.1:PORT/<page>
//   (default page: showcase.html; the page file needn't exist).
package standin;

import com.mivazo.showcase.applet.ShowcaseApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;

@SuppressWarnings({"removal", "deprecation"})
public class AppletViewer {

	private final URL documentBase;
	private final URL codeBase;
	private final Context context = new Context();
	private final boolean exitOnClose;
	private JFrame frame;
	private volatile ShowcaseApplet applet;
	private Stub stub;

	/**
	 * Opens the window and runs a ShowcaseApplet on the page (init(), start()).
	 * Closing this window does not end the JVM.
	 */
	public AppletViewer(URL documentBase) throws Exception {
		this(documentBase, false);
	}

	private AppletViewer(URL documentBase, boolean exitOnClose) throws Exception {
		this.documentBase = documentBase;
		this.codeBase = new URL(documentBase, ".");
		this.exitOnClose = exitOnClose;
		onEventThread(new Runnable() {
			public void run() {
				makeFrame();
			}
		});
		startApplet();
	}

	/**
	 * @return the applet now running (a new one after each reload).
	 */
	public ShowcaseApplet getApplet() {
		return applet;
	}

	public AppletContext getAppletContext() {
		return context;
	}

	public JFrame getFrame() {
		return frame;
	}

	/**
	 * As a browser's reload: stop() and destroy() the applet, then init() and
	 * start() a new ShowcaseApplet in the same context.
	 */
	public synchronized void reload() throws Exception {
		stopApplet();
		startApplet();
	}

	/**
	 * stop() and destroy() the applet and close the window.
	 */
	public synchronized void close() throws Exception {
		stopApplet();
		onEventThread(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	private void makeFrame() {
		frame = new JFrame("Applet Viewer: " + documentBase);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JMenu menu = new JMenu("Applet");
		JMenuItem reloadItem = new JMenuItem("Reload");
		reloadItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// the browser calls the applet's life cycle off the event thread
				new Thread("applet-reload") {
					public void run() {
						try {
							reload();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}.start();
			}
		});
		menu.add(reloadItem);
		JMenuItem closeItem = new JMenuItem("Close");
		closeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});
		menu.add(closeItem);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
		frame.setSize(1000, 700);
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
	}

	private void closeWindow() {
		new Thread("applet-close") {
			public void run() {
				try {
					close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (exitOnClose) {
					System.exit(0);
				}
			}
		}.start();
	}

	private void startApplet() throws Exception {
		final ShowcaseApplet newApplet[] = new ShowcaseApplet[1];
		final Stub newStub[] = new Stub[1];
		onEventThread(new Runnable() {
			public void run() {
				newApplet[0] = new ShowcaseApplet();
				newStub[0] = new Stub();
				newApplet[0].setStub(newStub[0]);
				frame.getContentPane().add(newApplet[0], BorderLayout.CENTER);
				frame.validate();
			}
		});
		applet = newApplet[0];
		stub = newStub[0];
		applet.init();
		stub.active = true;
		applet.start();
	}

	private void stopApplet() throws Exception {
		final ShowcaseApplet oldApplet = applet;
		if (oldApplet == null) {
			return;
		}
		stub.active = false;
		oldApplet.stop();
		oldApplet.destroy();
		applet = null;
		stub = null;
		onEventThread(new Runnable() {
			public void run() {
				frame.getContentPane().remove(oldApplet);
				frame.validate();
				frame.repaint();
			}
		});
	}

	private static void onEventThread(Runnable r) throws Exception {
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			EventQueue.invokeAndWait(r);
		}
	}

	private class Stub implements AppletStub {
		volatile boolean active = false;

		public boolean isActive() {
			return active;
		}

		public URL getDocumentBase() {
			return documentBase;
		}

		public URL getCodeBase() {
			return codeBase;
		}

		// the page gives the applet no parameters
		public String getParameter(String name) {
			return null;
		}

		public AppletContext getAppletContext() {
			return context;
		}

		public void appletResize(int width, int height) {
			System.out.println("appletResize: " + width + "x" + height);
		}
	}

	private class Context implements AppletContext {
		private final Map<String, byte[]> streams = new HashMap<String, byte[]>();

		public AudioClip getAudioClip(URL url) {
			return Applet.newAudioClip(url);
		}

		public Image getImage(URL url) {
			return Toolkit.getDefaultToolkit().getImage(url);
		}

		// the page gives its applet no name
		public Applet getApplet(String name) {
			return null;
		}

		public Enumeration<Applet> getApplets() {
			Vector<Applet> applets = new Vector<Applet>();
			if (applet != null) {
				applets.add(applet);
			}
			return applets.elements();
		}

		public void showDocument(URL url) {
			showDocument(url, "_self");
		}

		public void showDocument(URL url, String target) {
			System.out.println("showDocument: " + url + " (target " + target + ")");
		}

		public void showStatus(String status) {
			System.out.println("status: " + status);
		}

		public void setStream(String key, InputStream stream) throws IOException {
			byte[] bytes = stream == null ? null : stream.readAllBytes();
			synchronized (streams) {
				if (bytes == null) {
					streams.remove(key);
				} else {
					streams.put(key, bytes);
				}
			}
		}

		public InputStream getStream(String key) {
			synchronized (streams) {
				byte[] bytes = streams.get(key);
				return bytes == null ? null : new ByteArrayInputStream(bytes);
			}
		}

		public Iterator<String> getStreamKeys() {
			synchronized (streams) {
				return new ArrayList<String>(streams.keySet()).iterator();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		URL page;
		if (args.length >= 2 && args.length <= 3 && args[0].equals("--serve")) {
			File folder = new File(args[1]);
			EsalpsServer server = EsalpsServer.start(folder, 0);
			System.out.println("Serving " + folder.getAbsolutePath() + " on " + server.getUrl());
			page = new URL(server.getUrl() + (args.length > 2 ? args[2] : "showcase.html"));
		} else if (args.length == 1 && !args[0].startsWith("--")) {
			try {
				page = new URL(args[0]);
			} catch (MalformedURLException e) {
				page = new File(args[0]).toURI().toURL();
			}
		} else {
			System.err.println("usage: standin.AppletViewer <page URL>");
			System.err.println("       standin.AppletViewer --serve <folder> [<page>]");
			System.exit(2);
			return;
		}
		System.out.println("Page: " + page);
		new AppletViewer(page, true);
	}
}

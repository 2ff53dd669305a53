/*
 * Shows a text graph: the document from the DocumentFactory is read, its name appears as a
 * centered label and its text element appears as HTML in a scrollable editor pane. The factory
 * wraps the inner panel in an ErrorShowcaseJPanelImpl, and the same wrapper is passed to the inner
 * panel so its update strategy can report into it. After construction, new documents arrive
 * through updateSource, which copies them into the existing source, and postSourceUpdate then
 * redisplays the text. A right-click menu offers global actions, help, a pause item when the
 * document has an observer element, and dynamic parameters.
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.impl.ErrorShowcaseJPanelImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.DefaultShowcaseJPanelSerializer;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.update.ExtendedAppendCheckingUpdateStrategyImpl;
import com.mivazo.showcase.applet.update.ExtendedUpdateStrategy;
import com.mivazo.showcase.applet.update.ExtendedUpdateStrategyHelper;
import com.mivazo.showcase.applet.update.IgnoreUpdate;
import com.mivazo.showcase.applet.update.IgnoreUpdateStrategy;
import com.mivazo.showcase.applet.update.ShowingIgnoreUpdate;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil;
import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Text implements ShowcaseJPanelFactory {

	@Override
	public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener,
			NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory) {
		ErrorShowcaseJPanelImpl errorShowcaseJPanelImpl = new ErrorShowcaseJPanelImpl(graphChangeListener);

		// The error wrapper is created first so the inner panel can hold it for its update
		// strategy; afterwards the wrapper receives the inner panel as its content.
		ShowcaseJPanel nestedPanel = new MyShowcaseJPanel(this, documentFactory, graphChangeListener, newGraphListener,
				globalHelper, errorShowcaseJPanelImpl);

		errorShowcaseJPanelImpl.setNestedComponent(nestedPanel);

		return errorShowcaseJPanelImpl;

	}

	class MyShowcaseJPanel extends ShowcaseJPanel implements ExtendedUpdateStrategyHelper {

		private static final long serialVersionUID = 1L;

		private Text text;

		private DocumentFactory documentFactory;
		private GraphChangeListener graphChangeListener;
		private NewGraphListener newGraphListener;
		private GlobalHelper globalHelper;
		private ErrorShowcaseJPanelInterface errorShowcaseJPanel;
		/**
		 * Holds the IgnoreUpdate conditions that feed the combined ignore decision;
		 * createPopupMenu may add a pause entry to it.
		 */
		private Set<IgnoreUpdate> ignoreUpdateListenerSet;

		private Document source;
		private JEditorPane ta;
		private JScrollPane jScrollPane;
		private JPanel topPanel;
		private IgnoreUpdate ignoreUpdate;

		// instantiate several variables from constructor
		public MyShowcaseJPanel(Text text, DocumentFactory documentFactory, GraphChangeListener graphChangeListener,
				NewGraphListener newGraphListener, GlobalHelper globalHelper,
				ErrorShowcaseJPanelInterface errorShowcaseJPanel) {
			this.text = text;

			this.documentFactory = documentFactory;

			this.graphChangeListener = graphChangeListener;
			this.newGraphListener = newGraphListener;
			this.globalHelper = globalHelper;

			this.errorShowcaseJPanel = errorShowcaseJPanel;

			// This set must exist before setPopupMenu runs, because building the menu may add the
			// pause entry to it.
			ignoreUpdateListenerSet = new HashSet<IgnoreUpdate>();
			// This second set stays empty.
			Set<IgnoreUpdate> ignoreUpdateNoListenerSet = new HashSet<IgnoreUpdate>();

			ignoreUpdateListenerSet.add(new ShowingIgnoreUpdate(this));

			// Order matters: source must be loaded before the components and menu read it, and
			// topPanel must exist before the mouse listener is attached to it and before it is
			// added.
			initSource();
			setLayoutAndComponents();
			setPopupMenu();

			add(topPanel, BorderLayout.CENTER);

			// Built after the menu so that the listener set passed in already holds any pause
			// entry.
			ignoreUpdate = new IgnoreUpdateStrategy(ignoreUpdateListenerSet, ignoreUpdateNoListenerSet);

			// Installed last, once source and the ignore strategy are ready.
			setUpdateListener();
		}

		private void initSource() {
			source = null;
			try {
				source = documentFactory.getDocument();
			}
			catch (Exception e) {
				ExceptionUtil.logException(e);
			}

			// A missing document is replaced by an error document named Error; that replacement
			// can itself be null if its parse fails.
			if (source == null) {
				source = getErrorDocument("Document not available");
			}
		}

		private void setLayoutAndComponents() {
			setLayout(new java.awt.BorderLayout());
			String name = GraphUtil.getGraphName(source);
			String textString = getText();
			setName(name);

			ta = GraphUtil.createHtmlEditorPane();
			ta.setText(textString);

			jScrollPane = new JScrollPane(ta);
			topPanel = new JPanel();
			BoxLayout bl = new BoxLayout(topPanel, BoxLayout.Y_AXIS);
			topPanel.setLayout(bl);
			JLabel nameLabel = new JLabel(name);
			nameLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			topPanel.add(nameLabel);
			topPanel.add(jScrollPane);
		}

		private void setPopupMenu() {
			final JPopupMenu popup = createPopupMenu();
			MouseAdapter ma = new MouseAdapter() {
				// show the menu on both mouse pressed and mouse released,
				// whichever one is the popup trigger on this platform
				public void mousePressed(MouseEvent e) {
					maybeShowPopup(e);
				}

				public void mouseReleased(MouseEvent e) {
					maybeShowPopup(e);
				}

				private void maybeShowPopup(MouseEvent e) {
					if (e.isPopupTrigger()) {
						popup.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			};
			// the mouse listeners are added to everything, so that no matter
			// which component the user clicks on the popup menu will be
			// displayed.
			addMouseListener(ma);
			topPanel.addMouseListener(ma);
			jScrollPane.addMouseListener(ma);
			ta.addMouseListener(ma);
		}

		/**
		 * Assembles and parses an error document containing the given text. If it cannot be parsed, an exception
		 * carrying the text is reported and null is returned.
		 * 
		 * @param errorDisplayed
		 *            The text to be showed.
		 * @return The parsed XML Document, or null.
		 */
		private Document getErrorDocument(String errorDisplayed) {
			String errorString = new StringBuffer().append("<graphData><name>Error</name><text>").append(errorDisplayed)
					.append("</text></graphData>").toString();
			Document retMe = null;
			try {
				retMe = DomUtil.getDocumentFromString(errorString);

			}
			catch (Exception e) {
				// If parsing fails, the message is reported as an exception and null is returned.
				ExceptionUtil.exceptionOccured(new Exception(errorDisplayed));
			}

			return retMe;
		}

		private String getText() {
			String text = null;

			try {
				text = DomUtil.getText(DomUtil.getDescendantNodeForName("text", source));

			}
			catch (Exception e) {
				ExceptionUtil.logException(e);
			}
			// The raw text is decoded before display, even when the lookup above failed and text
			// is still null.
			text = DomUtil.decodeXmlSafeString(text);
			return text;
		}

		// installs the update strategy
		protected void setUpdateListener() {
			// The strategy receives the source and the error panel, then takes this panel as its
			// helper.
			ExtendedUpdateStrategy sus = new ExtendedAppendCheckingUpdateStrategyImpl(source, errorShowcaseJPanel);
			sus.implementStrategy(this);
		}

		public boolean isDestroyed() {
			// A panel that is no longer displayable, for example after removal from its window,
			// counts as destroyed.
			return !isDisplayable();
		}

		public boolean isAppend() {
			return false;
		}

		public void preUpdateSource() {
		}

		public void updateSource(Document d) {
			// Locks on the source document itself; its content is replaced in place, so the same
			// object, and therefore the same lock, stays in use throughout the panel.
			synchronized (source) {
				DomUtil.transferEverything(d, source);
			}
		}

		public void postSourceUpdate() {
			// Rereads the text element from the updated source into the editor pane.
			ta.setText(getText());
		}

		public boolean isIgnoreUpdate() {
			return ignoreUpdate.isIgnoreUpdate();
		}

		public void addStatusChangedListener(SimpleEventListener sel) {
			ignoreUpdate.addStatusChangedListener(sel);
		}

		// builds the right-click menu
		private JPopupMenu createPopupMenu() {
			JPopupMenu pm = new JPopupMenu();

			// The global menu always comes first; help follows only when the document provides a
			// help item.
			pm.add(RightClickPopupMenuUtil.createGlobalJMenu(globalHelper));

			JMenuItem helpMenuItem = RightClickPopupMenuUtil.getHelpJMenuItem(source);
			if (helpMenuItem != null) {
				pm.add(helpMenuItem);
			}

			Node observerNode = null;

			try {
				observerNode = DomUtil.getDescendantNodeForName("observer", source);
			}
			catch (Exception e) {
				ExceptionUtil.logException(e);
			}

			// A pause/resume item is added only for documents with an observer element, and its
			// IgnoreUpdate joins the listener set so it takes part in the ignore decision.
			if (observerNode != null) {
				JMenuItem pauseJMenuItem = new JMenuItem();
				IgnoreUpdate pauseResumeIgnoreUpdate = RightClickPopupMenuUtil
						.configurePauseJMenuItemAndReturnAssociatedIgnoreUpdate(pauseJMenuItem, globalHelper);
				ignoreUpdateListenerSet.add(pauseResumeIgnoreUpdate);

				pm.add(pauseJMenuItem);
			}

			RightClickPopupMenuUtil.addDynaParamsToJMenu(source, pm, text, graphChangeListener, newGraphListener,
					globalHelper);

			return pm;
		}

		public String serialize() {
			// A new serializer is built on each call from the outer factory and the document
			// factory.
			DefaultShowcaseJPanelSerializer dsjps = new DefaultShowcaseJPanelSerializer(text, documentFactory);
			return dsjps.serialize();
		}
	}
}

/*
 * Builds a panel that shows a fixed message in place of a graph and wires it for recovery. The
 * source document is read from the document factory. A document-factory panel factory wrapping the
 * target factory is registered with the error panel as its graph-change recovery. An
 * error-recovery update strategy built on the same document and panel is then applied. The message
 * pane is nested inside the error panel, which is returned.
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.ShowcaseSerializable;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.impl.ErrorShowcaseJPanelImpl;
import com.mivazo.showcase.applet.showcasejpanel.impl.ShowcaseJPanelImpl;
import com.mivazo.showcase.applet.showcasejpanelfactory.DocumentFactoryShowcaseJPanelFactory;
import com.mivazo.showcase.applet.showcasejpanelfactory.DocumentFactoryShowcaseJPanelFactoryImpl;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.update.ErrorRecoveryUpdateStrategy;
import com.mivazo.showcase.applet.update.ErrorRecoveryUpdateStrategyHelper;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;

import javax.swing.JEditorPane;

import org.w3c.dom.Document;

public class GraphChangeErrorShowcaseJPanelFactory implements ShowcaseJPanelFactory {
	private static final String DEFAULT_ERROR_TEXT = "No Data.";
	private ShowcaseJPanelFactory changeToFactory;
	private String errorText;
	
	public GraphChangeErrorShowcaseJPanelFactory(ShowcaseJPanelFactory changeToFactory) {
		this(DEFAULT_ERROR_TEXT, changeToFactory);
	}
	public GraphChangeErrorShowcaseJPanelFactory(String errorText, ShowcaseJPanelFactory changeToFactory) {
		// A null, empty or whitespace-only message such as "   " falls back to the default text.
		if (errorText == null || errorText.trim().equals("")) {
			this.errorText = DEFAULT_ERROR_TEXT;
		} else {
			this.errorText = errorText;
		}
		this.changeToFactory = changeToFactory;
	}
	
	public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory) {
		ShowcaseJPanel panel = null;
		try {
			Document source = documentFactory.getDocument();
			DocumentFactoryShowcaseJPanelFactory dfsjpf = new DocumentFactoryShowcaseJPanelFactoryImpl(changeToFactory, graphChangeListener, newGraphListener, globalHelper);
			ErrorShowcaseJPanelImpl errorShowcaseJPanelImpl = new ErrorShowcaseJPanelImpl(graphChangeListener);
			JEditorPane ta = GraphUtil.createHtmlEditorPane();
			ta.setText(errorText);
			// The nested message panel serializes to an empty string, so it adds nothing to saved
			// state.
			ShowcaseSerializable ss = new ShowcaseSerializable() {
				public String serialize() {
					return "";
				}
			};
			ShowcaseJPanel nestedPanel = new ShowcaseJPanelImpl(ta, ss);
			errorShowcaseJPanelImpl.setNestedComponent(nestedPanel);
			errorShowcaseJPanelImpl.setGraphChangeRecovery(source, dfsjpf);
			// The helper and the strategy both wrap the same panel, and the strategy is applied
			// only after that panel already has its nested component and recovery target.
			ErrorRecoveryUpdateStrategyHelper erush = new ErrorRecoveryUpdateStrategyHelper(errorShowcaseJPanelImpl);
			ErrorRecoveryUpdateStrategy erus = new ErrorRecoveryUpdateStrategy(source, errorShowcaseJPanelImpl, newGraphListener);
			erus.implementStrategy(erush);
			errorShowcaseJPanelImpl.setName("Error");
			panel = errorShowcaseJPanelImpl;
		} catch (Exception e) {
			ExceptionUtil.exceptionOccured(e);
		}
		return panel;
	}
}

/*
 * Watches an observer node and waits for the first update that is neither null nor an error
 * document. When one arrives, it hands the panel a document factory built from that update so the
 * panel can recover, and then unregisters. implementStrategy registers the listener with the
 * observer managed for the node and adds a resume listener tied to the helper. Null and error
 * updates leave the listener in place. When the helper both ignores updates and reports destroyed,
 * the listener removes itself.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.documentfactory.ExplicitDocumentFactory;
import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ErrorRecoveryUpdateStrategy implements UpdateStrategy
{
	private Node updateObserverNode;
	private ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface;

	/**
	 * The listener argument is not used here; only the node named observer found in the source
	 * document is kept.
	 */
	public ErrorRecoveryUpdateStrategy(Document source, ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface, NewGraphListener newGraphListener)
		throws Exception
	{
		this(DomUtil.getDescendantNodeForName("observer", source), errorShowcaseJPanelInterface);
	}

	public ErrorRecoveryUpdateStrategy(Node updateObserverNode, ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface)
	{
		this.updateObserverNode = updateObserverNode;
		this.errorShowcaseJPanelInterface = errorShowcaseJPanelInterface;
	}

	class UpdateListenerImpl implements UpdateListener
	{
		private UpdateStrategyHelper updateStrategyHelper;

		public UpdateListenerImpl(UpdateStrategyHelper updateStrategyHelper)
		{
			this.updateStrategyHelper = updateStrategyHelper;
		}

		public void update(UpdateEvent ue)
		{
			if (!updateStrategyHelper.isIgnoreUpdate()) {
				Document d = ue.getUpdate();
				if (d != null && !GraphUtil.isErrorDocument(d)) {
					// Pairs the parsed update with whatever the event's own factory serializes to,
					// giving recovery both forms.
					DocumentFactory df = new ExplicitDocumentFactory(d, ue.getDocumentFactory().serialize());
					errorShowcaseJPanelInterface.recover(df);
					// Removing itself after a successful recovery means this listener recovers the
					// panel at most once.
					ue.getUpdateObserver().remove(this);
				}
			} else if (updateStrategyHelper.isDestroyed()) {
				ue.getUpdateObserver().remove(this);
			}
		}
	}

	public void implementStrategy(UpdateStrategyHelper setUpdateStrategyHelper)
	{
		if (updateObserverNode != null) {
			UpdateListener ul = new UpdateListenerImpl(setUpdateStrategyHelper);
			UpdateObserver uo = UpdateObserverManager.manageUpdateObserver(updateObserverNode, ul);
			GraphUtil.addResumeUpdateListener(uo, ul, setUpdateStrategyHelper);
		}
	}
}

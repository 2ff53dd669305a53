/*
 * Applies each non-error update to the helper's source and sends error documents to the panel
 * instead. Before changing the source, it recovers the panel if the panel is in an error state.
 * The helper's hooks run in the order preUpdateSource, updateSource, postSourceUpdate. In append
 * mode the listener moves its registration after each update to the observer node named in the new
 * document, so it follows the observer each update advertises. Ignored updates are dropped, and
 * the listener unregisters once the helper reports destroyed.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ExtendedAppendCheckingUpdateStrategyImpl implements ExtendedUpdateStrategy
{
	private Node updateObserverNode;
	private ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface;

	public ExtendedAppendCheckingUpdateStrategyImpl(Document source, ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface)
	{
		this(DomUtil.getDescendantNodeForName("observer", source), errorShowcaseJPanelInterface);
	}

	public ExtendedAppendCheckingUpdateStrategyImpl(Node updateObserverNode, ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface)
	{
		this.updateObserverNode = updateObserverNode;
		this.errorShowcaseJPanelInterface = errorShowcaseJPanelInterface;
	}

	class DefaultSetUpdateStrategyImplUpdateListener implements UpdateListener
	{
		private ExtendedUpdateStrategyHelper setUpdateStrategyHelper;

		public DefaultSetUpdateStrategyImplUpdateListener(ExtendedUpdateStrategyHelper setUpdateStrategyHelper)
		{
			this.setUpdateStrategyHelper = setUpdateStrategyHelper;
		}

		public void update(UpdateEvent ue)
		{
			if (!setUpdateStrategyHelper.isIgnoreUpdate()) {
				Document d = ue.getUpdate();
				boolean isErrorDoc = GraphUtil.isErrorDocument(d);
				if (d != null && !isErrorDoc) {

					// Recovery uses the event's own factory and runs before the source changes, so
					// the panel has left its error state when the new data is applied.
					if (errorShowcaseJPanelInterface.isInErrorState())
						errorShowcaseJPanelInterface.recover(ue.getDocumentFactory());

					setUpdateStrategyHelper.preUpdateSource();
					setUpdateStrategyHelper.updateSource(d);

					if (setUpdateStrategyHelper.isAppend()) {
						// Locking on the listener makes swapping the node and moving the
						// registration one step if updates arrive on several threads.
						synchronized (this) {
							updateObserverNode = DomUtil.getDescendantNodeForName("observer", d);
							ue.getUpdateObserver().remove(this);
							UpdateObserver uo = UpdateObserverManager.manageUpdateObserver(updateObserverNode, this);
							GraphUtil.addResumeUpdateListener(uo, this, setUpdateStrategyHelper);
						}
					}
					setUpdateStrategyHelper.postSourceUpdate();
				} else if (d != null && isErrorDoc) {
					errorShowcaseJPanelInterface.setErrorDocument(d);
				}
			} else if (setUpdateStrategyHelper.isDestroyed()) {
				ue.getUpdateObserver().remove(this);
			}
		}
	}

	public void implementStrategy(ExtendedUpdateStrategyHelper setUpdateStrategyHelper)
	{
		// Without an observer node in the source, nothing is registered and no updates are ever
		// applied.
		if (updateObserverNode != null) {
			UpdateListener ul = new DefaultSetUpdateStrategyImplUpdateListener(setUpdateStrategyHelper);
			UpdateObserver uo = UpdateObserverManager.manageUpdateObserver(updateObserverNode, ul);
			GraphUtil.addResumeUpdateListener(uo, ul, setUpdateStrategyHelper);
		}
	}
}

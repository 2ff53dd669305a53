/*
 * Links an update helper to a shared update observer, which is chosen by key. implementStrategy
 * wraps the helper in a listener and registers it through
 * UpdateObserverManager.manageUpdateObserver using the stored observer node. It then passes the
 * observer, listener and helper to GraphUtil.addResumeUpdateListener. Each event the listener
 * receives goes to the helper when the document is normal, or to the error panel when it is an
 * error document. While updates are ignored, the listener only checks whether the helper is
 * destroyed, and if so it unregisters itself.
 */
package com.mivazo.showcase.applet.update;

import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UpdateStrategyImpl implements UpdateStrategy {
    private Node updateObserverNode;
        
    private ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface;
    

    public UpdateStrategyImpl(Document source, ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface, NewGraphListener newGraphListener) {
        // Finds the observer element in the source document; its key and parameters select or
        // create the shared update observer.
        this(DomUtil.getDescendantNodeForName("observer", source), errorShowcaseJPanelInterface);
    }
    
    
    public UpdateStrategyImpl(Node updateObserverNode, ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface) {
        this.updateObserverNode = updateObserverNode;
        this.errorShowcaseJPanelInterface = errorShowcaseJPanelInterface;
    }
    
    class UpdateListenerImpl implements UpdateListener {
        private UpdateStrategyHelper updateStrategyHelper;
        
        public UpdateListenerImpl(UpdateStrategyHelper setUpdateStrategyHelper) {
            updateStrategyHelper = setUpdateStrategyHelper;
        }
        
        
        /**
         * For events built by UpdateObserverManager, each getUpdate call returns a fresh deep
         * copy, so the helper may change this document without affecting other listeners.
         */
        public void update(UpdateEvent ue) {
            if (!updateStrategyHelper.isIgnoreUpdate()) {
                Document d = ue.getUpdate();
            
                boolean isErrorDoc = GraphUtil.isErrorDocument(d);
                // if the update is null ignore
                // if the update is an error doc, show it as an error
                if (d != null && !isErrorDoc) {
                
                    // An error panel is first recovered from the event's document factory, and
                    // only then is the new data applied.
                    if (errorShowcaseJPanelInterface.isInErrorState()) {
                        errorShowcaseJPanelInterface.recover(ue.getDocumentFactory());
                       
                    }
                    updateStrategyHelper.updateSource(d);
                
                }
                else if (d != null && isErrorDoc) {
                    errorShowcaseJPanelInterface.setErrorDocument(d);
                }
                
               
            }
            else {
                // Unregistering leaves the observer with fewer listeners; once it has none, its
                // looping thread removes it from the manager and ends.
                if (updateStrategyHelper.isDestroyed()) {
                    //remove this update listener from the update observer
                    ue.getUpdateObserver().remove(this);
                }
            }
        }
    }
    
    public void implementStrategy(UpdateStrategyHelper setUpdateStrategyHelper) {
        // Without an observer node no listener is created, and the helper never receives updates.
        if (updateObserverNode != null) {
           UpdateListener ul = new UpdateListenerImpl(setUpdateStrategyHelper);
           
           
            //  Get the update observer and link it up with the listener
            UpdateObserver uo =
                UpdateObserverManager.manageUpdateObserver(updateObserverNode, ul);
            
            // Runs after registration, so GraphUtil gets an observer that already holds this
            // listener.
            GraphUtil.addResumeUpdateListener(uo, ul, setUpdateStrategyHelper);
           
       }
           
    }
   
}

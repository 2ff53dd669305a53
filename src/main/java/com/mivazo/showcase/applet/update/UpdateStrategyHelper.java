package com.mivazo.showcase.applet.update;

import org.w3c.dom.Document;

/**
 * Interface for an object that update strategies handle.
 * To be able to update the implementation datatype 
 */
public interface UpdateStrategyHelper extends IgnoreUpdate {
    /**
     * @return true if this update ui is destroyed.
     */
    public boolean isDestroyed();
    
    
    /**
     * Called when a new update is encountered.
     * 
     * @param doc the updated document
     */
    public void updateSource(Document doc);
}

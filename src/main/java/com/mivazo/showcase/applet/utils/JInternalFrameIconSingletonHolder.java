/*
 * Lazily builds an ImageIcon from icon.gif under Constants.BASE_URL and caches it in a static
 * field. On failure it logs and returns null, and the next call tries again because the field
 * stays null.
 */
package com.mivazo.showcase.applet.utils;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JInternalFrameIconSingletonHolder {

    
    public static Icon getInternalJFrameIcon() {
        
        if (internalJFrameIcon == null) {
            try {
                URL imageUrl = new URL(new StringBuffer().append(Constants.BASE_URL).append("icon.gif").toString());
                internalJFrameIcon = new ImageIcon(imageUrl);
                
            } catch (Exception e) {
                ExceptionUtil.logException(e);
            }
        }

        return internalJFrameIcon;

    }
    
    
    private static Icon internalJFrameIcon;
    
    
    

}

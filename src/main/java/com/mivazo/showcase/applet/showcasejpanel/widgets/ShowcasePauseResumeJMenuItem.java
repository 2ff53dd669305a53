/*
 * Menu item that toggles whether updates are ignored and labels itself "Pause" or "Resume" to
 * match. Clicking flips the IgnoreUpdateImpl state on a background thread, and the label change is
 * then handed to the Swing event thread. Listeners added through addStatusChangedListener are
 * registered on the same IgnoreUpdateImpl.
 */
package com.mivazo.showcase.applet.showcasejpanel.widgets;

import com.mivazo.showcase.applet.update.IgnoreUpdate;
import com.mivazo.showcase.applet.update.IgnoreUpdateImpl;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class ShowcasePauseResumeJMenuItem extends JMenuItem
    implements IgnoreUpdate {

    private static final long serialVersionUID = 1L;
    /**
     * Holds the pause state that the menu label mirrors.
     */
    private IgnoreUpdateImpl ignoreUpdate = new IgnoreUpdateImpl();
    
    public ShowcasePauseResumeJMenuItem() {
        addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // The toggle runs on a minimum-priority thread from ShowcaseUtil, not on the
                    // event thread that delivered the click.
                    Runnable r = new Runnable() {
                        public void run() {
                            ignoreUpdate.toggle();
                            handleIgnoreUpdate();
                        }
                    };
                    ShowcaseUtil.startNewMinPriorityThread(r);
                }
            }
        );
        // Sets the first label from the initial state.
        handleIgnoreUpdate();
    }

    public boolean isIgnoreUpdate() {
        return ignoreUpdate.isIgnoreUpdate();
    }

    public void addStatusChangedListener(SimpleEventListener sel) {
        ignoreUpdate.addStatusChangedListener(sel);
    }
    
    /**
     * Shows "Resume" while updates are ignored and "Pause" otherwise.
     */
    private void handleIgnoreUpdate() {
        String text = "Pause";
        if(ignoreUpdate.isIgnoreUpdate()) {
            text = "Resume";
        }
        final String fText = text;
        Runnable r = new Runnable() {
            public void run() {
                setText(fText);
            }
        };
        // setText is queued onto the Swing event thread because this method is also called from
        // the background toggle thread.
        SwingUtilities.invokeLater(r);
    }
}

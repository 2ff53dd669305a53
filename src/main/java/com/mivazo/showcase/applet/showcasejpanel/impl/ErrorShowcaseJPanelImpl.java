package com.mivazo.showcase.applet.showcasejpanel.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanelfactory.DocumentFactoryShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.NameChangedListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.w3c.dom.Document;

/**
 * Decorates a nested panel with a blinking error display. The order is
 * setNestedComponent, zero to many setErrorTexts or setErrorDocuments, optionally
 * a setGraphChangeRecovery with the factory to change to, and then a recover,
 * which clears the error and changes to that factory if one was set.
 */
public class ErrorShowcaseJPanelImpl extends ShowcaseJPanel implements ErrorShowcaseJPanelInterface {

    /**
     * Default serial ID
     */
    private static final long serialVersionUID = 1;

    /**
     * Default text for the error thing
     */
    private static final String DEFAULT_TEXT = "Unknown error please call technical support.";

    /**
     * The listener told when the graph changes to the recovered panel
     */
    private GraphChangeListener graphChangeListener;

    /**
     * The panel that this decorates
     */
    private ShowcaseJPanel nestedPanel;

    /**
     * The last specified error
     */
    private String text;

    /**
     * The current error panel being displayed
     */
    private JPanel errorPanel;

    /**
     * What the border was before setting the error
     */
    private Border border;

    /**
     * The current error state
     */
    volatile boolean inErrorState;

    /**
     * The factory to change to on recovery, if any
     */
    private DocumentFactoryShowcaseJPanelFactory changeToFactory;

    /**
     * This just blinks
     */
    private BlinkManager blinkManager;

    /**
     * Handles blinking
     */
    private class BlinkManager {

        /**
         * The current blink state of this thing
         */
        private volatile boolean localInErrorState;

        /**
         * The thread responsible for blinking
         */
        private Thread blinkThread;

        /**
         * The runnable that'll display the red and yellow error status
         */
        private Runnable blinkRunnable = new Runnable() {

            // Starts false, so the first border shown is yellow. The colours then alternate every
            // two seconds. The runnable is reused, so the phase carries over across restarts.
            boolean red;

            public void run() {
                while (localInErrorState) {
                    Runnable r;
                    if (red) {
                        red = false;
                        r = new Runnable() {

                            public void run() {
                                setBorder(BorderFactory.createLineBorder(Color.red, 5));
                            }
                        };
                    }
                    else {
                        red = true;
                        r = new Runnable() {

                            public void run() {
                                setBorder(BorderFactory.createLineBorder(Color.yellow, 5));
                            }
                        };
                    }
                    SwingUtilities.invokeLater(r);
                    try {
                        // setBlink interrupts this sleep so the loop rechecks localInErrorState
                        // promptly.
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException ie) {
                        // No Op
                    }
                }
            }
        };

        /**
         * Sets the blink, if it is on then start blinking if it's off then stop blinking
         */
        public synchronized void setBlink(boolean toOn) {
            // Stop any blinking, then start again if turning on
            localInErrorState = false;

            // Waits until the old thread is dead, so two threads never run blinkRunnable and share
            // red at once.
            if (blinkThread != null) {
                while (blinkThread.isAlive()) {
                    blinkThread.interrupt();
                    Thread.yield();
                }
            }

            if (toOn) {
                localInErrorState = true;
                blinkThread = ShowcaseUtil.startNewMinPriorityThread(blinkRunnable);
            }
        }
    }

    /**
     * Constructor takes the graph change listener to handle recovery stuff
     */
    public ErrorShowcaseJPanelImpl(GraphChangeListener graphChangeListener) {
        this.graphChangeListener = graphChangeListener;
        text = DEFAULT_TEXT;
        errorPanel = null;
        // Captured at construction and restored when the error clears.
        border = getBorder();
        inErrorState = false;
        changeToFactory = null;
        blinkManager = new BlinkManager();
        // The nested panel goes in CENTER and the error panel in SOUTH.
        setLayout(new BorderLayout());
    }

    /**
     * This sets the error state to the state; turning it on again shows the latest text
     */
    private synchronized void setErrorStateToOn(boolean toOn) {
        // Turning off when already off does nothing. Turning on while on rebuilds the panel with
        // the latest text.
        if (toOn || inErrorState) {
            inErrorState = toOn;
            if (toOn) {
                // Kept so the queued swap removes the previous panel rather than the new one. On
                // the first error it is null.
                final JPanel oldErrorPanel = errorPanel;
                errorPanel = new JPanel();
                errorPanel.setBackground(Color.red);
                errorPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

                JEditorPane errorText = GraphUtil.createHtmlEditorPane();
                errorText.setBackground(Color.red);
                errorText.setForeground(Color.white);
                // The text goes into the markup as is, so any HTML in it is rendered.
                errorText.setText("<div style=\"color: white; font-weight: bold;\">" + text + "</div>");

                JButton okButton = new JButton("OK");
                okButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent arg0) {
                        Runnable r = new Runnable() {

                            public void run() {
                                setErrorStateToOn(false);
                            }
                        };
                        // Cleared off the event thread, because setErrorStateToOn holds the lock
                        // while setBlink waits for the blink thread to end.
                        ShowcaseUtil.startNewMinPriorityThread(r);
                    }
                });

                errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.LINE_AXIS));
                errorPanel.add(errorText);
                errorPanel.add(Box.createGlue());
                errorPanel.add(okButton);

                final Container thiser = this;
                Runnable addRunnable = new Runnable() {

                    public void run() {
                        // Locks the same monitor as setErrorStateToOn, so the swap doesn't
                        // interleave with a state change.
                        synchronized (thiser) {
                            try {
                                remove(oldErrorPanel);
                            }
                            catch (Exception e) {
                                // Ignored, the old panel may not be present
                            }
                            add(errorPanel, BorderLayout.SOUTH);
                        }
                        revalidate();
                    }
                };

                SwingUtilities.invokeLater(addRunnable);
                // Restarts blinking on every turn-on.
                blinkManager.setBlink(true);

            }
            else {
                blinkManager.setBlink(false);
                // Reset, so a later turn-on with no new text shows the default.
                text = DEFAULT_TEXT;

                final Component thiser = this;
                Runnable r = new Runnable() {

                    public void run() {
                        synchronized (thiser) {
                            try {
                                // errorPanel is read when this runs, not when it is queued.
                                remove(errorPanel);
                            }
                            catch (Exception e) {
                                // Ignored, the error panel may not be present
                            }
                            // setBlink(false) has already waited for the blink thread to end. Its
                            // last colour change is therefore queued ahead of this and can't
                            // overwrite the restored border.
                            setBorder(border);
                        }
                        revalidate();
                    }
                };
                SwingUtilities.invokeLater(r);
            }
        }
    }

    /**
     * Serialized passes the serialized method on to the nested panel
     */
    public String serialize() {
        return nestedPanel.serialize();
    }

    /**
     * Returns whether it's in an error state
     */
    public boolean isInErrorState() {
        // A pending recovery factory counts as an error even after OK has cleared the display.
        return inErrorState || changeToFactory != null;
    }

    /**
     * Sets the nested component, this is the component whose error this panel will be decorating
     */
    public void setNestedComponent(ShowcaseJPanel showcaseJPanel) {
        if (nestedPanel != null) {
            remove(nestedPanel);
        }
        nestedPanel = showcaseJPanel;
        add(showcaseJPanel, BorderLayout.CENTER);
        // Copies the nested name now, and the listener keeps it in sync afterwards.
        setName(showcaseJPanel.getName());

        showcaseJPanel.addNameChangedListener(new NameChangedListener() {

            public void nameChanged(String to) {
                setName(to);
            }
        });
    }

    /**
     * This traverses the document to get the error message to put in
     */
    public void setErrorDocument(Document errorDoc) {
        try {
            // Uses the text of the first descendant named "text". Any failure falls back to the
            // default text, which still turns the error on.
            String errorText = DomUtil.getText((DomUtil.getDescendantNodeForName("text", errorDoc)));
            setErrorText(errorText);
        }
        catch (Exception e) {
            ExceptionUtil.logException(e);
            setErrorText(DEFAULT_TEXT);
        }
    }

    /**
     * Sets the graph change recovery document and the factory
     */
    public void setGraphChangeRecovery(Document errorDoc, DocumentFactoryShowcaseJPanelFactory recoverTo) {
        // The error is shown first. Its state change runs on another thread while the factory is
        // stored.
        setErrorDocument(errorDoc);
        this.changeToFactory = recoverTo;
    }

    /**
     * Clears the error state and, if a recovery factory was set, changes to the panel it creates
     */
    public void recover(DocumentFactory df) {
        // Clears the error first, then hands over the new panel. The factory is nulled only after
        // changeTo, so isInErrorState stays true until then.
        Runnable r = new Runnable() {

            public void run() {
                setErrorStateToOn(false);
                if (changeToFactory != null) {
                    graphChangeListener.changeTo(changeToFactory.createShowcaseJPanel(df));
                    changeToFactory = null;
                }
            }
        };

        ShowcaseUtil.startNewMinPriorityThread(r);

    }

    /**
     * Sets the error text and turns the error state on
     */
    public void setErrorText(String text) {
        // Set before the thread starts, so if two calls come quickly both threads may show the
        // later text.
        this.text = text;

        Runnable r = new Runnable() {

            public void run() {
                setErrorStateToOn(true);
            }
        };

        // Run on another thread because setErrorStateToOn can block while it waits for the blink
        // thread.
        ShowcaseUtil.startNewMinPriorityThread(r);
    }

}

/*
 * Swing desktop pane that holds the showcase's internal frames, tiles them in a near-square grid
 * on request, and carries a display name that follows whichever frame is active. Every accepted
 * name change goes through one private path that sets the component name and then notifies each
 * registered NameChangedListener. A preserve flag freezes the name against ordinary setName calls,
 * including the "Empty" name applied once the last component is removed. The pane also builds
 * global menu items. One opens a dialog over the parameters parsed by setDynamicParameters and the
 * registered DynaParamListeners. The other two send pause or resume to every PauseResumeListener
 * on a thread started through ShowcaseUtil.
 */
package com.mivazo.showcase.applet.desktoppane;

import com.mivazo.showcase.applet.JShowcaseInternalFrame;
import com.mivazo.showcase.applet.globalmenu.DynaParamListener;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.globalmenu.PauseResumeListener;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.NameChangedListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.w3c.dom.Node;

public class JShowcaseDesktopPane extends JDesktopPane implements GlobalHelper {

    private static final long serialVersionUID = 1L;

    /**
     * While true, setName calls are ignored; only setNameOverride can still change the name.
     */
    private boolean preserveName = false;
    /**
     * Only stored and read back through its accessors here.
     */
    private boolean isRestored = false;
    /**
     * Being a HashSet, adding the same listener twice registers it once, and notification order is
     * not fixed.
     */
    private Set<NameChangedListener> nameChangeListeners = new HashSet<NameChangedListener>();
    private Set<DynaParamListener> graphChangerSet = new HashSet<DynaParamListener>();
    /**
     * Stays null until setDynamicParameters runs; while null or empty, the Global params item is
     * created disabled.
     */
    private List<RightClickPopupMenuUtil.DynamicParameter> dynamicParameters = null;
    private Node globalDynaParamsNode;
    private Set<PauseResumeListener> pauseResumeListenerSet = new HashSet<PauseResumeListener>();

    public JShowcaseDesktopPane() {
        setEmptyListener();
    }

    /**
     * Keeps the node for getGlobalDynaParamsNode and parses the list now, so Global params items
     * created before this call stay disabled.
     */
    public void setDynamicParameters(Node globalDynaParamsNode) {
        this.globalDynaParamsNode = globalDynaParamsNode;
        dynamicParameters = RightClickPopupMenuUtil.createDynamicParameterList(this.globalDynaParamsNode);
    }

    private void setEmptyListener() {
        final JShowcaseDesktopPane thisJsdp = this;
        this.addContainerListener(new ContainerAdapter() {

            public void componentRemoved(ContainerEvent e) {
                // The check runs later on the event thread, so a component added before it runs
                // keeps the current name; "Empty" goes through setName and is dropped while the
                // name is preserved.
                Runnable r = new Runnable() {
                    public void run() {
                        synchronized (thisJsdp) {
                            if (getComponentCount() == 0) {
                                setName("Empty");
                            }
                        }
                    }
                };
                SwingUtilities.invokeLater(r);
            }
        });
    }

    /**
     * With one component it is maximized; with more they are tiled row by row in equal cells, and
     * with none nothing happens.
     */
    public void autoArrange() {

        final int numComponents = getComponentCount();
        if (numComponents == 1) {
            Runnable r = new Runnable() {

                public void run() {
                    try {
                        ((JShowcaseInternalFrame) getComponent(0)).setMaximum(true);
                    } catch (Exception e) {
                        // Reached when the component refuses maximizing or is not a
                        // JShowcaseInternalFrame; it is then sized to fill the pane.
                        getComponent(0).setBounds(0, 0, getWidth(), getHeight());
                    }
                }
            };
            SwingUtilities.invokeLater(r);
        } else if (numComponents > 1) {

            final int sqrt = (int) Math.ceil(Math.sqrt(numComponents));
            final int numCols = sqrt;
            final int numRows;
            // Columns are ceil(sqrt(n)), and one row is dropped when the last row would otherwise
            // be empty: n=5 gives 3 columns and 9-5=4>=3, so 2 rows; n=7 gives 9-7=2<3, so 3 rows.
            if (sqrt * sqrt - numComponents >= sqrt) {
                numRows = numCols - 1;
            } else {
                numRows = numCols;
            }

            final int desktopHeight = getHeight();
            final int desktopWidth = getWidth();
            // Integer division leaves leftover pixels unused at the right and bottom: a width of
            // 1000 over 3 columns gives cells 333 wide.
            final int componentHeight = desktopHeight / numRows;
            final int componentWidth = desktopWidth / numCols;

            int curComponent = 0;
            // Fills rows left to right and stops at the last component, so the final row may be
            // partly empty.
            for (int ii = 0; (curComponent < numComponents) && (ii < numRows); ii++) {
                int jj = 0;
                for (; (curComponent < numComponents) && (jj < numCols); curComponent++, jj++) {
                    final Component c = getComponent(curComponent);
                    // an iconified frame is here as its desktop icon
                    final JShowcaseInternalFrame curJif = (JShowcaseInternalFrame) (c instanceof JInternalFrame.JDesktopIcon ? ((JInternalFrame.JDesktopIcon) c).getInternalFrame() : c);
                    // Final copies of the loop indexes for the runnable below.
                    final int myJj = jj;
                    final int myIi = ii;
                    Runnable r = new Runnable() {
                        public void run() {
                            // A maximized frame is restored first; a refusal is ignored and the
                            // bounds are set anyway.
                            try {
                                curJif.setMaximum(false);
                            } catch (Exception e) {
                            }
                            // For 5 frames on a 900x600 pane, cells are 300x300 and the fifth
                            // frame (row 1, column 1) lands at (300,300).
                            curJif.setBounds(myJj * componentWidth, myIi * componentHeight, componentWidth, componentHeight);
                        }
                    };
                    // Cell sizes are computed now from the current pane size but applied later on
                    // the event thread.
                    SwingUtilities.invokeLater(r);
                }
            }
        }
    }

    public void setName(String name) {
        if (!isPreserveName()) {
            superSetNameAndNotifyListeners(name);
        }
    }

    /**
     * Sets the name and notifies listeners whatever the flag says, then stores the flag, so
     * passing true freezes this name against later setName calls.
     */
    public void setNameOverride(String name, boolean setPreserveNameTo) {
        superSetNameAndNotifyListeners(name);
        setPreserveName(setPreserveNameTo);
    }

    public boolean isPreserveName() {
        return preserveName;
    }

    public void setPreserveName(boolean preserveName) {
        this.preserveName = preserveName;
    }

    public boolean isRestored() {
        return isRestored;
    }

    public void setRestored(boolean isRestored) {
        this.isRestored = isRestored;
    }

    /**
     * Each JShowcaseInternalFrame added gets two listeners that copy its name to the pane: one
     * fires on the frame's rename, but only while it is selected, and one fires when the frame is
     * activated. Other components are added without listeners.
     */
    protected void addImpl(final Component c, Object constraints, int index) {
        if (c instanceof JShowcaseInternalFrame) {
            final JShowcaseInternalFrame jif = (JShowcaseInternalFrame) c;
            jif.addNameChangedListener(new NameChangedListener() {
                public void nameChanged(String to) {
                    if (jif.isSelected()) {
                        setName(to);
                    }
                }
            });
            jif.addInternalFrameListener(new InternalFrameAdapter() {
                public void internalFrameActivated(InternalFrameEvent ife) {
                    setName(jif.getName());
                }
            });
        }
        super.addImpl(c, constraints, index);
    }

    public void addNameChangedListener(NameChangedListener ncl) {
        nameChangeListeners.add(ncl);
    }

    public void removeNameChangedListener(NameChangedListener ncl) {
        nameChangeListeners.remove(ncl);
    }

    /**
     * Listeners are notified even when the new name equals the old one.
     */
    private void superSetNameAndNotifyListeners(String name) {
        super.setName(name);
        for (NameChangedListener ncl : nameChangeListeners) {
            ncl.nameChanged(name);
        }
    }

    /**
     * The enabled state is decided once, here, from the parameters present at creation time.
     */
    public JMenuItem createGlobalDynaParamJMenuItem() {

        JMenuItem menuItem = new JMenuItem("Global params");
        if (dynamicParameters == null || dynamicParameters.isEmpty()) {
            menuItem.setEnabled(false);
        } else {
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    Runnable r = new Runnable() {
                        public void run() {
                            // The dialog receives the pane's own parameter list and listener set
                            // rather than snapshots.
                            JDialog d = new RightClickPopupMenuUtil.GenericDynamicParameterDialog("Adjust global parameters", dynamicParameters, graphChangerSet);
                            d.setLocationRelativeTo(null);
                            d.validate();
                            d.setVisible(true);
                        }
                    };
                    SwingUtilities.invokeLater(r);
                }
            });
        }
        return menuItem;
    }

    /**
     * Listeners in this set are passed to every Global params dialog opened afterwards.
     */
    public void addDynaParamListener(DynaParamListener graphChanger) {
        graphChangerSet.add(graphChanger);
    }

    public void removeDynaParamListener(DynaParamListener graphChanger) {
        graphChangerSet.remove(graphChanger);
    }

    public Node getGlobalDynaParamsNode() {
        return globalDynaParamsNode;
    }

    public void addPauseResumeListener(
            PauseResumeListener pauseResumeListener) {
        pauseResumeListenerSet.add(pauseResumeListener);
    }

    public void removePauseResumeListener(
            PauseResumeListener pauseResumeListener) {
        pauseResumeListenerSet.remove(pauseResumeListener);
    }

    /**
     * The listeners run on a thread started by ShowcaseUtil rather than on the event thread, so
     * the menu action returns without waiting for them.
     */
    public JMenuItem createGlobalPauseJMenuItem() {

        JMenuItem pauseJMenuItem = new JMenuItem();
        pauseJMenuItem.setText("Pause");
        pauseJMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                Runnable r = new Runnable() {
                    public void run() {
                        for (PauseResumeListener prl : pauseResumeListenerSet) {
                            prl.pause();
                        }
                    }

                };
                ShowcaseUtil.startNewMinPriorityThread(r);
            }
        });
        return pauseJMenuItem;
    }

    /**
     * Same dispatch as the pause item, calling resume on each listener instead.
     */
    public JMenuItem createGlobalResumeJMenuItem() {

        JMenuItem resumeJMenuItem = new JMenuItem();
        resumeJMenuItem.setText("Resume");
        resumeJMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                Runnable r = new Runnable() {
                    public void run() {
                        for (PauseResumeListener prl : pauseResumeListenerSet) {
                            prl.resume();
                        }
                    }

                };
                ShowcaseUtil.startNewMinPriorityThread(r);
            }
        });
        return resumeJMenuItem;
    }
}

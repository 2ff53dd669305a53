/*
 * Adds live-update handling to a graph, but only when GraphUtil.isUpdate reports that the document
 * asks for updates; otherwise each method returns without any change. Every method adds a
 * pause/resume item to the given popup menu. It then combines a check on whether the component is
 * showing and the user's pause state into an IgnoreUpdateStrategy, wraps that in a helper suited
 * to the graph kind and hands the helper to an update strategy's implementStrategy. The two
 * scrollable variants also place the scrollable decorator in the strategy's second set and use
 * ExtendedAppendCheckingUpdateStrategyImpl. The pie variant leaves that set empty and uses
 * UpdateStrategyImpl.
 */
package com.mivazo.showcase.applet.utils;

import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ScrollableDecorator;
import com.mivazo.showcase.applet.showcasejpanel.widgets.scrollto.ScrollTo;
import com.mivazo.showcase.applet.update.ExtendedAppendCheckingUpdateStrategyImpl;
import com.mivazo.showcase.applet.update.ExtendedUpdateStrategy;
import com.mivazo.showcase.applet.update.ExtendedUpdateStrategyHelper;
import com.mivazo.showcase.applet.update.IgnoreUpdate;
import com.mivazo.showcase.applet.update.IgnoreUpdateStrategy;
import com.mivazo.showcase.applet.update.PieCategoryUpdateStrategyHelper;
import com.mivazo.showcase.applet.update.PieUpdateStrategyHelper;
import com.mivazo.showcase.applet.update.SeriesScrollToUpdateStrategyHelper;
import com.mivazo.showcase.applet.update.ShowingIgnoreUpdate;
import com.mivazo.showcase.applet.update.UpdateStrategy;
import com.mivazo.showcase.applet.update.UpdateStrategyHelper;
import com.mivazo.showcase.applet.update.UpdateStrategyImpl;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.w3c.dom.Document;

/**
 *
 * Usage: Configures the update components for a graph given all of the required
 *        components
 *
 */

public class UpdateConfigurator {
    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private UpdateConfigurator() {

    }

    /**
     * Used for time-series panels after their popup menu already holds its other items, so the
     * pause item added here ends up last.
     */
    public static void configureScrollable(final JPopupMenu topRightClickPopupMenu, 
            final ScrollableDecorator scrollableDecorator,
            final Component showingTopComponent, 
            final Document source, 
            final ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface,
            final GlobalHelper globalHelper) {
        if (GraphUtil.isUpdate(source)) {
            // The item starts empty; RightClickPopupMenuUtil fills it in and returns the
            // IgnoreUpdate that the item toggles, which is then combined with the showing check.
            final JMenuItem pauseResumeJMenuItem = new JMenuItem();
            final IgnoreUpdate userRequestedIgnoreUpdate = RightClickPopupMenuUtil.configurePauseJMenuItemAndReturnAssociatedIgnoreUpdate(
            		pauseResumeJMenuItem, globalHelper);
            topRightClickPopupMenu.add(pauseResumeJMenuItem);
            // Raw HashSets compare members by equals and hashCode; each set holds distinct objects
            // here, so nothing is dropped as a duplicate.
            final Set ignoreUpdateListenerSet = new HashSet();
            final Set ignoreUpdateNoListenerSet = new HashSet();
            // The decorator goes only into the second set passed to IgnoreUpdateStrategy, apart
            // from the showing check and the user pause in the first.
            ignoreUpdateNoListenerSet.add(scrollableDecorator);
            ignoreUpdateListenerSet.add(new ShowingIgnoreUpdate(showingTopComponent));
            ignoreUpdateListenerSet.add(userRequestedIgnoreUpdate);
            final IgnoreUpdate topIgnoreUpdate =
                new IgnoreUpdateStrategy(ignoreUpdateListenerSet, ignoreUpdateNoListenerSet);
            // The helper is given the combined topIgnoreUpdate rather than the separate
            // conditions, together with the component and decorator it acts on.
            final ExtendedUpdateStrategyHelper updateStrategyHelper =
                new SeriesScrollToUpdateStrategyHelper(
                        showingTopComponent,
                        source,
                        scrollableDecorator,
                        topIgnoreUpdate);
            final ExtendedUpdateStrategy updateStrategy =
            	new ExtendedAppendCheckingUpdateStrategyImpl(
            			source, errorShowcaseJPanelInterface);
            // Activation is the last step, after every piece the helper and strategy need has been
            // built.
            updateStrategy.implementStrategy(updateStrategyHelper);
        }
    }

    /**
     * Follows the same steps as configureScrollable, but the helper is a
     * PieCategoryUpdateStrategyHelper.
     */
    public static void configurePieCategoryScrollable(final JPopupMenu topRightClickPopupMenu, 
            final ScrollableDecorator scrollableDecorator,
            final Component showingTopComponent, 
            final ScrollTo scrollTo, 
            final Document source,
            final CategoryPlot plot, 
            final ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface,
            final GlobalHelper globalHelper) {
        if (GraphUtil.isUpdate(source)) {
            final JMenuItem pauseResumeJMenuItem = new JMenuItem();
            final IgnoreUpdate userRequestedIgnoreUpdate = RightClickPopupMenuUtil.configurePauseJMenuItemAndReturnAssociatedIgnoreUpdate(
            		pauseResumeJMenuItem, globalHelper);
            topRightClickPopupMenu.add(pauseResumeJMenuItem);
            final Set ignoreUpdateListenerSet = new HashSet();
            final Set ignoreUpdateNoListenerSet = new HashSet();
            ignoreUpdateNoListenerSet.add(scrollableDecorator);
            ignoreUpdateListenerSet.add(new ShowingIgnoreUpdate(showingTopComponent));
            ignoreUpdateListenerSet.add(userRequestedIgnoreUpdate);
            final IgnoreUpdate topIgnoreUpdate =
                new IgnoreUpdateStrategy(ignoreUpdateListenerSet, ignoreUpdateNoListenerSet);
            final ExtendedUpdateStrategyHelper updateStrategyHelper =
                new PieCategoryUpdateStrategyHelper(
                        showingTopComponent,
                        source,
                        scrollableDecorator,
                        topIgnoreUpdate);
            final ExtendedUpdateStrategy updateStrategy =
            	new ExtendedAppendCheckingUpdateStrategyImpl(
            			source, errorShowcaseJPanelInterface);
            updateStrategy.implementStrategy(updateStrategyHelper);
        }
    }

    /**
     * Pie graphs have no scrollable decorator, so the second set stays empty and only the showing
     * check and user pause feed the IgnoreUpdateStrategy.
     */
    public static void configurePie(final JPopupMenu topRightClickPopupMenu, 
    		final Component showingTopComponent, 
    		final Document source,
            final PiePlot plot, 
            final ErrorShowcaseJPanelInterface errorShowcaseJPanelInterface,
            final GlobalHelper globalHelper) {
        if (GraphUtil.isUpdate(source)) {
            final JMenuItem pauseResumeJMenuItem = new JMenuItem();
            final IgnoreUpdate userRequestedIgnoreUpdate = RightClickPopupMenuUtil.configurePauseJMenuItemAndReturnAssociatedIgnoreUpdate(
            		pauseResumeJMenuItem, globalHelper);
            topRightClickPopupMenu.add(pauseResumeJMenuItem);
            final Set ignoreUpdateListenerSet = new HashSet();
            final Set ignoreUpdateNoListenerSet = new HashSet();
            ignoreUpdateListenerSet.add(new ShowingIgnoreUpdate(showingTopComponent));
            ignoreUpdateListenerSet.add(userRequestedIgnoreUpdate);
            final IgnoreUpdate topIgnoreUpdate =
                new IgnoreUpdateStrategy(ignoreUpdateListenerSet, ignoreUpdateNoListenerSet);
            final UpdateStrategyHelper updateStrategyHelper =
                new PieUpdateStrategyHelper(showingTopComponent, plot, source, topIgnoreUpdate);
            final UpdateStrategy updateStrategy = new UpdateStrategyImpl(source, errorShowcaseJPanelInterface);
            updateStrategy.implementStrategy(updateStrategyHelper);
        }
    }
}

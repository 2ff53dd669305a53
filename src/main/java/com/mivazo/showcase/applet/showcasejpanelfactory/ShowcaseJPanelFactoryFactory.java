/*
 * Turns a graph key into a ShowcaseJPanelFactory that loads the real factory class by reflection,
 * but only when a panel is requested. On each request it reads the document and hands a factory
 * built from it to the loaded class. It then registers a GraphChangerImpl as the graph change
 * listener's single DynaParamListener in the GlobalHelper, using a static map that all generated
 * factories share. When the document is missing or is an error document, it builds an error panel
 * instead. Failures are logged and yield a null panel.
 */
package com.mivazo.showcase.applet.showcasejpanelfactory;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.documentfactory.ExplicitDocumentFactory;
import com.mivazo.showcase.applet.globalmenu.DynaParamListener;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.graphs.impl.GraphChangeErrorShowcaseJPanelFactory;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.wigets.GraphChangerImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class ShowcaseJPanelFactoryFactory
{
    /**
     * Shared by every factory this class creates. It remembers which DynaParamListener was
     * registered for each GraphChangeListener, so a later panel for the same listener can
     * unregister the old one. It is wrapped in a synchronized map because panels may be created
     * from several threads.
     */
    private static Map<GraphChangeListener, DynaParamListener> listenerToChangerMap =
        Collections.synchronizedMap(new HashMap<GraphChangeListener, DynaParamListener>());

    /**
     * If <code>classNamePossiblyFullyQualified</code> is not fully qualified,
     * this method will prepend the package of the factory.
     *
     * @param classNamePossiblyFullyQualified
     *        Usually just the name of the factory class name by itself.
     * @return The full classname, including the package.
     */
    public static String makeFullyQualifiedIfNotAlready(String classNamePossiblyFullyQualified)
        throws Exception
    {
        String fullyQualifiedClassName = classNamePossiblyFullyQualified;
        // A name with no dot is treated as a simple class name in the graph implementation
        // package. For example, "BarFactory" becomes
        // "com.mivazo.showcase.applet.graphs.impl.BarFactory", while "a.b.BarFactory" is returned
        // as it is. A null name throws NullPointerException.
        if(classNamePossiblyFullyQualified.indexOf('.') == -1)
        {
            fullyQualifiedClassName = "com.mivazo.showcase.applet.graphs.impl." +
                classNamePossiblyFullyQualified;
        }
        return fullyQualifiedClassName;
    }

    /**
     * Returns the class name of the factory without its package,
     * or <code>null</code> if the factory is <code>null</code>.
     */
    public static String abbreviate(ShowcaseJPanelFactory showcaseJPanelFactory)
        throws Exception
    {
        String retMe = null;
        if(showcaseJPanelFactory != null)
        {
            String fullyQualifiedClassName = showcaseJPanelFactory.getClass().getName();
            // When the name has no dot, lastIndexOf returns -1 and the substring starts at 0, so
            // the whole name comes back. For "x.y.Foo" the result is "Foo".
            retMe = fullyQualifiedClassName.substring(
                fullyQualifiedClassName.lastIndexOf('.') + 1
                ,fullyQualifiedClassName.length());
        }
        return retMe;
    }

    /**
     * Reflection is done here.
     */
    private static ShowcaseJPanelFactory createGraph(String graphKey)
        throws Exception
    {
        // newInstance needs an accessible no-argument constructor. If the loaded class is not a
        // ShowcaseJPanelFactory, the cast below throws ClassCastException.
        Class graphClass =
            Class.forName(
                makeFullyQualifiedIfNotAlready(graphKey));

        return (ShowcaseJPanelFactory)
            graphClass.newInstance();
    }

    public static ShowcaseJPanelFactory createShowcaseJPanelFactory(
        final String graphKey)
        throws Exception
    {
        // Nothing is loaded yet. An unknown graphKey only shows up when createShowcaseJPanel runs,
        // and it is then logged rather than thrown.
        return new ShowcaseJPanelFactory()
        {
            public ShowcaseJPanel createShowcaseJPanel(
                GraphChangeListener graphChangeListener,
                NewGraphListener newGraphListener,
                GlobalHelper globalHelper,
                DocumentFactory documentFactory)
            {
                ShowcaseJPanel showcaseJPanelToReturn = null;

                Document source = GraphUtil.getDocument(documentFactory);
                // These two calls sit outside the try, so any exception from reading or
                // serializing the document reaches the caller instead of being logged.
                DocumentFactory explicitFactory =
                    new ExplicitDocumentFactory(source, documentFactory.serialize());

                try
                {
                    // A normal panel needs a document that exists and is not an error document.
                    // Anything else goes to the error-panel branch.
                    if(source != null && !GraphUtil.isErrorDocument(source))
                    {
                        // we need this one for keeping track
                        ShowcaseJPanelFactory innerFactory = null;
                        try
                        {
                            innerFactory = createGraph(graphKey);

                            showcaseJPanelToReturn =
                                innerFactory.createShowcaseJPanel(
                                    graphChangeListener,
                                    newGraphListener,
                                    globalHelper,
                                    explicitFactory);
                        }
                        catch (Throwable t)
                        {
                            // Any Throwable from loading the class or building the panel is
                            // wrapped, with graphKey in its message. The outer catch then logs it
                            // and the method returns null. The DynaParamListener registration
                            // below is skipped.
                            throw new Exception(graphKey + " was not found.", t);
                        }

                        // try catch block means if it fails that we'll get basic
                        // chart.
                        try
                        {
                            // delete previous dynaParamListener from globalHelper
                            DynaParamListener oldChanger =
                                listenerToChangerMap.remove(graphChangeListener);
                            // Removing first keeps at most one DynaParamListener per
                            // GraphChangeListener in globalHelper, so listeners do not pile up
                            // when panels are rebuilt.
                            if(oldChanger != null)
                            {
                                globalHelper.removeDynaParamListener(oldChanger);
                            }

                            // register a graph changer for this listener
                            GraphChangerImpl gci =
                                new GraphChangerImpl(
                                    source,
                                    graphChangeListener,
                                    newGraphListener,
                                    globalHelper,
                                    innerFactory);

                            globalHelper.addDynaParamListener(gci);
                            // Failures here are logged separately, so the panel already built is
                            // still returned even if the graph changer could not be registered.
                            listenerToChangerMap.put(graphChangeListener, gci);
                        }
                        catch(Exception e)
                        {
                            // just log it and eat it
                            ExceptionUtil.exceptionOccured(e);
                        }
                    }
                    // if the source is missing or an error document,
                    // show an error panel instead
                    else
                    {
                        try
                        {
                            ShowcaseJPanelFactory recoverFactory = ShowcaseJPanelFactoryFactory.createGraph(graphKey);
                            String errorText = null;
                            try
                            {
                                // If the lookup throws, errorText stays null and the error panel
                                // is still built.
                                errorText = DomUtil.getDescendantNodeText("error", source);
                            }
                            catch(Exception e)
                            {
                                // no error text; keep null
                            }

                            // The factory loaded from graphKey goes to the error panel factory as
                            // recoverFactory. If loading it fails, the Throwable is wrapped,
                            // logged by the outer catch, and the method returns null.
                            showcaseJPanelToReturn = (new GraphChangeErrorShowcaseJPanelFactory(errorText, recoverFactory))
                                .createShowcaseJPanel(
                                    graphChangeListener,
                                    newGraphListener,
                                    globalHelper,
                                    explicitFactory);
                        }
                        catch(Throwable t)
                        {
                            throw new Exception("An error occured while creating an error document.", t);
                        }
                    }
                }
                catch(Exception e)
                {
                    // just log it and eat it
                    ExceptionUtil.exceptionOccured(e);
                }

                // Null whenever an exception was logged above. Callers must handle a missing
                // panel.
                return showcaseJPanelToReturn;
            }
        };
    }
}

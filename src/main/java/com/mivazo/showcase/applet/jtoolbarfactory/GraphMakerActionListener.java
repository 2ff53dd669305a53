package com.mivazo.showcase.applet.jtoolbarfactory;

import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactoryFactory;
import com.mivazo.showcase.applet.utils.CursorManagerUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Customized ActionListener class for the JMenuItem's in ESSALPS showcase Toolbar menu
 */
public class GraphMakerActionListener implements ActionListener {
    
    private String graphKey;
    private DocumentFactory documentFactory;
    private NewGraphListener ngl;
    
    /**
     * Constructor
     * 
     * @param graphKey - Key value passed to the ShowcaseJPanelFactoryFactory to return the 
     *                   appropriate JPanel factory to display graphics.
     * @param documentFactory - DocumentFactory object for the graph.
     * @param ngl - Receives the newly created graph.
     */
    public GraphMakerActionListener(String graphKey, 
                                    DocumentFactory documentFactory,
                                    NewGraphListener ngl) {
       this.graphKey = graphKey;
       this.documentFactory = documentFactory;
       this.ngl = ngl;
    }//end constructor

    
    /**
     * Called when the the user clicks on a JMenuItem object within the ESSALPS showcase applet.
     * 
     * @param ae - ActionEvent object.
     */
    public void actionPerformed(ActionEvent ae) {
        //creates the graph on a new minimum priority thread, using the graphKey and
        //documentFactory of this GraphMakerActionListener instance.
        Runnable r = new Runnable() {
            // Runs on a minimum-priority thread rather than the event thread, so building the
            // graph does not freeze the menu that was clicked.
            public void run() {
                // The wait count must be balanced. Because every Throwable from the factory or
                // addGraph is caught, decrementWait still runs after a failure.
                CursorManagerUtil.incrementWait();
                try {
                    //get a ShowcaseJPanelFactory object.
                	ShowcaseJPanelFactory graph = ShowcaseJPanelFactoryFactory.createShowcaseJPanelFactory(graphKey);
                    //add the data to the JPanel within a tab.
                    ngl.addGraph(graph, documentFactory);
                } catch (Throwable t) {
                    // Wrapping lets Errors as well as Exceptions go through the same reporting
                    // path.
                    ExceptionUtil.exceptionOccured(new Exception(t));
                }//end try/catch
                CursorManagerUtil.decrementWait();
            }//end run()
        };
        
        ShowcaseUtil.startNewMinPriorityThread(r);
    }//end actionPerformed(ActionEvent)
}//end class GraphMakerActionListener

/*
 * Shows series data as a read-only table instead of a chart. The first column holds the x values
 * taken from the first series' points, and each further column holds one series' y values parsed
 * as Float. createShowcaseJPanel first builds the right-click menu into a field, then builds the
 * table panel. Mouse adapters on the table, scroll pane and panel later show that stored menu, so
 * both steps share instance state and must run in that order.
 */
package com.mivazo.showcase.applet.graphs.impl;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.impl.ShowcaseJPanelImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.DefaultShowcaseJPanelSerializer;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelper;
import com.mivazo.showcase.applet.showcasejpanel.widgets.SeriesDocumentHelperImpl;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SeriesTable implements ShowcaseJPanelFactory
{

    /**
     * Read by displayPopupMenu at click time rather than captured per panel. Each
     * createShowcaseJPanel call replaces it, so every panel built by this instance shows the most
     * recently created menu.
     */
    private JPopupMenu popupMenu;
    /**
     * Reassigned by every createComponent call; it holds the title label and the scroll pane.
     */
    private JPanel panel;

    /**
     * Allocates the whole table. There is one row per point descendant of n and numSeries + 1
     * columns, but only column 0 is filled here, with each point's xValue text. For example, 3
     * points and 2 series give a 3x3 array whose columns 1 and 2 stay null until createSeries
     * fills them.
     */
    private Object[][] createXSeries(Node n, int numSeries)
    {
        List<Node> pointsList = DomUtil.getDescendantNodesForName("point", n);

        Object returnMe[][] = null;

        int ii, size;
        size = pointsList.size();

        returnMe = new Object[size][numSeries +1];


        for (ii = 0; ii < size; ii++)
        {
            Object[] row = returnMe[ii];
            Node curNode = pointsList.get(ii);
            Node categoryNode = null;
            try
            {
                // A lookup failure is only logged; the loop continues with categoryNode left null,
                // and that null is passed to getText.
                categoryNode = DomUtil.getChildNodeForName("xValue", curNode);
            } catch (Exception e)
            {
                ExceptionUtil.logException(e);
            }

            String categoryValueString = DomUtil.getText(categoryNode);
            row[0] = categoryValueString;
            
        }

        return returnMe;
    }


    /**
     * Writes one series into column index. It sets the series' name text as that column's header,
     * then stores each point's yValue as a Float in the matching row. Row count is fixed by the
     * first series, so this series must not have more points than that; fewer points leave the
     * trailing cells null.
     */
    private void createSeries(Node n, int index, String[] columnNames, Object[][] rowData)
    {
        Node seriesNameNode = null;
        try
        {
            seriesNameNode = DomUtil.getChildNodeForName("name", n);
        } catch (Exception e)
        {
            ExceptionUtil.logException(e);
        }

        String seriesName = DomUtil.getText(seriesNameNode);
        columnNames[index] = seriesName;
        
        List<Node> pointsList = DomUtil.getDescendantNodesForName("point", n);

        int ii, size;
        size = pointsList.size();

        for (ii = 0; ii < size; ii++)
        {
            Object[] row = rowData[ii];
            Node curNode = pointsList.get(ii);
            Node yValueNode = null;
            try
            {
                // As with the name lookup, a failure is logged and yValueNode stays null.
                yValueNode = DomUtil.getChildNodeForName("yValue", curNode);
            } catch (Exception e)
            {
                ExceptionUtil.logException(e);
            }

            String yValueString = DomUtil.getText(yValueNode);
            // Non-numeric text makes Float.parseFloat throw NumberFormatException, which escapes
            // this method and is caught in createShowcaseJPanel, leaving no panel.
            float yValueFloat = Float.parseFloat(yValueString);
            row[index] = Float.valueOf(yValueFloat);
        }

    }

    /**
     * Shows the shared popup menu over the component it was attached to, using the event's
     * coordinates, which are relative to that component.
     */
    private class PopupMouseAdapterImpl extends MouseAdapter {

        private Component c;
        
        public PopupMouseAdapterImpl(Component c)
        {
            this.c = c;
        }
        
        /**
         * Both press and release are checked because isPopupTrigger reports true on press on some
         * platforms and on release on others.
         */
        public void mousePressed(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                displayPopupMenu(c, e.getX(), e.getY());
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                displayPopupMenu(c, e.getX(), e.getY());
            }
        }
    }
    
    /**
     * Assembles the table panel. The document needs at least one series element, and the first
     * series needs at least one point. Otherwise ln.get(0) or rowData[0] throws, and
     * createShowcaseJPanel returns null.
     */
    private Component createComponent(Document source)
    {
        SeriesDocumentHelper seriesDocumentHelper = new SeriesDocumentHelperImpl(source);
        
        List<Node> ln = DomUtil.getDescendantNodesForName("series", source);
        int length = ln.size();

        // Rows are defined by the first series' points; the series count sizes the columns.
        Object[][] rowData = createXSeries(ln.get(0), length);

        String[] columnNames = new String[rowData[0].length];
        columnNames[0] = seriesDocumentHelper.getXAxisName();

        int ii, size;
        size = length;

        // Series ii goes to column ii + 1 because column 0 belongs to the x axis; two series yield
        // headers [x-axis name, first name, second name].
        for (ii = 0; ii < size; ii++)
        {
            createSeries(ln.get(ii), (ii + 1), columnNames, rowData);
        }
        

        JTable table = new JTable(rowData, columnNames);
        // Disabling the table stops cell editing and selection, which keeps it display-only.
        table.setEnabled(false);
        
        // Create the scroll pane and add the table to it.
        JScrollPane scrollPane = new JScrollPane(table);

        panel = new JPanel();
        panel.setName(seriesDocumentHelper.getGraphName());
        BoxLayout bl = new BoxLayout(panel, BoxLayout.PAGE_AXIS);
        panel.setLayout(bl);
        
        JLabel name = new JLabel(seriesDocumentHelper.getGraphName());
        name.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(name);
        
        // BoxLayout never grows a child past its maximum size, so lifting the limit lets the
        // scroll pane take all the space left below the label.
        scrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // Add the scroll pane to this panel.

        panel.add(scrollPane);

        // Listeners go on all three components so a popup trigger over the table, the scroll
        // pane's empty area or the panel's title region opens the menu.
        table.addMouseListener(new PopupMouseAdapterImpl(table));
        scrollPane.addMouseListener(new PopupMouseAdapterImpl(scrollPane));
        panel.addMouseListener(new PopupMouseAdapterImpl(panel));

        
        return panel;
    }
    
    
    /**
     * Depends on popupMenu having been assigned by createShowcaseJPanel before any mouse event
     * reaches the adapters.
     */
    private void displayPopupMenu(Component c, int x, int y){
        popupMenu.show(c, x, y);
    }
    
    /**
     * Adds items in a fixed order: the global menu, the graph-change menu built from
     * "SeriesDefaultGraphs.xml", the help item if one exists, then the document's dynamic
     * parameter entries.
     */
    protected JPopupMenu createPopupMenu(DocumentFactory df, GraphChangeListener gcl,
            NewGraphListener ngl, GlobalHelper globalHelper)
    {
        JPopupMenu pm = new JPopupMenu();

        try
        {


            pm.add(RightClickPopupMenuUtil.createGlobalJMenu(globalHelper));

            JMenu m = RightClickPopupMenuUtil.createJMenuFromDocumentForGraphChange(df, 
                    this, gcl, "SeriesDefaultGraphs.xml", 
                    ngl, globalHelper);

            
            pm.add(m);

            JMenuItem helpMenuItem = RightClickPopupMenuUtil.getHelpJMenuItem(df.getDocument());
            
            // getHelpJMenuItem may return null, and in that case the menu simply has no help
            // entry.
            if (helpMenuItem != null)
            {
                pm.add(helpMenuItem);
            }

            RightClickPopupMenuUtil.addDynaParamsToJMenu(df.getDocument(), pm, this, 
                    gcl, ngl, globalHelper);

        }
        catch (Exception e)
        {
            // Ignored; the menu is returned with whatever was added so far.
        }

        return pm;
    }
    
    /**
     * The menu is built before the component so that popupMenu is set when the adapters are
     * created. The serializer receives this factory and the document factory, and the table
     * component and serializer are wrapped in a ShowcaseJPanelImpl.
     */
    public ShowcaseJPanel createShowcaseJPanel(GraphChangeListener graphChangeListener, NewGraphListener newGraphListener, GlobalHelper globalHelper, DocumentFactory documentFactory)
    {
        ShowcaseJPanelImpl sjpi  = null;
        
        try
        {
            popupMenu = createPopupMenu(documentFactory, graphChangeListener, newGraphListener, globalHelper);

            DefaultShowcaseJPanelSerializer ssi = new DefaultShowcaseJPanelSerializer(this, documentFactory);
                
            sjpi = new ShowcaseJPanelImpl(createComponent(documentFactory.getDocument()),  ssi);
    
        }catch (Exception e)
        {
            // logged; null is returned
            ExceptionUtil.logException(e);
        }
        
        return sjpi;
    }
   
}

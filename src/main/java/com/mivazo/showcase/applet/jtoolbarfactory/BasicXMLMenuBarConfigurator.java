package com.mivazo.showcase.applet.jtoolbarfactory;

import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p> The class is responsible for loading the ESALPS</p>
 * toolbar with the menu items that have been coded in an XML
 * file.</p>
 * <p>The implementation of the XML file is as follows:</p>
 * <p> The menus are found under a node named 'xmlMenuBar'.</p>
 * <p> The rest of the file is always in a node with text 'menu'.</p>
 * <p> Each menu node will eventually result in a JMenu object that is inside
 * a JMenuBar object or  a JMenu object.</p>
 * <p> Each menuItem node will eventually result in a JMenuItem object/</p>
 * <p> All menu and menuItem nodes must have an child node with
 * text 'name'.</p>
 * <p> All menuItem nodes must have a child node with text 'class'</p>
 * <p> All 'class' nodes must have a child text data node with text
 * holding the key of the graph created.</p>
 */
public class BasicXMLMenuBarConfigurator {
    private NewGraphListener newGraphListener;

    /**
     * Constructor to init members.
     *
     * @param ngl - The NewGraphListener object.
     */
    private BasicXMLMenuBarConfigurator(NewGraphListener ngl) {
        this.newGraphListener = ngl;
    }//end constructor

    /**
     * <p> Creates a leaf JMenuItem object.</p>
     * <p> Either a 'name', 'class', and, optionally, a 'source' object.</p>
     *
     * @param n - leaf Object.
     *
     * @return JMenuItem - new JMenuItem object.
     *
     * @exception java.lang.Exception - exception is thrown.
     */
    private JMenuItem leafMenuItemFactory(Node n) throws Exception {
        // Reads the 'name', 'class' and optional 'source' children of a menuItem node. Names
        // starting with "#" (text, comments) are skipped and any other element name throws. If a
        // child name repeats, the last one wins; without a 'class' child graphKey stays null and
        // is passed on as is.
        JMenuItem returnMe = null;
        String name = null;
        String graphKey = null;
        DocumentFactory documentFactory = null;
        NodeList nl = n.getChildNodes();

        for (int ii = 0, length = nl.getLength(); ii < length; ii++) {
            Node curNode = nl.item(ii);
            String curNodeName = curNode.getNodeName();

            if (curNodeName.equalsIgnoreCase("name")) {
                name = DomUtil.getText(curNode);
            } else if (curNodeName.equalsIgnoreCase("class")) {
                // The graph key is the value of the first text child of 'class', taken as is
                // without trimming.
                Node child = DomUtil.getChildNodeForName("#text", curNode);
                graphKey = child.getNodeValue();
            } else if (curNodeName.equalsIgnoreCase("source")) {
                documentFactory = sourceNodeDocumentFactory(curNode);
            } else if (!curNodeName.startsWith("#")) {
                throw nodeException(curNode.getNodeName());
            }
        }//end for

        //create custom ActionListener object.
        GraphMakerActionListener gmal = new GraphMakerActionListener(graphKey, documentFactory, newGraphListener);
        //create JMenuItem and add the ActionListener.
        returnMe = new JMenuItem(name);
        // The listener holds graphKey and documentFactory as read here, so every click builds the
        // graph from the same key and source.
        returnMe.addActionListener(gmal);

        //return the menuItem.
        return returnMe;
    }//end leafMenuItemFactory(Node)


    private DocumentFactory sourceNodeDocumentFactory(Node sourceNode) throws Exception {
        return GraphUtil.getDocumentFactoryFromSourceNode(sourceNode);
    }//end sourceNodeDocumentFactory(Node)

    /**
     * Always throws and never returns; the Exception return type only lets callers write "throw
     * nodeException(...)" so the compiler sees the branch end.
     */
    private Exception nodeException(String nodeName) throws Exception {
        throw new Exception("Menu xml contains unsupported node:" + nodeName);
    }//end nodeException

    /**
     * <p> The workhorse method of the class and is recursive</p>
     * <p> This method takes the DOM Document and navigates the nodes,</p>
     * to create the appropriate JMenu/JMenuItem objects to be displayed in the
     * Toolbar</p>
     *
     * @param n - Node object.
     *
     * @return JMenuItem - new JMenu or JMenuItem.
     *
     * @exception java.lang.Exception - exception is thrown.
     */
    private JMenuItem parseNode(Node n) throws Exception {
        // Builds one Swing menu element per node. A 'menu' recurses into its 'menu' and 'menuItem'
        // children in document order, and a 'menuItem' ends the recursion.
        boolean continueRecursion = true;
        JMenuItem returnMe = null;

        String nodeName = n.getNodeName();//get the text of the 'n' node.

        if (nodeName.equalsIgnoreCase("menu")) {
            Node nameNode = DomUtil.getChildNodeForName("name", n);

            //get the name of the menu.
            String tc = DomUtil.getText(nameNode);

            //create a new JMenu object.
            if (DomUtil.getNumParents(n) < 4) {
                // Menus with fewer than four ancestors become VerticalHorizontalJMenu so toolbar
                // orientation changes reach them; deeper menus stay plain JMenu.
                returnMe = new VerticalHorizontalJMenu(tc);
            } else {
                returnMe = new JMenu(tc);
            }//end if
        } else if (nodeName.equalsIgnoreCase("menuItem")) {
            continueRecursion = false;
            returnMe = leafMenuItemFactory(n);
        } else if (!nodeName.startsWith("#")) {
            // Any other element name aborts the whole parse. Names starting with "#" fall through
            // with a null result.
            throw nodeException(nodeName);
        }//end if

        if (continueRecursion) {
            NodeList nl = n.getChildNodes();
            for (int ii = 0, length = nl.getLength(); ii < length; ii++) {
                Node curNode = nl.item(ii);
                // Child names are trimmed before matching; all other children are ignored.
                String curNodeName = curNode.getNodeName().trim();

                    if (curNodeName.equalsIgnoreCase("menu") ||
                            curNodeName.equalsIgnoreCase("menuItem")) {
                        JMenuItem jmi = parseNode(curNode);
                        returnMe.add(jmi);
                    }//end if
                //ignore everything else.
            }//end for
        }//end if

        return returnMe;
    }//end parseNode(Node)


    /**
     * <p> This method kicks off the parseNode() method to navigate to the node</p>
     * <p> 'menu' node.</p>
     * <p> Each menu node will result in a JMenu object that is inside a</p>
     * <p> JMenuBar object, or a menuItem node, which will result in a JMenuItem </p>
     * <p> object that is inside a JMenu object.</p>
     *
     * @param xmlMenuNode - XML menu Node.
     *
     * @return VerticalHorizontalJMenu - new menu.
     * @exception java.lang.Exception - exception.
     */
    private VerticalHorizontalJMenu xmlGraphMenuFactory(Node xmlMenuNode)
            throws Exception {

        VerticalHorizontalJMenu jm = null;

        try {
            // If a top-level node is not built as a VerticalHorizontalJMenu, the
            // ClassCastException is wrapped here like any other parse error.
            jm = (VerticalHorizontalJMenu) parseNode(xmlMenuNode);
        } catch (Exception e) {
            throw new Exception("Error configuring menus.", e);
        }//end try/catch

        return jm;
    }//end xmlGraphMenuFactory(Node)

    /**
     * <p> Main method of the class.</p>
     * <p> Coordinates processing by the class to generate the JMenu objects</p>
     * <p> that will be added to the toolbar.</p>
     *
     * @param jmb -  a JMenuBar object.
     * @param menuBarDoc - a Document object.
     * @param newGraphListener - the NewGraphListener object.
     */
    public static void configure(final JMenuBar jmb, Document menuBarDoc, NewGraphListener newGraphListener) {
        // Every menu is built before any is added. One failing node stops the whole set, and no
        // XML menu reaches the bar.
        BasicXMLMenuBarConfigurator mf = new BasicXMLMenuBarConfigurator(newGraphListener);
        try {

            //get the XML 'menu' nodes, under 'xmlMenuBar' node.
            List menuNodeList = DomUtil.getChildNodesForName("menu",
                    DomUtil.getDescendantNodeForName("xmlMenuBar", menuBarDoc));

            //loop through the menu nodes appending to the
            //JMenuBar object.
            final List jMenuList = new LinkedList();
            for (Iterator it = menuNodeList.iterator(); it.hasNext();) {
                Node menu = (Node) it.next();
                jMenuList.add(mf.xmlGraphMenuFactory(menu));
            }//end for

            Runnable r = new Runnable() {
                public void run() {
                    int ii = 0;
                    for (Iterator it = jMenuList.iterator(); it.hasNext();) {
                        // Inserting at 0, 1, 2 ... keeps the XML menus in document order and ahead
                        // of items already in the bar, whichever runnable reaches the event thread
                        // first.
                        jmb.add(((JMenu) it.next()), ii++);
                    }//end for

                    jmb.revalidate();
                }//end run()
            };
            // The bar is only changed on the event dispatch thread; this method runs on the loader
            // thread.
            SwingUtilities.invokeLater(r);
        } catch (Exception e) {
            // Failures are reported through ExceptionUtil and not rethrown, so the caller's thread
            // simply ends.
            e = new Exception("An error occured while configuring menus", e);
            ExceptionUtil.exceptionOccured(e);
        }//end try/catch
    }//end configure(JMenuBar, Document, NewGraphListener)
}//end class BasicXMLMenuBarConfigurator

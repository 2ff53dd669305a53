/*
 * Static helpers for the applet: URL suffix parsing, showing dialogs, string replacement,
 * classpath resource loading, reading "view" counts from graph XML, and copying update data
 * between documents. transferMinimalUpdateData first swaps in the update's observer node, then
 * appends update points whose xValue is new to each series. Finally it trims each series from the
 * front down to the append maximum read from the old observer.
 */
package com.mivazo.showcase.applet.utils;

import com.mivazo.showcase.applet.utils.wigets.ShowcaseJDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ShowcaseUtil {
	
	private ShowcaseUtil() {
		
	}
	
	/**
	 * Keeps everything after the last '/' that comes before any '?', so the query stays attached.
	 * For example, "a/b/c.xml?x=1/2" gives "c.xml?x=1/2", and "a/b/c.xml" gives "c.xml". A string
	 * with no slash comes back whole, since lastIndexOf returns -1.
	 */
	public static String getUrlSuffix(String documentUrlString) {
		String result = null;
		int questionMarkIndex = documentUrlString.indexOf('?');
		if(questionMarkIndex == -1) {
			result = documentUrlString.substring(documentUrlString.lastIndexOf('/') + 1, documentUrlString.length());
		} else {
			int lastFwSlash = documentUrlString.substring(0, questionMarkIndex).lastIndexOf('/');
			result = documentUrlString.substring(lastFwSlash + 1, documentUrlString.length());
		}
		return result;
	}
	
	public static void displayDialog(JDialog d) {
		// Centring runs on the calling thread. pack and setVisible are queued to the Swing event
		// thread.
		d.setLocationRelativeTo(null);
        Runnable r = new Runnable() {
            public void run() {
                d.pack();
                d.setVisible(true);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * The dialog is constructed on a new minimum-priority thread, and that thread then queues it
     * for display on the event thread.
     */
    public static void displayShowcaseDialog(final String title, final String message) {
        Runnable r = new Runnable() {
            public void run() {
                JDialog d = new ShowcaseJDialog(title, message);
                ShowcaseUtil.displayDialog(d);
            }
        };
        startNewMinPriorityThread(r);

    }
	
	/**
	 * The pairs are applied in array order, and each pair works on the output of the previous one.
	 * Within a pair, matches are replaced left to right without overlap. Example: "aab" with
	 * {{"a","b"},{"bb","c"}} first becomes "bbb", then "cb".
	 */
	public static String mutateString(String mutateMe, String[][] badToGood) {
		String result = mutateMe;
		for(int ii = 0; ii < badToGood.length; ii++) {
			String curBad = badToGood[ii][0];
			String curGood = badToGood[ii][1];
			int curBadLength = curBad.length();
			StringBuffer sb = new StringBuffer();
			int prevIndex = 0;
			int nextIndex = result.indexOf(curBad, prevIndex);
			while(nextIndex != -1) {
				sb.append(result.substring(prevIndex, nextIndex));
				sb.append(curGood);
				prevIndex = nextIndex + curBadLength;
				nextIndex = result.indexOf(curBad, prevIndex);
			}
			sb.append(result.substring(prevIndex, result.length()));
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * Only strings of length 1 are padded, so "7" gives "07", while "" and "123" come back
	 * unchanged.
	 */
	public static String addZeroToMakeTwoDigitNumberIfNeccessary(String number) {
		String returnMe = number;
		if(number.length() == 1) {
			returnMe = new StringBuffer().append("0").append(number).toString();
		}
		return returnMe;
	}
	
	/**
	 * A missing resource gives a null stream, so readAllBytes then throws.
	 */
	public static ImageIcon getImageIconFromResource(String resource) throws Exception {
		InputStream is = getInputStreamForResource(resource);
		byte[] imageByteArray = is.readAllBytes();
		is.close();
		return new ImageIcon(imageByteArray);
	}
	
	public static InputStream getInputStreamForResource(String fileName) {
		// Resolved through the class loader, so the name is relative to the classpath root and has
		// no leading '/'.
		return ShowcaseUtil.class.getClassLoader().getResourceAsStream(fileName);
	}
	
	/**
	 * The panel is made fully transparent (alpha 0), has no gaps, and can grow no larger than the
	 * button's preferred size.
	 */
	public static JPanel createVHMenuBarCompatible(JButton b) {
		JPanel p = new JPanel();
		p.add(b);
		p.setBorder(null);
		p.setLayout(new FlowLayout(FlowLayout.CENTER, 0,0));
		p.setMaximumSize(b.getPreferredSize());
		p.setBackground(new Color(255,255,255,0));
		return p;
	}
	
	/**
	 * Throws on a null node, blank text or non-integer text. Zero and negative values are returned
	 * as they are; the -1 start value is never returned.
	 */
	public static int getViewForViewNode(Node viewNode)  throws Exception {
		int viewValue = -1;
		if(viewNode == null)
			throw new Exception("There is no view node.");
		
        String viewString = DomUtil.getText(viewNode);
        if(viewString == null || viewString.trim().equals(""))
        	throw new Exception("There is no view value.");
        
        try {
        	viewValue = Integer.parseInt(viewString);
        } catch(Exception e) {
        	throw new Exception("Non valid integer as view value.");
        }
		return viewValue;
	}
	
	public static int getViewForAxisNode(Node axisNode)  throws Exception {
		if(axisNode == null)
			throw new Exception("axis node is null.");
		
		// The view is read from the first descendant named "view" under the axis node.
		Node viewNode = DomUtil.getDescendantNodeForName("view", axisNode);
		return getViewForViewNode(viewNode);
	}
	
	/**
	 * Returns false both when the lookup throws and when it finds nothing.
	 */
	public static boolean containsViewNode(Node axisNode) {
		Node viewNode = null;
		try {
			viewNode = DomUtil.getDescendantNodeForName("view", axisNode);
		} catch(Exception e) {
		}
		return viewNode != null;
	}
	
	public static boolean xAxisHasViewNode(Document source) {
		boolean containsViewNode = false;
		try {
			containsViewNode = containsViewNode(DomUtil.getDescendantNodeForName("xAxis", source));
		} catch(Exception e) {
			//no x axis node or view node so return false.
		}
		return containsViewNode;
	}
	
	/**
	 * Falls back to the point count of series 0 when there is no xAxis, no readable view, or a
	 * view of 0 or less. For example, a view of 0 with 12 points returns 12.
	 */
	public static int getViewForXAxisWithNumPointsFallback(Document source) {
		int viewInt = GraphUtil.numPointsInSeries(0, source);
		try {
			Node axisNode = DomUtil.getDescendantNodeForName("xAxis", source);
			int view = getViewForAxisNode(axisNode);
			if(view > 0)
				viewInt = view;
		} catch(Exception e) {
			//no axis node. use number points.
		}
		return viewInt;
		
	}
	
	/**
	 * Same fallback rule as the x-axis version, but the default is the number of entry nodes, and
	 * the view is searched anywhere in the document.
	 */
	public static int getViewForPieWithNumElementsFallback(Document source) {
		int viewInt = GraphUtil.getEntryNodes(source).size();
		try {
			Node viewNode = DomUtil.getDescendantNodeForName("view", source);
			int view = getViewForViewNode(viewNode);
			if(view > 0)
				viewInt = view;
		} catch(Exception e) {
			//no view node. use number of entries.
		}
		return viewInt;
		
	}
	
	/**
	 * Unlike the fallback variants, any failure returns -1, while a view that reads as 0 or below
	 * is returned as it is.
	 */
	public static int getViewForAxis(String axisName, Document source) {
		int viewInt = -1;
		try {
			Node axisNode = DomUtil.getDescendantNodeForName(axisName, source);
			viewInt = getViewForAxisNode(axisNode);
		} catch(Exception e) {
			//no axis node or view value. return -1.
		}
		return viewInt;
	}
	
	public static void transferWholesaleUpdateData(Document fromDoc, Document toDoc) {
		GraphUtil.transferGraphsSection(fromDoc, toDoc);
		// The graphs section is always copied. Pie documents get only pie threshold settings;
		// other documents get axis and series threshold settings.
		if(!GraphUtil.isPie(toDoc)) {
			GraphUtil.transferAxisSettings(fromDoc, toDoc);
			GraphUtil.transferThresholdSettingsForSeries(fromDoc, toDoc);
		} else {
			GraphUtil.transferThresholdSettingsForPie(fromDoc, toDoc);
		}
	}
	
	/**
	 * Matches getScrollBarBorderLayoutPosition: a bottom bar is horizontal at SOUTH, otherwise it
	 * is vertical at EAST.
	 */
	public static int getScrollBarOrientation(boolean isScrollBarOnBottom) {
		int retMe = JScrollBar.HORIZONTAL;
		if(!isScrollBarOnBottom)
			retMe = JScrollBar.VERTICAL;
		return retMe;
	}
	
	public static String getScrollBarBorderLayoutPosition(boolean isScrollBarOnBottom) {
		String retMe = BorderLayout.SOUTH;
		if(!isScrollBarOnBottom)
			retMe = BorderLayout.EAST;
		return retMe;
	}
	
	/**
	 * The thread has already started when it is returned.
	 */
	public static Thread startNewMinPriorityThread(Runnable r) {
		Thread t = new Thread(r);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		return t;
	}
	
	public static void transferMinimalUpdateData(Document fromUpdate, Document toSource) {
		try {
			Map fromSeriesNameNodeMap = getSeriesNameNodeMap(fromUpdate);
			Map toSeriesNameNodeMap = getSeriesNameNodeMap(toSource);
			
			//first we transfer the observer....
			Node sourceObserverNode = DomUtil.getDescendantNodeForName("observer", toSource);
			// The maximum is read from the source's own observer before that node is removed and
			// replaced. A value of -1 or below disables trimming.
			int max = GraphUtil.getAppendMax(sourceObserverNode);
			Node sourceObserverNodeParent = sourceObserverNode.getParentNode();
			sourceObserverNodeParent.removeChild(sourceObserverNode);
			// The copy is made for toSource and appended as the last child of the old observer's
			// parent.
			Node newObserverNode = DomUtil.copyNode(DomUtil.getDescendantNodeForName("observer", fromUpdate), toSource);
			sourceObserverNodeParent.appendChild(newObserverNode);
			
			//now that we've transferred the observer, we have to transfer over the points.
			Iterator it = toSeriesNameNodeMap.keySet().iterator();
			while(it.hasNext()) {
				String seriesName = (String)it.next();
				//iterate through the points of the series node
				Node fromSeriesNode = (Node)fromSeriesNameNodeMap.get(seriesName);
				Node toSeriesNode = (Node)toSeriesNameNodeMap.get(seriesName);
				Node toSeriesPointsNode = DomUtil.getDescendantNodeForName("points", toSeriesNode);
				List pointList = DomUtil.getDescendantNodesForName("point", fromSeriesNode);
				Iterator pointIt = pointList.iterator();
				while(pointIt.hasNext()) {
					Node point = (Node)pointIt.next();
					//determine if there is already one of these points in the source, in which case we throw out the point.
					if(!containsXValue(point, toSeriesNode)) {
						Node toPoint = DomUtil.copyNode(point, toSource);
						toSeriesPointsNode.appendChild(toPoint);
					}
				}
				//check if we're over max, if we are over max we'll eliminate points until we are equal to max.
				if(max > -1) {
					// The series is re-read so the count includes the points just appended.
					// Removal goes in document order from the front. Example: max 10 with 13
					// points removes the first 3.
					pointList = DomUtil.getDescendantNodesForName("point", toSeriesNode);
					int numLeft = pointList.size();
					Node pointsNode = DomUtil.getDescendantNodeForName("points", toSeriesNode);
					pointIt = pointList.iterator();
					while(pointIt.hasNext()) {
						if(numLeft > max) {
							try {
								pointsNode.removeChild((Node)pointIt.next());
							} catch(Exception e) {
								ExceptionUtil.logException(e);
							}
							numLeft--;
						} else {
							break;
						}
						
					}
				}
			}
		} catch(Exception e) {
			ExceptionUtil.logException(e);
		}
	}
	
	/**
	 * Compares the xValue text exactly, so "1" and "1.0" count as different. There is no early
	 * exit; the result is true if any point matched before the end or before an exception, which
	 * is logged.
	 */
	public static boolean containsXValue(Node pointNode, Node seriesNode) {
		boolean returnMe = false;
		try {
			List pointNodeList = DomUtil.getDescendantNodesForName("point", seriesNode);
			String xValue = DomUtil.getText(DomUtil.getDescendantNodeForName("xValue", pointNode));
			Iterator it = pointNodeList.iterator();
			while(it.hasNext()) {
				Node curPointNode = (Node)it.next();
				String curXValue = DomUtil.getText(DomUtil.getDescendantNodeForName("xValue", curPointNode));
				if(curXValue.equals(xValue))
					returnMe = true;
			}
		} catch(Exception e) {
			ExceptionUtil.logException(e);
		}
		return returnMe;
	}
	
	/**
	 * Keys each series by its name text. When names repeat, the last series wins. A failed name
	 * lookup is logged and stored under a null key, which HashMap allows.
	 */
	public static Map<String, Node> getSeriesNameNodeMap(Document d) {
		Map<String, Node> seriesNameNodeMap = new HashMap<String, Node>();
		List seriesNodeList = DomUtil.getDescendantNodesForName("series", d);
		Iterator it = seriesNodeList.iterator();
		while(it.hasNext()) {
			Node seriesNode = (Node)it.next();
			String name = null;
			try {
				name = DomUtil.getDescendantNodeText("name", seriesNode);
			} catch(Exception e) {
				ExceptionUtil.logException(e);
			}
			seriesNameNodeMap.put(name, seriesNode);
		}
		return seriesNameNodeMap;
	}

}

/*
 * Static helpers that read and edit chart descriptions held as XML documents whose chart data sits
 * under a graphData element: series with points, pie entries, axes, thresholds, drill targets,
 * observer parameters and data sources. Most lookups catch the exceptions of the DOM helpers, log
 * them or drop them, and fall back to null, false, an empty map or a default, so callers must
 * expect missing values rather than exceptions. Several pairs carry settings from an old document
 * into a newly loaded one: the transfer methods copy axis, threshold and graphs settings directly,
 * while createMemento serialises y-axis and threshold state to a string and restoreMemento writes
 * a parsed memento node back into a later document. The tooltip helpers recover series names, pie
 * entry names and x values from chart tooltip text, so those values can then be matched against
 * the document when choosing a drill node.
 */
package com.mivazo.showcase.applet.utils;

import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.documentfactory.LazyResourceDocumentFactory;
import com.mivazo.showcase.applet.documentfactory.LazyStringDocumentFactory;
import com.mivazo.showcase.applet.documentfactory.LazyUrlDocumentFactory;
import com.mivazo.showcase.applet.update.IgnoreUpdate;
import com.mivazo.showcase.applet.update.UpdateListener;
import com.mivazo.showcase.applet.update.UpdateObserver;
import com.mivazo.showcase.applet.utils.wigets.DayTimeMinuteTimeParser;
import com.mivazo.showcase.applet.utils.wigets.SimpleEventListener;
import com.mivazo.showcase.applet.utils.wigets.TimeMinuteTimeParser;
import com.mivazo.showcase.applet.utils.wigets.TimeParser;

import java.awt.Color;
import java.awt.Font;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;

import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.data.time.Day;
import org.jfree.data.xy.XYDataset;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GraphUtil {

	/**
	 * Fully transparent black: alpha 0 makes anything painted with it invisible.
	 */
	public static final Color INVISIBLE = new Color(0, 0, 0, 0);

	private GraphUtil() {
		// do-nothing
	}

	/**
	 * If looking up the points element throws, the error is logged and null is handed on to the
	 * child lookup.
	 */
	public static List<Node> getPoints(Node seriesNode) {
		Node pointsNode = null;
		try {
			pointsNode = DomUtil.getChildNodeForName("points", seriesNode);
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		return DomUtil.getChildNodesForName("point", pointsNode);
	}

	/**
	 * One slot is added per point even when the xValue lookup throws (the slot is then null), so
	 * the result lines up index for index with the given points.
	 */
	public static List<Node> getXValueNodes(List<Node> points) {
		List<Node> xValueList = new ArrayList<Node>(points.size());
		for (Node point : points) {
			Node xValue = null;
			try {
				xValue = DomUtil.getDescendantNodeForName("xValue", point);
			} catch (Exception e) {
				ExceptionUtil.logException(e);
			}
			xValueList.add(xValue);
		}
		return xValueList;
	}

	public static List<String> getStringListFromNodes(List<Node> nodeList) {
		List<String> stringList = new ArrayList<String>(nodeList.size());
		for (Node node : nodeList) {
			String string = DomUtil.getText(node);
			stringList.add(string);
		}
		return stringList;
	}

	/**
	 * Only series directly under graphData are read, in document order, so the result matches
	 * getSeriesNodes index for index.
	 */
	public static List<String> getSeriesNames(Document source) {
		List<Node> seriesNodeList = getSeriesNodes(source);
		List<String> seriesNameList = new ArrayList<String>(seriesNodeList.size());
		for (Node node : seriesNodeList) {
			String seriesName = DomUtil.getChildNodeText("name", node);
			seriesNameList.add(seriesName);
		}
		return seriesNameList;

	}

	public static List<String> getXValueStrings(Node seriesNode) {
		List<Node> points = getPoints(seriesNode);
		List<Node> xValueNodes = getXValueNodes(points);
		return getStringListFromNodes(xValueNodes);
	}

	/**
	 * Truncates toward zero instead of rounding and keeps at most two fraction digits: 3.14159
	 * gives "3.14", 2.999 gives "2.99", -1.234 gives "-1.23", and 2.5 stays "2.5" because shorter
	 * fractions are not padded.
	 */
	public static String doubleToStringTwoPlaces(double d) {
		String dString = Double.toString(d);
		// Double.toString uses exponent form for very large or small magnitudes, e.g. 1.0E10,
		// which becomes "10000000000.00" here, and 1.0E-5, which becomes "0.00".
		if (dString.indexOf('E') != -1) {
			// exponent notation: write the number out
			dString = new BigDecimal(dString).setScale(2, RoundingMode.DOWN).toPlainString();
		}
		// The fraction part includes the dot, so a length above 3 means more than two digits; the
		// cut keeps the dot plus two digits.
		int dotIndex = dString.indexOf('.');
		String fractionSubString = dString.substring(dotIndex, dString.length());
		int fractionSubStringLength = fractionSubString.length();
		if (fractionSubStringLength > 3) {
			dString = dString.substring(0, dotIndex + 3);
		}
		return dString;
	}

	/**
	 * Only the exact text "dayTime" selects the day-and-time parser. Any other value, including a
	 * missing or failed format lookup, falls back to a time-only parser anchored to the current
	 * day, which JFreeChart's no-argument Day constructor gives.
	 */
	public static TimeParser getTimeParser(Document source) {
		TimeParser tp = null;
		String format = null;
		try {
			format = DomUtil.getText(DomUtil.getDescendantNodeForName("format", source));
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}

		if ("dayTime".equals(format)) {
			tp = new DayTimeMinuteTimeParser();
		} else {
			tp = new TimeMinuteTimeParser(new Day());
		}
		return tp;
	}

	/**
	 * Registers a listener on the ignore flag: each time its status changes and updates are no
	 * longer being ignored, an update for ul is requested from the observer. Changes into the
	 * ignoring state request nothing.
	 */
	public static void addResumeUpdateListener(final UpdateObserver uo, final UpdateListener ul,
			final IgnoreUpdate ignoreUpdate) {
		ignoreUpdate.addStatusChangedListener(new SimpleEventListener() {
			public void eventOccured() {
				if (!(ignoreUpdate.isIgnoreUpdate())) {
					uo.requestUpdate(ul);
				}

			}

		});
	}

	/**
	 * The "append" observer parameter holds the limit as an integer; Integer.parseInt throws
	 * NumberFormatException when the parameter is absent (null) or not a whole number.
	 */
	public static int getAppendMax(Node observerNode) {
		Map<String, String> parameterMap = getParameterMap(observerNode);
		String maxString = parameterMap.get("append");
		return Integer.parseInt(maxString);
	}

	/**
	 * Collects every parameter element below the node as a name to value pair. A later parameter
	 * with the same name overwrites an earlier one, and a parameter whose name or value lookup
	 * throws is logged and skipped.
	 */
	public static Map<String, String> getParameterMap(Node observerNode) {
		Map<String, String> parameters = new HashMap<String, String>();
		List<Node> ln = DomUtil.getDescendantNodesForName("parameter", observerNode);
		for (Node n : ln) {
			String name;
			try {
				name = DomUtil.getChildNodeText("name", n);
				String value = DomUtil.getChildNodeText("value", n);
				parameters.put(name, value);
			} catch (Exception e) {
				ExceptionUtil.logException(e);
			}
		}
		return parameters;
	}

	/**
	 * Only the presence of an "append" parameter counts; its value is not examined here.
	 */
	public static boolean isAppend(Document d) {
		boolean isAppend = false;
		Node observerNode = null;
		try {
			observerNode = DomUtil.getDescendantNodeForName("observer", d);
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		if (observerNode != null) {
			Map parameterMap = getParameterMap(observerNode);
			if (parameterMap.containsKey("append")) {
				isAppend = true;
			}
		}
		return isAppend;
	}

	/**
	 * A document counts as updating as soon as it contains an observer element anywhere; a failed
	 * lookup counts as no observer.
	 */
	public static boolean isUpdate(Document d) {
		boolean isUpdate = false;
		Node observerNode = null;
		try {
			observerNode = DomUtil.getDescendantNodeForName("observer", d);
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		if (observerNode != null) {
			isUpdate = true;
		}
		return isUpdate;
	}

	/**
	 * Only min and max are copied, for each axis in turn; an axis missing in either document is
	 * skipped.
	 */
	public static void transferAxisSettings(Document fromDoc, Document toDoc) {
		transferAxisSettingsForAxis("xAxis", fromDoc, toDoc);
		transferAxisSettingsForAxis("yAxis", fromDoc, toDoc);
	}

	/**
	 * Iterates the target's series names, so series present only in the source are ignored. A
	 * target series absent from the source gets a null source node, and any failure of a transfer
	 * is dropped without logging so the remaining series still run.
	 */
	public static void transferThresholdSettingsForSeries(Document fromDoc, Document toDoc) {
		Map<String, Node> fromSeriesNodeNameMap = createSeriesNameToNodeMap(fromDoc);
		Map<String, Node> toSeriesNodeNameMap = createSeriesNameToNodeMap(toDoc);
		for (String seriesName : toSeriesNodeNameMap.keySet()) {
			Node fromSeriesNode = fromSeriesNodeNameMap.get(seriesName);
			Node toSeriesNode = toSeriesNodeNameMap.get(seriesName);
			try {
				DomUtil.transferASetting("thrsh", fromSeriesNode, toSeriesNode, toDoc);
			} catch (Exception e) {
				// do-nothing
			}
		}
	}

	/**
	 * Pie thresholds live directly under graphData rather than under a series.
	 */
	public static void transferThresholdSettingsForPie(Document fromDoc, Document toDoc) {
		try {
			Node fromGraphDataNode = getGraphDataNode(fromDoc);
			Node toGraphDataNode = getGraphDataNode(toDoc);
			DomUtil.transferASetting("thrsh", fromGraphDataNode, toGraphDataNode, toDoc);
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
	}

	public static Node getMementoNodeForPie(Document source) {
		try {
			return DomUtil.getChildNodeForName("memento", getGraphDataNode(source));
		} catch (Exception e) {
			ExceptionUtil.logException(e);
			return null;
		}

	}

	/**
	 * The target's existing graphs element is removed first, then the graphs setting is
	 * transferred from the source's graphData; a failure at any step is logged and ends the work.
	 */
	public static void transferGraphsSection(Document from, Document to) {
		try {
			Node fromGraphDataNode = getGraphDataNode(from);
			Node toGraphDataNode = getGraphDataNode(to);
			Node toGraphsNode = DomUtil.getChildNodeForName("graphs", toGraphDataNode);
			if (toGraphsNode != null) {
				try {
					toGraphDataNode.removeChild(toGraphsNode);
				} catch (Exception e) {
					ExceptionUtil.logException(e);
				}
			}
			DomUtil.transferASetting("graphs", fromGraphDataNode, toGraphDataNode, to);

		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
	}

	/**
	 * The first matching axis element anywhere in each document is used, and nothing is copied
	 * unless both documents have one.
	 */
	public static void transferAxisSettingsForAxis(String axisName, Document fromDoc, Document toDoc) {
		try {
			Node fromAxisNode = DomUtil.getDescendantNodeForName(axisName, fromDoc);
			if (fromAxisNode != null) {
				Node toAxisNode = DomUtil.getDescendantNodeForName(axisName, toDoc);
				if (toAxisNode != null) {
					DomUtil.transferASetting("min", fromAxisNode, toAxisNode, toDoc);
					DomUtil.transferASetting("max", fromAxisNode, toAxisNode, toDoc);
				}
			}
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
	}

	/**
	 * Elements that are missing are created with the given text and appended to node; existing
	 * ones keep their element and only get their text replaced. Both paths end in the same text
	 * update, so min and max always end up equal to the arguments unless a step throws, which is
	 * logged.
	 */
	public static void setMinMax(Document source, Node node, String min, String max) {
		try {
			Node minNode = DomUtil.getDescendantNodeForName("min", node);
			Node maxNode = DomUtil.getDescendantNodeForName("max", node);
			if (minNode == null) {
				minNode = source.createElement("min");
				Node tempMinTextNode = source.createTextNode(min);
				minNode.appendChild(tempMinTextNode);
				node.appendChild(minNode);
			}
			if (maxNode == null) {
				maxNode = source.createElement("max");
				Node tempMaxTextNode = source.createTextNode(max);
				maxNode.appendChild(tempMaxTextNode);
				node.appendChild(maxNode);
			}
			Node minTextNode = null, maxTextNode = null;
			minTextNode = DomUtil.getDescendantNodeForName("#text", minNode);
			maxTextNode = DomUtil.getDescendantNodeForName("#text", maxNode);
			minTextNode.setNodeValue(min);
			maxTextNode.setNodeValue(max);
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
	}

	/**
	 * A document is an error document when graphData has an error child, as produced by
	 * createErrorDocument; any lookup failure counts as not an error.
	 */
	public static boolean isErrorDocument(Document source) {
		boolean isError = false;
		try {
			if (DomUtil.getChildNodeForName("error", getGraphDataNode(source)) != null) {
				isError = true;
			}
		} catch (Exception e) {
			// do-nothing
		}
		return isError;
	}

	/**
	 * Returns the text of the first name element anywhere in the document, which can belong to any
	 * element holding a name child, not only graphData; "" remains when the lookup throws.
	 */
	public static String getGraphName(Document source) {
		String graphName = "";
		try {
			graphName = DomUtil.getDescendantNodeText("name", source);
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		return graphName;
	}

	public static Node getDynaParamsNode(Document source) {
		Node dynaParamsNode = null;
		try {
			dynaParamsNode = DomUtil.getChildNodeForName("dynaParams", getGraphDataNode(source));
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		return dynaParamsNode;
	}

	/**
	 * The dynamic parameters are the dynaParam children of graphData's dynaParams element.
	 */
	public static List<Node> getDynaParamList(Document source) {
		Node dynaParamsNode = getDynaParamsNode(source);
		return DomUtil.getChildNodesForName("dynaParam", dynaParamsNode);
	}

	public static Document getDocumentFromSourceNode(Node sourceNode) throws Exception {
		return getDocumentFactoryFromSourceNode(sourceNode).getDocument();

	}

	/**
	 * The source type is compared ignoring case: "inline" parses the CDATA content, "suffixUrl"
	 * appends the content to Constants.BASE_URL, and "resource" loads the named resource. Any
	 * other type leaves the factory null. The factories are named lazy, and only their
	 * construction happens here.
	 */
	public static DocumentFactory getDocumentFactoryFromSourceNode(Node sourceNode) throws Exception {
		DocumentFactory df = null;
		String sourceType = DomUtil.getText(DomUtil.getDescendantNodeForName("sourceType", sourceNode));
		Node sourceContentNode = DomUtil.getDescendantNodeForName("sourceContent", sourceNode);
		if (sourceType.equalsIgnoreCase("inline")) {
			String cData = DomUtil.getDescendantNodeForName("#cdata-section", sourceContentNode).getNodeValue();
			df = new LazyStringDocumentFactory(cData);
		} else if (sourceType.equalsIgnoreCase("suffixUrl")) {
			String urlString = DomUtil.getText(sourceContentNode);
			df = new LazyUrlDocumentFactory(Constants.BASE_URL + urlString);
		} else if (sourceType.equalsIgnoreCase("resource")) {
			String resourceString = DomUtil.getText(sourceContentNode);
			df = new LazyResourceDocumentFactory(resourceString);
		}

		return df;

	}

	/**
	 * seriesIndex counts series elements anywhere in the document, in document order, unlike
	 * getSeriesNodes, which only looks directly under graphData; an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public static int numPointsInSeries(int seriesIndex, Document source) {
		List<Node> seriesNodeList = DomUtil.getDescendantNodesForName("series", source);
		Node seriesNode = seriesNodeList.get(seriesIndex);
		List<Node> pointList = getPoints(seriesNode);
		return pointList.size();
	}

	public static Node getXAxisNode(Document source) {
		Node xAxisNode = null;
		try {
			xAxisNode = DomUtil.getChildNodeForName("xAxis", getGraphDataNode(source));
		} catch (Exception e) {

		}
		return xAxisNode;
	}

	public static Node getYAxisNode(Document source) {
		Node yAxisNode = null;
		try {
			yAxisNode = DomUtil.getChildNodeForName("yAxis", getGraphDataNode(source));
		} catch (Exception e) {
		}
		return yAxisNode;
	}

	public static String getXAxisName(Document source) {
		String xAxisName = null;
		try {
			Node xAxisNode = getXAxisNode(source);
			xAxisName = DomUtil.getChildNodeText("name", xAxisNode);
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		return xAxisName;
	}

	/**
	 * A read-only HTML pane with a 12-point Courier font on a white background.
	 */
	public static JEditorPane createHtmlEditorPane() {
		JEditorPane ta = new JEditorPane();
		ta.setEditable(false);
		ta.setContentType("text/html");
		ta.setFont(new Font("Courier", Font.PLAIN, 12));
		ta.setBackground(Color.WHITE);
		return ta;
	}

	public static Node getGraphDataNode(Document source) throws Exception {
		return DomUtil.getDescendantNodeForName("graphData", source);
	}

	/**
	 * Builds a minimal graphData document with an error child, the name "error" and the original
	 * text. Both texts are escaped before being put into the markup, and a parse failure is logged
	 * and yields null.
	 */
	public static Document createErrorDocument(String documentText, String errorText) {

		Document d = null;
		try {
			d = DomUtil.getDocumentFromString("<graphData><error>" + DomUtil.encodeXmlSafeString(errorText)
					+ "</error><name>error</name><text>" + DomUtil.encodeXmlSafeString(documentText)
					+ "</text></graphData>");
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		return d;
	}

	/**
	 * The error element is left empty; isErrorDocument still recognises the result because it only
	 * checks that the element exists.
	 */
	public static Document createErrorDocument(String documentText) {
		return createErrorDocument(documentText, "");
	}

	public static boolean hasDynamicParameters(Document source) {
		return getDynaParamsNode(source) != null;
	}

	/**
	 * Prefers the drill element of the named pie entry and falls back to the document-wide drill
	 * element under graphData.
	 */
	public static Node getAppropriateDrillNodeForPie(String entryName, Document source) {

		Node drillNode = getLowDrillNodeForPie(entryName, source);
		if (drillNode == null) {
			drillNode = getTopDrillNode(source);
		}
		return drillNode;
	}

	/**
	 * Prefers the drill of the matching series point, then the document-wide drill element; either
	 * may be null.
	 */
	public static Node getAppropriateDrillNodeForSeries(String seriesName, String xValueKey, Document source) {

		Node drillNode = getLowDrillNodeForSeries(seriesName, xValueKey, source);
		if (drillNode == null) {
			drillNode = getTopDrillNode(source);
		}
		return drillNode;
	}

	public static Node getTopDrillNode(Document source) {
		try {
			return DomUtil.getChildNodeForName("drill", getGraphDataNode(source));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses the first entry whose name matches exactly. If the drill lookup for that entry throws,
	 * the loop moves on to later entries with the same name; otherwise the result, possibly null,
	 * ends the search.
	 */
	public static Node getLowDrillNodeForPie(String entryName, Document source) {
		Node drillNode = null;
		List<Node> entryNodeList = DomUtil.getDescendantNodesForName("entry", source);
		for (Node entryNode : entryNodeList) {
			String nameNodeString = null;
			try {
				nameNodeString = DomUtil.getDescendantNodeText("name", entryNode);
			} catch (Exception e) {
				ExceptionUtil.logException(e);
			}
			if (nameNodeString == null || !(nameNodeString.equals(entryName))) {
				continue;
			}
			try {
				drillNode = DomUtil.getDescendantNodeForName("drill", entryNode);
				break;
			} catch (Throwable e) {
				// do nothing
			}
		}
		return drillNode;
	}

	/**
	 * Without both a series name and an x value no point can be matched, so null is returned at
	 * once.
	 */
	public static Node getLowDrillNodeForSeries(String seriesName, String xValueKey, Document source) {
		Node drillNode = null;

		if ((seriesName == null) || (xValueKey == null)) {
			return drillNode;
		}
		List seriesNodeList = DomUtil.getDescendantNodesForName("series", source);
		for (Iterator i = seriesNodeList.iterator(); i.hasNext();) {
			Node seriesNode = (Node) i.next();
			String nameNodeString = null;
			try {
				nameNodeString = DomUtil.getText(DomUtil.getDescendantNodeForName("name", seriesNode));
			} catch (Exception e1) {
				ExceptionUtil.logException(e1);
			}
			// Series names must match exactly and case-sensitively, while x values are compared
			// ignoring case below.
			if (seriesName.equals(nameNodeString)) {

				List pointList = DomUtil.getDescendantNodesForName("point", seriesNode);
				for (Iterator j = pointList.iterator(); j.hasNext();) {
					Node pointNode = (Node) j.next();
					String pointNodeXValue = null;
					try {
						pointNodeXValue = DomUtil.getDescendantNodeText("xValue", pointNode);
					} catch (Exception e1) {
						ExceptionUtil.logException(e1);
					}
					// Time strings are converted before the comparison so that they can match the
					// key; if conversion throws, the raw xValue text is compared instead.
					try {
						pointNodeXValue = DateUtil.convertTimeStringIfNeccessary(pointNodeXValue);
					} catch (Exception e) {
						// do nothing
					}
					// The first point that matches and whose drill lookup does not throw decides
					// the result, even when it has no drill element.
					if (xValueKey.equalsIgnoreCase(pointNodeXValue)) {
						try {
							drillNode = DomUtil.getDescendantNodeForName("drill", pointNode);
							return drillNode;
						} catch (Throwable e) {
							// do nothing
						}
					}
				}
			}

		}
		return drillNode;
	}

	/**
	 * Takes everything before the last ": (", so a name that itself contains ": (" survives:
	 * "Fruit: (a): (12, 30%)" gives "Fruit: (a)".
	 */
	public static String getPieEntryNameFromToolTip(String tooltipString) {
		return tooltipString.substring(0, tooltipString.lastIndexOf(": (")).trim();
	}

	/**
	 * Reads between the first '(' and the first ','; for "(Sales, 2004) = 5" this gives "Sales". A
	 * series name containing a comma would be cut short.
	 */
	public static String getSeriesNameFromToolTip(String toolTip) {
		return toolTip.substring(toolTip.indexOf('(') + 1, toolTip.indexOf(',')).trim();
	}

	public static String getTimeSeriesSeriesNameFromToolTip(String toolTip) {
		return toolTip.substring(0, toolTip.lastIndexOf(": (")).trim();
	}

	/**
	 * The x value is taken as milliseconds since the epoch and formatted in the default time zone
	 * as two-digit year/month/day plus hours and minutes. The cast requires an XYItemEntity.
	 */
	public static String getTimeSeriesXValueFromChartEntity(ChartEntity entity) {

		XYItemEntity itemEntity = (XYItemEntity) entity;
		if (itemEntity != null) {
			XYDataset dataset = itemEntity.getDataset();
			double value = dataset.getXValue(itemEntity.getSeriesIndex(), itemEntity.getItem());
			Date d = new Date((long) value);
			return new SimpleDateFormat("yy/MM/dd HH:mm").format(d);
		} else {
			return null;
		}

	}

	/**
	 * Reads between the first ',' and the first ')'; for "(Sales, 2004) = 5" this gives "2004".
	 */
	public static String getSeriesXValueFromToolTip(String tooltipString) {
		return tooltipString.substring(tooltipString.indexOf(',') + 1, tooltipString.indexOf(')')).trim();
	}

	public static List<Node> getSeriesNodes(Document source) {
		Node graphDataNode = null;
		try {
			graphDataNode = getGraphDataNode(source);
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		return DomUtil.getChildNodesForName("series", graphDataNode);
	}

	/**
	 * Non-pie charts store the y-axis element and one series element per series holding only its
	 * name and thrsh children. Pie charts store the graphData thrsh element when it exists. A part
	 * that fails to serialise is silently left out, so the memento always stays a well-formed
	 * wrapper.
	 */
	public static String createMemento(Document source) {
		StringBuffer mementoSB = new StringBuffer("<memento>");
		if (!isPie(source)) {
			Node yAxisNode = getYAxisNode(source);
			try {
				mementoSB.append(DomUtil.toString(yAxisNode));
			} catch (Exception e) {
				// do-nothing
			}
			List seriesNodeList = getSeriesNodes(source);
			for (Iterator i = seriesNodeList.iterator(); i.hasNext();) {
				Node seriesNode = (Node) i.next();
				Node seriesNameNode = DomUtil.getChildNodeForName("name", seriesNode);
				Node thrshNode = DomUtil.getChildNodeForName("thrsh", seriesNode);
				try {
					mementoSB.append("<series>" + DomUtil.toString(seriesNameNode) + DomUtil.toString(thrshNode)
							+ "</series>");
				} catch (Exception e) {
					// do-nothing
				}
			}
		} else {
			Node thrshNode = getThresholdNodeForPie(source);
			if (thrshNode != null) {
				try {
					mementoSB.append(DomUtil.toString(thrshNode));
				} catch (Exception e) {
					// do-nothing
				}
			}
		}
		mementoSB.append("</memento>");
		return mementoSB.toString();
	}

	/**
	 * Mirrors createMemento: restores the y-axis min and max, then the series thresholds by name,
	 * or, for a pie chart, transfers thrsh from the memento to graphData.
	 */
	public static void restoreMemento(Node mementoNode, Document source) {

		if (!isPie(source)) {
			Node mementoYAxisNode = DomUtil.getChildNodeForName("yAxis", mementoNode);
			if (mementoYAxisNode != null) {
				Node sourceYAxisNode = getYAxisNode(source);
				try {
					DomUtil.transferASetting("min", mementoYAxisNode, sourceYAxisNode, source);
					DomUtil.transferASetting("max", mementoYAxisNode, sourceYAxisNode, source);
				} catch (Exception e) {
					ExceptionUtil.logException(e);
				}
			}
			List mementoSeriesNodeList = DomUtil.getDescendantNodesForName("series", mementoNode);
			Map sourceSeriesNameNodeMap = createSeriesNameToNodeMap(source);
			for (Iterator i = mementoSeriesNodeList.iterator(); i.hasNext();) {
				Node mementoSeriesNode = (Node) i.next();
				String seriesName = DomUtil.getChildNodeText("name", mementoSeriesNode);
				Node mementoThrshNode = DomUtil.getChildNodeForName("thrsh", mementoSeriesNode);
				// The memento belongs to another document, so its threshold is copied into source
				// before it can be appended there.
				Node newThrshNode = DomUtil.copyNode(mementoThrshNode, source);
				Node sourceSeriesNode = (Node) sourceSeriesNameNodeMap.get(seriesName);
				Node sourceThrshNode = DomUtil.getChildNodeForName("thrsh", sourceSeriesNode);
				// a series gone from the refreshed document keeps no threshold
				if (newThrshNode != null && sourceSeriesNode != null) {
					// The existing threshold is removed before the copy is appended, so a series
					// keeps a single thrsh element.
					if (sourceThrshNode != null) {
						sourceSeriesNode.removeChild(sourceThrshNode);
					}
					sourceSeriesNode.appendChild(newThrshNode);
				}
			}
		} else {
			try {
				Node toGraphNode = getGraphDataNode(source);

				DomUtil.transferASetting("thrsh", mementoNode, toGraphNode, source);
			} catch (Exception e) {
				ExceptionUtil.logException(e);
			}
		}

	}

	/**
	 * Any pie element anywhere marks the document as a pie chart; a lookup failure counts as not a
	 * pie.
	 */
	public static boolean isPie(Document source) {
		try {
			return DomUtil.getDescendantNodeForName("pie", source) != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Load failures are turned into an error document built from the first error message, so
	 * callers get a document they can test with isErrorDocument instead of an exception.
	 */
	public static Document getDocument(DocumentFactory df) {
		Document source = null;
		try {
			source = df.getDocument();
		} catch (Exception e) {
			source = createErrorDocument(ExceptionUtil.getFirstErrorString(e));
			ExceptionUtil.logException(e);
		}
		return source;
	}

	/**
	 * seriesName must name a series directly under graphData. The thrsh and value elements are
	 * created as needed, and the value text is replaced, e.g. 42.0 is stored as "42.0".
	 */
	public static void preserveSeriesThreshold(String seriesName, Double value, Document source) {
		Map<String, Node> seriesNameToNodeMap = createSeriesNameToNodeMap(source);
		Node seriesNode = seriesNameToNodeMap.get(seriesName);
		Node thresholdValueNode = getThresholdValueNodeForSeries(seriesNode);
		if (thresholdValueNode == null) {
			Node thrshNode = getThrshNodeForSeries(seriesNode);
			if (thrshNode == null) {
				thrshNode = source.createElement("thrsh");
				seriesNode.appendChild(thrshNode);
			}
			thresholdValueNode = source.createElement("value");
			thrshNode.appendChild(thresholdValueNode);
		}
		thresholdValueNode.setTextContent(value.toString());
	}

	/**
	 * Any existing value element is removed and a fresh one appended, and a missing thrsh is
	 * created under graphData first; other children of thrsh are kept.
	 */
	public static void preservePieThreshold(String value, Document source) {
		try {
			Node graphDataNode = getGraphDataNode(source);
			Node thrshNode = getThresholdNodeForPie(source);
			Node valueNode = null;
			if (thrshNode != null) {
				valueNode = DomUtil.getChildNodeForName("value", thrshNode);
				if (valueNode != null) {
					thrshNode.removeChild(valueNode);
				}
			} else {
				thrshNode = source.createElement("thrsh");
				graphDataNode.appendChild(thrshNode);
			}
			valueNode = source.createElement("value");
			valueNode.setTextContent(value);
			thrshNode.appendChild(valueNode);
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
	}

	/**
	 * Removes the entire pie thrsh element, not just its value.
	 */
	public static void removePieThreshold(Document source) {
		Node thrshNode = getThresholdNodeForPie(source);
		if (thrshNode != null) {
			thrshNode.getParentNode().removeChild(thrshNode);
		}
	}

	/**
	 * Unlike removePieThreshold, only the value element goes; the series' thrsh element and its
	 * other children stay.
	 */
	public static void removeSeriesThreshold(String seriesName, Document source) {
		Map<String, Node> seriesNameToNodeMap = createSeriesNameToNodeMap(source);
		Node seriesNode = seriesNameToNodeMap.get(seriesName);
		Node thresholdValueNode = getThresholdValueNodeForSeries(seriesNode);
		if (thresholdValueNode != null) {
			Node thrshNode = getThrshNodeForSeries(seriesNode);
			thrshNode.removeChild(thresholdValueNode);
		}
	}

	/**
	 * Each entry replaces or adds one series threshold; a null value for a name fails in
	 * preserveSeriesThreshold.
	 */
	public static void preserveSeriesNameToThresholdMap(Map<String, Double> map, Document source) {
		for (String seriesName : map.keySet()) {
			preserveSeriesThreshold(seriesName, map.get(seriesName), source);
		}
	}

	/**
	 * Every series directly under graphData gets an entry, with null when it has no threshold or
	 * the value does not parse; a later series with the same name overwrites an earlier one.
	 */
	public static Map<String, Double> getSeriesNameToThresholdValueMap(Document source) {
		Map<String, Double> seriesNameToDoubleMap = new HashMap<String, Double>();
		List<Node> seriesNodeList = getSeriesNodes(source);
		for (Node seriesNode : seriesNodeList) {
			Double value = null;
			try {
				value = getThresholdValue(getThrshNodeForSeries(seriesNode));
			} catch (Exception e) { // do-nothing
			}
			seriesNameToDoubleMap.put(DomUtil.getChildNodeText("name", seriesNode), value);
		}
		return seriesNameToDoubleMap;
	}

	public static String getThresholdTextForSeries(Node seriesNode) {
		return getThresholdText(getThrshNodeForSeries(seriesNode));
	}

	public static Double getThresholdValueForSeries(Node seriesNode) {
		return getThresholdValue(getThrshNodeForSeries(seriesNode));
	}

	/**
	 * A failure of either lookup leaves the result null.
	 */
	public static Node getThresholdValueNodeForSeries(Node seriesNode) {
		Node tvn = null;
		try {
			tvn = DomUtil.getChildNodeForName("value", getThrshNodeForSeries(seriesNode));
		} catch (Exception e) { // do-nothing

		}
		return tvn;
	}
	
	public static Node getThrshNodeForSeries(Node seriesNode) {
		return DomUtil.getChildNodeForName("thrsh", seriesNode);
	}

	public static String getThresholdText(Node thrshNode) {
		String text = null;
		try {
			text = DomUtil.getChildNodeText("text", thrshNode);
		} catch (Exception e) { // do-nothing

		}
		return text;
	}

	/**
	 * Returns null when the value element is missing or its text is not a number, e.g. "abc";
	 * "12.5" gives 12.5.
	 */
	public static Double getThresholdValue(Node thrshNode) {
		Double d = null;
		try {
			d = Double.valueOf(Double.parseDouble(DomUtil.getChildNodeText("value", thrshNode)));
		} catch (Exception e) {// do-nothing
		}
		return d;
	}

	/**
	 * Only series directly under graphData are mapped, keyed by their name text; a duplicate name
	 * keeps the last series. If a lookup throws partway, the error is logged and the map built so
	 * far is returned.
	 */
	public static Map<String, Node> createSeriesNameToNodeMap(Document source) {
		Map<String, Node> nameNodeMap = new HashMap<String, Node>();
		try {
			Node graphNode = getGraphDataNode(source);
			@SuppressWarnings("unchecked")
			List<Node> seriesNodes = DomUtil.getChildNodesForName("series", graphNode);
			for (Node series : seriesNodes) {
				Node nameNode = DomUtil.getChildNodeForName("name", series);
				String name = DomUtil.getText(nameNode);
				nameNodeMap.put(name, series);
			}
		} catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		return nameNodeMap;

	}

	public static Node getThresholdNodeForPie(Document source) {
		Node thrshNode = null;
		try {
			thrshNode = DomUtil.getChildNodeForName("thrsh", getGraphDataNode(source));

		} catch (Exception e) {
			// do-nothing
		}
		return thrshNode;
	}

	/**
	 * Null when the pie has no threshold or its value cannot be parsed.
	 */
	public static Double getThresholdValueForPie(Document source) {
		Double d = null;
		try {
			Node thrshNode = getThresholdNodeForPie(source);
			d = getThresholdValue(thrshNode);
		} catch (Exception e) {
			// do-nothing
		}
		return d;
	}

	/**
	 * The pie element is looked for directly under graphData, unlike isPie, which searches the
	 * whole document.
	 */
	public static Node getPieNode(Document source) {
		Node pieNode = null;
		try {
			pieNode = DomUtil.getChildNodeForName("pie", getGraphDataNode(source));
		} catch (Exception e) {
			// do-nothing;
		}
		return pieNode;
	}

	public static List<Node> getEntryNodes(Document source) {
		return DomUtil.getChildNodesForName("entry", getPieNode(source));
	}

	public static List<Node> getEntryNodes(Node pieNode) {
		return DomUtil.getChildNodesForName("entry", pieNode);
	}

	/**
	 * Returns {name, value} as texts taken from the first matching descendants, or null when
	 * either lookup throws.
	 */
	public static String[] getNameValueForEntryNode(Node entryNode) {
		String array[] = null;
		try {
			String entryName = DomUtil.getText(DomUtil.getDescendantNodeForName("name", entryNode));
			String entryValue = DomUtil.getText(DomUtil.getDescendantNodeForName("value", entryNode));
			array = new String[2];
			array[0] = entryName;
			array[1] = entryValue;

		} catch (Exception e) {// do-nothing

		}

		return array;
	}

}

/*
 * Parses XML from streams, strings, URLs and classpath resources into full DOM trees, finds nodes
 * by name among children or descendants, and moves nodes between documents. The URL and resource
 * readers all end in domFactory, which owns and closes the stream. Search results depend on
 * document order, and copies are imported so they belong to the target document.
 */
package com.mivazo.showcase.applet.utils;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers for reading, searching, copying and writing the DOM documents
 * (charts, menus and views) the showcase works with.
 */
public class DomUtil {

	private static final String XML_DIRECTORY = "data/xml/";

	private DomUtil() {
	}

	/** A parser building the whole DOM at once: a lazily built one is changed by reading, and the chart threads read at once. */
	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		return factory.newDocumentBuilder();
	}

	public static Document domFactory(InputStream is) throws Exception {
		try {
			return newDocumentBuilder().parse(is);
		} finally {
			// The stream is closed whether parsing succeeds or throws, so callers hand over the
			// stream.
			is.close();
		}
	}

	public static Document getDocumentFromString(String xml) throws Exception {
		return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static Document getDocumentFromUrl(String urlString) throws Exception {
		return domFactory(new URL(urlString).openStream());
	}

	public static Document getDocumentFromUrlSuffix(String suffix) throws Exception {
		// The two strings are joined as they are, with no separator added.
		return getDocumentFromUrl(Constants.BASE_URL + suffix);
	}

	public static Document getDocumentFromResource(String resourcePath) throws Exception {
		InputStream is = ShowcaseUtil.getInputStreamForResource(resourcePath);
		// A missing resource becomes an exception naming the path instead of a null reaching the
		// parser.
		if (is == null) {
			throw new Exception("Resource not found: " + resourcePath);
		}
		return domFactory(is);
	}

	public static Document getDocumentFromResourceSuffix(String name) throws Exception {
		// For example, "menu.xml" becomes "data/xml/menu.xml".
		return getDocumentFromResource(XML_DIRECTORY + name);
	}

	public static Node getChildNodeForName(String name, Node node) {
		if (node == null) {
			return null;
		}
		// Only direct children are checked, and the first match in document order wins.
		// getNodeName gives an element's tag name, and text children are named "#text".
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (name.equals(child.getNodeName())) {
				return child;
			}
		}
		return null;
	}

	public static List<Node> getChildNodesForName(String name, Node node) {
		List<Node> result = new ArrayList<Node>();
		if (node != null) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (name.equals(child.getNodeName())) {
					result.add(child);
				}
			}
		}
		return result;
	}

	public static Node getDescendantNodeForName(String name, Node node) {
		List<Node> result = new ArrayList<Node>();
		addDescendants(name, node, result, true);
		return result.isEmpty() ? null : result.get(0);
	}

	public static List<Node> getDescendantNodesForName(String name, Node node) {
		List<Node> result = new ArrayList<Node>();
		addDescendants(name, node, result, false);
		return result;
	}

	private static void addDescendants(String name, Node node, List<Node> result, boolean firstOnly) {
		if (node == null) {
			return;
		}
		// Depth-first and pre-order: a child is tested before its own descendants, then its later
		// siblings. With firstOnly, the loop stops once anything is found. In
		// <a><b><c/></b><c/></a>, searching for c from a returns the c inside b.
		for (Node child = node.getFirstChild(); child != null && !(firstOnly && !result.isEmpty()); child = child.getNextSibling()) {
			if (name.equals(child.getNodeName())) {
				result.add(child);
			}
			addDescendants(name, child, result, firstOnly);
		}
	}

	public static String getText(Node node) {
		// getTextContent joins the text of all descendants, not only this node's own text.
		return node == null ? null : node.getTextContent();
	}

	public static String getChildNodeText(String name, Node node) {
		return getText(getChildNodeForName(name, node));
	}

	public static String getDescendantNodeText(String name, Node node) {
		return getText(getDescendantNodeForName(name, node));
	}

	public static String toString(Node node) throws Exception {
		if (node == null) {
			// A null node gives an empty string here, unlike getText, which gives null.
			return "";
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}

	public static String toString(Document document, boolean omitXmlDeclaration) throws Exception {
		return toString(document);
	}

	public static String stripWhiteSpaceFromXml(StringBuffer sb) {
		// Only whitespace between a closing and an opening angle bracket is removed. "<a>\n <b> x
		// </b>\n</a>" becomes "<a><b> x </b></a>".
		return sb.toString().replaceAll(">\\s+<", "><");
	}

	public static void transferASetting(String name, Node from, Node to, Document toDoc) {
		Node newNode = copyNode(getChildNodeForName(name, from), toDoc);
		if (newNode != null) {
			Node oldNode = getChildNodeForName(name, to);
			if (oldNode != null) {
				to.replaceChild(newNode, oldNode);
			} else {
				to.appendChild(newNode);
			}
		}
	}

	public static void transferEverything(Document from, Document to) {
		// Every child is removed first, because a document accepts only one root element.
		while (to.getFirstChild() != null) {
			to.removeChild(to.getFirstChild());
		}
		NodeList nl = from.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			to.appendChild(to.importNode(nl.item(i), true));
		}
	}

	public static Node copyNode(Node node, Document doc) {
		return node == null ? null : doc.importNode(node, true);
	}

	public static int getNumParents(Node node) {
		int numParents = 0;
		// The Document node is counted, so a root element gives 1.
		for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
			numParents++;
		}
		return numParents;
	}

	public static String encodeXmlSafeString(String s) {
		// & is escaped first, so the & of later entities is not escaped again: "<" gives "&lt;",
		// not "&amp;lt;".
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&apos;");
	}

	public static String decodeXmlSafeString(String s) {
		// &amp; is decoded last, so "&amp;lt;" gives "&lt;" rather than "<".
		return s.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'")
				.replaceAll("&amp;", "&");
	}
}

/*
 * These tests check the DOM helpers against a small chart document. They cover parsing a string
 * into a Document, finding nodes by name among children or descendants, and reading node text.
 * They also cover writing nodes back to XML, removing whitespace between tags, copying settings or
 * a whole document into another, and escaping XML characters. The last test checks that several
 * threads can read one parsed document at once. Each test parses its own documents, so the CHART
 * constant is the only thing the tests share.
 */
package com.mivazo.showcase.applet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DomUtilTest {

	/**
	 * The chart and its series each have a name element, and the chart's name comes first. The two
	 * points give a list of two nodes, and the CDATA text holds markup that must survive parsing
	 * and serializing.
	 */
	private static final String CHART = "<graphData><name>Load</name><series><name>cpu</name>"
			+ "<points><point><xValue>1</xValue></point><point><xValue>2</xValue></point></points></series>"
			+ "<text><![CDATA[<b>bold</b>]]></text></graphData>";

	@Test
	public void findsNodesInDocumentOrderAndNullWhenAbsent() throws Exception {
		Document d = DomUtil.getDocumentFromString(CHART);
		// "Load" rather than "cpu" shows that the first match in document order wins.
		assertEquals("Load", DomUtil.getDescendantNodeText("name", d));
		assertEquals("graphData", DomUtil.getDescendantNodeForName("graphData", d).getNodeName());
		assertEquals(2, DomUtil.getDescendantNodesForName("xValue", d).size());
		// Index 1 returns "2", the second point, so the returned list keeps document order.
		assertEquals("2", DomUtil.getText(DomUtil.getDescendantNodesForName("xValue", d).get(1)));
		// The series exists but has no thrsh child, and the lookup gives null rather than
		// throwing.
		assertNull(DomUtil.getChildNodeForName("thrsh", DomUtil.getDescendantNodeForName("series", d)));
		assertNull(DomUtil.getChildNodeText("thrsh", d));
		assertNull(DomUtil.getDescendantNodeForName("drill", d));
		// A null parent yields an empty list, not null.
		assertTrue(DomUtil.getChildNodesForName("entry", null).isEmpty());
		// The points element sits under series, graphData and the Document node, which gives 3.
		assertEquals(3, DomUtil.getNumParents(DomUtil.getDescendantNodeForName("points", d)));
	}

	@Test
	public void keepsCdataAndWritesNoDeclaration() throws Exception {
		Document d = DomUtil.getDocumentFromString(CHART);
		// The CDATA stays a node of its own under the DOM name "#cdata-section" instead of being
		// merged into plain text.
		Node cdata = DomUtil.getDescendantNodeForName("#cdata-section", d);
		assertEquals("<b>bold</b>", cdata.getNodeValue());
		String xml = DomUtil.toString(d, true);
		// The output starts with the root element, so no XML declaration is written before it.
		assertTrue(xml, xml.startsWith("<graphData>"));
		assertTrue(xml, xml.contains("<![CDATA[<b>bold</b>]]>"));
		assertEquals("<name>Load</name>", DomUtil.toString(DomUtil.getDescendantNodeForName("name", d)));
		assertEquals("", DomUtil.toString(null));
	}

	@Test
	public void stripsWhitespaceBetweenTagsOnly() {
		// Whitespace is removed only between tags; the space inside "two words" stays.
		assertEquals("<a><b>two words</b></a>", DomUtil.stripWhiteSpaceFromXml(new StringBuffer("<a>\n  <b>two words</b>\n</a>")));
	}

	@Test
	public void transfersSettingsAndContentInPlace() throws Exception {
		Document to = DomUtil.getDocumentFromString("<graphData><yAxis><min>0</min></yAxis></graphData>");
		Document from = DomUtil.getDocumentFromString("<graphData><yAxis><min>5</min><max>9</max></yAxis></graphData>");
		Node toAxis = DomUtil.getDescendantNodeForName("yAxis", to);
		// The existing min is overwritten (0 becomes 5), and max, which the target lacks, is
		// appended after it.
		DomUtil.transferASetting("min", DomUtil.getDescendantNodeForName("yAxis", from), toAxis, to);
		DomUtil.transferASetting("max", DomUtil.getDescendantNodeForName("yAxis", from), toAxis, to);
		assertEquals("<yAxis><min>5</min><max>9</max></yAxis>", DomUtil.toString(toAxis));

		// The whole chart replaces the content of to, so the name read back is the chart's.
		DomUtil.transferEverything(DomUtil.getDocumentFromString(CHART), to);
		assertEquals("Load", DomUtil.getDescendantNodeText("name", to));
		// The copied nodes belong to the target document, not to the one they came from.
		assertSame(to, DomUtil.getDescendantNodeForName("graphData", to).getOwnerDocument());
		assertNull(DomUtil.copyNode(null, to));
	}

	@Test
	public void escapesAndUnescapesXml() {
		String s = "<p a=\"1\">Tom & 'Jerry'</p>";
		assertEquals("&lt;p a=&quot;1&quot;&gt;Tom &amp; &apos;Jerry&apos;&lt;/p&gt;", DomUtil.encodeXmlSafeString(s));
		assertEquals(s, DomUtil.decodeXmlSafeString(DomUtil.encodeXmlSafeString(s)));
	}

	@Test
	public void threadsReadingOneDocumentAtOnceFindEveryNode() throws Exception {
		// a chart's creation, its scroll bar and its updates read the chart document on their own threads
		StringBuilder xml = new StringBuilder("<graphData><xAxis><format>HHmm</format></xAxis><series><points>");
		for (int ii = 0; ii < 30; ii++) {
			xml.append("<point><xValue>" + ii + "</xValue></point>");
		}
		xml.append("</points></series></graphData>");
		// A one-element array lets the anonymous threads add to the count, and they synchronize on
		// it to do so.
		final int[] wrong = { 0 };
		// Each of the 500 rounds parses a fresh document and has three threads read it at once.
		for (int ii = 0; ii < 500; ii++) {
			final Document d = DomUtil.getDocumentFromString(xml.toString());
			Thread[] readers = new Thread[3];
			for (int jj = 0; jj < readers.length; jj++) {
				readers[jj] = new Thread() {
					public void run() {
						try {
							if (DomUtil.getDescendantNodesForName("xValue", d).size() != 30
									|| !"HHmm".equals(DomUtil.getChildNodeText("format", DomUtil.getDescendantNodeForName("xAxis", d)))) {
								// Throwing here means a wrong count and any runtime exception from
								// the reads are tallied the same way.
								throw new IllegalStateException();
							}
						} catch (RuntimeException e) {
							synchronized (wrong) {
								wrong[0]++;
							}
						}
					}
				};
				readers[jj].start();
			}
			for (Thread reader : readers) {
				// Joining every reader before the next round ensures all reads are counted before
				// the final check.
				reader.join();
			}
		}
		assertEquals(0, wrong[0]);
	}
}

/*
 * Calls the bitmap and SVG exporters directly on a new diagram that is opened before each test.
 * Shapes and lines are added through App helpers and the DiagramContent singleton. svg() exports
 * the current content with a fixed canvas colour and parses the text as XML, so the tests can
 * count tags and read attributes. The bitmap test checks size and pixel colours instead.
 */
package com.jalvorio.android.DiagramMaker.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jalvorio.android.DiagramMaker.core.App;
import com.jalvorio.android.DiagramMaker.core.DiagramContent;
import com.jalvorio.android.DiagramMaker.core.DiagramDrawer;
import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** BitmapGenerator and SvgGenerator called directly (SVG export itself is Pro-only). */
@RunWith(RobolectricTestRunner.class)
public class GeneratorTest {

	/**
	 * Replaced before each test; the exporters receive it only for the bitmap case.
	 */
	private DiagramDrawer editor;
	/**
	 * The shared singleton that App.newDiagram has just reset, holding the lists both exporters
	 * read.
	 */
	private DiagramContent content;

	@Before
	public void openNewDiagram() {
		editor = App.newDiagram(App.start());
		content = DiagramContent.getInstance();
	}

	private Document svg() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// External DTD loading is switched off so the parser does not try to fetch any DTD the SVG
		// text declares.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		String xml = SvgGenerator.genSvgXMLFromData(content.getEntityList(), content.getRelationshipList(), 0xFF102030);
		// Labels such as "a & b" and "<b>" only parse if the generator escaped them, so a
		// successful parse is itself part of the check.
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void bitmapSpansTheShapesPlusAMarginAndAnEmptyDiagramIsFixed() {
		// With no shapes there is nothing to span, so the bitmap falls back to a fixed 200 by 200.
		Bitmap empty = BitmapGenerator.genBitmapFromData(editor, content.getEntityList(), content.getRelationshipList(), 0xFFFFFFFF);
		assertEquals(200, empty.getWidth());
		assertEquals(200, empty.getHeight());
		App.add(DiagramContent.RECT, -100, 50, "").setWidth(40);
		App.add(DiagramContent.CIRCLE, 300, 400, "");
		Bitmap bm = BitmapGenerator.genBitmapFromData(editor, content.getEntityList(), content.getRelationshipList(), 0xFF00FF00);
		// The expected 570 by 520 is the shapes' extent plus 100 pixels of margin. Pixel x 47
		// still shows the green background, while x 50 is the black edge of the leftmost shape.
		assertEquals(350 + 120 + 100, bm.getWidth());
		assertEquals(435 - 15 + 100, bm.getHeight());
		assertEquals(0xFF00FF00, bm.getPixel(47, 60));
		assertEquals(0xFF000000, bm.getPixel(50, 60));
	}

	@Test
	public void svgHoldsEveryShapeLineLabelAndColour() throws Exception {
		// The labels hold XML special characters on purpose, and one shape of each of the four
		// types is added.
		Entity a = App.add(DiagramContent.RECT, 0, 0, "a & b");
		Entity b = App.add(DiagramContent.CIRCLE, 200, 0, "<b>");
		App.add(DiagramContent.DIAMOND, 0, 200, "");
		App.add(DiagramContent.TRIANGLE, 200, 200, "");
		a.setBgcolor(0xFFFF0000);
		content.createRelationship(a.getId(), b.getId());
		Relationship re = content.getRelationshipList().get(0);
		re.setDesc("x > y");
		re.setStrokecolor(0xFF0000FF);
		Document doc = svg();
		Element root = doc.getDocumentElement();
		assertEquals("svg", root.getTagName());
		// Compare this with 140 for an empty diagram; the width grows with the shapes' spread.
		assertEquals("340", root.getAttribute("width"));
		assertTrue(root.getAttribute("style").contains("#102030"));
		// Each shape type maps to one element: rect and ellipse, with the diamond and the triangle
		// both as polygon.
		assertEquals(1, doc.getElementsByTagName("rect").getLength());
		assertEquals(1, doc.getElementsByTagName("ellipse").getLength());
		assertEquals(2, doc.getElementsByTagName("polygon").getLength());
		assertTrue(((Element) doc.getElementsByTagName("rect").item(0)).getAttribute("style").contains("fill:rgb(255,0,0)"));
		assertEquals("x > y", doc.getElementsByTagName("textPath").item(0).getTextContent());
		// The shape labels start at text index 1, and the escaped characters come back as plain
		// text after parsing.
		assertEquals("a & b", doc.getElementsByTagName("text").item(1).getTextContent());
		assertEquals("<b>", doc.getElementsByTagName("text").item(2).getTextContent());
		Element line = (Element) doc.getElementsByTagName("path").item(1);
		// The line is the second path. Its d runs from a's side to b's side, 200 apart like the
		// shapes, through a middle point at 170 where marker-mid puts the arrow.
		assertEquals("M 70,55 L 170,55 L 270,55", line.getAttribute("d"));
		assertEquals("url(#startArrow)", line.getAttribute("marker-mid"));
		assertTrue(line.getAttribute("style").contains("stroke:rgb(0,0,255)"));

		re.setReverseArrow(true);
		re.setShowArrow(false);
		// A fresh export after the change: reversing swaps the end points in d, and hiding the
		// arrow leaves no marker-mid attribute, which DOM reads back as "".
		line = (Element) svg().getElementsByTagName("path").item(1);
		assertEquals("M 270,55 L 170,55 L 70,55", line.getAttribute("d"));
		assertEquals("", line.getAttribute("marker-mid"));
	}

	@Test
	public void svgOfAnEmptyDiagramIsAFixedCanvas() throws Exception {
		// An empty diagram exports as a fixed 140 by 140 canvas.
		Element root = svg().getDocumentElement();
		assertEquals("140", root.getAttribute("width"));
		assertEquals("140", root.getAttribute("height"));
	}
}

/*
 * Checks DiagramContent directly. Every test starts the launcher and opens an empty diagram, then
 * drives the shared content through loading, saving, undo, XML parsing, line rules and layer
 * order. The content is a shared instance, so setup reads it after opening, and the sample test
 * reads it again after loadSample.
 */
package com.jalvorio.android.DiagramMaker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class DiagramContentTest {

	private DiagramMaker launcher;
	private DiagramContent content;

	@Before
	public void openNewDiagram() {
		launcher = App.start();
		App.newDiagram(launcher);
		content = DiagramContent.getInstance();
	}

	@Test
	public void sampleDiagramLoadsItsShapesLinesAndColours() {
		App.loadSample(launcher);
		content = DiagramContent.getInstance();
		// The expected values come from the stored sample. Entity ids 33 and 35 and line index 19
		// pick fixed items from it, so changing the sample means changing these numbers.
		Entity first = content.getEntityList().get(0);
		assertEquals("smart diagram ", first.getText());
		assertEquals(15, first.getX());
		assertEquals(-123, first.getY());
		Entity dot = content.getEntity(33);
		assertEquals(1, dot.getType());
		assertEquals(-1419186, dot.getBgcolor());
		assertEquals(-3188143, dot.getStrokecolor());
		assertEquals("", dot.getText());
		assertEquals(2, content.getEntity(35).getType());
		Relationship last = content.getRelationshipList().get(19);
		assertEquals(11, last.getSrcId());
		assertEquals(47, last.getTargetId());
		assertTrue(last.isShowArrow());
		assertFalse(last.isReverseArrow());
	}

	@Test
	public void savedDiagramReopensEqual() {
		Entity a = App.add(DiagramContent.RECT, 10, 20, "a");
		Entity b = App.add(DiagramContent.CIRCLE, 200, 20, "b");
		App.add(DiagramContent.DIAMOND, 10, 200, "c");
		Entity d = App.add(DiagramContent.TRIANGLE, 200, 200, "d");
		d.setBgcolor(0xFF00FF00);
		d.setStrokeSize(5);
		content.createRelationship(a.getId(), b.getId());
		Relationship line = content.getRelationshipList().get(0);
		line.setDesc("owns");
		line.setShowArrow(false);
		line.setReverseArrow(true);
		content.setCanvasColor(0xFFFFFF00);
		content.setShowGrid(true);
		content.setDiagramName("Round trip");
		// saveRecord has to succeed and assign an id before getDiagramId is read.
		assertTrue(content.saveRecord());
		String saved = content.getSaveXML();
		int id = (int) content.getDiagramId();

		// Reset and then load by id, so the data has to come back from storage rather than memory.
		// Comparing the save XML covers every shape and line at once.
		content.resetDiagram(launcher);
		content.loadExistingDiagramById(id);
		assertEquals(saved, content.getSaveXML());
		assertEquals("Round trip", content.getDiagramName());
		assertEquals(0xFFFFFF00, content.getCanvasColor());
		assertTrue(content.isShowGrid());
		assertFalse(content.getRelationshipList().get(0).isShowArrow());
	}

	@Test
	public void undoRestoresTheLastRecordAndKeepsAtMostTen() {
		Entity a = App.add(DiagramContent.RECT, 0, 0, "a");
		// This is the only snapshot, so a single undo reverses both the later move and the added
		// shape: one shape back at x 0, and no records left.
		content.addUndoRecord();
		a.setX(300);
		App.add(DiagramContent.CIRCLE, 50, 50, "b");
		content.processUndoRecord();
		assertEquals(1, content.getEntityList().size());
		assertEquals(0, content.getEntityList().get(0).getX());
		assertEquals(0, content.getUndoCount());

		// Takes twelve snapshots with x running from 1 to 12. The count stops at 10, and undo
		// restores x 12, so the newest snapshot survives the limit.
		for (int i = 1; i <= 12; i++) {
			content.getEntityList().get(0).setX(i);
			content.addUndoRecord();
		}
		assertEquals(10, content.getUndoCount());
		content.processUndoRecord();
		assertEquals(12, content.getEntityList().get(0).getX());
	}

	@Test
	public void xmlDefaultsForMissingAttributes() {
		// Entity 7 has no text node and reads as empty text. A CDATA body and an escaped ampersand
		// both read back as plain text. show FALSE and reverse yes both read as false. A diagram
		// element without canvas or grid attributes gives opaque white and no grid.
		content.updateDiagramWithXML("<diagram><entities>"
				+ "<entity id=\"7\" type=\"3\" x=\"1\" y=\"2\" w=\"30\" h=\"40\" bgc=\"-1\" stc=\"-16777216\" sts=\"2\" tc=\"-16777216\"></entity>"
				+ "<entity id=\"8\" type=\"0\" x=\"90\" y=\"2\" w=\"30\" h=\"40\" bgc=\"-1\" stc=\"-16777216\" sts=\"2\" tc=\"-16777216\"><![CDATA[x & y]]></entity>"
				+ "</entities><relationship><line stc=\"-16777216\" sts=\"2\" tc=\"-16777216\" sid=\"7\" tid=\"8\" show=\"FALSE\" reverse=\"yes\">owns &amp; uses</line></relationship></diagram>");
		assertEquals("", content.getEntity(7).getText());
		assertEquals("x & y", content.getEntity(8).getText());
		Relationship line = content.getRelationshipList().get(0);
		assertEquals("owns & uses", line.getDesc());
		assertFalse(line.isShowArrow());
		assertFalse(line.isReverseArrow());
		assertEquals(0xFFFFFFFF, content.getCanvasColor());
		assertFalse(content.isShowGrid());
	}

	@Test
	public void linesAreUniquePerDirectionAndGoWithTheirShape() {
		Entity a = App.add(DiagramContent.RECT, 0, 0, "a");
		Entity b = App.add(DiagramContent.RECT, 300, 0, "b");
		Entity c = App.add(DiagramContent.RECT, 0, 300, "c");
		// The second a-to-b call is a duplicate and is dropped, while b-to-a is a separate line,
		// so three lines remain.
		content.createRelationship(a.getId(), b.getId());
		content.createRelationship(a.getId(), b.getId());
		content.createRelationship(b.getId(), a.getId());
		content.createRelationship(b.getId(), c.getId());
		assertEquals(3, content.getRelationshipList().size());
		// Removing a also removes both lines that touch it, leaving only b to c and two shapes.
		content.removeCurEntity(a);
		assertEquals(1, content.getRelationshipList().size());
		assertEquals(c.getId(), content.getRelationshipList().get(0).getTargetId());
		assertEquals(2, content.getEntityList().size());
	}

	@Test
	public void topmostShapeIsHitAndLayersMoveIt() {
		Entity low = App.add(DiagramContent.RECT, 0, 0, "low");
		Entity high = App.add(DiagramContent.RECT, 5, 5, "high");
		// The point 2,2 lies inside both shapes. The shape added later is on top and wins the hit,
		// and layer moves change the winner without adding or losing shapes.
		assertSame(high, content.getEntity(2, 2));
		content.moveToBottomLayer(high);
		assertSame(low, content.getEntity(2, 2));
		content.moveToTopLayer(high);
		assertSame(high, content.getEntity(2, 2));
		assertEquals(2, content.getEntityList().size());
		assertNotEquals(low.getId(), high.getId());
	}
}

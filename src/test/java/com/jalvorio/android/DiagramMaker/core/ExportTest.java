/*
 * Exercises the editor's exports on the sample diagram. Setup opens the properties box. Each
 * export clicks a button, fills in the name box and waits for the toast that the background work
 * posts. Files land in a diagram folder on external storage and are read back to check size,
 * pixels, the JPEG header and the XML text. Further cases cover storage that cannot be written,
 * the free edition's SVG and display limit, importing saved XML again, and email through a chooser
 * intent.
 */
package com.jalvorio.android.DiagramMaker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.jalvorio.android.DiagramMaker.element.Entity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	private DiagramMaker launcher;
	private DiagramDrawer editor;
	private Dialog properties;

	@Before
	public void openSampleProperties() {
		launcher = App.start();
		editor = App.loadSample(launcher);
		editor.showPopUpDiagramBox();
		properties = ShadowDialog.getLatestDialog();
	}

	private static File file(String path) {
		// Points at the folder named in the toasts. An empty path gives the folder itself.
		return new File(Environment.getExternalStorageDirectory(), "diagram/" + path);
	}

	/** Clicks {@code button} in the properties box, names the file and waits for the worker's toast. */
	private String export(int button, String name) throws InterruptedException {
		properties.findViewById(button).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The name box opens already filled with the diagram name, so every export checks that
		// first.
		assertEquals("Sample diagram", ((EditText) ask.findViewById(R.id.edittext)).getText().toString());
		((EditText) ask.findViewById(R.id.edittext)).setText(name);
		// Cleared before the click, so waitForToast only sees this export's toast.
		ShadowToast.reset();
		ask.findViewById(R.id.saveBtn).performClick();
		return waitForToast();
	}

	private static String waitForToast() throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
		// a posted toast can appear. It returns null if no toast appears.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(10);
			App.idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void exportPngDrawsTheWholeDiagramOnItsCanvasColourWithTheCredit() throws Exception {
		DiagramContent.getInstance().setCanvasColor(0xFFFFFFE0);
		// An empty name gives temp.png, as the toast shows.
		assertEquals("PNG was exported at /sdcard/diagram/temp.png", export(R.id.exportPngBtn, ""));
		byte[] bytes = Files.readAllBytes(file("temp.png").toPath());
		Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// A shape's x is its centre, so it spans x minus and plus half its width. The image is
		// that span plus 100; for example, a span of 400 gives a width of 500.
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
		for (Entity en : DiagramContent.getInstance().getEntityList()) {
			minX = Math.min(minX, en.getX() - en.getWidth() / 2);
			maxX = Math.max(maxX, en.getX() + en.getWidth() / 2);
		}
		assertEquals(maxX - minX + 100, png.getWidth());
		// The corner pixel shows that the canvas colour set above fills the background.
		assertEquals(0xFFFFFFE0, png.getPixel(1, 1));
		assertEquals(0xFF1E5AC8, png.getPixel(26, png.getHeight() - 32));
		boolean credit = false;
		// Scans a strip near the bottom right for any pixel that differs from the canvas colour,
		// which is where the credit is drawn.
		for (int x = png.getWidth() - 60; x < png.getWidth() - 6; x++) {
			credit |= png.getPixel(x, png.getHeight() - 9) != 0xFFFFFFE0;
		}
		assertTrue(credit);
		// The name box has closed after the export.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void exportJpgWritesAJpegNamedAsAsked() throws Exception {
		assertEquals("JPEG was exported at /sdcard/diagram/Plan.jpg", export(R.id.exportJpgBtn, "Plan"));
		byte[] jpg = Files.readAllBytes(file("Plan.jpg").toPath());
		// FF D8 is the JPEG start-of-image marker, so the file is really JPEG data.
		assertEquals((byte) 0xFF, jpg[0]);
		assertEquals((byte) 0xD8, jpg[1]);
		assertTrue(BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getWidth() > 100);
	}

	@Test
	public void exportToUnwritableStorageSaysSoAndSendsNothing() throws Exception {
		// A plain file now sits where the folder would go, so no export can create the folder or
		// write into it.
		assertTrue(file("").createNewFile());
		assertEquals("PNG could not be exported.", export(R.id.exportPngBtn, "Plan"));
		assertEquals("JPEG could not be exported.", export(R.id.exportJpgBtn, "Plan"));
		assertEquals("XML could not be exported.", export(R.id.saveXmlBtn, "Plan"));
		ShadowToast.reset();
		// The free edition's UI stops SVG before this step, so the export class is run directly on
		// this thread to reach its failure toast.
		editor.new ExportSVG("Plan", false).run();
		assertEquals("SVG could not be exported.", ShadowToast.getTextOfLatestToast());
		properties.findViewById(R.id.emailBtn).performClick();
		ShadowToast.reset();
		ShadowDialog.getLatestDialog().findViewById(R.id.choosePngBtn).performClick();
		assertEquals("PNG could not be exported.", waitForToast());
		// A failed export must not go on to start the email chooser.
		assertNull(shadowOf(editor).getNextStartedActivity());
	}

	@Test
	public void exportSvgAndDisplayShowTheLimitDialogInTheFreeEdition() {
		// Both buttons show the limit dialog before any file is written, so no SVG exists.
		properties.findViewById(R.id.exportSVGBtn).performClick();
		assertEquals("Free version Limit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.reset();
		properties.findViewById(R.id.displayBtn).performClick();
		assertEquals("Free version Limit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(file("temp.svg").exists());
		assertFalse(file("Sample diagram.svg").exists());
	}

	@Test
	public void savedXmlImportsBackAsTheSameDiagram() throws Exception {
		String saved = DiagramContent.getInstance().getSaveXML();
		assertEquals("XML was exported at /sdcard/diagram/Sample diagram.xml",
				export(R.id.saveXmlBtn, "Sample diagram"));
		// The file must hold getExportXML. The reimported diagram is then compared using
		// getSaveXML.
		assertEquals(DiagramContent.getInstance().getExportXML(),
				new String(Files.readAllBytes(file("Sample diagram.xml").toPath())));
		editor.finish();
		// Options item 1 imports. The only file is the one just written, and its new row appears
		// at position 1.
		shadowOf(launcher).clickMenuItem(1);
		shadowOf((android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.file_List))
				.performItemClick(0);
		App.openRow(launcher, 1);
		assertEquals(saved, DiagramContent.getInstance().getSaveXML());
	}

	@Test
	public void emailWritesTheChosenFileUnderTempAndSendsIt() throws Exception {
		// Each pair maps a file ending to the MIME type expected on the send intent.
		String[][] choices = { { "xml", "text/plain" }, { "jpg", "image/jpg" }, { "png", "image/png" } };
		int[] buttons = { R.id.chooseXmlBtn, R.id.chooseJpgBtn, R.id.choosePngBtn };
		for (int i = 0; i < 3; i++) {
			properties.findViewById(R.id.emailBtn).performClick();
			ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
			Intent chooser = null;
			// Polls in the same way as waitForToast, but for the chooser intent started after the
			// file is written.
			for (int t = 0; t < 500 && chooser == null; t++) {
				Thread.sleep(10);
				App.idle();
				chooser = shadowOf(editor).getNextStartedActivity();
			}
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			// Email copies go to a temp subfolder under the diagram's name, and the stream extra
			// is a file URI for that path.
			File sent = file("temp/Sample diagram." + choices[i][0]);
			assertEquals(choices[i][1], send.getType());
			assertEquals(Uri.parse("file://" + sent.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertTrue(sent.length() > 0);
		}
		properties.findViewById(R.id.emailBtn).performClick();
		// Choosing SVG for email hits the same free-edition limit.
		ShadowDialog.getLatestDialog().findViewById(R.id.chooseSvgBtn).performClick();
		assertEquals("Free version Limit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNotEquals(null, ShadowDialog.getLatestDialog());
	}
}

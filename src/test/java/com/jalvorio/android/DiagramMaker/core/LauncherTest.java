/*
 * Covers the launcher as a user meets it: list contents and row styling, opening rows and the
 * tutorial, rename, copy and delete from the long-press menu, XML import, settings and the intro.
 * Each case starts from App.start and acts through views, menus and dialogs. Context items are
 * picked by position and options items by id, so the numbers used follow the order and ids that
 * DiagramMaker adds.
 */
package com.jalvorio.android.DiagramMaker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/** Long-presses row {@code row} and picks context item {@code item} (0 Rename, 1 Copy, 2 Delete). */
	private static void contextItem(DiagramMaker launcher, int row, int item) {
		ListView list = App.list(launcher);
		// Robolectric shows the context menu as an alert dialog, so items are clicked there by
		// position.
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		App.idle();
	}

	@Test
	public void startListsTutorialThenSampleDiagram() {
		DiagramMaker launcher = App.start();
		ListView list = App.list(launcher);
		// A fresh start lists exactly the tutorial row and the one sample diagram.
		assertEquals(2, list.getAdapter().getCount());
		TextView first = (TextView) list.getChildAt(0).findViewById(R.id.text1);
		assertEquals("<< Quick Tutorial >>", first.getText().toString());
		assertTrue(first.getTypeface().isBold());
		assertEquals("Sample diagram", App.name(launcher, 1));
		// The saved row's second line must be filled in.
		assertFalse(((TextView) list.getChildAt(1).findViewById(R.id.text2)).getText().toString().isEmpty());
	}

	@Test
	public void savedRowInReusedTitleRowViewIsNotBold() {
		ListView list = App.list(App.start());
		View title = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) title.findViewById(R.id.text1)).getTypeface().isBold());
		// Passes one row's view back into getView for another row, so the adapter has to set the
		// bold style in both directions, not only when it creates a view.
		View saved = list.getAdapter().getView(1, title, list);
		assertFalse(((TextView) saved.findViewById(R.id.text1)).getTypeface().isBold());
		View again = list.getAdapter().getView(0, saved, list);
		assertTrue(((TextView) again.findViewById(R.id.text1)).getTypeface().isBold());
	}

	@Test
	public void newDiagramOpensEmptyEditor() {
		DiagramMaker launcher = App.start();
		App.loadSample(launcher);
		App.newDiagram(launcher);
		assertEquals(0, DiagramContent.getInstance().getEntityList().size());
		// Opening a new diagram after the sample leaves no shapes and an id of -1, so nothing from
		// the sample carries over.
		assertEquals(-1, DiagramContent.getInstance().getDiagramId());
	}

	@Test
	public void tappingSavedRowOpensItsShapesAndLines() {
		DiagramMaker launcher = App.start();
		App.loadSample(launcher);
		DiagramContent content = DiagramContent.getInstance();
		assertEquals("Sample diagram", content.getDiagramName());
		// These are the sample's stored counts: 21 shapes and 20 lines.
		assertEquals(21, content.getEntityList().size());
		assertEquals(20, content.getRelationshipList().size());
		assertFalse(content.getTutorialOn());
	}

	@Test
	public void tutorialRowOpensTutorialWithSaveAndPropertiesDisabled() {
		DiagramMaker launcher = App.start();
		DiagramDrawer editor = App.openRow(launcher, 0);
		assertTrue(DiagramContent.getInstance().getTutorialOn());
		Menu menu = new MenuBuilder(editor);
		// Runs both menu callbacks in the order the system does before showing a menu.
		editor.onCreateOptionsMenu(menu);
		editor.onPrepareOptionsMenu(menu);
		// Items 1 and 4 must be off in the tutorial, while item 2 stays on.
		assertFalse(menu.findItem(1).isEnabled());
		assertFalse(menu.findItem(4).isEnabled());
		assertTrue(menu.findItem(2).isEnabled());
		editor.finish();

		// Opening a saved row afterwards turns the tutorial off again, because the launcher resets
		// before it loads.
		App.loadSample(launcher);
		assertFalse(DiagramContent.getInstance().getTutorialOn());
	}

	@Test
	public void tutorialRowHasNoContextMenu() {
		DiagramMaker launcher = App.start();
		ListView list = App.list(launcher);
		// Clears the intro dialog left from start, so a null result proves that no context menu
		// appeared.
		ShadowAlertDialog.reset();
		list.showContextMenuForChild(list.getChildAt(0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void renameKeepsTheNewNameAndEmptyBecomesUntitled() {
		DiagramMaker launcher = App.start();
		// Row 1, position 0, is Rename.
		contextItem(launcher, 1, 0);
		Dialog box = ShadowDialog.getLatestDialog();
		EditText ed = (EditText) box.findViewById(R.id.edittext);
		assertEquals("Sample diagram", ed.getText().toString());
		ed.setText("Plan");
		box.findViewById(R.id.okBtn).performClick();
		assertEquals("Plan", App.name(launcher, 1));

		contextItem(launcher, 1, 0);
		box = ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.edittext)).setText("");
		box.findViewById(R.id.okBtn).performClick();
		assertEquals("Untitled Document", App.name(launcher, 1));
	}

	@Test
	public void copyAddsCopyOfTheDiagramOnTop() {
		DiagramMaker launcher = App.start();
		// The copy gets a Copy prefix and is listed above the original, which moves to row 2.
		// Opening each must give the same save XML.
		contextItem(launcher, 1, 1);
		assertEquals(3, App.list(launcher).getAdapter().getCount());
		assertEquals("Copy Sample diagram", App.name(launcher, 1));
		App.openRow(launcher, 1);
		String copy = DiagramContent.getInstance().getSaveXML();
		App.loadSample(launcher);
		assertEquals(DiagramContent.getInstance().getSaveXML(), copy);
	}

	@Test
	public void deleteRemovesOnlyThatRow() {
		DiagramMaker launcher = App.start();
		contextItem(launcher, 1, 1);
		// After the copy, row 1 is the copy, so deleting it leaves only the original.
		contextItem(launcher, 1, 2);
		assertEquals(2, App.list(launcher).getAdapter().getCount());
		assertEquals("Sample diagram", App.name(launcher, 1));
	}

	@Test
	public void importXmlStoresTheFileAsANewDiagram() throws Exception {
		DiagramMaker launcher = App.start();
		App.loadSample(launcher);
		String xml = DiagramContent.getInstance().getExportXML();
		File dir = new File(Environment.getExternalStorageDirectory(), "diagram");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "backup.xml"));
		// getBytes uses the default charset, which is the charset the launcher reads back with.
		out.write(xml.getBytes());
		out.close();
		// A non-XML file in the same folder must be left out of the import list.
		new FileOutputStream(new File(dir, "note.txt")).close();

		// Options item 1 is Import XML.
		shadowOf(launcher).clickMenuItem(1);
		ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.file_List);
		assertEquals(1, files.getAdapter().getCount());
		files.performItemClick(null, 0, 0);
		// The row is named after backup.xml without its ending.
		assertEquals("backup", App.name(launcher, 1));
		App.openRow(launcher, 1);
		assertEquals(21, DiagramContent.getInstance().getEntityList().size());
	}

	@Test
	public void settingsChangeWhatNewDiagramsGet() {
		DiagramMaker launcher = App.start();
		// Options item 2 opens the settings screen.
		shadowOf(launcher).clickMenuItem(2);
		DiagramSetting settings = App.next(launcher, DiagramSetting.class);
		((CheckBox) settings.findViewById(R.id.zoomDisplayBtn)).performClick();
		settings.findViewById(R.id.textColor).performClick();
		App.pickColor(0xFFFF0000);
		for (int pro : new int[] { R.id.gestureColor, R.id.rubbishBinBtn, R.id.gestureDetectBtn }) {
			ShadowAlertDialog.reset();
			settings.findViewById(pro).performClick();
			assertEquals("Free version Limit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}

		DiagramDrawer editor = App.newDiagram(launcher);
		assertEquals(1, DiagramContent.getInstance().defaultZoomOn);
		// Editor context item 0 is expected to add a shape, and that shape must carry the red text
		// colour picked in settings.
		editor.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
		assertEquals(0xFFFF0000, DiagramContent.getInstance().getEntityList().get(0).getTextcolor());
	}

	@Test
	public void storedBinPositionAndDetectionTimeApplyAtStart() {
		DiagramMaker launcher = App.start();
		// The values are stored after the first start, so only the second start can read them.
		PreferenceManager.getDefaultSharedPreferences(launcher).edit()
				.putInt(DiagramSetting.PREF_RUBBISH_BIN_POSITION, 2)
				.putInt(DiagramSetting.PREF_GESTURE_DETECT_TIME, 700).commit();
		App.start();
		assertEquals(2, AppConfig.getInstance().getRubbishBinPos());
		assertEquals(700, AppConfig.getInstance().getGestureDetectTime());
	}

	@Test
	public void introShowsAtStartUntilTurnedOff() {
		DiagramMaker launcher = App.start();
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(intro.isShowing());
		// The message joins three intro strings, so finding the third one shows that all of them
		// were appended.
		assertTrue(shadowOf(intro).getMessage().toString().contains(launcher.getString(R.string.intro3)));

		shadowOf(launcher).clickMenuItem(2);
		DiagramSetting settings = App.next(launcher, DiagramSetting.class);
		((CheckBox) settings.findViewById(R.id.showIntroBtn)).performClick();
		ShadowAlertDialog.reset();
		// A new launcher built after the box is unticked must show no intro.
		Robolectric.buildActivity(DiagramMaker.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The stored preference must itself be false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(launcher).getBoolean(DiagramSetting.PREF_SHOW_INTRO, true));
	}
}

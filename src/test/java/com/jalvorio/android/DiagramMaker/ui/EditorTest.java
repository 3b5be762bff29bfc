/*
 * Drives the editor activity end to end. Finger sends touch events to the gesture overlay, and
 * Robolectric shadows handle dialogs, toasts, menus and the vibrator. Each test opens a new
 * diagram from the launcher and reads results back from the DiagramContent singleton and from the
 * draw thread's on-canvas button rectangles. Tests that touch shapes at the coordinates passed to
 * App.add rely on the untouched view showing diagram points at those same screen points. Finger.sx
 * and sy convert once the view has moved. Finger.idle or App.idle runs queued main-looper work
 * before results are asserted.
 */
package com.jalvorio.android.DiagramMaker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;
import com.jalvorio.android.DiagramMaker.core.App;
import com.jalvorio.android.DiagramMaker.core.AppConfig;
import com.jalvorio.android.DiagramMaker.core.DiagramContent;
import com.jalvorio.android.DiagramMaker.core.DiagramDrawer;
import com.jalvorio.android.DiagramMaker.core.DiagramMaker;
import com.jalvorio.android.DiagramMaker.core.DiagramSetting;
import com.jalvorio.android.DiagramMaker.core.R;
import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	private DiagramMaker launcher;
	private DiagramDrawer editor;
	private DiagramContent content;
	private Finger finger;

	@Before
	public void openNewDiagram() {
		launcher = App.start();
		editor = App.newDiagram(launcher);
		content = DiagramContent.getInstance();
		finger = new Finger(editor);
	}

	/**
	 * The draw thread owns the rectangles of the on-canvas buttons that the tests tap.
	 */
	private DrawThread thread() {
		return finger.draw.getThread();
	}

	@Test
	public void longPressThenClockwiseStrokeDrawsThatShape() {
		// One clockwise stroke per shape type, indexed by type: rectangle, circle (generated
		// below), diamond and triangle. Each starts near the top and returns close to its first
		// point.
		float[][][] strokes = {
				{ { 60, 150 }, { 263, 153 }, { 258, 290 }, { 62, 287 }, { 60, 152 } },
				null,
				{ { 160, 150 }, { 262, 246 }, { 158, 350 }, { 60, 253 }, { 162, 151 } },
				{ { 160, 150 }, { 262, 348 }, { 60, 350 }, { 158, 153 } } };
		for (int type = 0; type < 4; type++) {
			float[][] points = strokes[type];
			if (points == null) {
				// 41 points around (160,250) with radius 100, wobbling by up to 4 pixels through
				// sin(3a) so the stroke is not a perfect circle. Starting at -π/2 puts the first
				// point at the top (160,150). Rising angles run clockwise on screen because y
				// grows downward, and points 0 and 40 coincide to close the loop.
				points = new float[41][];
				for (int i = 0; i <= 40; i++) {
					double a = -Math.PI / 2 + 2 * Math.PI * i / 40;
					points[i] = new float[] { (float) (160 + (100 + 4 * Math.sin(3 * a)) * Math.cos(a)),
							(float) (250 + (100 + 4 * Math.sin(3 * a)) * Math.sin(a)) };
				}
			}
			finger.down(points[0][0], points[0][1]);
			// The long press switches the overlay into gesture drawing, which the toast confirms,
			// before the stroke is traced.
			finger.hold();
			assertEquals("Start drawing gesture.", ShadowToast.getTextOfLatestToast());
			for (int i = 1; i < points.length; i++) {
				finger.moveTo(points[i][0], points[i][1]);
			}
			finger.up();
			assertEquals(type + 1, content.getEntityList().size());
			Entity drawn = content.getEntityList().get(type);
			assertEquals(type, drawn.getType());
			// The centre is checked in screen pixels within 6. The rectangle's stroke spans y 150
			// to 290, so its centre is 220; the other strokes span 150 to 350, giving 250.
			assertEquals(160, finger.sx(drawn.getX()), 6);
			assertEquals(type == 0 ? 220 : 250, finger.sy(drawn.getY()), 6);
		}
	}

	@Test
	public void longPressVibratesUnlessTurnedOffInSettings() {
		ShadowVibrator vibrator = shadowOf((Vibrator) editor.getSystemService(Context.VIBRATOR_SERVICE));
		// Two passes, each toggling the vibrate checkbox in settings once. The first pass expects
		// 0 ms, so the first click turns vibration off; the second click turns it back on, giving
		// 100 ms.
		for (int vibrates = 0; vibrates <= 100; vibrates += 100) {
			// The old editor is closed and a new one opened, so the press runs under the setting
			// just changed.
			editor.finish();
			shadowOf(launcher).clickMenuItem(2);
			((CheckBox) App.next(launcher, DiagramSetting.class).findViewById(R.id.vibrateBtn)).performClick();
			editor = App.newDiagram(launcher);
			finger = new Finger(editor);
			finger.down(200, 400);
			finger.hold();
			assertEquals(vibrates, vibrator.getMilliseconds());
			finger.up();
		}
	}

	@Test
	public void addShapeButtonCreatesChosenTypeAtScreenCentre() {
		Rect add = thread().addshape_icon_rect;
		finger.tap(add.centerX(), add.centerY());
		// Item 1 of the type list is the circle; the shape is then expected at the screen centre.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Entity en = content.getEntityList().get(0);
		assertEquals(DiagramContent.CIRCLE, en.getType());
		assertEquals("Circle is created.", ShadowToast.getTextOfLatestToast());
		assertEquals(AppConfig.getInstance().getScreenWidth() / 2, finger.sx(en.getX()), 1);
		assertEquals(AppConfig.getInstance().getScreenHeight() / 2, finger.sy(en.getY()), 1);
	}

	@Test
	public void tapShapeEditsItsPropertiesOkAppliesBackDiscards() {
		// Edits made in the shape dialog reach the entity only through OK. Type item 3 is the
		// triangle, the colours go through App.pickColor, and the stroke comes from the seek bar.
		Entity en = App.add(DiagramContent.RECT, 100, 200, "");
		finger.tap(en);
		Dialog box = ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.entry)).setText("father");
		box.findViewById(R.id.typeBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		box.findViewById(R.id.bgcolor_box).performClick();
		App.pickColor(Color.YELLOW);
		box.findViewById(R.id.bordercolor_box).performClick();
		App.pickColor(Color.BLUE);
		box.findViewById(R.id.textcolor_box).performClick();
		App.pickColor(Color.RED);
		((SeekBar) box.findViewById(R.id.storke_seekBar)).setProgress(6);
		box.findViewById(R.id.okBtn).performClick();
		// Runs the queued main-looper work so the dialog's dismissal has taken effect before the
		// checks.
		Finger.idle();
		assertFalse(box.isShowing());
		assertEquals("father", en.getText());
		assertEquals(DiagramContent.TRIANGLE, en.getType());
		assertEquals(Color.YELLOW, en.getBgcolor());
		assertEquals(Color.BLUE, en.getStrokecolor());
		assertEquals(Color.RED, en.getTextcolor());
		assertEquals(6, en.getStrokeSize());

		// A second edit closed with Back leaves the earlier text and colour, so changes are held
		// in the dialog until OK.
		finger.tap(en);
		box = ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.entry)).setText("mother");
		box.findViewById(R.id.bgcolor_box).performClick();
		App.pickColor(Color.CYAN);
		box.findViewById(R.id.backBtn).performClick();
		Finger.idle();
		assertEquals("father", en.getText());
		assertEquals(Color.YELLOW, en.getBgcolor());

		// A second shape is added on top, so en starts at index 0. Bring-to-front item 0 with the
		// positive button moves it to the end of the list, the top layer.
		App.add(DiagramContent.RECT, 250, 400, "");
		finger.tap(en);
		ShadowDialog.getLatestDialog().findViewById(R.id.bringToFrontBtn).performClick();
		AlertDialog layer = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(layer).clickOnItem(0);
		layer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Finger.idle();
		assertSame(en, content.getEntityList().get(1));
		assertEquals("Shape is moved to top layer.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dragFromShapeToShapeLinksThemOnce() {
		Entity a = App.add(DiagramContent.RECT, 80, 200, "");
		Entity b = App.add(DiagramContent.CIRCLE, 240, 200, "");
		// The same plain drag twice still leaves one relationship, running from a to b.
		finger.drag(80, 200, 240, 200, false);
		finger.drag(80, 200, 240, 200, false);
		assertEquals(1, content.getRelationshipList().size());
		Relationship re = content.getRelationshipList().get(0);
		assertEquals(a.getId(), re.getSrcId());
		assertEquals(b.getId(), re.getTargetId());
	}

	@Test
	public void tapLineEditsItsPropertiesAndArrowBoxesAreLimited() {
		Entity a = App.add(DiagramContent.RECT, 80, 150, "");
		Entity b = App.add(DiagramContent.RECT, 240, 150, "");
		content.createRelationship(a.getId(), b.getId());
		Relationship re = content.getRelationshipList().get(0);
		// (160,150) is midway between the two shapes, so the tap lands on the line and opens its
		// dialog.
		finger.tap(160, 150);
		Dialog box = ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.entry)).setText("uses");
		box.findViewById(R.id.bordercolor_box).performClick();
		App.pickColor(Color.GREEN);
		box.findViewById(R.id.textcolor_box).performClick();
		App.pickColor(Color.BLUE);
		((SeekBar) box.findViewById(R.id.storke_seekBar)).setProgress(4);
		CheckBox arrow = (CheckBox) box.findViewById(R.id.showArrowCbx);
		CheckBox reverse = (CheckBox) box.findViewById(R.id.reverseArrowCbx);
		// Neither arrow box changes in the free version: clicking shows the limit alert, Show
		// stays checked and Reverse stays unchecked, and OK keeps those flags.
		arrow.performClick();
		assertEquals("Free version Limit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		reverse.performClick();
		assertTrue(arrow.isChecked());
		assertFalse(reverse.isChecked());
		box.findViewById(R.id.okBtn).performClick();
		assertEquals("uses", re.getDesc());
		assertEquals(Color.GREEN, re.getStrokecolor());
		assertEquals(Color.BLUE, re.getTextcolor());
		assertEquals(4, re.getStrokeSize());
		assertTrue(re.isShowArrow());
		assertFalse(re.isReverseArrow());
	}

	@Test
	public void longPressDragMovesShapeAndBinDeletesItWithItsLinesUntilUndo() {
		Entity a = App.add(DiagramContent.RECT, 80, 300, "");
		Entity b = App.add(DiagramContent.RECT, 240, 300, "");
		content.createRelationship(a.getId(), b.getId());
		// A long press before moving drags the shape itself, and it ends exactly at the drop
		// point.
		finger.drag(80, 300, 160, 400, true);
		assertEquals(160, a.getX());
		assertEquals(400, a.getY());
		Rect bin = thread().rubbish_bin_rect;
		// Dropping on the bin removes the shape together with its line; menu item 6, undo, brings
		// both back.
		finger.drag(160, 400, bin.centerX(), bin.centerY(), true);
		assertEquals(1, content.getEntityList().size());
		assertSame(b, content.getEntityList().get(0));
		assertEquals(0, content.getRelationshipList().size());
		shadowOf(editor).clickMenuItem(6);
		assertEquals(2, content.getEntityList().size());
		assertEquals(1, content.getRelationshipList().size());
	}

	@Test
	public void longPressDragLineOntoShapeRetargetsItAndOntoBinDeletesIt() {
		Entity a = App.add(DiagramContent.RECT, 80, 150, "");
		App.add(DiagramContent.RECT, 240, 150, "");
		Entity c = App.add(DiagramContent.RECT, 160, 350, "");
		content.createRelationship(a.getId(), content.getEntityList().get(1).getId());
		Relationship re = content.getRelationshipList().get(0);
		// A long press at the line's midpoint, dropped on c, moves the line's target to c.
		finger.drag(160, 150, 160, 350, true);
		assertEquals(c.getId(), re.getTargetId());
		Rect bin = thread().rubbish_bin_rect;
		// The line now runs from (80,150) to (160,350), so its midpoint (120,250) picks it up
		// again. Dropping it on the bin deletes only the line.
		finger.drag(120, 250, bin.centerX(), bin.centerY(), true);
		assertEquals(0, content.getRelationshipList().size());
		assertEquals(3, content.getEntityList().size());
	}

	/**
	 * Builds one two-pointer event with both fingers at y 240, placed symmetrically about x 160
	 * and distance apart.
	 */
	private void twoFingers(long downTime, int action, float distance) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 160 + (i == 0 ? -distance : distance) / 2;
			coords[i].y = 240;
		}
		MotionEvent ev = MotionEvent.obtain(downTime, downTime, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		finger.overlay.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/**
	 * One pinch: the first finger goes down at its left spot, the second pointer (index 1 shifted
	 * into the action) goes down, a single move sets the new spread, then both lift.
	 */
	private void pinch(float from, float to) {
		finger.down(160 - from / 2, 240);
		long t = android.os.SystemClock.uptimeMillis();
		twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
		twoFingers(t, MotionEvent.ACTION_MOVE, to);
		twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to);
		finger.up();
	}

	@Test
	public void panPinchAndZoomButtonsKeepScaleWithinLimits() {
		int cx = finger.draw.getCenterX();
		int cy = finger.draw.getCenterY();
		// A plain drag on empty canvas pans the centre by the drag's delta, 60 and 40.
		finger.drag(100, 300, 160, 340, false);
		assertEquals(cx + 60, finger.draw.getCenterX());
		assertEquals(cy + 40, finger.draw.getCenterY());

		Rect in = thread().zoomin_icon_rect;
		Rect out = thread().zoomout_icon_rect;
		// The zoom buttons step by 0.1: 1.0 to 1.1, then twice down to 0.9.
		finger.tap(in.centerX(), in.centerY());
		assertEquals(1.1f, content.getScaleRatio(), 0.001f);
		finger.tap(out.centerX(), out.centerY());
		finger.tap(out.centerX(), out.centerY());
		assertEquals(0.9f, content.getScaleRatio(), 0.001f);

		// The scale follows the spread ratio: 0.9 × 150/100 = 1.35.
		pinch(100, 150);
		assertEquals(1.35f, content.getScaleRatio(), 0.01f);
		// 1.35 × 1000/100 = 13.5, held at the maximum of 5. The zoom-in button cannot go above it
		// either.
		pinch(100, 1000);
		assertEquals(5f, content.getScaleRatio(), 0.001f);
		finger.tap(in.centerX(), in.centerY());
		assertEquals(5f, content.getScaleRatio(), 0.001f);
		// 5 × 10/200 = 0.25, held at the minimum of 0.5.
		pinch(200, 10);
		assertEquals(0.5f, content.getScaleRatio(), 0.001f);
	}

	@Test
	public void optionsMenuUndoCenterAndSave() {
		// A real MenuBuilder lets the test read item state. Undo (item 6) is disabled with no
		// history, becomes enabled once a drag has drawn a line, and undoing removes that line.
		Menu menu = new MenuBuilder(editor);
		editor.onCreateOptionsMenu(menu);
		editor.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(6).isEnabled());
		App.add(DiagramContent.RECT, 80, 150, "");
		App.add(DiagramContent.RECT, 240, 150, "");
		finger.drag(80, 150, 240, 150, false);
		editor.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(6).isEnabled());
		shadowOf(editor).clickMenuItem(6);
		assertEquals(0, content.getRelationshipList().size());

		App.add(DiagramContent.RECT, 1000, 1000, "");
		// Item 2 centres the diagram. The shape centres span x 80 to 1000 and y 150 to 1000, so
		// the midpoint (540,575) should land at the screen centre.
		shadowOf(editor).clickMenuItem(2);
		assertEquals(AppConfig.getInstance().getScreenWidth() / 2, finger.sx(540), 1);
		assertEquals(AppConfig.getInstance().getScreenHeight() / 2, finger.sy(575), 1);

		shadowOf(editor).clickMenuItem(1);
		// Item 1 saves. App.idle lets the save finish before the toast is read; the launcher's
		// list then shows the new diagram under the default name.
		App.idle();
		assertEquals("Diagram saved.", ShadowToast.getTextOfLatestToast());
		editor.finish();
		assertEquals(3, App.list(launcher).getAdapter().getCount());
		assertEquals("Untitled Document", App.name(launcher, 1));
	}

	@Test
	public void optionsMenuGestureHelpPropertiesAndHome() {
		// Item 3 is gesture help, with a two-frame animation per shape. Item 4 opens properties
		// with an empty name, and item 5 asks before leaving; confirming finishes the editor.
		shadowOf(editor).clickMenuItem(3);
		Dialog help = ShadowDialog.getLatestDialog();
		for (int id : new int[] { R.id.rect_ani_image, R.id.circle_ani_image, R.id.diamond_ani_image,
				R.id.triangle_ani_image }) {
			AnimationDrawable ani = (AnimationDrawable) ((ImageView) help.findViewById(id)).getBackground();
			assertEquals(2, ani.getNumberOfFrames());
		}
		shadowOf(editor).clickMenuItem(4);
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		assertEquals("", ((EditText) box.findViewById(R.id.diagram_name_input)).getText().toString());
		shadowOf(editor).clickMenuItem(5);
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave without save?", shadowOf(leave).getTitle());
		leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Finger.idle();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void canvasMenuButtonOpensPropertiesAndSaveAndExitListsTheName() {
		Rect menuBtn = thread().menu_icon_rect;
		finger.tap(menuBtn.centerX(), menuBtn.centerY());
		Dialog box = ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.diagram_name_input)).setText("Family");
		// Save and exit both finishes the editor and lists the typed name in the launcher's row 1.
		box.findViewById(R.id.saveExitBtn).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("Family", App.name(launcher, 1));
	}

	@Test
	public void backKeyClosesOpenPopupElseAsksToLeave() {
		Entity en = App.add(DiagramContent.RECT, 100, 200, "");
		finger.tap(en);
		Dialog box = ShadowDialog.getLatestDialog();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only closes the open shape dialog. The second asks to leave and does not
		// finish the editor yet.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(box.isShowing());
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("Leave without save?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(editor.isFinishing());
	}
}

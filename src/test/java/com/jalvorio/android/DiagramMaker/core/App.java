/*
 * Lets the Robolectric tests act as a user would. start resets the shared content and builds the
 * launcher. Clicks only record an intent, and next builds the activity that intent names. Each
 * step ends by draining the main looper, so posted work has run before anything is checked.
 * DiagramContent is a single shared instance, so helpers such as add work on whichever diagram was
 * opened last.
 */
package com.jalvorio.android.DiagramMaker.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.jalvorio.android.DiagramMaker.dao.DiagramData;
import com.jalvorio.android.DiagramMaker.element.Entity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Drives the app as a user would under Robolectric: the launcher, its rows and the editor it
 * opens.
 */
public class App {

	/** Starts the launcher on a fresh database, as the app starts. */
	public static DiagramMaker start() {
		DiagramContent.destory();
		DiagramMaker launcher = Robolectric.buildActivity(DiagramMaker.class).setup().get();
		idle();
		return launcher;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static ListView list(DiagramMaker launcher) {
		return (ListView) launcher.findViewById(R.id.menu_list);
	}

	/** Taps row {@code position} of the diagram list and starts the editor it opens. */
	public static DiagramDrawer openRow(DiagramMaker launcher, int position) {
		ListView list = list(launcher);
		// Builds the row view directly instead of relying on laid-out children, and passes the
		// adapter id, so the launcher's click handler gets the id it would get in the app.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getItemIdAtPosition(position));
		return next(launcher, DiagramDrawer.class);
	}

	/** The diagram name shown on row {@code row} of the list. */
	public static String name(DiagramMaker launcher, int row) {
		return ((DiagramData) list(launcher).getAdapter().getItem(row)).getName();
	}

	/** Starts the activity that {@code from} asked for last, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// Robolectric records started intents instead of launching them. Each call takes one
		// recorded intent, so one click should come before each next.
		Intent intent = shadowOf(from).getNextStartedActivity();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens a new, empty diagram from the launcher. */
	public static DiagramDrawer newDiagram(DiagramMaker launcher) {
		launcher.findViewById(R.id.addNewDiagramBtn).performClick();
		return next(launcher, DiagramDrawer.class);
	}

	/** Creates a shape in the open diagram, as the add-shape menu does, and returns it. */
	public static Entity add(int type, int x, int y, String text) {
		DiagramContent.getInstance().createEntity(type, x, y, text);
		List<Entity> list = DiagramContent.getInstance().getEntityList();
		// The new shape is taken to be the last one in the list.
		return list.get(list.size() - 1);
	}

	/** Opens "Sample diagram", the last row on a fresh start, from the launcher. */
	public static DiagramDrawer loadSample(DiagramMaker launcher) {
		// The sample stays the bottom row after a copy or import, because those new rows are
		// listed above it.
		return openRow(launcher, list(launcher).getAdapter().getCount() - 1);
	}

	/** Picks {@code color} in the colour picker that is open. */
	public static void pickColor(int color) {
		pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), color);
	}

	/**
	 * Searches the view tree depth-first for the first Button whose background is exactly this
	 * colour. It returns false if none matches, so an unknown colour clicks nothing.
	 */
	private static boolean pick(View view, int color) {
		if (view instanceof Button && view.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) view.getBackground()).getColor() == color) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (pick(((ViewGroup) view).getChildAt(i), color)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The editor's canvas (index 0) and gesture overlay (index 1). */
	public static View editorView(DiagramDrawer editor, int index) {
		ViewGroup content = (ViewGroup) editor.findViewById(android.R.id.content);
		// Assumes the content root holds one ViewGroup whose children are the canvas and then the
		// overlay, in that order.
		return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}
}

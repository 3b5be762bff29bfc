/*
 * Simulates one finger on the editor's gesture overlay. down() sets a new down time, and every
 * later event moves the event clock on by 20 ms. Moves are split into steps of about 10 pixels,
 * and up() and hold() drain the main looper so that dialogs and toasts exist before assertions.
 * Positions are screen pixels; sx and sy map diagram coordinates onto them using the draw view's
 * centre and scale.
 */
package com.jalvorio.android.DiagramMaker.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalvorio.android.DiagramMaker.core.App;
import com.jalvorio.android.DiagramMaker.core.AppConfig;
import com.jalvorio.android.DiagramMaker.core.DiagramDrawer;
import com.jalvorio.android.DiagramMaker.element.Entity;

import java.time.Duration;

/** A finger on the editor's gesture overlay: presses, moves in small steps and lifts. */
class Finger {
	final DrawView draw;
	final DiagramGestureOverlayView overlay;
	private long downTime, time;
	private float x, y;

	Finger(DiagramDrawer editor) {
		// The editor's view 0 is the draw view and view 1 is the overlay that receives touches.
		draw = (DrawView) App.editorView(editor, 0);
		overlay = (DiagramGestureOverlayView) App.editorView(editor, 1);
	}

	private void send(int action) {
		// The event clock is synthetic rather than the wall clock, so gesture timing is the same
		// on every run.
		time += 20;
		MotionEvent ev = MotionEvent.obtain(downTime, time, action, x, y, 0);
		overlay.dispatchTouchEvent(ev);
		ev.recycle();
	}

	void down(float _x, float _y) {
		downTime = time = SystemClock.uptimeMillis();
		x = _x;
		y = _y;
		send(MotionEvent.ACTION_DOWN);
	}

	/** Holds still until the long press fires, as the draw loop's timer does. */
	void hold() {
		// Calls the overlay's long-click listener directly, with no view, instead of waiting for
		// the draw loop's timer.
		overlay.onLongClickListener.onLongClick(null);
		idle();
	}

	void moveTo(float _x, float _y) {
		float x0 = x, y0 = y;
		// Steps of about 10 pixels: a 100-pixel move sends 10 events, and any move shorter than 10
		// pixels still sends one.
		int steps = (int) Math.max(1, Math.hypot(_x - x0, _y - y0) / 10);
		for (int i = 1; i <= steps; i++) {
			x = x0 + (_x - x0) * i / steps;
			y = y0 + (_y - y0) * i / steps;
			send(MotionEvent.ACTION_MOVE);
		}
	}

	void up() {
		send(MotionEvent.ACTION_UP);
		idle();
	}

	void tap(float _x, float _y) {
		down(_x, _y);
		up();
	}

	void drag(float x0, float y0, float x1, float y1, boolean longPress) {
		down(x0, y0);
		if (longPress) {
			hold();
		}
		moveTo(x1, y1);
		up();
	}

	/** Screen position of a diagram point, the inverse of DrawThread.isOnEntity. */
	float sx(int diagramX) {
		int w = AppConfig.getInstance().getScreenWidth();
		// Scales the offset from the screen middle. For example, with a 480-wide screen, centre 0
		// and scale 2, diagram x 200 gives (200 + 0 - 240) × 2 + 240 = 160. w / 2 is integer
		// division.
		return (diagramX + draw.getCenterX() - w / 2) * draw.getScaleRatio() + w / 2;
	}

	float sy(int diagramY) {
		int h = AppConfig.getInstance().getScreenHeight();
		return (diagramY + draw.getCenterY() - h / 2) * draw.getScaleRatio() + h / 2;
	}

	void tap(Entity en) {
		tap(sx(en.getX()), sy(en.getY()));
	}

	static void idle() {
		// Advances the main looper's clock by one second, running every task that falls due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}

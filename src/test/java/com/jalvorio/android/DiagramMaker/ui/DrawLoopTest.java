/*
 * Runs DrawThread on its own thread against a BitmapHolder sized to the configured screen. The
 * tests change DiagramContent or the thread's view state from the test thread, then either sleep
 * and sample the bitmap or poll the thread's private tutorialStep. They synchronise only by
 * waiting, so each check depends on the loop picking up changes within that time. stop() ends the
 * loop after every test.
 */
package com.jalvorio.android.DiagramMaker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.jalvorio.android.DiagramMaker.core.App;
import com.jalvorio.android.DiagramMaker.core.AppConfig;
import com.jalvorio.android.DiagramMaker.core.DiagramContent;
import com.jalvorio.android.DiagramMaker.core.DiagramDrawer;
import com.jalvorio.android.DiagramMaker.core.DiagramMaker;
import com.jalvorio.android.DiagramMaker.element.Entity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** DrawThread's own loop, run on a stand-in surface as DrawView would start it on a device. */
@RunWith(RobolectricTestRunner.class)
public class DrawLoopTest {

	private DrawThread loop;
	private BitmapHolder surface;

	/**
	 * The screen size is reset before starting, and running is set before start() so the flag is
	 * already true when the thread's run begins. It returns the singleton content that the loop
	 * draws.
	 */
	private DiagramContent start(DiagramDrawer editor) {
		surface = new BitmapHolder(AppConfig.getInstance().getScreenWidth(), AppConfig.getInstance().getScreenHeight());
		// new Handler() binds to the calling thread's looper, which is Robolectric's main looper
		// here.
		loop = new DrawThread(surface, editor, new Handler());
		loop.resetScreenSize();
		loop.setRunning(true);
		loop.start();
		return DiagramContent.getInstance();
	}

	@After
	public void stop() throws InterruptedException {
		loop.setRunning(false);
		// Joining makes sure no loop from this test is still drawing when the next test resets the
		// shared content.
		loop.join();
	}

	/**
	 * Reads a private int field by reflection up to 200 times with 10 ms pauses, about 2 s in all.
	 * It then asserts, so a step that never arrives fails and shows the value actually reached.
	 */
	private void await(String what, int step) throws InterruptedException {
		for (int i = 0; i < 200 && (Integer) ReflectionHelpers.getField(loop, what) != step; i++) {
			Thread.sleep(10);
		}
		assertEquals(step, (int) (Integer) ReflectionHelpers.getField(loop, what));
	}

	@Test
	public void drawsCanvasGridLinesShapesButtonsAndTheMovingShape() throws Exception {
		DiagramContent content = start(App.newDiagram(App.start()));
		content.setCanvasColor(0xFFFFFFE0);
		content.setShowGrid(true);
		Thread.sleep(100);
		int cx = loop.getCenterX(), cy = loop.getCenterY();
		// Subtracting the centre turns screen targets into diagram coordinates. At scale 1 this
		// puts the shapes' centres at screen (60,300) and (250,300).
		content.createEntity(DiagramContent.RECT, 60 - cx, 300 - cy, "");
		content.createEntity(DiagramContent.CIRCLE, 250 - cx, 300 - cy, "");
		List<Entity> list = content.getEntityList();
		list.get(0).setBgcolor(Color.GREEN);
		content.createRelationship(list.get(0).getId(), list.get(1).getId());
		Thread.sleep(300);
		Bitmap shot = surface.bitmap;
		// With the grid on, column 50 carries a grid line while 75 shows the plain canvas colour.
		assertEquals(0xFFFFFFE0, shot.getPixel(75, 430));
		assertNotEquals(0xFFFFFFE0, shot.getPixel(50, 430));
		assertEquals(Color.GREEN, shot.getPixel(60, 300));
		// Halfway between the two shapes, so this pixel belongs to the line linking them.
		assertNotEquals(0xFFFFFFE0, shot.getPixel(155, 300));
		Rect zoomIn = loop.zoomin_icon_rect;
		assertEquals(0xFF149628, shot.getPixel(zoomIn.centerX(), zoomIn.centerY()));

		// isOnEntity selects the rectangle under the point. Setting the moving flag then makes the
		// loop draw the bin and the shape in its moving state.
		assertTrue(loop.isOnEntity(60, 300));
		loop.setMovingEntity(true);
		Thread.sleep(300);
		Rect bin = loop.rubbish_bin_rect;
		assertEquals(0xFFC81E1E, shot.getPixel(bin.centerX(), bin.centerY()));
		// 30 pixels right of the rectangle's centre is no longer bare canvas once the shape is
		// drawn as moving.
		assertNotEquals(0xFFFFFFE0, shot.getPixel(60 + 20 + 10, 300));
	}

	@Test
	public void longPressFiresAfterTheDetectionTime() throws Exception {
		start(App.newDiagram(App.start()));
		final CountDownLatch fired = new CountDownLatch(1);
		// Taken before the timer starts, so the elapsed time measured after the latch is a lower
		// bound on the timer's delay.
		long pressed = System.currentTimeMillis();
		loop.startTimer(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				fired.countDown();
				return false;
			}
		});
		// The latch is released from the timer's callback; 3 seconds is only the upper limit of
		// the wait.
		assertTrue(fired.await(3, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - pressed >= AppConfig.getInstance().getGestureDetectTime());
	}

	@Test
	public void tutorialTipsAdvanceAsTheUserWorks() throws Exception {
		DiagramMaker launcher = App.start();
		// Row 0 of the launcher's list opens the diagram whose tutorialStep these checks follow.
		DiagramContent content = start(App.openRow(launcher, 0));
		List<Entity> list = content.getEntityList();
		content.createEntity(DiagramContent.RECT, 100, 200, "");
		// The actions run in the order the steps expect: add a shape, name it, add a second, link
		// them, pan, drag a shape, then zoom. Each action waits until the loop reports the next
		// step.
		await("tutorialStep", 1);
		list.get(0).setText("father");
		await("tutorialStep", 2);
		content.createEntity(DiagramContent.RECT, 250, 200, "boy");
		await("tutorialStep", 3);
		content.createRelationship(list.get(0).getId(), list.get(1).getId());
		await("tutorialStep", 4);
		loop.setCenterX(loop.getCenterX() + 150);
		await("tutorialStep", 5);
		list.get(0).setX(140);
		await("tutorialStep", 6);
		loop.setScaleRatio(1.5f);
		await("tutorialStep", 7);
	}

	@Test
	public void tutorialPanAndDragStepsKeepDrawingWithNoShapesLeft() throws Exception {
		start(App.openRow(App.start(), 0));
		for (int step = 4; step <= 5; step++) {
			// Forces steps 4 and 5 on a diagram with no shapes. Panning must neither stop the
			// thread nor move the step on.
			ReflectionHelpers.setField(loop, "tutorialStep", step);
			loop.setCenterX(loop.getCenterX() + 150);
			Thread.sleep(200);
			assertTrue(loop.isAlive());
			assertEquals(step, (int) (Integer) ReflectionHelpers.getField(loop, "tutorialStep"));
		}
	}
}

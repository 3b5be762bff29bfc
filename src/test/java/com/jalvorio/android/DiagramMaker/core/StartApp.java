/*
 * Launches the app under Robolectric, draws the launcher activity's whole window into a bitmap and
 * writes it as a PNG, so the start screen can be checked after a test run.
 */
package com.jalvorio.android.DiagramMaker.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: runs the launcher DiagramMaker under Robolectric and saves its
 * screen to target/start.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		DiagramMaker launcher = App.start();
		View screen = launcher.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so draw() below paints every view in the
		// window onto it at one-to-one scale.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

/*
 * Stands in for a SurfaceHolder using a single ARGB bitmap. Every lockCanvas call wraps the same
 * bitmap in a new Canvas, so whatever a draw loop paints stays in the bitmap for tests to read.
 * Unlocking, callbacks and the sizing and format calls do nothing. The surface frame reports the
 * bitmap's size.
 */
package com.jalvorio.android.DiagramMaker.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** Stands in for the device's surface, which Robolectric lacks: its canvas draws into a bitmap. */
class BitmapHolder implements SurfaceHolder {
	/**
	 * Read directly by tests to sample the pixels of the last frame drawn.
	 */
	final Bitmap bitmap;

	BitmapHolder(int w, int h) {
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	public Canvas lockCanvas() {
		return new Canvas(bitmap);
	}

	/**
	 * The dirty rectangle is ignored, so the whole bitmap is always drawable.
	 */
	public Canvas lockCanvas(Rect dirty) {
		return new Canvas(bitmap);
	}

	/**
	 * Nothing needs posting, because the canvas already wrote into the bitmap.
	 */
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	public void addCallback(Callback callback) {
	}

	public void removeCallback(Callback callback) {
	}

	public boolean isCreating() {
		return false;
	}

	public void setType(int type) {
	}

	public void setFixedSize(int width, int height) {
	}

	public void setSizeFromLayout() {
	}

	public void setFormat(int format) {
	}

	public void setKeepScreenOn(boolean screenOn) {
	}

	/**
	 * Gives the frame as the bitmap bounds, so code sizing itself from the surface sees the screen
	 * size the holder was built with.
	 */
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	public Surface getSurface() {
		return null;
	}
}

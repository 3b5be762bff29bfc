/*
 * Spaces frames 1000 / fps whole milliseconds apart; for example, 30 fps gives 33. fps must be
 * nonzero. The first call passes at once.
 */
package com.jalvorio.android.DiagramMaker.ui;

/**
 * Frame pacing for the draw loop: elapsed() is true once a frame interval has passed since the
 * last frame it allowed.
 */
public class FPSTimer {
	private final long frameInterval;
	private long nextFrame;

	public FPSTimer(int fps) {
		frameInterval = 1000 / fps;
		nextFrame = System.currentTimeMillis();
	}

	public boolean elapsed() {
		long now = System.currentTimeMillis();
		if (now >= nextFrame) {
			// The next frame is scheduled from now rather than from the missed deadline, so late
			// frames do not pile up into a burst.
			nextFrame = now + frameInterval;
			return true;
		}
		return false;
	}
}

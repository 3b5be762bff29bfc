/*
 * Keeps the app's settings in one instance that getInstance creates on its first call and hands
 * back on every later call, so values the launcher sets at start are seen by every later reader.
 * Until a caller sets them, the fields are zero, except the detection time, which is 500.
 */
package com.jalvorio.android.DiagramMaker.core;

/**
 * Application wide settings kept for the running app: screen size, rubbish bin position and
 * gesture detection time. This is the free edition, so isFreeVersion() is always true.
 */
public class AppConfig {

	public static final String DB_NAME = "diagram.db";

	private static AppConfig me = null;

	private int screenWidth = 0;
	private int screenHeight = 0;
	private int rubbishBinPos = 0;
	/**
	 * This is the same 500 the launcher falls back to when no detection time has been stored.
	 */
	private int gestureDetectTime = 500;

	private AppConfig() {
	}

	public static AppConfig getInstance() {
		if (me == null) {
			me = new AppConfig();
		}
		return me;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public int getRubbishBinPos() {
		return rubbishBinPos;
	}

	public void setRubbishBinPos(int rubbishBinPos) {
		this.rubbishBinPos = rubbishBinPos;
	}

	public int getGestureDetectTime() {
		return gestureDetectTime;
	}

	public void setGestureDetectTime(int gestureDetectTime) {
		this.gestureDetectTime = gestureDetectTime;
	}

	public boolean isFreeVersion() {
		return true;
	}
}

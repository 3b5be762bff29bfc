/*
 * A rendering thread that repeatedly locks the SurfaceHolder's canvas and paints a diagram. It
 * paints the canvas colour and grid in screen pixels, then the relationships and entities under a
 * pan-and-zoom transform, then the button bitmaps and tutorial tips, then the entity being dragged
 * on top, and last a fading red border. The pan offset (centerX/centerY) is changed by touch moves
 * and setters, while the zoom ratio is kept in the DiagramContent singleton and clamped here.
 * Other code sets flags through the public setters and can start a long-press timer, which run()
 * advances on each pass and fires through an OnLongClickListener. The button and rubbish-bin rects
 * stay null until resetScreenSize() builds them, yet both drawGraphicUI and the isInside... tests
 * read them.
 */
package com.jalvorio.android.DiagramMaker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.jalvorio.android.DiagramMaker.core.AppConfig;
import com.jalvorio.android.DiagramMaker.core.DiagramContent;
import com.jalvorio.android.DiagramMaker.core.DiagramDrawer;
import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;
import com.jalvorio.android.DiagramMaker.resource.ResourceMgr;

import java.util.Iterator;
import java.util.List;

/**
 * Holds screen-space UI state and the pan offset; the entity and relationship lists and the scale
 * ratio are read from DiagramContent on every frame.
 */
class DrawThread extends Thread {

	private SurfaceHolder mSurfaceHolder;

	private boolean mRun = false;

	private int fingerPosX = 0;
	private int fingerPosY = 0;
	/**
	 * Pan offset in diagram units, set to half the screen size when run() starts. A diagram point
	 * x lands at screen X = screenW/2 + scale*(x + centerX - screenW/2), so at scale 1 and centerX
	 * = screenW/2 the diagram origin sits at the screen centre.
	 */
	private int centerX, centerY;
	// if screen size changed, update them even a new dd opened.
	private int screenW, screenH;
	private Point midPoint;
	private Entity curOnEntity = null;

	private Relationship curOnRelationship = null;
	private boolean isShowAni = true;
	private boolean isMovingEntity = false;
	private boolean isMovingRelationship = false;
	private boolean isMenuBtnPressed = false;
	private boolean isZoomInBtnPressed = false;
	private boolean isZoomOutBtnPressed = false;
	private boolean isAddShapeBtnPressed = false;

	/**
	 * Bounds that setScaleRatio clamps to, so zoomIn/zoomOut cannot push the ratio past 0.5 or
	 * 5.0.
	 */
	private float MAX_SCALE_RATIO = 5.0f;
	private float MIN_SCALE_RATIO = 0.5f;

	public int testX1;
	public int testX2;
	public int testY1;
	public int testY2;

	Paint gui_menu_paint;

	Paint gui_menu_inner_paint;

	Paint gui_menu_inner_paint2;

	Paint entity_line_paint;

	Paint bg_h_line_paint;
	Paint bg_v_line_paint;

	Paint entity_bg_paint;

	Paint entity_text_paint;

	Paint relationship_line_paint;

	Paint relationship_text_paint;

	/**
	 * PaintFlagsDrawFilter(clearBits, setBits): setfil turns bitmap filtering on for everything
	 * drawn through the canvas, and resetfil turns it off again at the end of doDraw.
	 */
	PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0,
			Paint.FILTER_BITMAP_FLAG);
	PaintFlagsDrawFilter resetfil = new PaintFlagsDrawFilter(
			Paint.FILTER_BITMAP_FLAG, 0);

	BitmapDrawable menu_icon = null;
	BitmapDrawable glow_bg = null;
	BitmapDrawable menu_rubbish_bin = null;
	BitmapDrawable zoomin_icon = null;
	BitmapDrawable zoomout_icon = null;
	BitmapDrawable addshape_icon = null;

	Paint alertPaint;

	Rect rubbish_bin_rect = null;
	Rect menu_icon_rect = null;
	Rect zoomin_icon_rect = null;
	Rect zoomout_icon_rect = null;
	Rect addshape_icon_rect = null;

	Path menu_button_inner_path;

	/**
	 * Wall-clock milliseconds counted in steps of just over one second by the loop in run().
	 */
	private long msCounter = 0;

	/**
	 * Long-press timer state: curTimer is the time of the last loop pass, storedTimer the
	 * milliseconds summed since startTimer, and TIMER_UP the threshold, replaced in the
	 * constructor by the configured gesture-detect time.
	 */
	private boolean isStartTimer = false;
	private long curTimer = 0;
	private long storedTimer = 0; // stored timer history
	private int TIMER_UP = 500;
	private View.OnLongClickListener timerCallBackListener = null;

	/**
	 * onTutorial is reloaded from DiagramContent at the start of run(); tutorialStep runs from 0
	 * to 7 and only moves forward.
	 */
	private boolean onTutorial = true;
	private int tutorialStep = 0;

	private Paint tutorialBgPaint = new Paint();
	private Paint tutorialTextPaint = new Paint();

	private Rect txt1Bound = new Rect();
	private Rect txt2Bound = new Rect();
	
	/**
	 * X of the first entity when step 5 begins, so step 5 can tell whether that entity was later
	 * dragged.
	 */
	private int entity1PosX;
	
	/**
	 * Frames left in the red border flash; startAlert sets it to MAX_ALERT_INDEX and drawAlert
	 * counts it down once per frame.
	 */
	private int alertIndex=0;
	private int MAX_ALERT_INDEX=30;

	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}

	/**
	 * Advances at most one step per frame. The get(0) and get(1) calls are guarded by the size
	 * checks before them, as the user may delete shapes at any step.
	 */
	private void updateTutorialStep() {
		int entitySize = DiagramContent.getInstance().getEntityList().size();
		int lineSize = DiagramContent.getInstance().getRelationshipList().size();

		if (tutorialStep == 0 && entitySize == 1) {
			tutorialStep = 1;
		} else if (tutorialStep == 1 && entitySize == 1
				&& DiagramContent.getInstance().getEntityList().get(0)
						.getText().trim().equalsIgnoreCase("father")) {
			tutorialStep = 2;
		} else if (tutorialStep == 2
				&& (entitySize == 2 && DiagramContent.getInstance()
						.getEntityList().get(1).getText().trim()
						.equalsIgnoreCase("boy"))) {
			tutorialStep = 3;
		} else if (tutorialStep == 3 && entitySize == 2 && lineSize == 1) {
			tutorialStep = 4;
		} else if (tutorialStep == 4 && entitySize > 0
				&& (centerX > (screenW / 2 + 100) || centerX < (screenW / 2 - 100))) {
			tutorialStep = 5;
			entity1PosX=DiagramContent.getInstance().getEntityList().get(0).getX();
		} else if (tutorialStep == 5 && entitySize > 0
				) {
			// A move of more than 10 units either way counts, so a slight touch on the entity does
			// not finish the step.
			int diff=DiagramContent.getInstance().getEntityList().get(0).getX()-entity1PosX;
			if(Math.abs(diff)>10)
			tutorialStep = 6;
		} else if (tutorialStep == 6
				&& (getScaleRatio() > 1.25 || getScaleRatio() < 0.75)) {
			tutorialStep = 7;
		}

	}

	/**
	 * Draws two lines of help text for the current step in a half-transparent black panel near the
	 * top, in screen coordinates and after the diagram, so it overlays the content.
	 */
	private void drawTutorialTips(Canvas canvas) {
		if (onTutorial) {
			updateTutorialStep();
			String txt1 = "";
			String txt2 = "";
			switch (tutorialStep) {
			case 0:
				txt1 = "Long press on screen until vibrate.";
				txt2 = "Then draw a clockwise rect. It will create a new entity.";
				break;
			case 1:
				txt1 = "Click on the entity created to open Entity Properties.";
				txt2 = "Rename the entity to 'father'.";
				break;
			case 2:
				txt1 = "Well done! Then create one more entity in empty space.";
				txt2 = "Rename this entity to 'boy'";
				break;

			case 3:
				txt1 = "Draw a line from 'father' to 'boy'.";
				txt2 = "It will create a relationship between them.";
				break;
			case 4:
				txt1 = "Press on empty space and move your finger.";
				txt2 = "It will move the canvas.";
				break;
			case 5:
				txt1 = "Press on 'father' entity and hold until vibrate.";
				txt2 = "Then you can move the entity.";
				break;
			case 6:
				txt1 = "You may use two fingers to zoom in and zoom out.";
				txt2 = "   ";
				break;
			case 7:
				txt1 = "You've learnt all basic skill of Smart Diagram. Click on ";
				txt2 = "the home button in menu to leave.";
				break;
			}
			tutorialTextPaint.setAntiAlias(true);
			tutorialBgPaint.setColor(0xff000000);
			tutorialBgPaint.setAlpha(128);

			tutorialTextPaint.setColor(0xffffffff);

			// The 12-point text size is scaled by the shorter screen side over
			// DiagramDrawer.HVGA_WIDTH_PIXELS; size is an int, so a ratio of 2.25 gives 27 and
			// fractions are dropped.
			int size = 12;
			float ratio = (float) (AppConfig.getInstance().getScreenWidth() > AppConfig
					.getInstance().getScreenHeight() ? AppConfig.getInstance()
					.getScreenHeight() : AppConfig.getInstance()
					.getScreenWidth()) / DiagramDrawer.HVGA_WIDTH_PIXELS;

			size *= ratio;
			int offsetY = (int) (60 * ratio);

			tutorialTextPaint.setTextSize(size);

			tutorialTextPaint.getTextBounds(txt1, 0, txt1.length() - 1,
					txt1Bound);
			tutorialTextPaint.getTextBounds(txt2, 0, txt2.length() - 1,
					txt2Bound);
			// The panel is tall enough for both measured lines plus padding; the first baseline
			// sits one line-height below offsetY + 15 and the second one more line-height further
			// down.
			int h = txt1Bound.height() + txt2Bound.height();

			canvas.drawRect(10, offsetY + 10,
					AppConfig.getInstance().getScreenWidth() - 10, offsetY + h
							+ 15 + 10, tutorialBgPaint);
			canvas.drawText(txt1, 15, offsetY + 15 + txt1Bound.height(),
					tutorialTextPaint);
			canvas.drawText(txt2, 15, offsetY + 15 + h, tutorialTextPaint);

		}

	}

	/**
	 * Only loads the shared bitmaps and the gesture time; the paints, screen size and starting
	 * centre are set up at the top of run(), so drawing relies on run() having begun.
	 */
	public DrawThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
		mSurfaceHolder = surfaceHolder;

		glow_bg = ResourceMgr.getInstance(context).getPreloadedBitmap(ResourceMgr.BITMAP_GLOW_BG);

		menu_icon = ResourceMgr.getInstance(context).getPreloadedBitmap(ResourceMgr.BITMAP_MENU_ICON);

		menu_rubbish_bin = ResourceMgr.getInstance(context).getPreloadedBitmap(ResourceMgr.BITMAP_RUBBISH_BIN);

		zoomin_icon = ResourceMgr.getInstance(context).getPreloadedBitmap(ResourceMgr.BITMAP_MENU_ZOOM_IN);

		zoomout_icon = ResourceMgr.getInstance(context).getPreloadedBitmap(ResourceMgr.BITMAP_MENU_ZOOM_OUT);

		addshape_icon = ResourceMgr.getInstance(context).getPreloadedBitmap(ResourceMgr.BITMAP_MENU_ADD);

		TIMER_UP = AppConfig.getInstance().getGestureDetectTime();
	}

	/**
	 * Hit tests for the on-screen buttons. When resetScreenSize made a rect zero-sized,
	 * Rect.contains returns false, so that button can never be hit.
	 */
	public boolean isInsideRubbishBinRect(int _x, int _y) {
		return rubbish_bin_rect.contains(_x, _y);
	}

	public boolean isInsideMenuBtnRect(int _x, int _y) {
		return menu_icon_rect.contains(_x, _y);
	}

	public boolean isInsideZoomInBtnRect(int _x, int _y) {
		return zoomin_icon_rect.contains(_x, _y);
	}

	public boolean isInsideZoomOutBtnRect(int _x, int _y) {
		return zoomout_icon_rect.contains(_x, _y);
	}

	public boolean isInsideAddShapeRect(int _x, int _y) {
		return addshape_icon_rect.contains(_x, _y);
	}

	public void setRunning(boolean b) {
		mRun = b;
	}

	/**
	 * Toggles mRun; when it becomes false the while loop in run() exits after its current pass and
	 * run() returns.
	 */
	public void pause() {
		setRunning(!mRun);
	}

	/**
	 * Restarts the animation of every relationship while holding the list's lock, so the draw loop
	 * cannot iterate it at the same time, then turns animation drawing back on.
	 */
	public void showAni() {
		List<Relationship> reList = DiagramContent.getInstance()
				.getRelationshipList();
		if (reList != null) {
			synchronized (reList) {
				for (Iterator<Relationship> it = reList.iterator(); it
						.hasNext();) {
					Relationship re = it.next();
					re.reDrawAni();
				}
			}// end of synchronized
			isShowAni = true;
		}
	}

	public void hideAni() {
		isShowAni = false;
	}

	public int getCenterX() {
		return centerX;
	}

	public int getCenterY() {
		return centerY;
	}

	// judge if _x,_y is on an entity
	public boolean isOnEntity(int _x, int _y) {
		// Maps a screen point back to diagram units by inverting the doDraw transform. E.g.
		// screenW 480, scale 2, centerX 240, tap at 340: (340-240)/2 + 240 - 240 = 50. The hit is
		// cached in curOnEntity, which drawMovingEntity and removeCurEntity read later.
		int newX = (int) (((_x - screenW / 2) / getScaleRatio() + screenW / 2 - centerX));
		int newY = (int) (((_y - screenH / 2) / getScaleRatio() + screenH / 2 - centerY));

		curOnEntity = DiagramContent.getInstance().getEntity(newX, newY);
		return curOnEntity != null;
	}

	/**
	 * Same inverse mapping as isOnEntity; the result is cached in curOnRelationship for
	 * getOnRelationship and removeCurRelationship.
	 */
	public boolean isOnRelationship(int _x, int _y) {
		int newX = (int) (((_x - screenW / 2) / getScaleRatio() + screenW / 2 - centerX));
		int newY = (int) (((_y - screenH / 2) / getScaleRatio() + screenH / 2 - centerY));

		curOnRelationship = DiagramContent.getInstance().getRelationship(newX,
				newY);
		return curOnRelationship != null;
	}

	public Relationship getOnRelationship() {
		return curOnRelationship;
	}

	public Entity getOnEntity() {
		return curOnEntity;
	}

	public void setCenterY(int _y) {
		centerY = _y;
	}

	public void setCenterX(int _x) {
		centerX = _x;
	}

	public void doKeyDown(int keyCode, KeyEvent msg) {
	}

	public void doKeyUp(int keyCode, KeyEvent msg) {

	}

	/**
	 * Pans the canvas. Only ACTION_DOWN, ACTION_UP and ACTION_MOVE are handled, so
	 * secondary-pointer events, whose action value also carries the pointer index, change nothing.
	 */
	public void doTouchEvent(MotionEvent event) {

		int newX = (int) event.getX();
		int newY = (int) event.getY();
		int newLen;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			fingerPosX = newX;
			fingerPosY = newY;
			break;
		case MotionEvent.ACTION_UP:

			fingerPosX = newX;
			fingerPosY = newY;
			break;
		case MotionEvent.ACTION_MOVE:

			// The finger delta is divided by the scale so content follows the finger: at scale 2,
			// a 20-pixel drag moves centerX by 10 diagram units.
			int changeX = (int) ((newX - fingerPosX) / getScaleRatio());
			int changeY = (int) ((newY - fingerPosY) / getScaleRatio());

			newLen = (int) Math.sqrt(Math.pow(changeX, 2) + Math.pow(changeY, 2));

			// Steps of 50 diagram units or more, e.g. a delta of (30,40) at scale 1, are treated
			// as jumps. The anchor moves to the new point but the centre stays put.
			if (newLen < 50) {
				centerX = (int) (centerX + (newX - fingerPosX) / getScaleRatio());
				centerY = (int) (centerY + (newY - fingerPosY) / getScaleRatio());

				fingerPosX = newX;
				fingerPosY = newY;

			} else if (newLen >= 50) {

				Log.w("ACTION_MOVE3 newLen", "" + newLen);
				fingerPosX = newX;
				fingerPosY = newY;
			}
			break;
		}

	}

	/**
	 * Cancels a pending long press without calling the listener.
	 */
	public void stopTimer() {
		isStartTimer = false;
		timerCallBackListener = null;
	}

	/**
	 * Resets both counters; curTimer 0 tells the loop in run() to record the start time on its
	 * next pass rather than add time.
	 */
	public void startTimer(View.OnLongClickListener listener) {
		curTimer = 0;
		storedTimer = 0;

		isStartTimer = true;
		timerCallBackListener = listener;
	}

	/**
	 * Fires the listener once, with a null View, and drops it so later passes cannot fire it
	 * again.
	 */
	private void endTimer() {
		isStartTimer = false;
		if (timerCallBackListener != null) {
			timerCallBackListener.onLongClick(null);
			timerCallBackListener = null;
		}
	}

	@Override
	public void run() {

		// All paints are built here on the drawing thread before the first frame, since the draw
		// methods use them without null checks.
		alertPaint=new Paint();
		alertPaint.setColor(0xffff0000);
		alertPaint.setStyle(Paint.Style.STROKE);
		alertPaint.setStrokeWidth(1);
		
		onTutorial = DiagramContent.getInstance().getTutorialOn();

		bg_h_line_paint = new Paint();
		bg_h_line_paint.setColor(0x33FF0000);

		bg_v_line_paint = new Paint();
		bg_v_line_paint.setColor(0x330000FF);

		entity_line_paint = new Paint();
		entity_line_paint.setColor(0xFF000000);
		entity_line_paint.setStrokeWidth(2);
		entity_line_paint.setStyle(Paint.Style.STROKE);
		entity_line_paint.setStrokeCap(Paint.Cap.ROUND);
		entity_line_paint.setStrokeJoin(Paint.Join.ROUND);
		entity_line_paint.setAntiAlias(true);

		entity_bg_paint = new Paint();
		entity_bg_paint.setAntiAlias(true);

		entity_text_paint = new Paint();
		entity_text_paint.setAntiAlias(true);

		relationship_line_paint = new Paint();
		relationship_line_paint.setColor(0xFF000000);
		relationship_line_paint.setStrokeWidth(2);
		relationship_line_paint.setAntiAlias(true);
		relationship_line_paint.setStyle(Paint.Style.FILL_AND_STROKE);

		relationship_text_paint = new Paint();
		relationship_text_paint.setColor(0xFF000000);
		relationship_text_paint.setAntiAlias(true);
		relationship_text_paint.setStyle(Paint.Style.FILL);

		gui_menu_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		gui_menu_paint.setStrokeCap(Paint.Cap.ROUND);

		gui_menu_paint.setShader(new RadialGradient(30, 30, 25, 0xffeeeeee,
				0xffbbbbbb, Shader.TileMode.MIRROR));

		gui_menu_inner_paint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);
		gui_menu_inner_paint.setColor(0xff00ff00);

		gui_menu_inner_paint2 = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);
		gui_menu_inner_paint2.setColor(0xffff0000);

		menu_button_inner_path = new Path();
		menu_button_inner_path.moveTo(18, 20);
		menu_button_inner_path.lineTo(42, 20);
		menu_button_inner_path.lineTo(30, 40);
		menu_button_inner_path.lineTo(18, 20);

		screenW = AppConfig.getInstance().getScreenWidth();
		screenH = AppConfig.getInstance().getScreenHeight();
		centerX = screenW / 2;
		centerY = screenH / 2;

		midPoint = new Point(centerX, centerY);

		Canvas c;

		long start = System.currentTimeMillis();
		msCounter = 0;

		int fps = 0;
		long cur = start;
		boolean isdraw = true;

		// isdraw takes the result of timer.elapsed(), so a pass draws only when the previous
		// pass's elapsed() returned true; the long-press timer below is still advanced on every
		// pass.
		FPSTimer timer = new FPSTimer(30);

		// after each loop, check current running status to see if pause
		while (mRun) {
			c = null;
			if (isdraw) {
				try {

					// The canvas is drawn while holding the holder's lock and is posted in
					// finally, so a failed doDraw does not leave the surface locked.
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						doDraw(c);
					}

				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					fps++;
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}

			}
			isdraw = timer.elapsed();

			long now = System.currentTimeMillis();

			// Time is summed pass by pass: passes at 1000, 1200, 1400 and 1600 ms give 600 ms
			// stored, which is over the default 500, so endTimer fires.
			if (isStartTimer) {
				if (curTimer == 0) {
					curTimer = now;
				} else {
					storedTimer += (now - curTimer);
					curTimer = now;
					if (storedTimer > TIMER_UP) {
						endTimer();
					}
				}
			}

			// Once more than a second has passed, the elapsed time is added to msCounter and the
			// frame count is reset.
			if (now - cur > 1000) {
				msCounter += now - cur;
				cur = now;
				fps = 0;
			}
		}

	}

	/**
	 * Clearing the cached hit stops drawMovingEntity from drawing an entity that is no longer in
	 * the list.
	 */
	public void removeCurEntity() { // remove entity pointed by curEntity
		if (curOnEntity != null) {
			DiagramContent.getInstance().removeCurEntity(curOnEntity);
			curOnEntity = null;
		}
	}

	public void removeCurRelationship(Relationship r) { // remove the given relationship
		if (r != null) {
			DiagramContent.getInstance().removeCurRelationship(r);
			curOnRelationship = null;
		}
	}

	/**
	 * Every entity's size is recalculated from its text with entity_text_paint before each frame,
	 * while holding the list's lock, so edited text resizes its shape on the next draw.
	 */
	private void updateEntity() {
		List<Entity> entList = DiagramContent.getInstance().getEntityList();
		if (entList != null) {
			synchronized (entList) {
				for (Iterator<Entity> it = entList.iterator(); it.hasNext();) {
					Entity ent = it.next();
					ent.recaculateSize(entity_text_paint);
				}
			}
		}
	}

	/**
	 * Called after the button UI and tutorial text, so the dragged entity is drawn above them at
	 * half opacity.
	 */
	private void drawMovingEntity(Canvas canvas) {
		if (curOnEntity != null && isMovingEntity) {
			// bg
			entity_bg_paint.setColor(curOnEntity.getBgcolor());
			entity_line_paint.setColor(curOnEntity.getStrokecolor());

			entity_text_paint.setColor(curOnEntity.getTextcolor());

			// setColor() replaces alpha, so alpha is set after the colour for the background,
			// stroke and text.
			entity_bg_paint.setAlpha(128);
			entity_line_paint.setAlpha(128);
			entity_text_paint.setAlpha(128);

			entity_line_paint.setStrokeWidth(curOnEntity.getStrokeSize() + 1);
			curOnEntity.drawMovingEntity(canvas, entity_bg_paint,
					entity_line_paint, entity_text_paint, isMenuBtnPressed);
		}
	}

	/**
	 * The entity being dragged is skipped here so it is drawn only once, by drawMovingEntity;
	 * every other entity is drawn opaque with a stroke one wider than its stored size.
	 */
	private void drawEntity(Canvas canvas) {
		List<Entity> entList = DiagramContent.getInstance().getEntityList();
		if (entList != null) {
			synchronized (entList) {
				for (Iterator<Entity> it = entList.iterator(); it.hasNext();) {
					Entity ent = it.next();
					if (curOnEntity == ent && isMovingEntity) {
						continue;
					}

					// bg
					entity_bg_paint.setAlpha(255);
					entity_line_paint.setAlpha(255);
					entity_text_paint.setAlpha(255);

					entity_bg_paint.setColor(ent.getBgcolor());
					entity_line_paint.setColor(ent.getStrokecolor());
					entity_line_paint.setStrokeWidth(ent.getStrokeSize() + 1);
					entity_text_paint.setColor(ent.getTextcolor());

					ent.draw(canvas, entity_bg_paint, entity_line_paint,
							entity_text_paint);
				}
			}// end of sync
		}
	}

	/**
	 * Relationships are drawn before entities, so entities are painted over them; line alpha is
	 * set after setColor, so the lines always come out at a quarter opacity, while the text keeps
	 * its colour's own alpha.
	 */
	private void drawRelationship(Canvas canvas) {
		List<Relationship> reList = DiagramContent.getInstance()
				.getRelationshipList();
		if (reList != null) {
			synchronized (reList) {
				for (Iterator<Relationship> it = reList.iterator(); it
						.hasNext();) {
					Relationship re = it.next();
					relationship_line_paint.setColor(re.getStrokecolor());
					relationship_line_paint.setAlpha(64);
					relationship_line_paint.setStrokeWidth(re.getStrokeSize() + 1);
					relationship_text_paint.setColor(re.getTextcolor());

					re.draw(canvas, relationship_line_paint,
							relationship_text_paint, isShowAni);
				}
			}
		}
	}

	/**
	 * Drawn in screen coordinates after the transform is restored. While an entity or relationship
	 * is being dragged, only the rubbish bin shows, and it glows while the menu-pressed flag is
	 * set. Otherwise each of the four buttons is drawn with a glow behind it while its flag is
	 * set.
	 */
	private void drawGraphicUI(Canvas canvas) {

		if (isMovingEntity || isMovingRelationship) {
			if (isMenuBtnPressed)
				canvas.drawBitmap(glow_bg.getBitmap(), null, rubbish_bin_rect,
						glow_bg.getPaint());
			canvas.drawBitmap(menu_rubbish_bin.getBitmap(), null,
					rubbish_bin_rect, menu_rubbish_bin.getPaint());
		}

		else {
			if (isMenuBtnPressed) {
				canvas.drawBitmap(glow_bg.getBitmap(), null, menu_icon_rect,
						glow_bg.getPaint());
			}
			canvas.drawBitmap(menu_icon.getBitmap(), null, menu_icon_rect, menu_icon.getPaint());

			if (isZoomInBtnPressed) {
				canvas.drawBitmap(glow_bg.getBitmap(), null, zoomin_icon_rect,
						glow_bg.getPaint());
			}
			canvas.drawBitmap(zoomin_icon.getBitmap(), null, zoomin_icon_rect,
					zoomin_icon.getPaint());

			if (isZoomOutBtnPressed) {
				canvas.drawBitmap(glow_bg.getBitmap(), null, zoomout_icon_rect,
						glow_bg.getPaint());
			}
			canvas.drawBitmap(zoomout_icon.getBitmap(), null, zoomout_icon_rect,
					zoomout_icon.getPaint());

			if (isAddShapeBtnPressed) {
				canvas.drawBitmap(glow_bg.getBitmap(), null,
						addshape_icon_rect, glow_bg.getPaint());
			}
			canvas.drawBitmap(addshape_icon.getBitmap(), null, addshape_icon_rect,
					addshape_icon.getPaint());

		}

	}

	/**
	 * Grid lines every 50 screen pixels starting at 0, drawn before the transform, so they do not
	 * pan or zoom with the diagram.
	 */
	private void drawGrid(Canvas canvas) {
		if (DiagramContent.getInstance().isShowGrid()) {
			int w = AppConfig.getInstance().getScreenWidth();
			int h = AppConfig.getInstance().getScreenHeight();
			for (int i = 0; i < w; i += 50) {
				canvas.drawLine(i, 0, i, h, bg_h_line_paint);
			}
			for (int j = 0; j < h; j += 50) {
				canvas.drawLine(0, j, w, j, bg_v_line_paint);
			}
		}
	}

	private void drawBackground(Canvas canvas) {
		int canvasColor = DiagramContent.getInstance().getCanvasColor();
		canvas.drawColor(canvasColor);
	}

	/*
	 * Draw the state to the screen. Called by run(). Synchronized to make sure
	 * these all happen atomically.
	 */
	protected void doDraw(Canvas canvas) {
		drawBackground(canvas);
		drawGrid(canvas);

		canvas.save(Canvas.MATRIX_SAVE_FLAG);

		canvas.translate(centerX, centerY);
		canvas.scale(getScaleRatio(), getScaleRatio(), -centerX + screenW / 2,
				-centerY + screenH / 2);

		canvas.setDrawFilter(setfil);

		updateEntity();
		drawRelationship(canvas);
		drawEntity(canvas);
		canvas.restore();

		drawGraphicUI(canvas);

		drawTutorialTips(canvas);
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(centerX, centerY);
		canvas.scale(getScaleRatio(), getScaleRatio(), -centerX + screenW / 2,
				-centerY + screenH / 2);

		drawMovingEntity(canvas);
		canvas.setDrawFilter(resetfil);

		canvas.restore();

		drawAlert(canvas);
	}

	public boolean isMovingEntity() {
		return isMovingEntity;
	}

	public void setMenuBtnPressed(boolean b) {
		isMenuBtnPressed = b;
	}

	public void setZoomInBtnPressed(boolean b) {
		isZoomInBtnPressed = b;
	}

	public void setZoomOutBtnPressed(boolean b) {
		isZoomOutBtnPressed = b;
	}

	public void setAddShapebtnPressed(boolean b) {
		isAddShapeBtnPressed = b;
	}

	public boolean isAddShapebtnPressed() {
		return isAddShapeBtnPressed;
	}

	public void setMovingEntity(boolean isMovingEntity) {
		this.isMovingEntity = isMovingEntity;
	}

	public void setMovingRelationship(boolean isMovingRelationship) {
		this.isMovingRelationship = isMovingRelationship;
	}

	/**
	 * Read from the DiagramContent singleton on every call, so drawing, hit tests and panning
	 * always use the current shared value.
	 */
	public float getScaleRatio() {
		return DiagramContent.getInstance().getScaleRatio();
	}

	/**
	 * Clamps before storing: 5.3 becomes 5.0 and 0.2 becomes 0.5.
	 */
	public void setScaleRatio(float scaleRatio) {

		if (scaleRatio < MIN_SCALE_RATIO) {
			scaleRatio = MIN_SCALE_RATIO;
		} else if (scaleRatio > MAX_SCALE_RATIO) {
			scaleRatio = MAX_SCALE_RATIO;
		}
		System.out.println("set scale ratio" + scaleRatio);
		DiagramContent.getInstance().setScaleRatio(scaleRatio);
		System.out.println("get scale ratio"
				+ DiagramContent.getInstance().getScaleRatio());
	}

	

	/**
	 * Steps of 0.1 pass through the clamp, so zooming out from 0.55 stops at 0.5 instead of 0.45.
	 */
	public void zoomOut() {
		setScaleRatio(getScaleRatio() - 0.1f);
	}

	public void zoomIn() {
		setScaleRatio(getScaleRatio() + 0.1f);
	}

	/**
	 * Stores the point as an offset from the screen centre, e.g. x 300 on a 480-wide screen gives
	 * 60.
	 */
	public void setMidPoint(int _x, int _y) {
		midPoint.x = _x - screenW / 2;
		midPoint.y = _y - screenH / 2;
	}

	/**
	 * Starts a 30-frame red border flash; its length in time depends on the frame rate.
	 */
	public void startAlert()
	{
		alertIndex=MAX_ALERT_INDEX;
	}
	
	public void drawAlert(Canvas canvas)
	{
		// The index is decremented before use, so alpha goes 29*255/30 = 246 on the first frame
		// down to 0 on the thirtieth, using integer division.
		if(alertIndex>0)
		{
			alertIndex--;
			
			alertPaint.setAlpha(alertIndex*255/MAX_ALERT_INDEX);
			canvas.drawLine(0, 0, AppConfig.getInstance().getScreenWidth(), 0,alertPaint);
			canvas.drawLine(AppConfig.getInstance().getScreenWidth(), 0, AppConfig.getInstance().getScreenWidth(), AppConfig.getInstance().getScreenHeight(),alertPaint);
			canvas.drawLine(AppConfig.getInstance().getScreenWidth(), AppConfig.getInstance().getScreenHeight(),0, AppConfig.getInstance().getScreenHeight(),alertPaint);
			canvas.drawLine(0, AppConfig.getInstance().getScreenHeight(),0, 0,alertPaint);
			
		}
	}
	
	
	/**
	 * Rebuilds the button and rubbish-bin rects and refreshes screenW/screenH from AppConfig. Icon
	 * sizes of 50 and 80 are scaled by the shorter side over DiagramDrawer.HVGA_WIDTH_PIXELS and
	 * truncated to ints; a ratio of 1.5 gives 75 and 120.
	 */
	public void resetScreenSize() {

		int size=50;
		int bigSize=80;
		
		int shortenLen;
		if(AppConfig.getInstance().getScreenWidth()>AppConfig.getInstance().getScreenHeight())
		{
			shortenLen=AppConfig.getInstance().getScreenHeight();
		}
		else
		{
			shortenLen=AppConfig.getInstance().getScreenWidth();
		}
		
		float ratio = (float) shortenLen / DiagramDrawer.HVGA_WIDTH_PIXELS;

		size *= ratio;
		bigSize *= ratio;
		
		
		screenW = AppConfig.getInstance().getScreenWidth();
		screenH = AppConfig.getInstance().getScreenHeight();

		// Positions 0–3 are top centre, top left, bottom centre and bottom left, each 5 pixels
		// from the edges; any other value leaves rubbish_bin_rect as it was, which is null on the
		// first call.
		switch (AppConfig.getInstance().getRubbishBinPos()) {
		case 0:
			rubbish_bin_rect = new Rect(screenW / 2 - bigSize/2, 5, screenW / 2 + bigSize/2,
					bigSize + 5);
			break;
		case 1:
			rubbish_bin_rect = new Rect(5, 5, bigSize + 5, bigSize + 5);
			break;
		case 2:
			rubbish_bin_rect = new Rect(screenW / 2 - bigSize/2, screenH - bigSize - 5,
					screenW / 2 + bigSize/2, screenH - 5);
			break;
		case 3:
			rubbish_bin_rect = new Rect(5, screenH - bigSize - 5, bigSize+5, screenH - 5);
			break;

		}

		// With the default flag at 0, add-shape sits at the left, the menu at the centre, and
		// zoom-out and zoom-in at the right edge. E.g. screenW 720 and size 75 gives zoom-in
		// 640–715 and zoom-out 560–635. Otherwise all four get zero-size rects, so they cover no
		// area and contains() never matches.
		if (DiagramContent.getInstance().defaultZoomOn == 0) {
			menu_icon_rect = new Rect(screenW / 2 - size/2, 5, screenW / 2 + size/2, size + 5);
			zoomin_icon_rect = new Rect(screenW - 5 - size, 5, screenW - 5, size + 5);
			zoomout_icon_rect = new Rect(screenW - 10 - size * 2, 5, screenW - 10 - size,
					size + 5);
			addshape_icon_rect = new Rect(10, 5, size+10, size + 5);
		} else {
			menu_icon_rect = new Rect(0, 0, 0, 0);
			zoomin_icon_rect = new Rect(0, 0, 0, 0);
			zoomout_icon_rect = new Rect(0, 0, 0, 0);
			addshape_icon_rect = new Rect(0, 0, 0, 0);
		}
	}

}

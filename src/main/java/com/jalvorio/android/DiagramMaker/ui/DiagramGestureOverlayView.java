/*
 * Turns raw touches over the diagram into editing actions, on top of the DrawView passed to
 * setRefDrawView. onTouchEvent handles two-finger pinch zoom. The gesture callbacks run a
 * per-touch state machine: onGestureStarted sorts the touch-down into boolean flags (toolbar
 * button, entity, relationship or empty canvas), and the long-click listener handed to
 * drawView.startTimer can switch into moving or gesture-drawing mode. onGesture drags the chosen
 * item, and onGestureEnded commits the action and resets the per-touch flags. Drawn gestures
 * become new shapes in onGesturePerformed, and model changes go through the DiagramContent
 * singleton, mostly after an undo record.
 */
package com.jalvorio.android.DiagramMaker.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.jalvorio.android.DiagramMaker.core.AppConfig;
import com.jalvorio.android.DiagramMaker.core.DiagramContent;
import com.jalvorio.android.DiagramMaker.core.DiagramDrawer;
import com.jalvorio.android.DiagramMaker.core.DiagramSetting;
import com.jalvorio.android.DiagramMaker.core.R;
import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;

import java.util.ArrayList;

public class DiagramGestureOverlayView extends GestureOverlayView implements GestureOverlayView.OnGesturePerformedListener, GestureOverlayView.OnGestureListener{
	/**
	 * Largest drift in pixels, per axis, that still counts as a tap or long press; e.g. a move of
	 * (15, -8) qualifies, (25, 0) does not.
	 */
	static final int TOUCH_CHECK_RANGE = 20;
	private DrawView drawView = null;
	private GestureLibrary mLibrary = null;
	public Context context = null;
	
	private boolean isGesture = false;
	private boolean isMakingRelationship = false;
	private boolean isMovingEntity = false;
	private boolean isMovingRelationship = false;
	/**
	 * Touch-down point, and the offset from it set by onGesture; all four are zeroed when a touch
	 * ends or is cancelled.
	 */
	private int mouseDownX = 0;
	private int mouseDownY = 0;
	private int mouseMoveX = 0;
	private int mouseMoveY = 0;
	/**
	 * Hit-test results taken at touch-down; they decide what a long press or a release acts on,
	 * with entity checked before relationship.
	 */
	private boolean isOnEntity = false;
	private boolean isOnRelationship = false;
	private boolean isPressOnMenuBtn = false;
	private boolean isPressZoomInBtn = false;
	private boolean isPressZoomOutBtn = false;
	private boolean isPressAddShapeBtn = false;
	/**
	 * Reused click-sound player; any previous one is stopped and released before a new one is
	 * made.
	 */
	MediaPlayer mp = null;
	/**
	 * Picks the mode for a held touch: move the entity under the finger, move the relationship's
	 * end, or, on empty canvas, start drawing a shape gesture. It returns false and does nothing
	 * while pinching or after the finger has drifted.
	 */
	OnLongClickListener onLongClickListener = new OnLongClickListener(){

		public boolean onLongClick(View v) {
			if(zooming)
				return false;
			
			// mouseMoveX/Y hold the drift since touch-down, so a drag that has already moved away
			// does not turn into a long press.
			if(Math.abs(mouseMoveX)<TOUCH_CHECK_RANGE && Math.abs(mouseMoveY)<TOUCH_CHECK_RANGE)
			{
				Vibrator vi = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE); 

				// Both preferences treat 0 as "on": with the defaults, vibration is on and the
				// sound is off.
				int iPrefVibrate = prefs.getInt(DiagramSetting.PREF_VIBRATE, 0);  
				int iPrefSound = prefs.getInt(DiagramSetting.PREF_SOUNDON, 1);  
				if(iPrefVibrate == 0)
					vi.vibrate(100); 
				if(iPrefSound == 0)
				{
					//Play sound for notification
					try {
						// The previous player is stopped if still playing, and released before a
						// new one is created.
						if(mp != null) {
							if(mp.isPlaying())
								mp.stop();
							mp.release();
						}
						mp = MediaPlayer.create(context, R.raw.click_sound2);
						mp.setVolume(0.2f, 0.2f);
						mp.start();
						
					} catch (Exception e) {
						Log.e("Diagram Exception", "msg = " + e.getMessage());
					}
				}
				
				// An undo record is taken before the drag starts, so the entity's old position can
				// be restored.
				if(isOnEntity)
				{
					isMakingRelationship = false;
					setGestureVisible(false);
					isMovingEntity = true;
					isMovingRelationship = false;
					isGesture = false;
					drawView.hideAni();
					drawView.setMovingEntity(true);
					DiagramContent.getInstance().addUndoRecord();
					showAlert("Start moving sharp.");
				}
				else if(isOnRelationship)
				{	
					// No undo record is taken here; onGestureEnded records one only when the line
					// is dropped on the bin or reconnected to an entity.
					setGestureVisible(false);
					isMovingEntity = false;
					isMakingRelationship = false;
					isMovingRelationship = true;
					isGesture = false;
					drawView.hideAni();
					drawView.setMovingRelationship(true);
					showAlert("Start moving line.");
				}
				else
				{
					// The gesture trail is made visible, and onGesturePerformed only recognises
					// shapes while isGesture is set.
					showAlert("Start drawing gesture.");
					isGesture = true;
					setGestureVisible(true);
				}	
			}
			return false;
		}
		
	};
	/**
	 * True between a two-finger touch-down with fingers over 30 px apart and the next finger lift;
	 * every gesture callback backs off while it is set.
	 */
	private boolean zooming = false;
	/**
	 * Finger distance and scale ratio captured when a pinch starts; the live scale is always
	 * computed relative to them.
	 */
	private float defaultPointsLen = 1.0f;
	private float defaultScale = 1.0f;
	final SharedPreferences prefs;

	public DiagramGestureOverlayView(Context _context) {
		super(_context);
		context = _context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The view listens to its own gesture events, and those callbacks drive all editing.
		addOnGesturePerformedListener(this);
		addOnGestureListener(this);
		setLongClickable(true);
		setOrientation(ORIENTATION_VERTICAL);
		setEventsInterceptionEnabled(true);
		setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// The same preference color is used for recognised and uncertain strokes. The trail stays
		// hidden until a mode turns it on.
		int iPrefColor = prefs.getInt(DiagramSetting.PREF_GESTURE_COLOR, Color.GREEN);
		setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_SINGLE);
		setGestureStrokeWidth(5);
		setGestureColor(iPrefColor);
		setUncertainGestureColor(iPrefColor);
		setGestureVisible(false);
		
		initGestureLibrary(_context);
	}

	public void setRefDrawView(DrawView _view)
	{
		drawView = _view;
	}
	
	private void initGestureLibrary(Context _context) {
		mLibrary = GestureLibraries.fromRawResource(_context, R.raw.gestures);
		mLibrary.load();
	}
	
	private void showAlert(final String _msg)
	{
		if(DiagramDrawer.me == null)
			return;

		// The Thread is never started; it is only used as the Runnable posted to the activity's UI
		// thread, because Toast must be shown there. Without DiagramDrawer.me nothing is shown.
		Thread action = new Thread() 
	       {
	    	  public void run()
	    	  {
	    		  try {
	    			  Toast.makeText(context,_msg, Toast.LENGTH_SHORT).show();
	    		  } catch (Exception e) {
	    			  e.printStackTrace();
	    		  }
	    	  }
	      };

	      DiagramDrawer.me.runOnUiThread(action);
	}
	
	/**
	 * Returning false means this view never takes events away from its children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index, so POINTER_DOWN/UP match for whichever finger changes.
		// Any finger lift ends zooming.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	      case MotionEvent.ACTION_UP:
	      case MotionEvent.ACTION_POINTER_UP:
	    	  zooming = false;
	         break;
	      case MotionEvent.ACTION_DOWN:
	         break;
	      case MotionEvent.ACTION_POINTER_DOWN:
	    	  {
	    		  // Only pointers 0 and 1 are measured, even if more fingers are down.
	    		  float x = event.getX(0);
		          float y = event.getY(0);
		    	  float x2 = event.getX(1);
		    	  float y2 = event.getY(1);
		    	  drawView.updateTestPoint((int)x, (int)y, (int)x2, (int)y2);
		    	  defaultPointsLen = (float) Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2));
		    	  // Fingers 30 px apart or closer do not start a zoom. This keeps a near-single
		    	  // touch from being read as a pinch.
		    	  if(defaultPointsLen > 30f)
		    	  {	
		    		  defaultScale = drawView.getScaleRatio();
		    		  zooming = true;
		    		  // Stopping the timer keeps the long-press action from firing in the middle
		    		  // of a pinch.
		    		  drawView.stopTimer();
		    	  }
	    	  }
	         
	         break;
	      case MotionEvent.ACTION_MOVE:
	    	  if(zooming && event.getPointerCount() == 2)
	    	  {
	    		  float x = event.getX(0);
		          float y = event.getY(0);
		    	  float x2 = event.getX(1);
		    	  float y2 = event.getY(1);
		    	  drawView.updateTestPoint((int)x, (int)y, (int)x2, (int)y2);
		    	  float pointsLen = (float) Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2));
		    	  // Scale follows the ratio of distances: starting at 100 px with scale 1.0,
		    	  // spreading to 150 px gives 1.0 * 150 / 100 = 1.5.
		    	  drawView.setScaleRatio(defaultScale * pointsLen / defaultPointsLen);
	    	  }
	         break;
	      case MotionEvent.ACTION_CANCEL:{
	    	  // A cancel is fed back through this method as a move, so super sees a move rather
	    	  // than the cancel, and true is returned without further handling.
	    	  event.setAction(MotionEvent.ACTION_MOVE);
	    	  onTouchEvent(event);
	    	  return true;
	         }
	      case MotionEvent.ACTION_OUTSIDE:
	         break;
	   }    

		// Apart from cancel, every event still reaches GestureOverlayView so it can track strokes
		// and call the listeners.
		return super.onTouchEvent(event);
	}
	

	/**
	 * Acts only when long-press gesture mode is active. The best match must score above 1.0, and
	 * the new shape is placed at the centre of the first stroke's bounding box, converted to
	 * diagram coordinates.
	 */
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		/*Happen after ActionUp
		 * */
		if(isGesture && !zooming)
		{
			ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				// We want at least some confidence in the result
				if (prediction.score > 1.0) {
					ArrayList<GestureStroke> strokes = gesture.getStrokes();
					int centerX = drawView.getCenterX();
					int centerY = drawView.getCenterY();
					
					// With single-stroke type set in the constructor, the first stroke is the
					// whole drawn shape.
					GestureStroke storke = strokes.get(0);
					RectF rect = storke.boundingBox;
					int mx = (int)(rect.left + rect.right)/2;
					int my = (int)(rect.top + rect.bottom)/2;
					
					int screenW = AppConfig.getInstance().getScreenWidth();
					int screenH = AppConfig.getInstance().getScreenHeight();
					// Screen-to-diagram mapping undoes the zoom around the screen centre, then
					// removes the pan offset; e.g. width 480, x 340, scale 2, centerX 40 gives
					// (340-240)/2 + 240 - 40 = 250.
					mx = (int)((mx - screenW/2)/drawView.getScaleRatio() + screenW/2 - centerX);
					my = (int)((my - screenH/2)/drawView.getScaleRatio() + screenH/2 - centerY);
					// The undo record is taken before the name is checked, so it is added even
					// when no letter matches.
					DiagramContent.getInstance().addUndoRecord();
					
					// The gesture library entry's first letter picks the shape: r rectangle, c
					// circle, d diamond, t triangle.
					if(prediction.name.substring(0, 1).equalsIgnoreCase("r"))
					{
						DiagramContent.getInstance().createEntity(DiagramContent.RECT, mx, my, "");
					}
	    			else if(prediction.name.substring(0, 1).equalsIgnoreCase("c"))
	    			{	
	    				DiagramContent.getInstance().createEntity(DiagramContent.CIRCLE, mx, my, "");
	    			}
	    			else if(prediction.name.substring(0, 1).equalsIgnoreCase("d"))
	    			{
	    				DiagramContent.getInstance().createEntity(DiagramContent.DIAMOND, mx, my, "");
	    			}
	    			else if(prediction.name.substring(0, 1).equalsIgnoreCase("t"))
	    			{
	    				DiagramContent.getInstance().createEntity(DiagramContent.TRIANGLE, mx, my, "");
	    			}
				}
			}
		}
		
		// Gesture mode lasts for one drawn gesture, whether or not it was recognised.
		isGesture = false;
		
		
	}
	

	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		if(zooming)
			return;

		// Drift from touch-down; the long-click listener and the tap checks in onGestureEnded read
		// it.
		mouseMoveX = (int)event.getX() - mouseDownX;
		mouseMoveY = (int)event.getY() - mouseDownY;
		
		//Get current offset
		int centerX = drawView.getCenterX();
		int centerY = drawView.getCenterY();
		int screenW = AppConfig.getInstance().getScreenWidth();
		int screenH = AppConfig.getInstance().getScreenHeight();
		
		//Current position in diagram coordinates
		float scaleRatio = drawView.getScaleRatio();
		// Same mapping as in onGesturePerformed, so a dragged entity's centre stays under the
		// finger at any zoom.
		int newX = (int)((event.getX()-screenW/2)/scaleRatio + screenW/2 - centerX);
		int newY = (int)((event.getY()-screenH/2)/scaleRatio + screenH/2 - centerY);
		
		// With no mode active, the move goes to DrawView's own handler.
		if(!isGesture && !isMakingRelationship && !isMovingEntity && !isMovingRelationship && !isPressZoomOutBtn && !isPressZoomInBtn && !isPressOnMenuBtn && !zooming)
		{
			drawView.onTouchEvent(event);
		}
		else
		{
			if(isMovingEntity)
			{
				// Uses the entity DrawView found at touch-down; it is repositioned on every move
				// event.
				Entity en = drawView.getOnEntity();
				en.setX(newX);
				en.setY(newY);
				
				// The menu button's pressed look is reused as feedback that releasing here would
				// delete the item.
				if(drawView.isInsideRubbishBinRect((int)event.getX(), (int)event.getY())) {
					drawView.setMenuBtnPressed(true);
				}
				else
				{
					drawView.setMenuBtnPressed(false);
				}
			}
			else if(isMovingRelationship)
			{
				// Only the relationship's target end follows the finger, and editing is flagged
				// while it does.
				Relationship re = drawView.getOnRelationship();
				re.setTargetX(newX);
				re.setTargetY(newY);
				re.setEditing(true);
				
				if(drawView.isInsideRubbishBinRect((int)event.getX(), (int)event.getY())) {
					drawView.setMenuBtnPressed(true);
				}
				else
				{
					drawView.setMenuBtnPressed(false);
				}
			}
		}
	}
	

	/**
	 * Clears the drag state. Because zooming is cleared first, only the gesture, relationship and
	 * entity flags can stop the event from reaching DrawView.
	 */
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		setGestureVisible(false);
		zooming = false;
		
		mouseMoveX = 0;
		mouseMoveY = 0;
		mouseDownX = 0;
		mouseDownY = 0;
		
		if(!isGesture && !isMakingRelationship && !isMovingEntity && !zooming && drawView != null)
		{
			drawView.onTouchEvent(event);
		}
	}
	

	/**
	 * Commits the touch. Toolbar presses fire only when released inside the same button, then
	 * entity or relationship actions run, and finally all per-touch flags and DrawView pressed
	 * states are reset. Nothing happens while zooming.
	 */
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		if(zooming || drawView == null)
			return;
		
		setGestureVisible(false);
		drawView.stopTimer();
		if(isPressOnMenuBtn)
		{
			// The menu popup needs both a release inside the button and a drift under
			// TOUCH_CHECK_RANGE, so a drag that returns to the button does not open it.
			if(drawView.isInsideMenuBtnRect((int)event.getX(), (int)event.getY())
					&& Math.abs(mouseMoveX)<TOUCH_CHECK_RANGE && Math.abs(mouseMoveY)<TOUCH_CHECK_RANGE)
			{
					if(context != null)
						((DiagramDrawer)context).showPopUpDiagramBox();
			}
		}
		else if(isPressZoomInBtn)
		{
			// Zoom buttons check only the release point, not the drift.
			if(drawView.isInsideZoomInBtnRect((int)event.getX(), (int)event.getY()))
			{
					System.out.println("Call zoomin()");
					drawView.zoomIn();
					isPressZoomInBtn = false;
			}
		}
		else if(isPressZoomOutBtn)
		{
			if(drawView.isInsideZoomOutBtnRect((int)event.getX(), (int)event.getY()))
			{
					System.out.println("Call zoomOut()");		
					drawView.zoomOut();
					isPressZoomOutBtn = false;
			}
		}
		else if(isPressAddShapeBtn)
		{
			// Add-shape applies the same tap rules as the menu button.
			if(drawView.isInsideAddShapeRect((int)event.getX(), (int)event.getY()))
			{
				if(Math.abs(mouseMoveX)<TOUCH_CHECK_RANGE && Math.abs(mouseMoveY)<TOUCH_CHECK_RANGE)
				{
					if(context != null)
						((DiagramDrawer)context).showPopUpAddShapeDialog();
					isPressAddShapeBtn = false;
				}
			}
		}
		
		if(isOnEntity) //If mouseDown on Entity
		{
			// startEn is read before the hit test at the release point and endEn after it. They
			// differ when the finger ends on another entity.
			Entity startEn = drawView.getOnEntity();
			boolean isOnEndEntity = drawView.isOnEntity((int)event.getX(), (int)event.getY());
			Entity endEn = drawView.getOnEntity();
			if(endEn != null)
			{
				if(isMovingEntity)
				{
					// A moved entity dropped on the rubbish bin is removed, with an undo record
					// first; otherwise it stays where it was dragged.
					if(drawView.isInsideRubbishBinRect((int)event.getX(), (int)event.getY())) 
					{
						DiagramContent.getInstance().addUndoRecord();
						drawView.removeCurEntity();
					}
					
					drawView.showAni();
				}
				else if(isOnEndEntity && startEn == endEn && !isMovingEntity)
				{
					((DiagramDrawer)context).showPopUpEntityInputBox(startEn);
					// Touch-down and release on the same entity without a long press opens its
					// text input.
					startEn.setActiveEditing(true);
				}
				else if(isOnEndEntity && startEn != endEn)
				{
					// Dragging from one entity to another links them, with startEn as source and
					// endEn as target.
					DiagramContent.getInstance().addUndoRecord();
					DiagramContent.getInstance().createRelationship(startEn.getId(), endEn.getId());
				}
			}
		}
		else if(isOnRelationship) //If mouseDown on Relationship
		{
			// Same before/after read as for entities, here for relationships.
			Relationship startRe = drawView.getOnRelationship();
			boolean isOnEndRelationship = drawView.isOnRelationship((int)event.getX(), (int)event.getY());
			Relationship endRe = drawView.getOnRelationship();
			// A tap counts only without a long press and with drift under TOUCH_CHECK_RANGE.
			if(isOnEndRelationship && startRe == endRe && !isMovingRelationship)
			{
				if(Math.abs(mouseMoveX)<TOUCH_CHECK_RANGE && Math.abs(mouseMoveY)<TOUCH_CHECK_RANGE)
				{
					((DiagramDrawer)context).showPopUpRelationshipInputBox(startRe);
					startRe.setActiveEditing(true);
				}
			}
			
			if(isMovingRelationship)
			{
				// A moved relationship dropped on the bin is removed, with an undo record first.
				if(drawView.isInsideRubbishBinRect((int)event.getX(), (int)event.getY())) 
				{
					DiagramContent.getInstance().addUndoRecord();
					drawView.removeCurRelationship(startRe);
				}
				else
				{
					// Otherwise the floating target point is cleared and editing ends; the
					// relationship keeps its target id unless the branch below changes it.
					startRe.setTargetY(0);
					startRe.setTargetX(0);
					startRe.setEditing(false);
				}
				
				// Releasing a dragged line end over an entity reconnects the relationship to that
				// entity.
				boolean isOnEndEntity = drawView.isOnEntity((int)event.getX(), (int)event.getY());
				Entity endEn = drawView.getOnEntity();
				if(isOnEndEntity)
				{	
					DiagramContent.getInstance().addUndoRecord();
					startRe.setTargetId(endEn.getId());
				}
			}
			
			drawView.showAni();
		}
		
		// Reset for the next touch. isGesture is left as is, so onGesturePerformed can still read
		// it.
		mouseMoveX = 0;
		mouseMoveY = 0;
		mouseDownX = 0;
		mouseDownY = 0;
		isOnEntity = false;
		isOnRelationship = false;
		isMakingRelationship = false;
		isMovingRelationship = false;
		isMovingEntity = false;
		drawView.setMovingEntity(false);
		
		isPressOnMenuBtn = false;
		isPressZoomOutBtn = false;
		isPressZoomInBtn = false;
		isPressAddShapeBtn = false;
		drawView.setMovingRelationship(false);
		drawView.setMenuBtnPressed(false);
		drawView.setZoomInBtnPressed(false);
		drawView.setZoomOutBtnPressed(false);
		drawView.setAddShapebtnPressed(false);
		
		// After the reset, only isGesture can block this, so the release reaches DrawView unless
		// gesture drawing is active.
		if(!isGesture && !isMakingRelationship && !isMovingEntity && !isMovingRelationship && !isPressOnMenuBtn && !isPressZoomOutBtn && !isPressZoomInBtn && !zooming)
		{
			drawView.onTouchEvent(event);
		}
	}
	

	/**
	 * Records the touch-down point and starts DrawView's timer with the long-click listener. It
	 * then sorts the touch by the first matching area, in order: menu button, zoom in, zoom out,
	 * add shape, then entity or relationship on the canvas.
	 */
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		if(drawView == null)
			return;
		
		mouseDownX = (int)event.getX();
		mouseDownY = (int)event.getY();
		drawView.startTimer(onLongClickListener);
		// Each button branch clears the other modes and sets only its own pressed state in
		// DrawView, so one touch drives at most one button.
		boolean isPressMenuBtn = drawView.isInsideMenuBtnRect(mouseDownX, mouseDownY);
		if(isPressMenuBtn)
		{
			isPressOnMenuBtn = true;
			isGesture = false;
			isPressAddShapeBtn = false;
			isMakingRelationship = false;
			isMovingEntity = false;
			drawView.setMovingEntity(false);
			drawView.setMenuBtnPressed(true);
			drawView.setAddShapebtnPressed(false);
		}
		else if(drawView.isInsideZoomInBtnRect(mouseDownX, mouseDownY))
		{
			isPressZoomInBtn = true;
			isGesture = false;
			isMakingRelationship = false;
			isMovingEntity = false;
			isPressAddShapeBtn = false;
			drawView.setMovingEntity(false);
			drawView.setZoomInBtnPressed(true);
			drawView.setAddShapebtnPressed(false);
		}
		else if(drawView.isInsideZoomOutBtnRect(mouseDownX, mouseDownY))
		{
			isPressZoomOutBtn = true;
			isGesture = false;
			isMakingRelationship = false;
			isMovingEntity = false;
			isPressAddShapeBtn = false;
			drawView.setMovingEntity(false);
			drawView.setZoomOutBtnPressed(true);
			drawView.setAddShapebtnPressed(false);
		}
		else if(drawView.isInsideAddShapeRect(mouseDownX, mouseDownY))
		{
			System.out.println("Start shape add");
			isPressZoomOutBtn = false;
			isGesture = false;
			isMakingRelationship = false;
			isMovingEntity = false;
			isPressAddShapeBtn = true;
			drawView.setMovingEntity(false);
			drawView.setZoomOutBtnPressed(false);
			drawView.setAddShapebtnPressed(true);
		}
		else
		{
			// Both hit tests use the raw touch point; both can be true, and entity wins in later
			// handling.
			isOnEntity = drawView.isOnEntity((int)event.getX(), (int)event.getY());
			isOnRelationship = drawView.isOnRelationship((int)event.getX(), (int)event.getY());
			isMakingRelationship = false;
			isMovingEntity = false;
			drawView.setMovingEntity(false);
					
			// A touch that starts on an entity shows the trail and is not forwarded to DrawView,
			// so dragging from it draws a line toward another entity.
			if(isOnEntity)
			{
				isMakingRelationship = true;
				setGestureVisible(true);
			}
					
			// Touches on empty canvas or a relationship go to DrawView here.
			if(!isGesture && !isMakingRelationship && !isMovingEntity && !isMovingRelationship && !isPressZoomOutBtn && !isPressZoomInBtn && !isPressOnMenuBtn && !zooming)
			{
				drawView.onTouchEvent(event);
			}
					
			// Gesture mode and zoom always start off for a new touch; only the long-click listener
			// or a pinch can turn them on.
			isGesture = false;
			zooming = false;
		}
	}
	
	/**
	 * Releases the sound player and drops the references. onGestureStarted, onGestureEnded and
	 * onGestureCancelled then return or skip DrawView because drawView is null.
	 */
	public void destroy()
	{
		if(mp != null)
			mp.release();
		mp = null;
		context = null;
		mLibrary = null;
		drawView = null;
	}
}

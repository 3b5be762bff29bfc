package com.jalvorio.android.DiagramMaker.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalvorio.android.DiagramMaker.core.AppConfig;
import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;

/**
 * Surface view that forwards drawing, input and state calls to its DrawThread.
 */
public class DrawView extends SurfaceView implements SurfaceHolder.Callback { 
	
	private DrawThread mThread = null;
	
	SurfaceHolder holder = null;
	
	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener(){
		@Override
		public boolean onLongClick(View v) {
			// do nothing
			return false;
		}
	};
	
	// Kept so the thread can be re-created when the surface is created again
	Context context;
	
	/**
	 * Both constructors store the context for the restart path in surfaceCreated.
	 */
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		SurfaceHolder holder = getHolder();          
		holder.addCallback(this);        
		mThread = new DrawThread(holder, context, new Handler());
		setFocusable(true);
	}

	public DrawView(Context context) {
		super(context);
		setLongClickable(true);
		setOnLongClickListener(onLongClickListener);
		// init runs before this.context is assigned. That is fine because the field is only read
		// later, when surfaceCreated has to rebuild the thread.
		init(context);
		this.context = context;
	}
	
	public void init(Context context) {
		SurfaceHolder holder = getHolder();          
		holder.addCallback(this);        
		mThread = new DrawThread(holder, context, new Handler());
		// The thread reads its screen layout once here. onSizeChanged repeats this whenever the
		// view is resized.
		mThread.resetScreenSize();

		setFocusable(true);		
	}
	
	public void setCenterX(int _x)
	{
		mThread.setCenterX(_x);
	}
	
	public void setCenterY(int _y)
	{
		mThread.setCenterY(_y);
	}
	
	public void startTimer(OnLongClickListener onLongClickL)
	{
		mThread.startTimer(onLongClickL);
	}
	
	public void stopTimer()
	{		
		mThread.stopTimer();
	}
	
	public void removeCurEntity()
	{
		mThread.removeCurEntity();
	}
	
	public void removeCurRelationship(Relationship r) {
		mThread.removeCurRelationship(r);
	}
	
	public boolean isOnEntity(int _x, int _y)
	{
		return mThread.isOnEntity(_x, _y);
	}
	
	public boolean isOnRelationship(int _x, int _y)
	{
		return mThread.isOnRelationship(_x, _y);
	}
	
	public boolean isMovingEntity()
	{
		return mThread.isMovingEntity();
	}
	
	public void setMovingEntity(boolean b)
	{
		mThread.setMovingEntity(b);
	}
	
	public void setMenuBtnPressed(boolean b)
	{
		mThread.setMenuBtnPressed(b);
	}
	
	public void setZoomInBtnPressed(boolean b)
	{
		mThread.setZoomInBtnPressed(b);
		
	}
	
	public void setZoomOutBtnPressed(boolean b)
	{
		mThread.setZoomOutBtnPressed(b);
		
	}
	
	public void setAddShapebtnPressed(boolean b)
	{
		mThread.setAddShapebtnPressed(b);
		
	} 
	
	public void setMovingRelationship(boolean b) {
		mThread.setMovingRelationship(b);
	}
	
	public float getScaleRatio()
	{
		return mThread.getScaleRatio();
	}
	
	public void setScaleRatio(float scaleR)
	{
		mThread.setScaleRatio(scaleR);
	}
	
	public void zoomOut()
	{
		mThread.zoomOut();
	}
	
	public void zoomIn()
	{
		mThread.zoomIn();
	}
		
	public boolean isInsideRubbishBinRect(int _x, int _y)
	{
		return mThread.isInsideRubbishBinRect(_x, _y);
	}
	
	public boolean isInsideAddShapeRect(int _x, int _y)
	{
		return mThread.isInsideAddShapeRect(_x, _y);
	}
	
	public boolean isInsideMenuBtnRect(int _x, int _y)
	{
		return mThread.isInsideMenuBtnRect(_x, _y);
	}
	
	public boolean isInsideZoomInBtnRect(int _x, int _y)
	{
		return mThread.isInsideZoomInBtnRect(_x, _y);
	}
	
	public boolean isInsideZoomOutBtnRect(int _x, int _y)
	{
		return mThread.isInsideZoomOutBtnRect(_x, _y);
	}

	public void showAni()
	{
		mThread.showAni();
	}
	
	public void hideAni()
	{
		mThread.hideAni();
	}
	
	public Entity getOnEntity() {
		return mThread.getOnEntity();
	}
	
	public Relationship getOnRelationship() {
		return mThread.getOnRelationship();
	}
	
	public int getCenterX() {		
		return mThread.getCenterX();
	}
	
	public int getCenterY() {		
		return mThread.getCenterY();
	}
	
	public DrawThread getThread() {
		return mThread;
	}
	
	public void setMidPoint(int _x, int _y) {
		mThread.setMidPoint(_x, _y);
	}
	
	/* Callback invoked when the Surface has been created and is ready to
	 * be used. */     
	public void surfaceCreated(SurfaceHolder holder) {     
		/* Start running the thread here */
		try{
			// A Java Thread can be started only once. When the surface is created a second time,
			// start() throws IllegalThreadStateException. The catch block then builds a fresh
			// DrawThread through init and starts that one.
			mThread.setRunning(true);			
			mThread.start();
		}		
		catch(Exception e){
			e.printStackTrace();
			init(context);
			// Retry to start
			mThread.setRunning(true);			
			mThread.start();
		}
	}
	
	public void pause()
	{
		mThread.pause();
	}
	
	/* Callback invoked when the surface dimensions change. */     
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {                       
		                                                                 
	}              
	
	/*     
	 * Callback invoked when the Surface has been destroyed and must no
	 * longer be touched. WARNING: after this method returns, the Surface/Canvas
	 * must never be touched again!
	 */     
	public void surfaceDestroyed(SurfaceHolder holder) {          
		          /* we have to tell thread to shut down & wait for it to finish, or else
		           * it might touch the Surface after we return and explode */   
		          boolean retry = true;   
		          
		          if(mThread!=null)
		          {
			          // The thread is told to stop first, then joined. join() is retried after
			          // every interruption, so this method never returns while the thread might
			          // still draw on the surface.
			          mThread.setRunning(false);   
			          while (retry) {   
			        	  try {   
			        		  mThread.join();   
			        		  retry = false;   
			        	  } catch (InterruptedException e) {   
			        		  //we will try it again and again...   
			        	  }   
			          }                
		          }
	}   
	
	/** Handle key events. */     
	public boolean onKeyDown(int keyCode, KeyEvent event) {      
		mThread.doKeyDown(keyCode, event);          
		// The thread sees the key first, and the default key handling still runs afterwards.
		return super.onKeyDown(keyCode, event);  
	}     
	
	/** Handle key up events. */   
	public boolean onKeyUp(int keyCode, KeyEvent event) {               
		mThread.doKeyUp(keyCode, event);          
		return super.onKeyUp(keyCode, event);  
	}    
	
	/** Handle touch screen motion events. */
	public boolean onTouchEvent(MotionEvent event) {
		// Touch handling locks on the thread's surface holder, so it runs one at a time with any
		// code that takes the same lock. Returning true consumes every event, so the view keeps
		// receiving the rest of each gesture.
		synchronized( mThread.getSurfaceHolder() ) {   
			mThread.doTouchEvent(event);                    
			return true;     
		} 
	}	
	
	public void destroy()
	{
		// This must be the last call on the view. The thread is not joined here, and every
		// forwarding method uses mThread without a null check.
		if(mThread != null)
		{
			mThread.setRunning(false);
		}
		mThread=null;
		context = null;
		holder = null;
	}
	
	// Stores the new screen size and lets the thread recompute its layout
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The new size is stored in AppConfig before resetScreenSize runs, so anything reading
		// AppConfig there sees the updated size.
		AppConfig.getInstance().setScreenWidth(w);
		AppConfig.getInstance().setScreenHeight(h);
		if(mThread != null) {
			mThread.resetScreenSize();
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void startAlert() {
		mThread.startAlert();		
	}
	
	/**
	 * Sets the test points on the drawing thread.
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public void updateTestPoint(int x1, int y1, int x2, int y2){
		// These fields are written from the caller's thread with no lock held.
		mThread.testX1 = x1;
		mThread.testX2 = x2;
		mThread.testY1 = y1;
		mThread.testY2 = y2;
	}
}

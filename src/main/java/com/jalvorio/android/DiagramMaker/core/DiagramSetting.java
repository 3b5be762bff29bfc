/*
 * Shows a settings screen whose widgets are bound to the default SharedPreferences. onCreate first
 * sets each control from its stored value, using a fixed default when the key is absent. Each
 * control then gets a click listener that writes the new value through one shared Editor and
 * commits at once. The color buttons open MyColorPickerDialog seeded with the stored color, save
 * the picked color and repaint themselves. The gesture color, rubbish bin and detection time
 * controls first call popupFunctionLimitDialogFree, which stops them in the free version; the last
 * two also push their value into the AppConfig singleton.
 */
package com.jalvorio.android.DiagramMaker.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.jalvorio.android.DiagramMaker.ui.MyColorPickerDialog;

/**
 * The key constants are public static so other classes can read the same preference entries. They
 * are not final, so any class can reassign them.
 */
public class DiagramSetting extends Activity  {
	
    /**
     * Stored as an int: 0 when the zoom box is ticked, 1 otherwise.
     */
    public static String PREF_DISPLAY_ZOOM = "display_zoom";
    			
    public static String PREF_TEXT_COLOR = "text_color";
    public static String PREF_BG_COLOR = "bg_color";
  
    public static String PREF_STROKE_COLOR = "stroke_color";
    public static String PREF_GESTURE_COLOR = "gesture_color";
    
    public static String PREF_VERSION_NUMBER = "1.00";
    
    /**
     * Holds 300, 500 or 700 as written by the detection time dialog, with 500 read as the default.
     */
    public static String PREF_GESTURE_DETECT_TIME = "gesture_detection_time";
    /**
     * Holds the chosen list index, 0 to 3, in the order Top Middle, Top Left, Bottom Middle,
     * Bottom Left.
     */
    public static String PREF_RUBBISH_BIN_POSITION ="rubbish_bin_position";
    /**
     * Stored as a boolean and read as true when absent, so the intro stays on until the box is
     * unticked.
     */
    public static String PREF_SHOW_INTRO ="intro";
    
    /**
     * Uses the same inverted int convention as the zoom key, where 0 means enabled.
     */
    public static String PREF_VIBRATE="vibrate";
    public static String PREF_SOUNDON="sound";
    
    String[]        zoomingButtonOptions;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_setting);
		Context context = getBaseContext();	
		// One Editor is shared by every listener below, and each listener calls commit right after
		// its put, so each change is saved as it happens.
		final SharedPreferences prefs  =PreferenceManager.getDefaultSharedPreferences(context);
		 final SharedPreferences.Editor editor = prefs.edit();
		
		 final Button backBtn=(Button) findViewById(R.id.backBtn);
	        backBtn.setOnClickListener(
	            new View.OnClickListener() {
	                public void onClick(View v) {
	                   // Nothing is saved here, because every control has already committed its
	                   // own change.
	                   finish();
	                } 
	            }
	        );  
	        
		this.zoomingButtonOptions   =  this.getResources().getStringArray(R.array.zoom_display_options);
		
		
		 // A checked box is stored as 0, an unchecked one as 1
		 final CheckBox zoomDisplayCheck=(CheckBox) findViewById(R.id.zoomDisplayBtn);
		 // With a default of 0, a fresh install shows the box ticked.
		 int prefZoom = prefs.getInt(DiagramSetting.PREF_DISPLAY_ZOOM,0);
		 zoomDisplayCheck.setChecked(prefZoom==0);
		 zoomDisplayCheck.setOnClickListener(
				 new View.OnClickListener() {
			  	    public void onClick(View v) {
			  	    	
						// A CheckBox toggles before its click listener runs, so isChecked already
						// gives the new state.
						editor.putInt(PREF_DISPLAY_ZOOM, zoomDisplayCheck.isChecked() ? 0:1);
				    	editor.commit();		   
			  	    } 
			  	});
		 
		 final CheckBox vibrateCheck=(CheckBox) findViewById(R.id.vibrateBtn);
		 int prefVibrate = prefs.getInt(DiagramSetting.PREF_VIBRATE,0);
		 vibrateCheck.setChecked(prefVibrate==0);
		 vibrateCheck.setOnClickListener(
				 new View.OnClickListener() {
					
			  	    public void onClick(View v) {
			  	    	
						editor.putInt(PREF_VIBRATE, vibrateCheck.isChecked() ? 0:1);
				    	editor.commit();		   
			  	    } 
			  	});
		 
         final Button textColor=(Button) findViewById(R.id.textColor);
		 
		 // Shows the saved text color as the button's background, or black if none has been saved
		 // yet.
		 textColor.setBackgroundColor(prefs.getInt(PREF_TEXT_COLOR, Color.BLACK));
		 textColor.setOnClickListener(
				 new View.OnClickListener() {
						@Override
				  	    public void onClick(View v) {
				  	    	// The color is read on each click rather than at creation, so the
				  	    	// picker opens on the latest saved value even after several changes.
				  	    	int prefTextColor = prefs.getInt(DiagramSetting.PREF_TEXT_COLOR,Color.BLACK);
				  	    	MyColorPickerDialog.OnColorChangedListener colorPickerListener =	new MyColorPickerDialog.OnColorChangedListener() {
						        public void colorChanged(String ket, int color) {
						        	
						        	editor.putInt(PREF_TEXT_COLOR, color);
						        	editor.commit();
						        	// The button repaints from the value just committed, which
						        	// equals the picked color. The listener ignores the callback's
						        	// string argument.
						        	textColor.setBackgroundColor(prefs.getInt(PREF_TEXT_COLOR, Color.BLACK));	
						        	
				        	    }
				        	};
				        	MyColorPickerDialog dialog=new MyColorPickerDialog(DiagramSetting.this, colorPickerListener,"",Color.BLACK, prefTextColor);
				        	dialog.show();	
				  	    }
				  	}
			);
		 
		final CheckBox showIntroBtn=(CheckBox) findViewById(R.id.showIntroBtn);
		 
		// Defaults to true, matching how the intro key is read when absent.
		showIntroBtn.setChecked(prefs.getBoolean(PREF_SHOW_INTRO, true));
		 showIntroBtn.setOnClickListener(
				 new View.OnClickListener() {
					
			  	    public void onClick(View v) {
			  	    	
						// Stored as a plain boolean, unlike the 0/1 ints used by the zoom and
						// vibrate boxes.
						editor.putBoolean(PREF_SHOW_INTRO, showIntroBtn.isChecked());
				    	editor.commit();		   
			  	    } 
			  	});
		 	
		 
		 final Button bgColor=(Button) findViewById(R.id.bgColor);
			 // Defaults to white, while the text and stroke colors default to black.
			 bgColor.setBackgroundColor(prefs.getInt(PREF_BG_COLOR, Color.WHITE));
			 bgColor.setOnClickListener(
					 new View.OnClickListener() {
				  	    public void onClick(View v) {
				  	    	int prefBgColor = prefs.getInt(DiagramSetting.PREF_BG_COLOR,Color.WHITE);
				  	    	MyColorPickerDialog.OnColorChangedListener colorPickerListener =	new MyColorPickerDialog.OnColorChangedListener() {
						        public void colorChanged(String ket, int color) {
						        	editor.putInt(PREF_BG_COLOR, color);
						        	editor.commit();
						        	bgColor.setBackgroundColor(prefs.getInt(PREF_BG_COLOR, Color.WHITE));	
				        	    }
				        	};
				        	MyColorPickerDialog dialog=new MyColorPickerDialog(DiagramSetting.this, colorPickerListener,"",Color.WHITE, prefBgColor);
				        	dialog.show();	
				  	    }
					});
		
	        final Button strokeColor=(Button) findViewById(R.id.lineColor);
	         
		 	strokeColor.setBackgroundColor(prefs.getInt(PREF_STROKE_COLOR, Color.BLACK));
		 	strokeColor.setOnClickListener(
					 new View.OnClickListener() {
				   		@Override
				  	    public void onClick(View v) {
				  	    	int prefStrokeColor = prefs.getInt(DiagramSetting.PREF_STROKE_COLOR,Color.BLACK);
				  	    	MyColorPickerDialog.OnColorChangedListener colorPickerListener =	new MyColorPickerDialog.OnColorChangedListener() {
						        public void colorChanged(String ket, int color) {
						        	editor.putInt(PREF_STROKE_COLOR, color);
						        	editor.commit();

						        	strokeColor.setBackgroundColor(prefs.getInt(PREF_STROKE_COLOR, Color.BLACK));	
				        	    }
				        	};
				        	MyColorPickerDialog dialog=new MyColorPickerDialog(DiagramSetting.this, colorPickerListener,"",Color.BLACK, prefStrokeColor);
				        	dialog.show();	
				  	    }
				  	}
		 		);
		 	
			
		 	final Button gestureColor=(Button) findViewById(R.id.gestureColor);
	           // Defaults to green; this is only the initial paint, and the click handler reads
	           // the key again.
	           int prefGestureColor = prefs.getInt(DiagramSetting.PREF_GESTURE_COLOR,Color.GREEN);	
		 	gestureColor.setBackgroundColor(prefGestureColor);
		 	gestureColor.setOnClickListener(
					 new View.OnClickListener() {
						@Override
				  	    public void onClick(View v) {
				  	    	
				  	    // In the free version the limit dialog appears and the picker never opens.
				  	    if(popupFunctionLimitDialogFree())
				  	    		return;
				  	    	
				  	    	int prefGestureColor = prefs.getInt(DiagramSetting.PREF_GESTURE_COLOR,Color.GREEN);
				  	    	MyColorPickerDialog.OnColorChangedListener colorPickerListener =	new MyColorPickerDialog.OnColorChangedListener() {
						        public void colorChanged(String ket, int color) {
						        	editor.putInt(PREF_GESTURE_COLOR, color);
						        	editor.commit();
						        	gestureColor.setBackgroundColor(prefs.getInt(PREF_GESTURE_COLOR, Color.GREEN));	
				        	    }
				        	};
				        	MyColorPickerDialog dialog=new MyColorPickerDialog(DiagramSetting.this, colorPickerListener,"",Color.GREEN, prefGestureColor);
				        	dialog.show();	
				  	    }
				  	}
		 		);
		 	
		 	
		 	final Button rubbishBinBtn=(Button) findViewById(R.id.rubbishBinBtn);
		 	
		 	// Maps the stored index back to its label, and any value outside 0 to 3 is shown as
		 	// Top Middle.
		 	switch(prefs.getInt(PREF_RUBBISH_BIN_POSITION, 0)){
		 	
		 		case 0: rubbishBinBtn.setText("Top Middle");break;
		 		case 1: rubbishBinBtn.setText("Top Left");break;
		 		case 2: rubbishBinBtn.setText("Bottom Middle");break;
		 		case 3: rubbishBinBtn.setText("Bottom Left");break;
		 		default: rubbishBinBtn.setText("Top Middle");
		 	}
		 	
		 	rubbishBinBtn.setOnClickListener(
		 			
		 			 new View.OnClickListener() {
						@Override
						 public void onClick(View v) {
							 
							  if(popupFunctionLimitDialogFree())
						  	    	return;
							
						      // The order of the items array must match both switch statements,
						      // because the clicked index is saved as the preference value
						      // unchanged.
						      AlertDialog.Builder popup= new AlertDialog.Builder(DiagramSetting.this)
						      .setTitle("Rubbish Bin Position")
						      		.setItems(new String[] {"Top Middle","Top Left","Bottom Middle","Bottom Left"},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										
											switch(which){
										 	
												case 0: rubbishBinBtn.setText("Top Middle");break;
												case 1: rubbishBinBtn.setText("Top Left");break;
												case 2: rubbishBinBtn.setText("Bottom Middle");break;
												case 3: rubbishBinBtn.setText("Bottom Left");break;
												default: rubbishBinBtn.setText("Top Middle");
										 	}
											// For example, picking Bottom Middle stores 2, which
											// the start-up switch shows as Bottom Middle.
											editor.putInt(PREF_RUBBISH_BIN_POSITION,which);
								    		editor.commit();
								    		
								    		// AppConfig is updated as well, so the running session
								    		// uses the new position without re-reading the
								    		// preferences.
								    		AppConfig.getInstance().setRubbishBinPos(which);
								    		
										}
									}
							)
						      .setCancelable(true);
						     		popup.show(); 
						 }
					}
		 		);
		 	
		 
		 	// Detection time is stored in milliseconds
		 	final Button gestureDetectBtn=(Button) findViewById(R.id.gestureDetectBtn);
		 	// Only 300, 500 and 700 have labels, and any other stored number is shown as Normal.
		 	switch(prefs.getInt(PREF_GESTURE_DETECT_TIME, 500)){
			case 300: gestureDetectBtn.setText("Short");break;
			case 500: gestureDetectBtn.setText("Normal");break;
			case 700: gestureDetectBtn.setText("Long");break;
			default: gestureDetectBtn.setText("Normal");
		 }
		 	
		 	gestureDetectBtn.setOnClickListener(
		 			 new View.OnClickListener() {
						@Override
						 public void onClick(View v) {
							  
							  if(popupFunctionLimitDialogFree())
						  	    	return;
							  
						      AlertDialog.Builder popup=new AlertDialog.Builder(DiagramSetting.this)
						      .setTitle("Gesture Detection Time")
						      		.setItems(new String[] {"Short","Normal","Long"},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Converts the list index to milliseconds; for
											// example, picking Long gives which 2 and stores 700.
											int gestureDetectTime = 0;
											switch(which){
								 
									 		case 0: gestureDetectBtn.setText("Short");gestureDetectTime = 300;break;
									 		case 1: gestureDetectBtn.setText("Normal");gestureDetectTime = 500;break;
									 		case 2: gestureDetectBtn.setText("Long");gestureDetectTime = 700;break;
									 		default: gestureDetectBtn.setText("Normal");gestureDetectTime=300;
											}
									 		editor.putInt(PREF_GESTURE_DETECT_TIME,gestureDetectTime);
									 		editor.commit();
									 		
									 		// The time is also pushed to AppConfig so gesture
									 		// handling in this session picks it up at once.
									 		AppConfig.getInstance().setGestureDetectTime(gestureDetectTime);
									 		
										}
									}
							)
						      .setCancelable(true);
						     		popup.show(); 
						 }
					}
		 		);
		 	
	}
	
	 /**
	  * Opens the given URI with any app that accepts VIEW intents in the BROWSABLE category.
	  */
	 public void startWebView(String linkURL) {
		    try {
		      Intent i = new Intent();
		      i.setAction(Intent.ACTION_VIEW);
		      i.addCategory(Intent.CATEGORY_BROWSABLE);
		      i.setData(Uri.parse(linkURL));
		      startActivity(i);
		    } catch (Exception ex) {
		      ex.printStackTrace();
		    }
		  }
	 
	 // Shows the free version limit dialog; returns true if it was shown
	 public boolean popupFunctionLimitDialogFree() {
		 
		 boolean popuped = false;
		 // When AppConfig does not report a free version, nothing is shown and false lets the
		 // caller go ahead.
		 if(AppConfig.getInstance().isFreeVersion()){
			 AlertDialog.Builder popup=new AlertDialog.Builder(DiagramSetting.this)
		      .setTitle("Free version Limit")
		      .setMessage("This function is not available in free version.  Please check Smart Diagram Pro in market!")
		      .setCancelable(true)
		      .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
		 		      	// The buy button hands a store search URI to startWebView.
		 		      	startWebView("market://search?q=com.jalvorio.android.DiagramMaker.corepro");
						}
					});
		     	popup.show(); 
		     	// show does not block, so this returns true while the dialog is still open, and
		     	// the caller simply returns.
		     	popuped=true;
		 }
	     		
		 return popuped;
	 }
	 

}

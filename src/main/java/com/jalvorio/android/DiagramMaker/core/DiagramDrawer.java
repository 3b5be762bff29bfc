/*
 * Runs the diagram editor screen. It builds a layered layout in code: a drawing view, a gesture
 * overlay, a hidden anchor view for the add-shape menu, a bottom text view and an ad banner. The
 * options menu, the back key and several popups edit diagram-wide settings, single shapes and
 * connecting lines; these read and write the shared DiagramContent singleton, and closing a popup
 * calls refreshDiagram. Exports to JPEG, PNG, SVG and XML run as Runnables on new threads and
 * write under the external storage "diagram" folder. When a worker finishes, it dismisses the
 * shared progress dialog and then either shows the path in a toast or passes the file to an email
 * chooser. Each editor popup is held in a field that is non-null only while it is shown, so a
 * second request while one is open does nothing.
 */
package com.jalvorio.android.DiagramMaker.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.jalvorio.android.DiagramMaker.dao.BitmapGenerator;
import com.jalvorio.android.DiagramMaker.dao.SvgGenerator;
import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;
import com.jalvorio.android.DiagramMaker.ui.DiagramGestureOverlayView;
import com.jalvorio.android.DiagramMaker.ui.DrawView;
import com.jalvorio.android.DiagramMaker.ui.MyColorPickerDialog;

import java.io.File;

public class DiagramDrawer extends Activity {

	/**
	 * Reference width for adjustFontSize. Text sizes are scaled by the display's shorter side
	 * divided by this value.
	 */
	public final static int HVGA_WIDTH_PIXELS = 320;

	final static int CANVAS_PANEL = 0;

	final static int INPUT_PANEL = 1;

	// Directory name
	public static String folder = "diagram";

	/**
	 * Set to the running instance in onCreate and not cleared anywhere here, so it refers to the
	 * most recently created editor.
	 */
	public static Activity me = null;

	/**
	 * Shared by every export. It is set on the UI thread just before a worker thread starts, and
	 * that worker's run dismisses it on both the success and failure paths. Starting a second
	 * export before the first ends replaces the reference the first worker will dismiss.
	 */
	private ProgressDialog progessDialog = null;

	/**
	 * Non-null only while the diagram properties popup is showing. showPopUpDiagramBox builds a
	 * popup only when this is null, and every close path sets it back to null.
	 */
	private Dialog diagramPopup = null;

	private Dialog addshapePopup = null;

	/**
	 * Same open/closed rule as diagramPopup, for the line editor built in
	 * showPopUpRelationshipInputBox.
	 */
	private Dialog relationshipPopup = null;

	/**
	 * Same open/closed rule, for the shape editor built in showPopUpEntityInputBox.
	 */
	private Dialog entityPopUp = null;

	/**
	 * Working copy of the edited line's stroke colour. It is loaded from the Relationship when the
	 * popup opens, changed by the colour picker, and written back only when OK passes validation.
	 */
	private int relationship_bg;

	/**
	 * Working copy of the edited line's text colour. It follows the same load, pick and
	 * commit-on-OK cycle as relationship_bg.
	 */
	private int relationship_text;

	/**
	 * Working copies of the shape's fill, border and text colours. They are loaded when the shape
	 * popup opens and copied into the Entity only by OK, so Back or the back key discards any
	 * picks.
	 */
	private int entity_bg;

	private int entity_stroke;

	private int entity_text;

	/**
	 * Read once from DiagramContent in onCreate. While true, Properties opens the tutorial notice
	 * instead of the properties popup, and onPrepareOptionsMenu disables Save and Properties.
	 */
	private boolean isTutorial = false;

	/**
	 * Every popup close path calls this, so the canvas redraws with whatever the popup changed in
	 * DiagramContent.
	 */
	public void refreshDiagram() {
		DiagramContent.getInstance().refresh();
	}

	/**
	 * The view tree is built in code rather than from a layout resource. The title bar is removed
	 * and the screen is kept on while this editor is in front.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isTutorial = DiagramContent.getInstance().getTutorialOn();
		me = this;
		// requestWindowFeature must run before setContentView, which happens at the end of this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The overlay receives the draw view, so strokes recognised on the overlay act on the same
		// canvas that is drawn underneath.
		drawView = new DrawView(this);
		gesturesView = new DiagramGestureOverlayView(this);
		gesturesView.setRefDrawView(drawView);

		// Both touch hooks return false, so the root neither consumes touches nor intercepts them
		// from the draw view and gesture overlay. Its setOnKeyListener does nothing, so no key
		// listener can be attached to the root.
		frView = new RelativeLayout(this) {
			public boolean onTouchEvent(MotionEvent ev) {
				return false;
			}

			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return false;
			}

			public void setOnKeyListener(View.OnKeyListener l) {
				
			}

		};

		// Empty text view used only as the anchor for the add-shape context menu.
		// showPopUpAddShapeDialog finds it by the fixed id 7777, so that id must not be reused
		// elsewhere in this tree.
		TextView dummyText = new TextView(this);

		dummyText.setId(7777);

		// Insertion by index shifts the anchor along. After adding at 0 and 1 the order is draw
		// view, overlay, anchor; the later inserts at 2 and 3 leave the anchor last.
		// RelativeLayout draws later children on top.
		frView.addView(dummyText);
		frView.addView(drawView, 0);
		frView.addView(gesturesView, 1);

		/*
		 * Text View
		 */
		LayoutParams bottomRule1 = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		LayoutParams bottomRule2 = new LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottomRule1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomRule2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomRule2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// A single-space text view pinned to the parent's bottom edge with wrap-content size.
		TextView tv = new TextView(this);
		tv.setText(" ");
		tv.setLayoutParams(bottomRule1);
		frView.addView(tv, 2);

		// The banner goes in at index 3, after the draw view, the overlay and the text view, and
		// before the anchor.
		initAds(frView, 3);
		setContentView(frView);
	}

	/**
	 * Creates the banner with left gravity, aligns it to the parent's bottom, and inserts it into
	 * the given group at the given child index.
	 */
	private void initAds(ViewGroup view, int index) {
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				"YOUR_ADWHIRL_KEY");

		adWhirlLayout.setGravity(Gravity.LEFT);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayout.setLayoutParams(adWhirlLayoutParams);

		view.addView(adWhirlLayout, index);
	}

	/**
	 * openContextMenu shows a menu only for a view registered for one, so the anchor is registered
	 * first. The items come from onCreateContextMenu, and the chosen shape is created in
	 * onContextItemSelected.
	 */
	public void showPopUpAddShapeDialog() {
		registerForContextMenu(findViewById(7777));
		openContextMenu(findViewById(7777));
	}

	/**
	 * Builds the full-screen properties popup from R.layout.diagram_menu and wires each button.
	 * These cover renaming, exporting to PNG, SVG, JPG and XML, emailing an export, saving, saving
	 * and exiting, and display settings.
	 */
	public void showPopUpDiagramBox() {
		try {
			// In tutorial mode nothing is built. popupTutorialDialog shows its notice only in the
			// free version, so a paid build in tutorial mode shows nothing at all.
			if (isTutorial) {
				popupTutorialDialog();
			} else {
				// Guard against stacking popups: a call made while the popup is already open does
				// nothing.
				if (diagramPopup == null) {
					LayoutInflater li = LayoutInflater.from(this);
					final View view = li.inflate(R.layout.diagram_menu, null);
					diagramPopup = new Dialog(this,
							android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					diagramPopup.setContentView(view);
					// Any dismissal, including ones not started by the buttons, refreshes the
					// canvas and reopens the guard.
					diagramPopup
							.setOnDismissListener(new OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									refreshDiagram();
									diagramPopup = null;
								}
							});

					TextView tv = (TextView) view.findViewById(R.id.errorMsg);
					tv.setText("");
					// The back key on the popup's content view closes it and refreshes the canvas.
					// Any other key is returned unconsumed, so normal handling continues.
					view.setOnKeyListener(new OnKeyListener() {

						public boolean onKey(View v, int keyCode, KeyEvent event) {
							boolean isKeyConsumed = false;
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (diagramPopup != null) {
									diagramPopup.dismiss();
									diagramPopup = null;
									refreshDiagram();
								}
								isKeyConsumed = true;
							}
							return isKeyConsumed;
						}
					});

					EditText diagramNameInput = (EditText) view
							.findViewById(R.id.diagram_name_input);
					// The name field starts with the current diagram name, all selected on focus
					// so typing replaces it.
					diagramNameInput.setText(DiagramContent.getInstance()
							.getDiagramName());
					diagramNameInput.setSelectAllOnFocus(true);

					// Back stores whatever name was typed, without the isInputAllowed check that
					// Save applies, then closes the popup.
					Button backBtn = (Button) view.findViewById(R.id.backBtn);
					backBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							EditText diagramNameInput = (EditText) view
									.findViewById(R.id.diagram_name_input);
							DiagramContent.getInstance().setDiagramName(
									diagramNameInput.getText().toString());
							diagramPopup.dismiss();
							diagramPopup = null;
							refreshDiagram();
						}
					});

					Button exportPngBtn = (Button) view
							.findViewById(R.id.exportPngBtn);
					// PNG export opens a small confirm dialog whose filename field starts with the
					// diagram name. Save starts the worker, and Cancel only closes the dialog.
					exportPngBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							try {
								LayoutInflater li = LayoutInflater
										.from(DiagramDrawer.this);
								final View view = li.inflate(
										R.layout.export_png_confirm, null);
								final Dialog png_popup = new Dialog(
										DiagramDrawer.this);
								png_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
								png_popup.setContentView(view);
								TextView tv = (TextView) view
										.findViewById(R.id.errorMsg);
								tv.setText("");
								final EditText ed = (EditText) view
										.findViewById(R.id.edittext);
								ed.setText(DiagramContent.getInstance()
										.getDiagramName());
								ed.setSelectAllOnFocus(true);
								Button saveBtn = (Button) view
										.findViewById(R.id.saveBtn);
								saveBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										EditText ed = (EditText) view
												.findViewById(R.id.edittext);
										String fileName = ed.getText()
												.toString();
										// An empty name becomes "temp" and skips the character
										// check. Any other name must pass isInputAllowed;
										// otherwise the error text is shown and the confirm dialog
										// stays open for correction.
										if (fileName == null
												|| fileName
														.equalsIgnoreCase("")) {
											fileName = "temp";
										} else {
											boolean isInputOK = DiagramContent
													.getInstance()
													.isInputAllowed(fileName);
											if (!isInputOK) {
												TextView tv = (TextView) view
														.findViewById(R.id.errorMsg);
												tv.setText("Label contains invalid chars.");
												return;
											}
										}

										// The progress dialog is shown before the worker starts,
										// because the worker's run is what dismisses it.
										progessDialog = ProgressDialog.show(
												DiagramDrawer.this, "",
												"Saving...", true);
										png_popup.dismiss();
										// isEmail false: the worker writes /diagram/<name>.png on
										// external storage and reports the path in a toast.
										final ExportPng exportPng = new ExportPng(fileName,	false);
										Thread t = new Thread(exportPng);
										t.start();

									}
								});

								Button cancelBtn = (Button) view
										.findViewById(R.id.cancelBtn);
								cancelBtn
										.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												png_popup.dismiss();
											}
										});

								png_popup.show();
							} catch (Exception e) {
							}
						}
					});
					Button exportSvgBtn = (Button) view
							.findViewById(R.id.exportSVGBtn);
					exportSvgBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								// SVG export goes ahead only when popupSvgExportDialogFree returns
								// false, meaning not the free version. Otherwise the limit dialog
								// is the only result of the tap.
								if (!popupSvgExportDialogFree()) {

									LayoutInflater li = LayoutInflater
											.from(DiagramDrawer.this);
									final View view = li.inflate(
											R.layout.export_svg_confirm, null);
									final Dialog png_popup = new Dialog(
											DiagramDrawer.this);
									png_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
									png_popup.setContentView(view);
									TextView tv = (TextView) view
											.findViewById(R.id.errorMsg);
									tv.setText("");
									final EditText ed = (EditText) view
											.findViewById(R.id.edittext);
									ed.setSelectAllOnFocus(true);
									ed.setText(DiagramContent.getInstance()
											.getDiagramName());
									Button saveBtn = (Button) view
											.findViewById(R.id.saveBtn);
									saveBtn.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											EditText ed = (EditText) view
													.findViewById(R.id.edittext);
											String fileName = ed.getText()
													.toString();
											if (fileName == null
													|| fileName
															.equalsIgnoreCase("")) {
												fileName = "temp";
											} else {
												boolean isInputOK = DiagramContent
														.getInstance()
														.isInputAllowed(
																fileName);
												if (!isInputOK) {
													TextView tv = (TextView) view
															.findViewById(R.id.errorMsg);
													tv.setText("Label contains invalid chars.");

													return;
												}
											}

											png_popup.dismiss();
											progessDialog = ProgressDialog
													.show(DiagramDrawer.this,
															"", "Saving...",
															true);
											final ExportSVG exportsvg = new ExportSVG(
													fileName, false);
											Thread t = new Thread(exportsvg);
											t.start();
										}
									});

									Button cancelBtn = (Button) view
											.findViewById(R.id.cancelBtn);
									cancelBtn
											.setOnClickListener(new OnClickListener() {
												public void onClick(View v) {
													png_popup.dismiss();
												}
											});

									png_popup.show();
								}
							} catch (Exception e) {
							}
						}
					});

					// JPG export uses the PNG confirm layout. Unlike PNG, the character check also
					// runs on the "temp" default, and a failed check keeps the dialog open through
					// the else branch rather than an early return.
					Button exportJpgBtn = (Button) view.findViewById(R.id.exportJpgBtn);
					exportJpgBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								LayoutInflater li = LayoutInflater
										.from(DiagramDrawer.this);
								final View view = li.inflate(
										R.layout.export_png_confirm, null);
								final Dialog png_popup = new Dialog(
										DiagramDrawer.this);
								png_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
								png_popup.setContentView(view);
								TextView tv = (TextView) view
										.findViewById(R.id.errorMsg);
								tv.setText("");
								final EditText ed = (EditText) view.findViewById(R.id.edittext);
								ed.setSelectAllOnFocus(true);
								ed.setText(DiagramContent.getInstance()
										.getDiagramName());
								Button saveBtn = (Button) view
										.findViewById(R.id.saveBtn);
								saveBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										EditText ed = (EditText) view
												.findViewById(R.id.edittext);
										String fileName = ed.getText()
												.toString();
										if (fileName == null
												|| fileName
														.equalsIgnoreCase("")) {
											fileName = "temp";
										}

										// For example, a blank field becomes "temp", passes
										// through isInputAllowed, and on success produces
										// /diagram/temp.jpg.
										boolean isInputOK = DiagramContent
												.getInstance().isInputAllowed(
														fileName);
										if (!isInputOK) {
											TextView tv = (TextView) view
													.findViewById(R.id.errorMsg);
											tv
													.setText("Label contains invalid chars.");
										} else {
											png_popup.dismiss();
											progessDialog = ProgressDialog
													.show(DiagramDrawer.this,
															"", "Saving...",
															true);
											final ExportJpeg exportjpg = new ExportJpeg(
													fileName, false);
											Thread t = new Thread(exportjpg);
											t.start();

										}
									}
								});

								Button cancelBtn = (Button) view
										.findViewById(R.id.cancelBtn);
								cancelBtn
										.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												png_popup.dismiss();
											}
										});

								png_popup.show();
							} catch (Exception e) {
							}
						}
					});
					// Email opens a format chooser. Each choice writes a file into the temp
					// subfolder and then hands its path to showEmailDialog.
					Button emailBtn = (Button) view
							.findViewById(R.id.emailBtn);
					emailBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								LayoutInflater li = LayoutInflater
										.from(DiagramDrawer.this);
								final View view = li.inflate(
										R.layout.email_choice, null);
								final Dialog email_popup = new Dialog(DiagramDrawer.this);
								email_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
								email_popup.setContentView(view);

								final View jpgR = view.findViewById(R.id.jpgR);
								final View xmlR = view.findViewById(R.id.xmlR);
								final View pngR = view.findViewById(R.id.pngR);
								final View svgR = view.findViewById(R.id.svgR);
								
								// The four row views are made non-clickable, so only the four
								// choose buttons carry handlers.
								jpgR.setClickable(false);
								xmlR.setClickable(false);
								pngR.setClickable(false);
								svgR.setClickable(false);
								// The name is read once, when the chooser opens. Each format
								// writes to "temp/" plus this name, which resolves under
								// /diagram/temp, the folder that every export Runnable creates
								// with mkdirs before writing.
								final String dname = DiagramContent.getInstance().getDiagramName();

								final View xmlBtn = view.findViewById(R.id.chooseXmlBtn);
								xmlBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										email_popup.dismiss();
										progessDialog = ProgressDialog.show(
												DiagramDrawer.this, "",
												"Preparing XML...", true);
										// isEmail true: after writing, the Runnable passes the
										// full path to showEmailDialog instead of showing a toast.
										final ExportXML exportXml = new ExportXML("temp/"+dname, true);
										Thread t = new Thread(exportXml);
										t.start();
									}
								});
								
								// Press feedback: the button gets a highlight colour on
								// ACTION_DOWN, and the background is cleared to 0 on ACTION_UP or
								// ACTION_OUTSIDE. Returning false leaves the event unconsumed, so
								// the click listener still fires.
								xmlBtn.setOnTouchListener(new OnTouchListener() {
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_DOWN)
											xmlBtn.setBackgroundColor(0xAAFF9000);
										else if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
											xmlBtn.setBackgroundColor(0);
										else if (event.getAction() == MotionEvent.ACTION_UP)
											xmlBtn.setBackgroundColor(0);

										return false;
									}
								});
								
								final View jpgBtn = view.findViewById(R.id.chooseJpgBtn);
								
								// Same press highlight as the XML button.
								jpgBtn.setOnTouchListener(new OnTouchListener() {
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_DOWN)
											jpgBtn.setBackgroundColor(0xAAFF9000);
										else if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
											jpgBtn.setBackgroundColor(0);
										else if (event.getAction() == MotionEvent.ACTION_UP)
											jpgBtn.setBackgroundColor(0);

										return false;
									}
								});
								
								jpgBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										email_popup.dismiss();
										progessDialog = ProgressDialog.show(
												DiagramDrawer.this, "",
												"Preparing JPG...", true);
										final ExportJpeg exportJpg = new ExportJpeg("temp/"+dname,
												true);
										Thread t = new Thread(exportJpg);
										t.start();
									}
								});
								
								final View pngBtn = view.findViewById(R.id.choosePngBtn);
								
								pngBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										email_popup.dismiss();
										progessDialog = ProgressDialog.show(
												DiagramDrawer.this, "",
												"Preparing PNG...", true);
										final ExportPng exportPng = new ExportPng("temp/"+dname,
												true);
										Thread t = new Thread(exportPng);
										t.start();
									}
								});
								
								// Same press highlight as the XML button.
								pngBtn.setOnTouchListener(new OnTouchListener() {
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_DOWN)
											pngBtn.setBackgroundColor(0xAAFF9000);
										else if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
											pngBtn.setBackgroundColor(0);
										else if (event.getAction() == MotionEvent.ACTION_UP)
											pngBtn.setBackgroundColor(0);

										return false;
									}
								});
								
								
								final View svgBtn = view.findViewById(R.id.chooseSvgBtn);
								
								svgBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										// SVG by email runs only outside the free version. In the
										// free version the limit dialog appears and the chooser
										// stays open.
										if (!popupSvgExportDialogFree()) {

											email_popup.dismiss();
											progessDialog = ProgressDialog
													.show(DiagramDrawer.this,
															"", "Preparing SVG...",
															true);
											final ExportSVG exportSvg = new ExportSVG(
													"temp/"+dname, true);
											Thread t = new Thread(exportSvg);
											t.start();
										}
									}
								});
								
								// Same press highlight as the XML button.
								svgBtn.setOnTouchListener(new OnTouchListener() {
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_DOWN)
											svgBtn.setBackgroundColor(0xAAFF9000);
										else if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
											svgBtn.setBackgroundColor(0);
										else if (event.getAction() == MotionEvent.ACTION_UP)
											svgBtn.setBackgroundColor(0);

										return false;
									}
								});
								
								
								Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
								cancelBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										email_popup.dismiss();
									}
								});
								
								email_popup.show();
							} catch (Exception e) {
							}
						}
					});

					// Save and exit: an empty name becomes "Untitled Document", and an invalid one
					// shows the error and keeps the popup. If saveRecord returns false, a toast is
					// shown and the popup stays open. On success the popup closes and finish runs,
					// which also calls destroy.
					Button saveExitBtn = (Button) view.findViewById(R.id.saveExitBtn);
					saveExitBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							EditText nameInput = (EditText) view.findViewById(R.id.diagram_name_input);
							String diagramName = nameInput.getText().toString();
							if (diagramName.equalsIgnoreCase("")) {
								diagramName = "Untitled Document";
							} else {
								boolean isInputOK = DiagramContent.getInstance()
										.isInputAllowed(diagramName);
								if (!isInputOK) {
									TextView tv = (TextView) view
											.findViewById(R.id.errorMsg);
									tv
											.setText("Label contains invalid chars.");
									return;
								}
							}

							DiagramContent.getInstance().setDiagramName(
									diagramName);
							// The name is stored in DiagramContent before saveRecord runs, so the
							// record is saved under the new name.
							boolean isSaved = DiagramContent.getInstance()
									.saveRecord();
							if (isSaved) {
								diagramPopup.dismiss();
								diagramPopup = null;
								refreshDiagram();
								finish();
							} else {
								showProcessSignal("Save fail. Please remove any invalid character input.");
							}

						}
					});

					// Save uses the same name rules as Save and exit, but it closes the popup
					// whether or not saveRecord succeeded. The toast reports which outcome
					// occurred.
					Button saveBtn = (Button) view.findViewById(R.id.saveBtn);
					saveBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							EditText nameInput = (EditText) view
									.findViewById(R.id.diagram_name_input);
							String diagramName = nameInput.getText().toString();
							if (diagramName.equalsIgnoreCase("")) {
								diagramName = "Untitled Document";
							} else {
								boolean isInputOK = DiagramContent.getInstance()
										.isInputAllowed(diagramName);
								if (!isInputOK) {
									TextView tv = (TextView) view
											.findViewById(R.id.errorMsg);
									tv
											.setText("Label contains invalid chars.");
									return;
								}
							}
							DiagramContent.getInstance().setDiagramName(
									diagramName);
							boolean isSaved = DiagramContent.getInstance()
									.saveRecord();
							if (isSaved) {
								showProcessSignal("Diagram saved.");
							} else {
								showProcessSignal("Save fail. Please remove any invalid character input.");
							}
							diagramPopup.dismiss();
							diagramPopup = null;
							refreshDiagram();
						}
					});

					// Display settings open only when popupFunctionLimitDialogFree returns false.
					// In the free version, the limit dialog replaces them.
					Button displayBtn = (Button) view.findViewById(R.id.displayBtn);
					displayBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								if (!popupFunctionLimitDialogFree(null)) {
									LayoutInflater li = LayoutInflater
											.from(DiagramDrawer.this);
									final View view = li.inflate(
											R.layout.display_setting, null);
									final Dialog display_popup = new Dialog(
											DiagramDrawer.this);
									display_popup
											.requestWindowFeature(Window.FEATURE_NO_TITLE);
									display_popup.setContentView(view);

									final Button canvasbgbtn = (Button) view
											.findViewById(R.id.canvasbgbtn);
									// The canvas button's background shows the current canvas
									// colour and is updated whenever a new colour is picked.
									canvasbgbtn.setBackgroundColor(DiagramContent
											.getInstance().getCanvasColor());
									canvasbgbtn
											.setOnClickListener(new OnClickListener() {
												public void onClick(View arg0) {
													int color = DiagramContent
															.getInstance()
															.getCanvasColor();
													// The picker callback writes the colour straight
													// into DiagramContent. There is no OK step, so
													// Cancel only closes the dialog and cannot undo a
													// colour already picked.
													MyColorPickerDialog.OnColorChangedListener colorPickerListener = new MyColorPickerDialog.OnColorChangedListener() {
														public void colorChanged(
																String ket,
																int color) {
															DiagramContent
																	.getInstance()
																	.setCanvasColor(
																			color);
															canvasbgbtn
																	.setBackgroundColor(color);
														}
													};
													new MyColorPickerDialog(
															DiagramDrawer.this,
															colorPickerListener,
															"",
															0xFFFFFFFF, color)
															.show();
												}
											});

									Button cancelBtn = (Button) view
											.findViewById(R.id.cancelBtn);
									cancelBtn
											.setOnClickListener(new OnClickListener() {
												public void onClick(View arg0) {
													display_popup.dismiss();
												}
											});

									CheckBox cbx = (CheckBox) view
											.findViewById(R.id.showGridBtn);
									cbx.setChecked(DiagramContent.getInstance()
											.isShowGrid());
									// The grid flag is also applied to DiagramContent as soon as
									// the box changes.
									cbx.setOnCheckedChangeListener(new OnCheckedChangeListener() {
										public void onCheckedChanged(
												CompoundButton buttonView,
												boolean isChecked) {
											DiagramContent.getInstance()
													.setShowGrid(isChecked);
										}
									});

									display_popup.show();
								}
							} catch (Exception e) {
							}
						}
					});
					
					// XML export follows the JPG pattern: an empty name falls back to "temp" and
					// is then checked like any other name. Only a name that passes starts the
					// worker, which writes /diagram/<name>.xml.
					Button saveXmlBtn = (Button) view.findViewById(R.id.saveXmlBtn);
					saveXmlBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								LayoutInflater li = LayoutInflater.from(DiagramDrawer.this);
								final View view = li.inflate(R.layout.export_xml_confirm, null);
								final Dialog png_popup = new Dialog(DiagramDrawer.this);
								png_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
								png_popup.setContentView(view);
								TextView tv = (TextView) view.findViewById(R.id.errorMsg);
								tv.setText("");
								final EditText ed = (EditText) view.findViewById(R.id.edittext);
								ed.setText(DiagramContent.getInstance().getDiagramName());
								ed.setSelectAllOnFocus(true);
								Button saveBtn = (Button) view.findViewById(R.id.saveBtn);
								saveBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										EditText ed = (EditText) view.findViewById(R.id.edittext);
										String fileName = ed.getText().toString();
										if (fileName == null || fileName.equalsIgnoreCase("")) 
											fileName = "temp";
										
										boolean isInputOK = DiagramContent.getInstance().isInputAllowed(fileName);
										if (!isInputOK) {
											TextView tv = (TextView) view.findViewById(R.id.errorMsg);
											tv.setText("Label contains invalid chars.");
										} else {
											png_popup.dismiss();
											// The final false passes indeterminate as false,
											// unlike the image exports.
											progessDialog = ProgressDialog.show(DiagramDrawer.this, "", "Exporting XML...", false);
											final ExportXML exportXml = new ExportXML(fileName,	false);
											Thread t = new Thread(exportXml);
											t.start();
										}
									}
								});

								Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
								cancelBtn.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										png_popup.dismiss();
									}
								});
								png_popup.show();
							} catch (Exception e) {
							}							
						}
					});
					diagramPopup.show();
				}

			}
		} catch (Exception e) {
			// If building the popup throws part-way through, clearing the field reopens the guard,
			// so the next call tries again.
			diagramPopup = null;
		}

	}

	/**
	 * Edits one line's label, stroke and text colours, stroke width and arrow flags. Changes are
	 * kept in working fields and the widgets, and are written to the Relationship only by OK.
	 */
	public void showPopUpRelationshipInputBox(final Relationship re) {
		try {
			// A request while a line popup is already open is ignored, even if it is for a
			// different Relationship.
			if (relationshipPopup == null) {
				LayoutInflater li = LayoutInflater.from(this);
				final View view = li.inflate(R.layout.line_input, null);

				relationshipPopup = new Dialog(
						this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				relationshipPopup.setContentView(view);
				relationshipPopup
						.setOnDismissListener(new OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								refreshDiagram();
								relationshipPopup = null;
							}
						});

				final EditText et = (EditText) view.findViewById(R.id.entry);
				et.setText(re.getDesc());
				et.setSelectAllOnFocus(true);

				final Button bordercolor_box = (Button) view
						.findViewById(R.id.bordercolor_box);
				// The working colour starts at the line's current stroke colour. Picks change only
				// the field and the button's swatch.
				relationship_bg = re.getStrokecolor();
				bordercolor_box.setBackgroundColor(re.getStrokecolor());
				bordercolor_box.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						int color = relationship_bg;
						MyColorPickerDialog.OnColorChangedListener colorPickerListener = new MyColorPickerDialog.OnColorChangedListener() {
							public void colorChanged(String ket, int color) {
								relationship_bg = color;
								bordercolor_box.setBackgroundColor(color);
							}
						};
						// The picker receives DiagramContent's default line colour and the working
						// colour. Its callback is the only place the working stroke colour
						// changes.
						new MyColorPickerDialog(DiagramDrawer.this,
								colorPickerListener, "",
								DiagramContent.getInstance().defaultLineColor,
								color).show();
					}
				});

				final Button textcolor_box = (Button) view
						.findViewById(R.id.textcolor_box);
				textcolor_box.setBackgroundColor(re.getTextcolor());
				relationship_text = re.getTextcolor();
				textcolor_box.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						int color = relationship_text;
						MyColorPickerDialog.OnColorChangedListener colorPickerListener = new MyColorPickerDialog.OnColorChangedListener() {
							public void colorChanged(String key, int color) {
								relationship_text = color;
								textcolor_box.setBackgroundColor(color);
							}
						};
						new MyColorPickerDialog(DiagramDrawer.this,
								colorPickerListener, "",
								DiagramContent.getInstance().defaultTextColor,
								color).show();
					}
				});

				// The seek bar's progress value is used directly as the stroke size, both when it
				// is loaded and when it is saved on OK.
				final SeekBar storke_seekBar = (SeekBar) view
						.findViewById(R.id.storke_seekBar);
				storke_seekBar.setProgress(re.getStrokeSize());

				final CheckBox arrowCbx = (CheckBox) view
						.findViewById(R.id.showArrowCbx);
				arrowCbx.setChecked(re.isShowArrow());

				final CheckBox reverseArrowCbx = (CheckBox) view
						.findViewById(R.id.reverseArrowCbx);
				reverseArrowCbx.setChecked(re.isReverseArrow());
				// In the free version, any change to the arrow box is forced back to checked, and
				// any change to the reverse box back to unchecked. Each change also shows the
				// limit dialog, so free users keep a forward arrow.
				if (AppConfig.getInstance().isFreeVersion()) {
					arrowCbx.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							arrowCbx.setChecked(true);
							popupFunctionLimitDialogFree(null);

						}
					});

					reverseArrowCbx
							.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									reverseArrowCbx.setChecked(false);
									popupFunctionLimitDialogFree(null);

								}
							});
				}

				// OK rejects a label that fails isInputAllowed and keeps the popup open. Otherwise
				// it copies label, arrow flags, colours and stroke size into the Relationship,
				// then closes the popup and refreshes.
				Button okBtn = (Button) view.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String ettext = et.getText().toString();

						boolean isInputOK = DiagramContent.getInstance()
								.isInputAllowed(ettext);
						if (!isInputOK) {
							TextView tv = (TextView) view
									.findViewById(R.id.errorMsg);
							tv.setText("Label contains invalid chars.");
							return;
						}

						re.setDesc(ettext);
						re.setShowArrow(arrowCbx.isChecked());
						re.setReverseArrow(reverseArrowCbx.isChecked());
						re.setTextcolor(relationship_text);
						re.setStrokecolor(relationship_bg);
						re.setStrokeSize(storke_seekBar.getProgress());
						relationshipPopup.dismiss();
						relationshipPopup = null;
						refreshDiagram();
					}
				});

				// Back closes without copying anything, so the Relationship keeps its earlier
				// values.
				Button backBtn = (Button) view.findViewById(R.id.backBtn);
				backBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						relationshipPopup.dismiss();
						relationshipPopup = null;
						refreshDiagram();
					}
				});
				relationshipPopup.show();
			}
		} catch (Exception e) {
			relationshipPopup = null;
		}

	}

	/**
	 * Although a Thread is created, it is never started. It is only passed to runOnUiThread as a
	 * Runnable, so the intent is built and launched on the UI thread, which lets the export
	 * workers call this method.
	 */
	public void showEmailDialog(final String path) {
		Thread action = new Thread() {
			public void run() {
				try {
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					// The MIME type comes from the last three characters of the path. For example,
					// ".../diagram/temp/plan.png" yields "png", so image/png. An "svg" or "xml"
					// ending gets text/plain.
					if ("png".equalsIgnoreCase(path.substring(path.length() - 3))) {
						emailIntent.setType("image/png");
					} else if ("jpg".equalsIgnoreCase(path.substring(path.length() - 3))) {
						emailIntent.setType("image/jpg");
					} else if ("svg".equalsIgnoreCase(path.substring(path.length() - 3))) {
						emailIntent.setType("text/plain");
					} else {
						emailIntent.setType("text/plain");
					}
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"Send Diagram");
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.parse("file://" + path));
					emailIntent = Intent.createChooser(emailIntent,
							"Send Diagram to...");
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(emailIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		DiagramDrawer.this.runOnUiThread(action);
	}

	/**
	 * Renders the diagram to a bitmap on a worker thread and writes it as a JPEG file. A null name
	 * falls back to "diagram".
	 */
	class ExportJpeg implements Runnable {
		private boolean isEmail = true;
		private String fileName = "diagram";
		public ExportJpeg(String fileName, boolean isEmail) {
			this.isEmail = isEmail;
			if (fileName == null) {
				this.fileName = "diagram";
			} else {
				this.fileName = fileName;
			}
		}

		public void run() {
			try {

				// Both folders are created on every run, so a name such as "temp/plan" resolves to
				// an existing directory. mkdirs does nothing when the folder already exists.
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram");
				dir.mkdirs();
				File tdir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/temp");
				tdir.mkdirs();

				// The bitmap is drawn from the current entity list, relationship list and canvas
				// colour, read from the singleton at the moment the worker runs.
				Bitmap bm = BitmapGenerator.genBitmapFromData(
						DiagramDrawer.this, DiagramContent.getInstance()
								.getEntityList(), DiagramContent.getInstance()
								.getRelationshipList(), DiagramContent.getInstance()
								.getCanvasColor());
				File f = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/" + fileName + ".jpg");
				// Any existing file at this path is deleted first, so the new export replaces it.
				if (f.exists())
					f.delete();
				java.io.FileOutputStream out = new java.io.FileOutputStream(f);
				// The finally block closes the stream even when compress fails and the IOException
				// is thrown.
				try {
					// JPEG quality 90 on the 0 to 100 scale. compress returns false when the
					// write fails.
					if (!bm.compress(Bitmap.CompressFormat.JPEG, 90, out))
						throw new java.io.IOException("JPEG was not written");
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed export is reported, and neither shown as done nor sent by email.
				progessDialog.dismiss();
				showProcessSignal("JPEG could not be exported.");
				return;
			}
			// Reached only after a successful write. The progress dialog is dismissed before the
			// toast or the email chooser appears.
			progessDialog.dismiss();

			if (!isEmail) {
				showProcessSignal("JPEG was exported at /sdcard/diagram/" + fileName + ".jpg");
			} else {
				showEmailDialog(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/" + fileName + ".jpg");
			}
		}
	}

	/**
	 * Same flow as ExportJpeg but for PNG. The quality argument of 90 is ignored for PNG, which is
	 * lossless.
	 */
	class ExportPng implements Runnable {
		private boolean isEmail = true;
		private String fileName = "diagram";

		public ExportPng(String fileName, boolean isEmail) {
			this.isEmail = isEmail;
			if (fileName == null) {
				this.fileName = "diagram";
			} else {
				this.fileName = fileName;
			}
		}

		public void run() {
			try {
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram");
				dir.mkdirs();
				File tdir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/temp");
				tdir.mkdirs();
				Bitmap bm = BitmapGenerator.genBitmapFromData(
						DiagramDrawer.this, DiagramContent.getInstance()
								.getEntityList(), DiagramContent.getInstance()
								.getRelationshipList(), DiagramContent.getInstance()
								.getCanvasColor());
				File f = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/" + fileName + ".png");
				if (f.exists())
					f.delete();
				java.io.FileOutputStream out = new java.io.FileOutputStream(f);
				try {
					if (!bm.compress(Bitmap.CompressFormat.PNG, 90, out))
						throw new java.io.IOException("PNG was not written");
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				progessDialog.dismiss();
				showProcessSignal("PNG could not be exported.");
				return;
			}
			progessDialog.dismiss();
			if (!isEmail) {

				showProcessSignal("PNG was exported at /sdcard/diagram/" + fileName + ".png");
			} else {
				showEmailDialog(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/"
						+ fileName
						+ ".png");
			}
		}
	}

	/**
	 * Shows a long toast from any thread by posting to the UI thread, using the same
	 * unstarted-Thread-as-Runnable pattern as showEmailDialog. Exceptions raised while showing the
	 * toast are swallowed.
	 */
	public void showProcessSignal(final String msg) {
		Thread action = new Thread() {
			public void run() {
				try {
					Toast toast = Toast.makeText(DiagramDrawer.this, msg,
							Toast.LENGTH_LONG);
					toast.show();
				} catch (Exception e) {
				}
			}
		};
		DiagramDrawer.this.runOnUiThread(action);
	}

	/**
	 * Edits one shape's label, type, colours and stroke width, and offers a layer move. Values are
	 * held in widgets and working fields until OK commits them to the Entity.
	 */
	public void showPopUpEntityInputBox(final Entity en) {
		try {

			// As with the other popups, a request while a shape popup is open is ignored.
			if (entityPopUp == null) {
				LayoutInflater li = LayoutInflater.from(this);
				final View view = li.inflate(R.layout.box_input, null);

				entityPopUp = new Dialog(
						this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				entityPopUp.setContentView(view);
				entityPopUp.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						refreshDiagram();
						entityPopUp = null;
					}
				});

				final EditText et = (EditText) view.findViewById(R.id.entry);
				et.setSelectAllOnFocus(true);
				et.setText(en.getText());

				TextView tv = (TextView) view.findViewById(R.id.errorMsg);
				tv.setText("");

				Button backBtn = (Button) view.findViewById(R.id.backBtn);
				backBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						entityPopUp.dismiss();
						entityPopUp = null;
						refreshDiagram();
					}
				});

				Button bringFrontBtn = (Button) view
						.findViewById(R.id.bringToFrontBtn);
				// The layer dialog acts at once: Confirm calls moveToTopLayer or moveToBottomLayer
				// immediately, whatever is later chosen in the shape popup.
				bringFrontBtn.setOnClickListener(new OnClickListener() {
					// This field belongs to the listener, so the last choice is preselected the
					// next time the layer dialog opens from this popup. It starts at 0, meaning
					// Top.
					int selectionIndex = 0;

					public void onClick(View v) {
						final CharSequence[] typeAry = { "Top", "Bottom" };
						AlertDialog dialog;

						AlertDialog.Builder builder = new AlertDialog.Builder(
								DiagramDrawer.this);
						builder.setCancelable(true);
						builder.setIcon(R.drawable.dialog_icon);
						builder.setTitle("Shape Layer Control");
						builder.setSingleChoiceItems(typeAry, selectionIndex,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int item) {
										selectionIndex = item;
									}
								}).setPositiveButton("Confirm",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Tapping a radio item only records the index. The move
										// happens here, on Confirm.
										if (selectionIndex == 0) {
											Toast
													.makeText(
															DiagramDrawer.this,
															"Shape is moved to top layer.",
															Toast.LENGTH_SHORT)
													.show();
											DiagramContent
													.getInstance()
													.moveToTopLayer(en);
										} else {
											Toast
													.makeText(
															DiagramDrawer.this,
															"Shape is moved to bottom layer.",
															Toast.LENGTH_SHORT)
													.show();
											DiagramContent
													.getInstance()
													.moveToBottomLayer(en);
										}
									}
								});

						dialog = builder.create();
						dialog.show();
					}
				});
				
				final Button typeBtn = (Button) view
						.findViewById(R.id.typeBtn);
				// The button label shows the current type, and any unrecognised type is labelled
				// Rectangle.
				switch(en.getType()) {
				case DiagramContent.RECT:
					typeBtn.setText("Rectangle");
					break;
				case DiagramContent.CIRCLE:
					typeBtn.setText("Circle");
					break;
				case DiagramContent.DIAMOND:
					typeBtn.setText("Diamond");
					break;
				case DiagramContent.TRIANGLE:
					typeBtn.setText("Triangle");
					break;
				default:
					typeBtn.setText("Rectangle");
					break;
				}
				// The type dialog changes only the button's label. The Entity's type changes in
				// OK, which maps the label back to a constant.
				typeBtn.setOnClickListener(new OnClickListener() {
			         public void onClick(View v) {
			        	 final CharSequence[] typeAry = { "Rectangle", "Circle", "Diamond", "Triangle"};
			        	 // The preselected row uses en.getType() as an index into typeAry. Close
			        	 // applies nothing beyond what the radio taps already wrote to the label.
			        	 AlertDialog.Builder builder = new AlertDialog.Builder(DiagramDrawer.this).
				         setSingleChoiceItems(typeAry, en.getType(), new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int item) {
				        	  typeBtn.setText(typeAry[item]);
				          }
				         }).
				         setPositiveButton("Close", new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog, int which) {
				             }
				         });
				         if (AppConfig.getInstance().isFreeVersion()) {
				        	 builder.setIcon(R.drawable.dialog_icon);
				         } else {
				        	 builder.setIcon(R.drawable.pro_dialog_icon);
				         }
				         builder.setTitle("Shape type");
				         builder.show();
			         }
				});
				

				// The fill picker receives a fixed colour constant and the working fill colour.
				// Picks update only entity_bg and the swatch.
				final Button bgcolor_box = (Button) view
						.findViewById(R.id.bgcolor_box);
				bgcolor_box.setBackgroundColor(en.getBgcolor());
				entity_bg = en.getBgcolor();
				bgcolor_box.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						int color = entity_bg;
						MyColorPickerDialog.OnColorChangedListener colorPickerListener = new MyColorPickerDialog.OnColorChangedListener() {
							public void colorChanged(String key, int color) {
								entity_bg = color;
								bgcolor_box.setBackgroundColor(color);
							}
						};
						new MyColorPickerDialog(DiagramDrawer.this,
								colorPickerListener, "", 0xFFFFFFFF, color)
								.show();
					}
				});

				final Button bordercolor_box = (Button) view
						.findViewById(R.id.bordercolor_box);
				bordercolor_box.setBackgroundColor(en.getStrokecolor());
				entity_stroke = en.getStrokecolor();
				bordercolor_box.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						int color = entity_stroke;
						MyColorPickerDialog.OnColorChangedListener colorPickerListener = new MyColorPickerDialog.OnColorChangedListener() {
							public void colorChanged(String key, int color) {
								entity_stroke = color;
								bordercolor_box.setBackgroundColor(color);
							}
						};
						new MyColorPickerDialog(DiagramDrawer.this,
								colorPickerListener, "",
								DiagramContent.getInstance().defaultLineColor,
								color).show();
					}
				});

				final Button textcolor_box = (Button) view
						.findViewById(R.id.textcolor_box);
				textcolor_box.setBackgroundColor(en.getTextcolor());
				entity_text = en.getTextcolor();
				textcolor_box.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						int color = entity_text;
						MyColorPickerDialog.OnColorChangedListener colorPickerListener = new MyColorPickerDialog.OnColorChangedListener() {
							public void colorChanged(String key, int color) {
								entity_text = color;
								textcolor_box.setBackgroundColor(color);
							}
						};
						new MyColorPickerDialog(DiagramDrawer.this,
								colorPickerListener, "",
								DiagramContent.getInstance().defaultTextColor,
								color).show();
					}
				});

				final SeekBar storke_seekBar = (SeekBar) view
						.findViewById(R.id.storke_seekBar);
				storke_seekBar.setProgress(en.getStrokeSize());

				// OK rejects an invalid label and keeps the popup open. Otherwise it commits the
				// label, type, colours and stroke size, then closes the popup and refreshes.
				Button okBtn = (Button) view.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String ettext = et.getText().toString();
						boolean isInputOK = DiagramContent.getInstance()
								.isInputAllowed(ettext);
						if (!isInputOK) {
							TextView tv = (TextView) view
									.findViewById(R.id.errorMsg);
							tv.setText("Label contains invalid chars.");
							return;
						}

						en.setText(ettext);
						
						// The label is mapped back to a type: "Rectangle" to RECT, "Circle" to
						// CIRCLE, "Triangle" to TRIANGLE. Any other label, including "Diamond",
						// becomes DIAMOND.
						String type = typeBtn.getText().toString();
						if (type.equalsIgnoreCase("Rectangle")) {
							en.setType(DiagramContent.RECT);
						} else if (type.equalsIgnoreCase("Circle")) {
							en.setType(DiagramContent.CIRCLE);
						} else if (type.equalsIgnoreCase("Triangle")) {
							en.setType(DiagramContent.TRIANGLE);
						} else {
							en.setType(DiagramContent.DIAMOND);
						}
						en.setBgcolor(entity_bg);
						en.setStrokecolor(entity_stroke);
						en.setTextcolor(entity_text);
						en.setStrokeSize(storke_seekBar.getProgress());
						// The dismiss listener already clears entityPopUp. The null check means
						// the field can be reset again here without risk.
						if (entityPopUp != null)
							entityPopUp.dismiss();
						entityPopUp = null;
						refreshDiagram();
					}

				});
				entityPopUp.show();
			}
		} catch (Exception e) {
			// Failures while building the popup are printed to standard output and are not
			// otherwise reported.
			System.out.println("showPopUpEntityInputBox:" + e.getMessage());
		}

	}

	/**
	 * Item ids 1 to 6 are matched in onOptionsItemSelected. Gesture is added last but has order 3,
	 * so it sorts third. The fixed item indexes in onPrepareOptionsMenu depend on this sorting.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Add new menu items
		menu.add(0, 1, 1, "Save").setIcon(
				R.drawable.ic_menu_save);
		menu.add(0, 2, 2, "Center").setIcon(R.drawable.ic_menu_mylocation);
		menu.add(0, 4, 4, "Properties").setIcon(
				R.drawable.ic_menu_info_details);
		menu.add(0, 5, 5, "Home").setIcon(R.drawable.ic_menu_home);
		menu.add(0, 6, 6, "Undo").setIcon(R.drawable.ic_menu_revert);
		menu.add(0, 3, 3, "Gesture").setIcon(R.drawable.ic_menu_star);

		// Pass through to super
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs before each showing of the menu, so Undo's enabled state follows the current undo
	 * count.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Menu items are kept sorted by their order value, so index 5 is Undo (order 6).
		MenuItem mnu6 = menu.getItem(5);
		int undoCount = DiagramContent.getInstance().getUndoCount();
		if (undoCount > 0) {
			mnu6.setEnabled(true);
		} else {
			mnu6.setEnabled(false);
		}
		
		// Index 0 is Save (order 1) and index 3 is Properties (order 4), both disabled for the
		// whole tutorial.
		if (isTutorial) {
			MenuItem mnu1 = menu.getItem(0);
			MenuItem mnu4 = menu.getItem(3);
			mnu1.setEnabled(false);
			mnu4.setEnabled(false);
		}

		return true;
	}

	/**
	 * Created in onCreate and set to null by destroy. Context-menu shape creation and re-centring
	 * read it.
	 */
	DrawView drawView = null;

	/**
	 * Vibrates for 100 ms, then shifts the view so the diagram's centre lands at the screen's
	 * centre. For example, with a screen width of 480 and a diagram centre x of 300, centerX
	 * becomes 240 - 300 = -60.
	 */
	private void resetCanvasToCenter() {		
		Vibrator myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		myVib.vibrate(100);
		
		Point centerPoint = DiagramContent.getInstance()
				.getDiagramCenter();

		drawView.setCenterX(AppConfig.getInstance().getScreenWidth() / 2
				- centerPoint.x);
		drawView.setCenterY(AppConfig.getInstance().getScreenHeight() / 2
				- centerPoint.y);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		switch (item.getItemId()) {
		// The current name is saved as is, except that a blank name is replaced with "Untitled
		// Document" first. The toast reports whether saveRecord succeeded.
		case 1:
			String dname = DiagramContent.getInstance().getDiagramName();
			if (dname.equalsIgnoreCase("")) {
				DiagramContent.getInstance().setDiagramName("Untitled Document");
			}
			boolean isSaved = DiagramContent.getInstance().saveRecord();

			if (isSaved) {
				showProcessSignal("Diagram saved.");
			} else {
				showProcessSignal("Save fail. Please remove any invalid character input.");
			}
			break;
		case 2:
			resetCanvasToCenter();
			break;
		// Shows a help dialog with four looping shape animations inflated from R.layout.gesture.
		case 3:
			LayoutInflater li = LayoutInflater.from(DiagramDrawer.this);
			final View view = li.inflate(R.layout.gesture, null);

			// rect
			final ImageView rect_iv = (ImageView) view
					.findViewById(R.id.rect_ani_image);
			rect_iv.setBackgroundResource(R.drawable.rect_ani);
			final AnimationDrawable rect_ani = (AnimationDrawable) rect_iv
					.getBackground();
			Handler h = new Handler();
			// start is posted one second later rather than called directly, so the dialog's views
			// are attached to a window by the time the animations begin.
			h.postDelayed(new Runnable() {
				public void run() {
					rect_ani.start();
				}
			}, 1000);

			// circle
			final ImageView circle_iv = (ImageView) view
					.findViewById(R.id.circle_ani_image);
			circle_iv.setBackgroundResource(R.drawable.circle_ani);
			final AnimationDrawable circle_ani = (AnimationDrawable) circle_iv
					.getBackground();
			Handler h2 = new Handler();
			h2.postDelayed(new Runnable() {
				public void run() {
					circle_ani.start();
				}
			}, 1000);

			// diamond
			final ImageView diamond_iv = (ImageView) view
					.findViewById(R.id.diamond_ani_image);
			diamond_iv.setBackgroundResource(R.drawable.diamond_ani);
			final AnimationDrawable diamond_ani = (AnimationDrawable) diamond_iv
					.getBackground();
			Handler h3 = new Handler();
			h3.postDelayed(new Runnable() {
				public void run() {
					diamond_ani.start();
				}
			}, 1000);

			// triangle
			final ImageView triangle_iv = (ImageView) view
					.findViewById(R.id.triangle_ani_image);
			triangle_iv.setBackgroundResource(R.drawable.triangle_ani);
			final AnimationDrawable triangle_ani = (AnimationDrawable) triangle_iv
					.getBackground();
			Handler h4 = new Handler();
			h4.postDelayed(new Runnable() {
				public void run() {
					triangle_ani.start();
				}
			}, 1000);

			// Errors while showing the help dialog are swallowed, and the menu handling continues.
			try {
				final Dialog gesturePopUp = new Dialog(this);
				gesturePopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
				gesturePopUp.setContentView(view);
				gesturePopUp.setCancelable(true);
				gesturePopUp.show();
			} catch (Exception e) {
			}
			break;
		case 4:
			showPopUpDiagramBox();
			break;
		case 5:
			leaveWithoutSave();
			break;
		// Undo runs only with a positive count. The menu item is also disabled when the count is
		// zero.
		case 6:
			int undoCount = DiagramContent.getInstance().getUndoCount();
			if (undoCount > 0) {
				DiagramContent.getInstance().processUndoRecord();
			}
			break;

		}

		// Pass through to super
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Confirmation before leaving: OK calls finish, which runs destroy, without saving anything.
	 * Cancel only closes the dialog.
	 */
	private void leaveWithoutSave() {
		// check if to save
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			if (AppConfig.getInstance().isFreeVersion()) {
				builder.setIcon(R.drawable.dialog_icon);
			} else {
				builder.setIcon(R.drawable.pro_dialog_icon);
			}
			builder.setTitle("Leave without save?");
			builder.show();
		} catch (Exception e) {

		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * The back key closes at most one popup per press, checked in order: properties, then line,
	 * then shape. With none open, it asks whether to leave without saving.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean isKeyConsumed = false;
		// Once the activity is finishing, the back key goes to the default handling instead of
		// reopening the leave dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing()) {

			if (diagramPopup != null) {
				diagramPopup.dismiss();
				diagramPopup = null;
				refreshDiagram();
			} else if (relationshipPopup != null) {
				relationshipPopup.dismiss();
				relationshipPopup = null;
				refreshDiagram();
			} else if (entityPopUp != null) {
				entityPopUp.dismiss();
				entityPopUp = null;
				refreshDiagram();
			} else {
				leaveWithoutSave();
			}
			isKeyConsumed = true;
		} else {
			isKeyConsumed = super.onKeyDown(keyCode, keyEvent);
		}

		return isKeyConsumed;

	}

	RelativeLayout frView = null;

	DiagramGestureOverlayView gesturesView = null;

	DiagramContent dContent = null;

	/**
	 * Scales a view's text in proportion to the display. For example, on a 480 by 800 display min
	 * is 480 and ratio is 1.5, so 12 px text becomes 18 px.
	 */
	public void adjustFontSize(TextView view) {
		float fontPixelSize = view.getTextSize();
		Display display = getWindowManager().getDefaultDisplay();
		int h = Math.min(display.getWidth(), display.getHeight());
		// The float cast avoids integer division. Without it, any display narrower than 640 would
		// give a ratio of 0 or 1.
		float ratio = ((float) h) / HVGA_WIDTH_PIXELS;
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPixelSize * ratio);
	}

	/**
	 * destroy runs before super.finish, so the views are released and DiagramMaker's list is
	 * refreshed as soon as the editor is closed through finish.
	 */
	public void finish() {
		destroy();
		super.finish();
	}

	/**
	 * Releases the draw view and the gesture overlay and clears their fields, then asks
	 * DiagramMaker to refresh its diagram list. After this, handlers that read drawView, such as
	 * onContextItemSelected, cannot run.
	 */
	public void destroy() {
		frView = null;
		if (drawView != null) {
			drawView.destroy();
			drawView = null;
		}
		if (gesturesView != null) {
			gesturesView.destroy();
		}
		gesturesView = null;
		DiagramMaker.refreshDiagramMenuList();
	}

	/**
	 * finish already calls destroy, so destroy runs here only when the activity is destroyed
	 * without finishing. This keeps it from running twice.
	 */
	protected void onDestroy() {
		if (!isFinishing()) {
			destroy();
		}
		super.onDestroy();
	}

	/**
	 * Opens the given URI with a VIEW intent in the BROWSABLE category. Failures, such as having
	 * no handler, are printed and otherwise ignored.
	 */
	public void startWebView(String linkURL) {
		try {
			Intent i = new Intent();
			i.setAction("android.intent.action.VIEW");
			i.addCategory("android.intent.category.BROWSABLE");
			i.setData(Uri.parse(linkURL));
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true, after showing the SVG limit dialog, only in the free version. Callers go ahead
	 * with SVG only on false. The buy button opens a store search through startWebView.
	 */
	public boolean popupSvgExportDialogFree() {
		boolean isFreeVersion = false;
		if (AppConfig.getInstance().isFreeVersion()) {
			AlertDialog.Builder popup = new AlertDialog.Builder(this);
			popup
					.setTitle("Free version Limit")
					.setMessage(
							Html
									.fromHtml("<p>SVG records your diagram information and can be imported to other diagram software, such as Visio. <br/><br/>However, SVG export is not available in free version.  Please check Smart Diagram Pro in market!</a></p>"))
					.setCancelable(true).setPositiveButton(R.string.buy,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startWebView("market://search?q=com.jalvorio.android.DiagramMaker.corepro");
								}
							});
			popup.show();
			isFreeVersion = true;
		}
		return isFreeVersion;
	}
	
	/**
	 * Returns true, after showing the tutorial notice, only in the free version. In other versions
	 * nothing is shown and false is returned.
	 */
	public boolean popupTutorialDialog() {
		boolean isFreeVersion = false;
		if (AppConfig.getInstance().isFreeVersion()) {
			AlertDialog.Builder popup = new AlertDialog.Builder(this);
			popup
					.setTitle("Tutorial Limit")
					.setMessage(
							Html
									.fromHtml("<p>Diagram Properties is not available during tutorial.</p>"))
					.setCancelable(true);
			popup.show();
			isFreeVersion = true;
		}
		return isFreeVersion;
	}

	/**
	 * Same pattern as popupSvgExportDialogFree, with the XML limit message.
	 */
	public boolean popupXmlExportDialogFree() {
		boolean isFreeVersion = false;
		if (AppConfig.getInstance().isFreeVersion()) {
			AlertDialog.Builder popup = new AlertDialog.Builder(this);
			popup
					.setTitle("Free version Limit")
					.setMessage(
							Html
									.fromHtml("<p>XML records all information of your diagram. You can import/export XML for backup and sharing purpose. <br/><br/>However, XML export is not available in free version. " +
											"   Please check Smart Diagram Pro in market!</p>"))
					.setCancelable(true).setPositiveButton(R.string.buy,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startWebView("market://search?q=com.jalvorio.android.DiagramMaker.corepro");
								}
							});
			popup.show();
			isFreeVersion = true;
		}
		return isFreeVersion;
	}

	/**
	 * Shows the limit dialog with the given message, or with a default message when msg is null.
	 * It returns true only in the free version, and callers skip the feature on true.
	 */
	public boolean popupFunctionLimitDialogFree(String msg) {
		boolean isFreeVersion = false;
		if (AppConfig.getInstance().isFreeVersion()) {
			AlertDialog.Builder popup = new AlertDialog.Builder(this);
			if (msg == null) {
				popup
						.setMessage("This function is not available in free version.  Please check Smart Diagram Pro in market!");
			} else {
				popup.setMessage(msg);
			}
			popup.setTitle("Free version Limit").setCancelable(true)
					.setPositiveButton(R.string.buy,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startWebView("market://search?q=com.jalvorio.android.DiagramMaker.corepro");
								}
							});
			popup.show();
			isFreeVersion = true;
		}
		return isFreeVersion;
	}

	/**
	 * Refreshes DiagramContent each time the editor comes back to the front, before the base class
	 * resumes.
	 */
	protected void onResume() {
		DiagramContent.getInstance().refresh();
		super.onResume();
	}

	/**
	 * Handles a pick from the add-shape menu: the item id is the shape type, and the new shape is
	 * placed at the canvas point under the screen centre with an empty label.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		int centerX = drawView.getCenterX();
		int centerY = drawView.getCenterY();

		int screenW = AppConfig.getInstance().getScreenWidth();
		int screenH = AppConfig.getInstance().getScreenHeight();		
		
		// The first term cancels to zero, so mx is screenW/2 - centerX. For example, after
		// re-centring with screenW 480 and centerX -60, mx = 240 + 60 = 300, the diagram centre.
		int mx = (int) ((AppConfig.getInstance().getScreenWidth() / 2 - screenW /2)
				/ drawView.getScaleRatio() + screenW / 2 - centerX);
		int my = (int) ((AppConfig.getInstance().getScreenHeight() / 2 - screenH /2)
				/ drawView.getScaleRatio() + screenH / 2 - centerY);
				
		// createEntity receives the menu item id unchanged. That works only because
		// onCreateContextMenu uses the DiagramContent shape constants as the item ids.
		DiagramContent.getInstance().createEntity(item.getItemId(), mx, my, "");

		Toast.makeText(this, item.getTitle() + " is created.",
				Toast.LENGTH_SHORT).show();
		return super.onContextItemSelected(item);
	}

	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}

	/**
	 * Fills the add-shape menu. Every item has order 0, so they appear in the order they were
	 * added.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Add shape");
		menu.add(0, DiagramContent.RECT, 0, "Rectangle");
		menu.add(0, DiagramContent.CIRCLE, 0, "Circle");
		menu.add(0, DiagramContent.DIAMOND, 0, "Diamond");
		menu.add(0, DiagramContent.TRIANGLE, 0, "Triangle");
	}

	/**
	 * Writes the SVG text built from entities, relationships and canvas colour. It uses the same
	 * folder creation, replace-existing rule and completion handling as the image exports.
	 */
	class ExportSVG implements Runnable {
		private boolean isEmail = true;
		private String fileName = "diagram";
		public ExportSVG(String fileName, boolean isEmail) {
			this.isEmail = isEmail;
			if (fileName == null) {
				this.fileName = "diagram";
			} else {
				this.fileName = fileName;
			}
		}
		public void run() {

			try {
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram");
				dir.mkdirs();
				File tdir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/temp");
				tdir.mkdirs();
				String svgstr = SvgGenerator.genSvgXMLFromData(DiagramContent
						.getInstance().getEntityList(), DiagramContent
						.getInstance().getRelationshipList(), DiagramContent
						.getInstance().getCanvasColor());
				File f = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/" + fileName + ".svg");
				if (f.exists())
					f.delete();
				java.io.FileOutputStream out = new java.io.FileOutputStream(f);
				try {
					// getBytes uses the platform's default charset to encode the SVG text.
					out.write(svgstr.getBytes());
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				progessDialog.dismiss();
				showProcessSignal("SVG could not be exported.");
				return;
			}
			progessDialog.dismiss();
			if (!isEmail) {
				showProcessSignal("SVG was exported at /sdcard/diagram/" + fileName + ".svg");
			} else {
				showEmailDialog(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/"
						+ fileName
						+ ".svg");
			}
		}
	}
	
	/**
	 * Writes DiagramContent's XML export string, using the same folder, replace and completion
	 * steps as ExportSVG.
	 */
	class ExportXML implements Runnable {
		private boolean isEmail = true;
		private String fileName = "diagram";
		public ExportXML(String fileName, boolean isEmail) {
			this.isEmail = isEmail;
			if (fileName == null) {
				this.fileName = "diagram";
			} else {
				this.fileName = fileName;
			}		
		}

		public void run() {
			try {
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram");
				dir.mkdirs();
				File tdir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/temp");
				tdir.mkdirs();
				
				// The XML string is built on the worker thread, when run starts, so it reflects
				// the diagram at that moment.
				String xmlVal = DiagramContent.getInstance().getExportXML();
				File f = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/" + fileName + ".xml");
				if (f.exists())
					f.delete();
				java.io.FileOutputStream out = new java.io.FileOutputStream(f);
				try {
					out.write(xmlVal.getBytes());
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				progessDialog.dismiss();
				showProcessSignal("XML could not be exported.");
				return;
			}
			progessDialog.dismiss();
			if (!isEmail) {
				showProcessSignal("XML was exported at /sdcard/diagram/" + fileName + ".xml");
			} else {
				showEmailDialog(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/diagram/"
						+ fileName
						+ ".xml");
			}
		}
	}


}

/*
 * Connects two entities stored by id and looks them up through the DiagramContent singleton on
 * each call, so the line follows them as they move. draw reuses the arrow angle and the step along
 * the centre line stored by the last reDrawAni, so reDrawAni must run after the entities move.
 * When reverseArrow is set, source and destination swap roles for drawing only, while the stored
 * ids and isPointInside are unaffected. While editing is true, draw shows a line from the start
 * entity to a free point set by setTargetX and setTargetY.
 */
package com.jalvorio.android.DiagramMaker.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.jalvorio.android.DiagramMaker.core.DiagramContent;

public class Relationship {
	/**
	 * This is the number of steps the centre line is divided into when searching for the target's
	 * edge.
	 */
	public static final int ANI_MAX_STEP = 800;
	public static final String EMPTY_STRING = "";
	int srcId = -1;
	int destId = -1;
	int targetY = 0;
	int targetX = 0;
	int textcolor = Color.BLACK;
	int strokecolor = Color.BLACK;
	int strokeSize = 2;
	String desc = EMPTY_STRING;
	/**
	 * This path is reused by draw to lay out the description text.
	 */
	Path path = null;
	/**
	 * Holds the arrowhead rotation in degrees, from the last reDrawAni call.
	 */
	float deg = 0f;
	boolean isAniEnd = false;
	boolean editing = false;
	private boolean showArrow = true;
	private boolean reverseArrow = false;

	/**
	 * Holds the step, out of ANI_MAX_STEP, at which the arrowhead is drawn.
	 */
	int index = 0;
	private boolean editingProperty = false;
	public Relationship(int _srcId, int _destId) {
		this.srcId = _srcId;
		this.destId = _destId;
		path = new Path();
		this.textcolor=DiagramContent.getInstance().defaultTextColor;
		this.strokecolor=DiagramContent.getInstance().defaultLineColor;
	}

	public void setActiveEditing(boolean b) {
		this.editingProperty = b;
	}

	public void reDrawAni() {
		Entity sEn=null,eEn=null;
		if(!reverseArrow){
			sEn = DiagramContent.getInstance().getEntity(srcId);
			eEn = DiagramContent.getInstance().getEntity(destId);
		}else{
			sEn = DiagramContent.getInstance().getEntity(destId);
			eEn = DiagramContent.getInstance().getEntity(srcId);
		}

		// atan of the slope only covers -90 to 90 degrees, so the sign of the x difference picks
		// the correction. The unrotated arrowhead points down, so a horizontal line to the right
		// gives 0 - 90 = -90, which turns it to point right.
		deg = (float) (180 / Math.PI * Math.atan(((float) (sEn.getY() - eEn.getY())) / (sEn.getX() - eEn.getX())));
		if (eEn.getX() >= sEn.getX()) {
			deg -= 90f;
		} else {
			deg += 90f;
		}
		// walk back from the target centre to the first step outside the target entity
		for (int i = ANI_MAX_STEP; i > 0; i--) {
			// Counting i down from 800, t walks from the target centre toward the source, and the
			// first point outside the target becomes the arrow tip. If every step is inside, index
			// keeps its previous value.
			float t = ((float) i) / ((float) ANI_MAX_STEP);
			float markPosX = sEn.getX() * (1f - t) + eEn.getX() * t;
			float markPosY = sEn.getY() * (1f - t) + eEn.getY() * t;
			if (!eEn.isPointInside((int) markPosX, (int) markPosY)) {
				isAniEnd = true;
				index = i;
				break;
			}
		}
	}

	public void setTargetId(int _id) {
		destId = _id;
	}

	public void setSourceId(int _id) {
		srcId = _id;
	}
	
	public int getSrcId(){
		return srcId;
	}
	public int getTargetId(){
		return destId;
	}
	public void setTargetY(int _y) {
		targetY = _y;
	}

	public void setTargetX(int _x) {
		targetX = _x;
	}

	public void setEditing(boolean b) {
		editing = b;
	}

	/**
	 * Draws a 10 px tall arrowhead with its tip at (_x, _y), pointing down, then rotates it by deg
	 * about the tip. save and restore keep the rotation from affecting later drawing.
	 */
	public void drawTri(Canvas canvas, int _x, int _y, float deg, Paint line_paint) {
		if(!showArrow){
			return;
		}
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		Path path = new Path();
		path.moveTo(_x, _y);
		path.lineTo(_x - 5, _y - 10);
		path.lineTo(_x + 5, _y - 10);
		path.lineTo(_x, _y);
		canvas.rotate(deg, _x, _y);
		canvas.drawPath(path, line_paint);
		canvas.restore();
	}

	public boolean isConnectedEntity(int _id) {
		if (srcId == _id || destId == _id) {
			return true;
		}
		return false;
	}

	public void draw(Canvas canvas, Paint line_paint, Paint text_paint,boolean drawTri) {
		// Any exception thrown while drawing is caught and dropped, so drawing stops for this
		// relationship on that call.
		try {
			Entity sEn=null,eEn=null;
			if (!isReverseArrow()) {
				sEn = DiagramContent.getInstance().getEntity(srcId);
				eEn = DiagramContent.getInstance().getEntity(destId);
			} else if (isReverseArrow()) {
				sEn = DiagramContent.getInstance().getEntity(destId);
				eEn = DiagramContent.getInstance().getEntity(srcId);
			}
			if(editingProperty){
				// Forces full opacity and red on the caller's line Paint while this relationship's
				// properties are being edited.
				line_paint.setAlpha(255);
				line_paint.setColor(0xFFFF0000);
			}
			if (drawTri && !editing) {
				// The arrowhead goes at fraction index / 800 of the way from the start centre to
				// the end centre.
				float t = ((float) index) / ((float) ANI_MAX_STEP);
				float markPosX = sEn.getX() * (1f - t) + eEn.getX() * t;
				float markPosY = sEn.getY() * (1f - t) + eEn.getY() * t;
				drawTri(canvas, (int) markPosX, (int) markPosY, deg, line_paint);
			}
			if (!editing) {
				if (!desc.equalsIgnoreCase(EMPTY_STRING)) {
					path.reset();
					int xOffset = 0;
					// Text 80 px long on a 200 px line gets an xOffset of 60, which centres it;
					// longer text starts at the beginning of the path.
					int line_len = (int) Math.sqrt((sEn.getX() - eEn.getX()) * (sEn.getX() - eEn.getX()) + (sEn.getY() - eEn.getY())
							* (sEn.getY() - eEn.getY()));
					int text_len = (int) text_paint.measureText(desc);
					if (text_len < line_len) {
						xOffset = (line_len - text_len) / 2;
					} else {
						xOffset = 0;
					}
					// The text path always runs toward increasing x, so the description never
					// reads right to left.
					if (eEn.getX() >= sEn.getX()) {
						path.moveTo(sEn.getX(), sEn.getY());
						path.lineTo(eEn.getX(), eEn.getY());
					} else {
						path.moveTo(eEn.getX(), eEn.getY());
						path.lineTo(sEn.getX(), sEn.getY());
					}
					// The negative vertical offset places the text 12 px above the line.
					canvas.drawTextOnPath(desc, path, xOffset, -12f, text_paint);
				}

				canvas.drawLine(sEn.getX(), sEn.getY(), eEn.getX(), eEn.getY(), line_paint);
			} else {
				// While editing, the line ends at the free point set by setTargetX and setTargetY.
				canvas.drawLine(sEn.getX(), sEn.getY(), targetX, targetY, line_paint);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * A point on the segment between the two centres has end distances that sum to its length, and
	 * up to 5 px more is accepted. With ends (0,0) and (100,0), the point (50,10) sums to 100 and
	 * is a hit, while (50,20) sums to 106 and is a miss. A missing entity counts as a hit.
	 */
	public boolean isPointInside(int px, int py) {
		boolean ret = false;
		Entity sEn = DiagramContent.getInstance().getEntity(srcId);
		Entity eEn = DiagramContent.getInstance().getEntity(destId);
		
		if (sEn != null && eEn != null) {
			int x1 = sEn.getX();
			int y1 = sEn.getY();
			int x2 = eEn.getX();
			int y2 = eEn.getY();

			int len1 = (int) Math.sqrt((px - x1) * (px - x1) + (py - y1) * (py - y1));
			int len2 = (int) Math.sqrt((px - x2) * (px - x2) + (py - y2) * (py - y2));
			int len = (int) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
			if (len1 + len2 <= len + 5) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			ret = true;
		}
		return ret;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getTextcolor() {
		return textcolor;
	}

	public void setTextcolor(int textcolor) {
		this.textcolor = textcolor;
	}

	public int getStrokecolor() {
		return strokecolor;
	}

	public void setStrokecolor(int strokecolor) {
		this.strokecolor = strokecolor;
	}

	public int getStrokeSize() {
		return strokeSize;
	}

	public void setStrokeSize(int strokeSize) {
		this.strokeSize = strokeSize;
	}

	public void setShowArrow(boolean showArrow) {
		this.showArrow = showArrow;
	}

	public boolean isShowArrow() {
		return showArrow;
	}

	public void setReverseArrow(boolean reverseArrow) {
		this.reverseArrow = reverseArrow;
	}

	public boolean isReverseArrow() {
		return reverseArrow;
	}

}

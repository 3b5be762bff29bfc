/*
 * Models one diagram shape as a centre point (x, y) plus a full width and height, and draws, sizes
 * and hit-tests it by its type: rectangle, ellipse, diamond or triangle. recaculateSize measures
 * the label with the given Paint, stores the text size and grows the shape around it. draw reads
 * those stored text sizes to centre the label, so recaculateSize must run again after the text or
 * type changes. New instances take their default colours from the DiagramContent singleton, and
 * the constructors that take an id pass it to EntityIdRegister. isPointInside uses the same
 * centre-based geometry as draw.
 */
package com.jalvorio.android.DiagramMaker.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.jalvorio.android.DiagramMaker.core.DiagramContent;

public class Entity {
	int id;
	/**
	 * This is the centre of the shape, not its top-left corner; every draw and hit test reaches
	 * half the width and height out from here.
	 */
	int x = 0;
	int y = 0;
	String text = null;
	/**
	 * It is compared against DiagramContent.RECT, CIRCLE, DIAMOND and TRIANGLE; a value matching
	 * none of them is neither drawn nor hit.
	 */
	int type = 0;
	/**
	 * This is the full extent of the shape; it is 100 by 70 at construction and is replaced by
	 * recaculateSize.
	 */
	int width = 0, height = 0;
	/**
	 * These hold the label size in pixels from the last recaculateSize call; draw uses them to
	 * centre the label.
	 */
	int textWidth = 0, textHeight = 0;
	int textcolor = Color.BLACK;
	int bgcolor = Color.WHITE;
	int strokecolor = Color.BLACK;
	int strokeSize = 2;
	/**
	 * These paths are reset and refilled on each drawMovingEntity call.
	 */
	private Path leftTri = new Path();
	private Path rightTri = new Path();
	private Path topTri = new Path();
	private Path bottomTri = new Path();
	private Paint triPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * This margin is added on each side of the label, so every shape ends up 40 px wider and
	 * taller than its sized text area.
	 */
	private static int padding = 20;
	RectF rectf;
	Path diamondPath;
	Path trianglePath;
	private boolean editingProperty = false;

	public Entity() {
		int _id = EntityIdRegister.nextId();
		init(0, 0, 100, 70, _id);
	}

	public Entity(int _x, int _y) {
		int _id = EntityIdRegister.nextId();
		EntityIdRegister.addId(_id);
		init(_x, _y, 100, 70, _id);
	}

	public Entity(int _x, int _y, int _id) {
		// Registering an explicit id keeps generated ids above it: with id 7 the counter becomes
		// 8, and the next nextId returns 9.
		EntityIdRegister.addId(_id);
		init(_x, _y, 100, 70, _id);
	}

	public Entity(int type,int _x, int _y, int _id) {
		EntityIdRegister.addId(_id);
		init(_x, _y, 100, 70, _id);
		this.type=type;
	}

	public int getId() {
		return id;
	}

	private void init(int _x, int _y, int _w, int _h, int _id) {
		width = _w;
		height = _h;
		x = _x;
		y = _y;
		id = _id;
		text = "";
		rectf = new RectF();
		diamondPath = new Path();
		trianglePath = new Path();
		// The default text, fill and line colours come from the shared DiagramContent, so
		// construction depends on that singleton.
		this.textcolor=DiagramContent.getInstance().defaultTextColor;
		this.bgcolor=DiagramContent.getInstance().defaultBgColor;
		this.strokecolor=DiagramContent.getInstance().defaultLineColor;
	}

	public void setActiveEditing(boolean b) {
		this.editingProperty = b;
	}

	/**
	 * Draws the shape normally, then adds four small triangles just outside its left, right, top
	 * and bottom edges, each pointing away from the shape. Each tip is 30 px from the edge and
	 * each base is 5 px from it.
	 */
	public void drawMovingEntity(Canvas canvas, Paint bg_paint, Paint line_paint, Paint text_paint,
			boolean onRubbishBin) {
		draw(canvas, bg_paint, line_paint, text_paint);

		triPaint.setStyle(Paint.Style.FILL);
		triPaint.setAntiAlias(true);
		int _x = getX();
		int _y = getY();
		int _w2 = getWidth() / 2;
		int _h2 = getHeight() / 2;
		int size = 30;
		int color;
		// The chosen colour has zero alpha, and adding 0xCC000000 gives the opaque end. Each
		// triangle fades from about 80% opacity at its tip to transparent at its base; in the red
		// case the tip colour is 0xCCFF0000.
		if (onRubbishBin) {
			color = 0x00FF0000;
		} else {
			color = 0x000000FF;
		}

		leftTri.reset();
		leftTri.moveTo(_x - _w2 - size, _y);
		leftTri.lineTo(_x - _w2 - 5, _y - size / 2);
		leftTri.lineTo(_x - _w2 - 5, _y + size / 2);
		leftTri.lineTo(_x - _w2 - size, _y);
		triPaint.setShader(null);
		triPaint.setShader(new LinearGradient(_x - _w2 - size, 0, _x - _w2 - 5, 0, 0xCC000000 + color, color,
				Shader.TileMode.CLAMP));
		canvas.drawPath(leftTri, triPaint);

		rightTri.reset();
		rightTri.moveTo(_x + _w2 + size, _y);
		rightTri.lineTo(_x + _w2 + 5, _y - size / 2);
		rightTri.lineTo(_x + _w2 + 5, _y + size / 2);
		rightTri.lineTo(_x + _w2 + size, _y);
		triPaint.setShader(null);
		triPaint.setShader(new LinearGradient(_x + _w2 + size, 0, _x + _w2 + 5, 0, 0xCC000000 + color, color,
				Shader.TileMode.CLAMP));
		canvas.drawPath(rightTri, triPaint);

		topTri.reset();
		topTri.moveTo(_x, _y - _h2 - size);
		topTri.lineTo(_x - size / 2, _y - _h2 - 5);
		topTri.lineTo(_x + size / 2, _y - _h2 - 5);
		topTri.lineTo(_x, _y - _h2 - size);
		triPaint.setShader(null);
		triPaint.setShader(new LinearGradient(0, _y - _h2 - size, 0, _y - _h2 - 5, 0xCC000000 + color, color,
				Shader.TileMode.CLAMP));
		canvas.drawPath(topTri, triPaint);

		bottomTri.reset();
		bottomTri.moveTo(_x, _y + _h2 + size);
		bottomTri.lineTo(_x - size / 2, _y + _h2 + 5);
		bottomTri.lineTo(_x + size / 2, _y + _h2 + 5);
		bottomTri.lineTo(_x, _y + _h2 + size);
		triPaint.setShader(null);
		triPaint.setShader(new LinearGradient(0, _y + _h2 + size, 0, _y + _h2 + 5, 0xCC000000 + color, color,
				Shader.TileMode.CLAMP));
		canvas.drawPath(bottomTri, triPaint);
	}

	/**
	 * Fills with bg_paint and then outlines the same geometry with line_paint, so the outline sits
	 * over the fill.
	 */
	public void draw(Canvas canvas, Paint bg_paint, Paint line_paint, Paint text_paint) {
		int _x = getX();
		int _y = getY();
		int _w2 = getWidth() / 2;
		int _h2 = getHeight() / 2;
		if(editingProperty){
			// The red fill is set on the caller's Paint object itself.
			bg_paint.setColor(0xFFFF0000);
		}
		switch (type) {
		case DiagramContent.RECT:
			canvas.drawRect(_x - _w2, _y - _h2, _x + _w2, _y + _h2, bg_paint);
			canvas.drawRect(_x - _w2, _y - _h2, _x + _w2, _y + _h2, line_paint);
			if (!text.equalsIgnoreCase("")) {
				// Putting the baseline at y + textHeight / 2 centres the text vertically, and x -
				// textWidth / 2 centres it horizontally.
				canvas.drawText(text, _x - textWidth / 2, textHeight / 2 + _y, text_paint);
			}
			break;
		case DiagramContent.CIRCLE:
			
			// rectf is reused here; the oval is inscribed in the shape's bounding box.
			rectf.left = _x - _w2;
			rectf.top = _y - _h2;
			rectf.right = _x + _w2;
			rectf.bottom = _y + _h2;
			canvas.drawOval(rectf, bg_paint);
			canvas.drawOval(rectf, line_paint);
			if (!text.equalsIgnoreCase("")) {
				canvas.drawText(text, _x - textWidth / 2, textHeight / 2 + _y, text_paint);
			}
			
			break;
		case DiagramContent.DIAMOND:
			diamondPath.reset();
			// The vertices sit at the midpoints of the bounding box's top, left, bottom and right
			// edges.
			diamondPath.moveTo(_x, _y - _h2);
			diamondPath.lineTo(_x - _w2, _y);
			diamondPath.lineTo(_x, _y + _h2);
			diamondPath.lineTo(_x + _w2, _y);
			diamondPath.lineTo(_x, _y - _h2);
			canvas.drawPath(diamondPath, bg_paint);
			canvas.drawPath(diamondPath, line_paint);
			if (!text.equalsIgnoreCase("")) {
				canvas.drawText(text, _x - textWidth / 2, textHeight / 2 + _y, text_paint);
			}
			break;
		case DiagramContent.TRIANGLE:
			trianglePath.reset();
			// The apex is at the top centre, and the base lies along the bottom edge.
			trianglePath.moveTo(_x, _y - _h2);
			trianglePath.lineTo(_x - _w2, _y + _h2);
			trianglePath.lineTo(_x + _w2, _y + _h2);
			trianglePath.close();
			canvas.drawPath(trianglePath, bg_paint);
			canvas.drawPath(trianglePath, line_paint);
			if (!text.equalsIgnoreCase("")) {
				// The label is lowered by 7/24 of the height into the wider lower part; with a
				// height of 88 that is 25 px.
				canvas.drawText(text, _x - textWidth / 2, textHeight / 2 + _y + height * 7 / 24, text_paint);
			}
			break;
		}

	}

	/**
	 * Measures the label, stores textWidth and textHeight, and resizes width and height so the
	 * shape encloses the text plus padding. It returns the measured text width.
	 */
	public int recaculateSize(Paint text_paint) {
		Rect bound = new Rect();
		// An empty label leaves bound as an empty Rect, so both text sizes become 0.
		if (!text.equalsIgnoreCase("")) {
			text_paint.getTextBounds(text, 0, text.length(), bound);
			textWidth = bound.width();
		}else{
			textWidth = 0;
		}
		textHeight = bound.height();
		if (type == DiagramContent.DIAMOND) {
			// For example, 100 by 20 text gives width 100 + 34 = 134 and height 134 / 2 / sqrt(3)
			// = 38, which becomes 174 by 78 after padding.
			width = textWidth + (int) (Math.sqrt(3) * textHeight);
			height = (int) (((double) width) / 2d / Math.sqrt(3));
			width = width + padding * 2;
			height = height + padding * 2;
		} else if (type == DiagramContent.TRIANGLE) {
			// For example, 100 by 20 text gives height 20 + 28 = 48 and width 2 * sqrt(3) * 48 =
			// 166, which becomes 206 by 88 after padding.
			height = textHeight + (int) (((double) textWidth) / Math.sqrt(3) / 2);
			width = (int) (2d * Math.sqrt(3) * height);
			width = width + padding * 2;
			height = height + padding * 2;
		} else {
			// Rectangles and ellipses just add padding, so 100 by 20 text becomes 140 by 60.
			width = padding * 2 + textWidth;
			height = padding * 2 + textHeight;
		}
		return textWidth;
	}

	/**
	 * Tests a canvas point against the shape as draw paints it. Edges count as inside for
	 * rectangles, diamonds and triangles, but not for ellipses.
	 */
	public boolean isPointInside(int px, int py) {
		int _x = getX();
		int _y = getY();
		int _w2 = getWidth() / 2;
		int _h2 = getHeight() / 2;
		if (type == DiagramContent.RECT) {
			if (px >= _x - _w2 && px <= _x + _w2) {
				if (py >= _y - _h2 && py <= _y + _h2) {
					return true;
				}
			}
		} else if (type == DiagramContent.CIRCLE) {
			int dx = Math.abs(x - px);
			int dy = Math.abs(y - py);
			// Points outside the bounding box are rejected before the ellipse equation dx²/a² +
			// dy²/b² < 1 is checked.
			if (dx > _w2 || dy > _h2) {
				return false;
			}
			float dis = ((float) (dx * dx)) / ((float) (_w2 * _w2)) + ((float) (dy * dy)) / ((float) (_h2 * _h2));
			if (dis < 1f) {
				return true;
			} else {
				return false;
			}
		} else if (type == DiagramContent.DIAMOND) {
			// the point is inside a half of the diamond when the three sub-triangles add up to that half's area
			int triArea = _w2 * _h2;
			// The upper half is formed by the top, right and left vertices.
			int tArea1 = triangleArea(px, py, _x, _y - _h2, _x + _w2, _y) + triangleArea(px, py, _x + _w2, _y, _x - _w2, _y)
					+ triangleArea(px, py, _x - _w2, _y, _x, _y - _h2);
			// The lower half is formed by the right, bottom and left vertices.
			int tArea2 = triangleArea(px, py, _x + _w2, _y, _x, _y + _h2) + triangleArea(px, py, _x, _y + _h2, _x - _w2, _y)
					+ triangleArea(px, py, _x - _w2, _y, _x + _w2, _y);
			if (tArea1 <= triArea) {
				return true;
			}
			if (tArea2 <= triArea) {
				return true;
			}
		} else if (type == DiagramContent.TRIANGLE) {
			// This is the area of a triangle with base 2 * _w2 and height getHeight(). The point
			// is inside when the three sub-triangles built on it sum to no more than this.
			int triArea = _w2 * getHeight();
			int tArea1 = triangleArea(px, py, _x, _y - _h2, _x + _w2, _y + _h2)
					+ triangleArea(px, py, _x + _w2, _y + _h2, _x - _w2, _y + _h2)
					+ triangleArea(px, py, _x - _w2, _y + _h2, _x, _y - _h2);
			if (tArea1 <= triArea) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the shoelace formula: the absolute cross product, halved with integer division.
	 */
	private int triangleArea(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y) {
		return Math.abs(p1x * (p2y - p3y) + p2x * (p3y - p1y) + p3x * (p1y - p2y)) / 2;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getTextcolor() {
		return textcolor;
	}

	public void setTextcolor(int textcolor) {
		this.textcolor = textcolor;
	}

	public int getBgcolor() {
		return bgcolor;
	}

	public void setBgcolor(int bgcolor) {
		this.bgcolor = bgcolor;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}

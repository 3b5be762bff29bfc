/*
 * Renders the diagram's entities and relationships into an ARGB_8888 bitmap. The bitmap is sized
 * to the entities' bounding box plus a 50-pixel margin on every side. The method fills the
 * background, then shifts the canvas so diagram coordinates land inside that margin. It draws
 * every relationship and then every entity through their own draw methods, using a few shared
 * paints that are reset for each item. Finally it undoes the shift and, when AppConfig reports the
 * free version, stamps a text line and a logo near the bottom corners. Only entities affect the
 * size; relationships never enlarge it.
 */
package com.jalvorio.android.DiagramMaker.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.jalvorio.android.DiagramMaker.core.AppConfig;
import com.jalvorio.android.DiagramMaker.core.R;
import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;

import java.util.List;

public class BitmapGenerator {
	
	/**
	 * generate bitmap from entityAry & relationshipAry
	 * @param context context used to load the logo resource
	 * @param entityAry entities to draw
	 * @param relationshipAry relationships to draw
	 * @param canvasColor background color
	 * @return the rendered bitmap
	 */
	public static Bitmap genBitmapFromData(Context context, List<Entity> entityAry, List<Relationship> relationshipAry, int canvasColor){
		//caculate the canvas size
		int minCanvasX=Integer.MAX_VALUE;;
		int minCanvasY=Integer.MAX_VALUE;;
		int maxCanvasX=Integer.MIN_VALUE;
		int maxCanvasY=Integer.MIN_VALUE;;
		int backupCanvasX=0;
		int backupCanvasY=0;
		int padding=50;
		// Each entity is a box centred on getX/getY, halved with integer division, so x=100 and
		// w=61 give edges 70 and 130. The min bounds start at MAX_VALUE and the max bounds at
		// MIN_VALUE, so the first entity always replaces them.
		for(int i=0;i<entityAry.size();i++){
			Entity en=entityAry.get(i);
			int x=en.getX();
			int y=en.getY();
			int w=en.getWidth();
			int h=en.getHeight();
			int xi=x-w/2;
			int yi=y-h/2;
			int xa=x+w/2;
			int ya=y+h/2;
			if(xi<minCanvasX){
				minCanvasX=xi;
			}
			if(yi<minCanvasY){
				minCanvasY=yi;
			}
			if(xa>maxCanvasX){
				maxCanvasX=xa;
			}
			if(ya>maxCanvasY){
				maxCanvasY=ya;
			}
		}
		
		// backupCanvasX/Y is the diagram point that will map to pixel 0. With no entities the box
		// falls back to 0..100, which gives a 200 by 200 bitmap.
		if(entityAry.size()>0){
			backupCanvasX=minCanvasX-padding;
			backupCanvasY=minCanvasY-padding;
		}else{
			minCanvasX=0;
			minCanvasY=0;
			maxCanvasX=100;
			maxCanvasY=100;
			backupCanvasX=minCanvasX-padding;
			backupCanvasY=minCanvasY-padding;
		}
		//create bitmap draw canvas here
		Bitmap bp=Bitmap.createBitmap(maxCanvasX-minCanvasX+100,maxCanvasY-minCanvasY+100,Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas();
		// PaintFlagsDrawFilter takes the bits to clear and then the bits to set, so pdf turns
		// bitmap filtering on for every paint and pdf_defulat turns it off.
		PaintFlagsDrawFilter pdf = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);  
		PaintFlagsDrawFilter pdf_defulat = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);  
		
		//配置canvas参数
        canvas.setDrawFilter(pdf);  
        canvas.setBitmap(bp);
        //do clear the background
        Paint p=new Paint();
        //paint background above all things
        p.setColor(canvasColor);
        // The background is drawn before the translate, in raw pixels, so it also covers the
        // margin.
        canvas.drawRect(new RectF(0,0,maxCanvasX-minCanvasX+100,maxCanvasY-minCanvasY+100), p);
        
        //do draw all things there
        Paint lineColor=new Paint();//画线皮画笔,注意和绘制文字画笔的区分,或者每次都要setColor,一起来很麻烦的.
        Paint textColor=new Paint();//画文字皮画笔,注意和绘制线条画笔的区分,或者每次都要setColor,一起来很麻烦的.
        lineColor.setAntiAlias(true);
        
        canvas.save(Canvas.MATRIX_SAVE_FLAG);		// 保存未移动前的Canvas
        // For one entity spanning 70..130, backupCanvasX is 20 and the bitmap is 60+100=160 wide.
        // After translating by -20 the box covers pixels 50..110, leaving 50 free on each side.
        canvas.translate(-backupCanvasX, -backupCanvasY);
        
        //先绘制relationship
        for(int i=0;i<relationshipAry.size();i++){
        	// Relationships come first so that entities painted afterwards cover the line ends.
        	Relationship re=relationshipAry.get(i);
        	lineColor.setColor(re.getStrokecolor());
        	lineColor.setStrokeWidth(re.getStrokeSize());
        	textColor.setColor(re.getTextcolor());
        	re.reDrawAni();
        	re.draw(canvas, lineColor,textColor,true);
        }
        
        //最后绘制实体
        Paint rectFillColor=new Paint();//画填充块皮画笔
        rectFillColor.setAntiAlias(true);
        Paint rectStrokeColor=new Paint();//画边皮画笔
        rectStrokeColor.setAntiAlias(true);
        rectStrokeColor.setStrokeJoin(Paint.Join.ROUND);
        rectStrokeColor.setStyle(Paint.Style.STROKE);
        rectStrokeColor.setStrokeCap(Paint.Cap.ROUND);
        textColor.setAntiAlias(true);//字体显示抗锯齿,不然显示太难看了
        
        for(int i=0;i<entityAry.size();i++){
        	Entity en=entityAry.get(i);
        	rectFillColor.setColor(en.getBgcolor());
        	rectStrokeColor.setColor(en.getStrokecolor());
        	// Entity outlines are one pixel wider than the stored size, matching the +1 the SVG
        	// export applies.
        	rectStrokeColor.setStrokeWidth(en.getStrokeSize()+1);
        	textColor.setColor(en.getTextcolor());
        	en.draw(canvas, rectFillColor, rectStrokeColor, textColor); 
        }
        
        //恢复初始化状态
        canvas.setDrawFilter(pdf_defulat);  
        canvas.restore();		// 回到Canvas 之前保存的状态，即图像没有移动前
        canvas.setDrawFilter(pdf);
        
        //paint copyright here
        if(AppConfig.getInstance().isFreeVersion()){
        	//生成个版权信息在右下角
            Paint textPaint=new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(10);
            textPaint.setColor(0xff000000);
            // cx and cy equal the bitmap's width and height, so the right-aligned text ends 6
            // pixels in from the bottom-right corner.
            final int cx=maxCanvasX-minCanvasX+100;
            final int cy=maxCanvasY-minCanvasY+100;
            
            canvas.drawText("created by Android App, Smart Diagram",cx-6, cy-6, textPaint);
            Bitmap logobp=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_48x48);  
            // The logo is scaled into a 48 by 48 box at x 2..50 whose bottom sits 8 pixels above
            // the lower edge; for cy=200 it spans y 144..192. The null source rect takes the whole
            // image.
            Rect dst = new Rect(2, cy-padding-6, padding, cy-padding-6+48);  
        	canvas.drawBitmap(logobp, null, dst, null);
        	
        }
        //恢复初始化状态
        canvas.setDrawFilter(pdf_defulat);  
		return bp;
	}
}

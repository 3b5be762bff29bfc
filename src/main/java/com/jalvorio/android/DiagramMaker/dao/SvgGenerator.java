/*
 * Builds a standalone SVG 1.1 document as one string from the entity and relationship lists. The
 * canvas is sized from the entities' bounding box plus a 20-unit margin. One shared offset is
 * subtracted from every coordinate, so the leftmost and topmost entity edges sit 20 units from the
 * border. Output order is fixed: the header with background colour, then a defs block with an
 * arrow marker and one hidden guide path per relationship. Next come the visible relationship
 * lines with labels that follow those guides, and last the entity shapes and their text, so shapes
 * cover the line ends. Relationship endpoints are looked up by id in the DiagramContent singleton,
 * not in the entity list passed in.
 */
package com.jalvorio.android.DiagramMaker.dao;

import android.graphics.Color;

import com.jalvorio.android.DiagramMaker.core.DiagramContent;
import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;

import java.util.List;

public class SvgGenerator {
	
	/**
	 * generate svg xml from entityAry & relationshipAry
	 * @param entityAry entities to draw
	 * @param relationshipAry relationships to draw
	 * @param bgColor background color
	 * @return the svg document
	 */
	public static String genSvgXMLFromData(List<Entity> entityAry, List<Relationship> relationshipAry, int bgColor){
		//parameters
		String defsHead="<defs>";
		String defsFoot="</defs>";
		// Left empty here and built further down, once the canvas size is known.
		String svgHead="";
		String svgFoot="</svg>";
		
		String xmlHead="<?xml version=\"1.0\" standalone=\"no\"?>";
		String dtd="<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">";
		
		// The DOCTYPE follows the XML declaration with no newline between them.
		xmlHead=xmlHead.concat(dtd);
		String svgStr=xmlHead;
		
		//caculate the canvas size
		int minCanvasX=Integer.MAX_VALUE;;
		int minCanvasY=Integer.MAX_VALUE;;
		int maxCanvasX=Integer.MIN_VALUE;
		int maxCanvasY=Integer.MIN_VALUE;;
		int backupCanvasX=0;
		int backupCanvasY=0;
		int padding=20;
		// Same box calculation as the bitmap export: each entity is centred on getX/getY with
		// integer-halved width and height.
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
		
		// With no entities the 0..100 fallback box gives a 140 by 140 canvas.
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
		
		//当前修改点偏移量
		int offsetX=backupCanvasX;
		int offsetY=backupCanvasY;
		
		
		//背景色 从整型到rgb模式转换
		int r=(Color.red(bgColor));
		int g=(Color.green(bgColor));
		int b=(Color.blue(bgColor));
		String sr = toHexString(r);
		if(sr.length() < 2) {
			sr = "0" + sr;
		}
		String sg = toHexString(g);
		if(sg.length() < 2) {
			sg = "0" + sg;
		}
		String sb = toHexString(b);
		if(sb.length() < 2) {
			sb = "0" + sb;
		}
		String canvasBgcolor="#"+sr+sg+sb;
		
       	int svgcanvasW=padding*2+maxCanvasX-minCanvasX;
       	int svgcanvasH=padding*2+maxCanvasY-minCanvasY;
		svgHead=new String("<svg width=\""+svgcanvasW+"\" height=\""+svgcanvasH+"\" "+
				"version=\"1.1\" "+
				"style=\"background-color: "+canvasBgcolor+";\""+		//设置背景色
		" "+
		" xmlns=\"http://www.w3.org/2000/svg\" "+
		"xmlns:xlink=\"http://www.w3.org/1999/xlink\" "
		+" "+" >");
		
		//生成箭头信息
		svgStr=svgStr.concat(svgHead);
		svgStr=svgStr.concat(defsHead);
		// orient="auto" turns the arrow to follow the path's direction where it is attached.
		// markerUnits="userSpaceOnUse" keeps it 15 units wide whatever the stroke width.
		String marker="<marker id=\"startArrow\" viewBox=\"0 0 10 10\" refX=\"1\" refY=\"5\" markerUnits=\"userSpaceOnUse\" orient=\"auto\" markerWidth=\"15\" markerHeight=\"15\">"
						+"<polyline points=\"0,0 1,5 0,10 10,5\" fill=\"darkblue\" />"
					 +"</marker>";
		
		svgStr=svgStr.concat(marker);
		
		
		//首先得处理线条路径
		for(int i=0;i<relationshipAry.size();i++)
		{
			Relationship re=relationshipAry.get(i);
			// These guide paths sit inside defs and are never painted; they exist only as textPath
			// targets named path0, path1 and so on. The label loop below refers back to them with
			// the same index i.
			Entity e1=DiagramContent.getInstance().getEntity(re.getSrcId());
			Entity e2=DiagramContent.getInstance().getEntity(re.getTargetId());
			
			
			// The guide always runs from source to target, even when isReverseArrow is set, so the
			// label direction never follows the arrow swap.
			int sx=e1.getX()-offsetX;
			int sy=e1.getY()-offsetY;
			int ex=e2.getX()-offsetX;
			int ey=e2.getY()-offsetY;
			
			//路径上移10个像素，让文字在线条外部
			sy=sy-10;
			ey=ey-10;
			
			String map_path="<path id=\"path"+i+"\" d=\"M"+sx+","+sy+" L"+ex+","+ey+"\""+" />";
			svgStr=svgStr.concat(map_path);
		}
		
		svgStr=svgStr.concat(defsFoot);
       	
        //根据矢量图文信息画图
		//再绘制箭头实体等
        for(int i=0;i<relationshipAry.size();i++)
		{
        	Relationship re=relationshipAry.get(i);
			Entity e1,e2;
			// Swapping the endpoints makes the drawn path run target to source, so orient="auto"
			// points the arrow the other way.
			if(!re.isReverseArrow()){
				 e1=DiagramContent.getInstance().getEntity(re.getSrcId());
				 e2=DiagramContent.getInstance().getEntity(re.getTargetId());
			}
			else {
				e1=DiagramContent.getInstance().getEntity(re.getTargetId());
				e2=DiagramContent.getInstance().getEntity(re.getSrcId());
			}
			int sx=e1.getX()-offsetX;
			int sy=e1.getY()-offsetY;
			int ex=e2.getX()-offsetX;
			int ey=e2.getY()-offsetY;
			// The midpoint is added as an extra vertex because marker-mid draws only at interior
			// vertices. For example, (0,0) to (100,40) gives a vertex at (50,20), with integer
			// division rounding.
			int mx=(sx+ex)/2;
			int my=(sy+ey)/2;
			
			int strokecolor=re.getStrokecolor();
			// The masks keep the red, green and blue bytes and drop alpha: 0xFF336699 gives
			// rgb(51,102,153).
			int sred=((strokecolor&0x00ff0000)>>16);
			int sgreen=((strokecolor&0x0000ff00)>>8);
			int sblue=(strokecolor&0x000000ff);
			
			int textColor=re.getTextcolor();
			String desc=re.getDesc();
			int tred=((textColor&0x00ff0000)>>16);
			int tgreen=((textColor&0x0000ff00)>>8);
			int tblue=(textColor&0x000000ff);
			
			// Lines are drawn one unit thicker than the stored stroke size, like entity outlines
			// below.
			int sw= re.getStrokeSize()+1;
			
			//如果不选择“显示箭头”，则不画箭头信息了
			if(re.isShowArrow()){
				String map_line = "<path d=\"M "+sx+","+sy+" L "+mx+","+my+" L "+ex+","+ey+"\""+ 
				" marker-mid=\"url(#startArrow)\" " +
				" style=\"stroke:rgb("+sred+","+sgreen+","+sblue+"); stroke-width:"+sw+"\" />";
				svgStr=svgStr.concat(map_line);
			}
			else
			{
				String map_line="<path d=\"M "+sx+","+sy+" L "+mx+","+my+" L "+ex+","+ey+"\" "+ 
				" style=\"stroke:rgb("+sred+","+sgreen+","+sblue+"); stroke-width:"+sw+"\" />";
				svgStr=svgStr.concat(map_line);
			}
            
            //沿连线路径输出文字
            if(!desc.equalsIgnoreCase("")){
	            svgStr=svgStr.concat("<text font-size=\"12\" text-anchor=\"middle\" fill=\"rgb("+tred+","+tgreen+","+tblue+")\">");
	            svgStr=svgStr.concat("<textPath xlink:href=\"#path"+i+"\" startOffset=\"50%\">");
	            svgStr=svgStr.concat(escapeXml(desc));
	            svgStr=svgStr.concat("</textPath></text>");
            }
		}
        
        //绘制ENTITY
        for(int i=0;i<entityAry.size();i++)
        {
        	Entity en=entityAry.get(i);
        	int type=en.getType();
        	int x=en.getX()-offsetX;
        	int y=en.getY()-offsetY;
        	// x/y is the shifted centre, used by the ellipse, polygons and text; x0/y0 is the
        	// top-left corner, needed only by rect.
        	int x0=x-en.getWidth()/2;
        	int y0=y-en.getHeight()/2;
			int sw=en.getWidth();
			int sh=en.getHeight();
        	//从整型转换为rgb
            int fillcolor=en.getBgcolor();
            int red=((fillcolor&0x00ff0000)>>16);
            int green=((fillcolor&0x0000ff00)>>8);
            int blue=(fillcolor&0x000000ff);
            
            //计算边框的颜色
            int strokeWidth=en.getStrokeSize()+1;
            int strokecolor=en.getStrokecolor();
            int sred=((strokecolor&0x00ff0000)>>16);
            int sgreen=((strokecolor&0x0000ff00)>>8);
            int sblue=(strokecolor&0x000000ff);
            
            //文字颜色也转换下为rgb
            String desc=escapeXml(en.getText());
            int textColor=en.getTextcolor();
            int tred=((textColor&0x00ff0000)>>16);
            int tgreen=((textColor&0x0000ff00)>>8);
            int tblue=(textColor&0x000000ff);
        	switch(type){
        	case DiagramContent.RECT:
        	{
            	// The label sits at the centre with text-anchor middle, so y is its baseline and
            	// the text is centred only horizontally.
            	String map_rect="<rect x=\""+x0+"\" y=\""+y0+"\" width=\""+sw+"\" height=\""+sh+"\"\t"+
            	"style=\"fill:rgb("+red+","+green+","+blue+");"+
            			"stroke-width:"+strokeWidth+";"+
            			" stroke:rgb("+sred+","+sgreen+","+sblue+")\" />";
            	svgStr=svgStr.concat(map_rect);
            	
            	//文字使用单独的颜色
            	String map_text="<text "+" font-size=\"12\" x=\""+x+"\" y=\""+y+"\" style=\"fill:rgb("+tred+","+tgreen+","+tblue+"); "
            	+"text-anchor:middle;glyph-anchor:centerline;\">"+desc+"</text>";
                svgStr=svgStr.concat(map_text);
            	break;
        	}
        	case DiagramContent.CIRCLE:
        	{
            	// The radii are half the width and height with integer division, so w=61 gives
            	// rx=30.
            	String map_oval="<ellipse cx=\""+x+"\" cy=\""+y+"\" "
            			+"rx=\""+sw/2+"\" ry=\""+sh/2+"\"\t"+
            			"style=\"fill:rgb("+red+","+green+","+blue+");"+
            			"stroke-width:"+strokeWidth+";"+
            			" stroke:rgb("+sred+","+sgreen+","+sblue+")\" />";
            	svgStr=svgStr.concat(map_oval);
            	
            	String map_text="<text "+" font-size=\"12\" x=\""+x+"\" y=\""+y+"\" style=\"fill:rgb("+tred+","+tgreen+","+tblue+"); "
            	+"text-anchor:middle;glyph-anchor:centerline;\">"+desc+"</text>";
                svgStr=svgStr.concat(map_text);
            	break;
        	}
        	case DiagramContent.DIAMOND:
        	{
            	//do draw a rhombus
        		int x1=x;
        		int y1=y-sh/2;
        		
        		int x2=x-sw/2;
        		int y2=y;
        		

        		int x3=x;
        		int y3=y+sh/2;
        		
        		int x4=x+sw/2;
        		int y4=y;
            	
            	String poly=x1+","+y1+" "+
            					x2+","+y2+" "+
            					x3+","+y3+" "+
            					x4+","+y4;
            	String map_poly="<polygon points=\""+poly+"\""+
            	" style=\"fill:rgb("+red+","+green+","+blue+");"+
            			"stroke-width:"+strokeWidth+";"+
            			" stroke:rgb("+sred+","+sgreen+","+sblue+")\" />";
            	svgStr=svgStr.concat(map_poly);
            	
            	String map_text="<text font-size=\"12\"  x=\""+x+"\" y=\""+(y)+"\" style=\"fill:rgb("+tred+","+tgreen+","+tblue+"); "
            	+"text-anchor:middle;glyph-anchor:centerline;\">"+desc+"</text>";
                svgStr=svgStr.concat(map_text);
            	break;
        	}
        	case DiagramContent.TRIANGLE:
        	{
            	//do draw a Triangle
        		int x1=x;
        		int y1=y-sh/2;
        		
        		int x2=x-sw/2;
        		int y2=y+sh/2;
        		

        		int x3=x+sw/2;
        		int y3=y+sh/2;
            	
            	String poly=x1+","+y1+" "+
            					x2+","+y2+" "+
            					x3+","+y3;
            	String map_poly="<polygon points=\""+poly+"\""+
            	" style=\"fill:rgb("+red+","+green+","+blue+");"+
            			"stroke-width:"+strokeWidth+";"+
            			" stroke:rgb("+sred+","+sgreen+","+sblue+")\" />";
            	svgStr=svgStr.concat(map_poly);
            	
            	// The label drops 7/24 of the height into the triangle's wider lower half.
            	// Multiplying first keeps precision: h=48 gives 336/24=14, so y+14.
            	String map_text="<text font-size=\"12\"  x=\""+x+"\" y=\""+(y+sh*7/24)+"\" style=\"fill:rgb("+tred+","+tgreen+","+tblue+"); "
            	+"text-anchor:middle;glyph-anchor:centerline;\">"+desc+"</text>";
                svgStr=svgStr.concat(map_text);
            	break;
        	}
        	default://unknown types are not drawn
        		break;
        	}
        }
        
        // Closes the svg element; nothing is appended after it.
        svgStr=svgStr.concat(svgFoot);
        
		return svgStr;
	}
	//转义xml特殊字符
	public static String escapeXml(String s) {
		// & must be replaced first, or the & inside "&#x3C;" from a later step would become
		// "&#x26;#x3C;". For example, "a<b & c" becomes "a&#x3C;b &#x26; c". Each bracketed class
		// matches its literal character.
		return s.replaceAll("[&]", "&#x26;").replaceAll("[<]", "&#x3C;").replaceAll("[>]", "&#x3E;");
	}
	public static String toHexString(int s){
		// Returns lowercase hex without leading zeros; callers pad single digits themselves.
		return Integer.toHexString(s);
	}
}

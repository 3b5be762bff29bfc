/*
 * Parses a diagram XML document through SAX callbacks. It builds an Entity for each entity element
 * and a Relationship for each line element, and records the canvas colour and grid flag from the
 * diagram root. Attributes are read in startElement and the object is added to its list right
 * away. The text between the tags is gathered by characters and assigned in endElement, as the
 * entity's text or the line's description. The colour and grid getters reflect the root element
 * once parsing has finished.
 */
package com.jalvorio.android.DiagramMaker.dao;

import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * @用途: 处理XMl文件
 */

//解析diagram.xml文件,加载实体列表和线条列表
public class DiagramXmlHandler extends DefaultHandler		//继承DefaultHandler类，对Xml文件进行监听解析
{
	/**
	 * SAX handler that appends parsed entities and lines to the lists given through the two
	 * setters. Both lists must be set before parsing, or the first add throws. currentElement
	 * stays true from a start tag until the end tag, and the text chunks in between are joined.
	 */
	Boolean currentElement = false;
	/**
	 * Entity being built between its start and end tags; cleared at its end tag.
	 */
	Entity currentEntity=null; 
	Relationship currentRelationship=null;
	/**
	 * Reset to an empty string at every start tag, so only text after the most recent start tag
	 * reaches endElement.
	 */
	String currentValue = null;
	private List<Entity> enlist=null;
	private List<Relationship> relist=null;
	/**
	 * Opaque white by default, and again whenever canvascolor is missing or not a decimal int.
	 */
	private int canvasColor=0xFFFFFFFF;	
	private boolean showGrid=false;

	public void setEntityListReference(List<Entity> enlist)
	{
		// The caller's list is stored as given, so parsed entities appear in it directly.
		this.enlist=enlist;
	}
	public void setRelationshipListReference(List<Relationship> relist)
	{
		this.relist=relist;
	}
	
	@Override
	public void startElement(String uri, String localName,				//实现开始解析元素时要执行的操作
			String qName, Attributes attributes) throws SAXException 
	{
		currentElement = true;
		currentValue="";
		if (localName.equals("diagram"))
		{
    		String color;
			try{
				// Colours are stored as signed decimal ints, so opaque white 0xFFFFFFFF appears as
				// "-1". If the attribute is missing, parseInt receives null, throws, and the catch
				// restores white.
				color = attributes.getValue("canvascolor");
				canvasColor=Integer.parseInt(color);
				
				// showgrid is read inside the same try after the colour, so a bad canvascolor
				// skips it and showGrid keeps its current value.
				String show=attributes.getValue("showgrid");
				if(show!=null){
					setShowGrid("true".equalsIgnoreCase(show));
				}
			}catch(Exception e){
				canvasColor=0xFFFFFFFF;
			}
		}  
		else if(localName.equals("entitylist")||localName.equals("relationshiplist"))
		{
			return;
		}
		else if(localName.equals("entity"))
		{
			// Every field goes through parseInt, so a missing or non-numeric attribute throws
			// NumberFormatException out of startElement, uncaught here.
			currentEntity=new Entity(Integer.parseInt(attributes.getValue("type")),
					Integer.parseInt(attributes.getValue("x")),
					Integer.parseInt(attributes.getValue("y")),
					Integer.parseInt(attributes.getValue("id")));
			currentEntity.setText("NA");
			currentEntity.setType(Integer.parseInt(attributes.getValue("type")));
			currentEntity.setBgcolor(Integer.parseInt(attributes.getValue("bgc")));
			currentEntity.setStrokecolor(Integer.parseInt(attributes.getValue("stc")));
			currentEntity.setStrokeSize(Integer.parseInt(attributes.getValue("sts")));
			currentEntity.setTextcolor(Integer.parseInt(attributes.getValue("tc")));
			currentEntity.setWidth(Integer.parseInt(attributes.getValue("w")));
			currentEntity.setHeight(Integer.parseInt(attributes.getValue("h")));
			// The entity is listed at its start tag, before its text arrives, so list order
			// follows document order.
			this.enlist.add(currentEntity);
		}
		else if(localName.equals("line"))
		{
			int sid=Integer.parseInt(attributes.getValue("sid"));
			int tid=Integer.parseInt(attributes.getValue("tid"));
			Relationship re=new Relationship(sid,tid);
			re.setStrokecolor(Integer.parseInt(attributes.getValue("stc")));
			re.setStrokeSize(Integer.parseInt(attributes.getValue("sts")));
			re.setTextcolor(Integer.parseInt(attributes.getValue("tc")));
			//没有show属性时默认显示箭头
			String show=attributes.getValue("show");
			// Any value other than a case-insensitive "false", such as "no" or "", leaves the
			// arrow visible.
			if(show!=null&&show.equalsIgnoreCase("false")){
				re.setShowArrow(false);
			}else{
				re.setShowArrow(true);
			}
			
			//箭头显示方向
			String reverse=attributes.getValue("reverse");
			// Only a case-insensitive "true" reverses the arrow; any other value, or none, keeps
			// the normal direction.
			if(reverse!=null&&reverse.equalsIgnoreCase("true")){
				re.setReverseArrow(true);
			}else{
				re.setReverseArrow(false);
			}
			currentRelationship=re;
			this.relist.add(re);
		}
		
	}
	@Override
	public void endElement(String uri, String localName, String qName)				//执行解析结束要执行的操作
			throws SAXException 
	{
		// Clearing the flag stops whitespace between a closing tag and the next opening tag from
		// being appended.
		currentElement = false;
		if(localName.equals("diagram"))
		{
			return;
		}
		else if(localName.equals("entitylist") || localName.equals("relationshiplist"))
		{
			return;
		}
		else if(localName.equals("entity"))
		{
			if(currentEntity!=null)
			{
				currentEntity.setText(currentValue);			//在startElement()里会把Text属性置为默认的“NA”
				currentEntity=null;
			}
		}
		else if(localName.equals("line"))
		{
			// A line element with no text gets an empty description, since currentValue was reset
			// to "" at its start tag.
			currentRelationship.setDesc(currentValue);
			currentRelationship=null;
		}
	}
	@Override
	public void characters(char[] ch, int start, int length)				//解析这段不属于SAX属性的区间时
			throws SAXException 
	{
		if (currentElement) 
		{
			// The parser may deliver one text in several chunks, e.g. around an entity such as &amp;.
			currentValue += new String(ch, start, length);
		}
	}
	
	public int getCanvasColor()
	{
		// Stays white unless a diagram element supplied a parseable canvascolor.
		return this.canvasColor;
	}
	
	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}
	
	public boolean isShowGrid() {
		return showGrid;
	}
	
}

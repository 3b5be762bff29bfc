/*
 * Holds the diagram being edited as one shared instance: its shapes, its connecting lines, its
 * canvas settings and a short undo history, plus the SQLite table where diagrams are stored.
 * Shapes and lines live in two synchronized lists that every method locks before walking them.
 * getSaveXML turns both lists into one XML string, which is used for undo snapshots, for export
 * and for the D_XML column. updateDiagramWithXML rebuilds the lists from such a string when a
 * diagram is loaded or an undo is applied. resetDiagram must run before undo records are kept,
 * because it is the only place the undo list is created.
 */
package com.jalvorio.android.DiagramMaker.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.jalvorio.android.DiagramMaker.dao.DiagramData;
import com.jalvorio.android.DiagramMaker.dao.DiagramXmlHandler;
import com.jalvorio.android.DiagramMaker.element.Entity;
import com.jalvorio.android.DiagramMaker.element.Relationship;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * 主要内容的单例模式类
 * 
 */
public class DiagramContent {
	
	public static final int RECT = 0, CIRCLE = 1, DIAMOND = 2, TRIANGLE = 3;
	
	/**
	 * The lazily created singleton; getInstance builds it, and destory closes its database and
	 * clears it so that the next getInstance opens a fresh one.
	 */
	private static DiagramContent me = null;
	/**
	 * Order in this list is layer order: the end is the top layer, which is why getEntity(x, y)
	 * keeps the last hit and moveToTopLayer appends.
	 */
	List<Entity> entityList = null;
	List<Relationship> relationshipList = null;;
	
	private final String DEFAULT_NAME = "";
	
	private boolean onTutorial = false;
	
	/**
	 * -1 means the current diagram has no row in the diagram table yet; saveRecord inserts when it
	 * sees -1 and updates that _ID otherwise.
	 */
	private int did = -1;
	private String dname = DEFAULT_NAME;
	/**
	 * canvasColor and showGrid are written as attributes of the root element by getSaveXML and
	 * read back from the parsed XML in updateDiagramWithXML, so undo and reload restore them;
	 * scaleRatio is not part of that XML.
	 */
	private int canvasColor = Color.WHITE;
	private boolean showGrid = false;
	private float scaleRatio = 1.0f;
	
	/**
	 * Snapshots from getSaveXML, oldest first, at most MAX_UNDO long; stays null until
	 * resetDiagram creates it, so before that no undo record is kept and getUndoCount reports 0.
	 */
	List<String> undoList = null;
	private final int MAX_UNDO = 10;
	
	
	SQLiteDatabase db = null;
	
	/**
	 * These defaults start with fixed values and are replaced by the stored preferences each time
	 * resetDiagram runs.
	 */
	public int defaultZoomOn = 0;
	public int defaultTextColor = Color.BLACK;
	public int defaultLineColor = Color.BLACK;
	public int defaultBgColor = Color.WHITE;

	
	public void setDiagramName(String name)
	{
		
		dname = name;
	}
	
	public void setDiagramId(int id)
	{
		did = id;
	}
	
	public String getDiagramName()
	{
		return dname;
	}
	
	public long getDiagramId()
	{
		return did;
	}
	
	/**
	 * 清理对应的驻留的实体有关集合
	 */
	public void destoryInstance(){
		// Each list reference is set to null inside a lock on its old object; methods that check
		// for null then skip their work until updateDiagramWithXML or resetDiagram assigns new
		// lists.
		if( entityList != null ){
			synchronized( entityList ){
				entityList = null;
			}
		}
		
		if( relationshipList != null ){
			synchronized( relationshipList ){
				relationshipList = null;
			}
		}

		// Reaches the database through the static reference rather than this; destory calls this
		// method while me is still set, before clearing it.
		DiagramContent.me.destoryDB();
	}
	

	/**
	 * 释放DiagramContent这个单例
	 */
	static public void destory() {
		if( me != null ){
			me.destoryInstance();
			me = null;
		}
	}
	
	public void hideAni(){
		
	}
	
	public void showAni(){
		
	}

	
	/**
	 * 处理撤销功能
	 */
	public void processUndoRecord(){
		// The current state is captured first, so that if restoring the previous snapshot throws,
		// the diagram can be rebuilt as it was before this call.
		String curXmlRecord = getSaveXML();
		try{    //保存当前示图信息，异常时用于恢复
			if( undoList != null && undoList.size() >0  ){
				synchronized( undoList ){
					// The loop only stops at the last element, the newest snapshot; that one is
					// removed and applied, so repeated calls step back one record at a time. With
					// an empty or null list nothing happens.
					for( Iterator<String> it = undoList.iterator();it.hasNext(); ){
						String xmlRecord = new String( it.next() ); 
						if( !it.hasNext() ){ //取最后一个记录
							
							it.remove();
							
							updateDiagramWithXML( xmlRecord );
							break;
						}
					}
				}
				// Loading XML makes new Relationship objects, so their drawing is recomputed here
				// after the swap.
				redraw();
			}
		}catch( Exception e ){  //如果执行Undo异常时恢复当前的数据
			updateDiagramWithXML( curXmlRecord );
			redraw();
		}
	}
	
	public int getUndoCount(){
		return undoList != null ? undoList.size() : 0;
	}
	
	
	/**
	 * 添加处理撤销功能
	 */
	public void addUndoRecord(){
		
		// The snapshot should be taken before the change it guards, because processUndoRecord
		// restores exactly this string.
		String xmlRecord = getSaveXML();
	
		if( undoList != null ){
			synchronized( undoList ){
				// Keeps at most MAX_UNDO records: with 10 stored, the oldest at index 0 is dropped
				// before the new one is appended, so the count stays at 10.
				if( undoList.size() < MAX_UNDO ){
					undoList.add(xmlRecord);
				}else{
					undoList.remove(0);
					undoList.add(xmlRecord);
				}
			}
		}

	}
	
	/**
	 * 放到顶端
	 */
	public void moveToTopLayer( Entity movedEn ){
		// Matching is by id, not by object identity, so a stale copy of a shape is replaced by
		// movedEn; if no id matches, movedEn is still appended and the list grows by one.
		if( entityList != null ){
			synchronized( entityList ){
				for( Iterator<Entity> it = entityList.iterator();it.hasNext(); ){
					Entity en = it.next();
					if( en.getId() == movedEn.getId() ){
						it.remove();
						break;
					}
				}
				entityList.add(movedEn);
			}
		}
	}
	
	/**
	 * 移到底层
	 */
	public void moveToBottomLayer( Entity movedEn ){
		// Same id match as moveToTopLayer, but the shape is inserted at index 0, the bottom layer,
		// so getEntity(x, y) picks any overlapping shape above it first.
		if( entityList != null ){
			synchronized( entityList ){
				for( Iterator<Entity> it = entityList.iterator();it.hasNext(); ){
					Entity en = it.next();
					if( en.getId() == movedEn.getId() ){
						it.remove();
						break;
					}
				}
				entityList.add(0,movedEn);
			}
		}
	}

	
	/**
	 * 单例子构造函数
	 */
	private DiagramContent() {
		// undoList is left null here; it is created by resetDiagram.
		entityList = Collections.synchronizedList( new ArrayList<Entity>() );
		relationshipList = Collections.synchronizedList( new ArrayList<Relationship>() );
		
		// Uses the application context when DiagramMaker provides one, otherwise DiagramDrawer.me;
		// the table check must follow, because it needs db to be open.
		Context c = DiagramMaker.getContext();
		if( c != null ){
			createDB(c);
		}else{
			createDB(DiagramDrawer.me);
		}
		
		createTablesIfNotExist();
		
	}
	
	/**
	 * 获取DiagramContent实例的唯一方法
	 * 
	 * @return DiagramContent的单例
	 */
	public static DiagramContent getInstance() {
		// Nothing locks this check, so the first call builds the instance, and every later call
		// returns it until destory clears it.
		if (me == null) {
			me = new DiagramContent();
		}
		
		return me;
	}
	
	
	/**
	 * 刷新界面的所有Entity和Relationship
	 */
	public void refresh(){
		
		// Clears the editing state of every shape and line, and recomputes each line's drawing
		// along the way.
		if( entityList != null ){
			synchronized( entityList ){
				for( Iterator<Entity> it = entityList.iterator();it.hasNext(); ){
					Entity en = it.next();
					en.setActiveEditing(false);
				}
			}
		}
		
		if( relationshipList != null ){
			synchronized( relationshipList ){
				for( Iterator<Relationship> it = relationshipList.iterator();it.hasNext(); ){
					Relationship re = it.next();
					re.reDrawAni();
					re.setActiveEditing(false);
				}
			}
		}
	}
	
	
	/**
	 * 重画箭头
	 */
	public void redraw(){
		
		// Only lines are recomputed, since their paths depend on where the shapes they join now
		// sit.
		if( relationshipList != null ){
			synchronized( relationshipList ){
				for( Iterator<Relationship> it = relationshipList.iterator();it.hasNext(); ){
					Relationship re = it.next();
					re.reDrawAni();
				}
			}
		}
	}
	
	
	/**
	 * 创建新的图形
	 * 
	 * @param x X轴坐标
	 * @param y Y轴坐标
	 * @param text 文字
	 * @param id 唯一ＩＤ
	 */
	public void createEntity( int x,int y,String text, int id ){

		// Uses the caller's id, which lines refer to through their source and target ids; nothing
		// here checks that the id is not already taken.
		Entity ent = new Entity(x,y,id);
		ent.setText(text);
		if( entityList != null ){
			synchronized( entityList ){
				entityList.add(ent);
			}
		}
		
	}
	
	
	/**
	 * 创建新的图形
	 * 
	 * @param x X轴坐标
	 * @param y Y轴坐标
	 * @param text 文字
	 */
	public void createEntity( int x,int y,String text){
		// No id is passed, so the Entity constructor decides the id.
		Entity ent = new Entity(x,y);
		ent.setText(text);
		if( entityList != null ){
			synchronized( entityList ){
				entityList.add(ent);
			}
		}
	}
	
	
	/**
	 * 创建新的图形
	 * 
	 * @param type 图形类别
	 * @param x X轴坐标
	 * @param y Y轴坐标
	 * @param text 文字
	 */
	public void createEntity( int type, int x,int y,String text){
		// Same as the two-argument form, but the shape type is set before the text.
		Entity ent = new Entity(x,y);
		ent.setType(type);
		ent.setText(text);
		if( entityList != null ){
			synchronized( entityList ){
				entityList.add(ent);
			}
		}
	}
	
	
	
	/**
	 * 根据对象将相应图形移除
	 * 
	 * @param ent 移除的图形
	 */
	public void removeCurEntity(Entity ent) {
		// Compares by object identity; lines joined to the shape are removed by id first, while
		// the lock on entityList is held, so the line lock is taken inside the shape lock.
		if (entityList != null) {
			synchronized (entityList) {
				for (Iterator<Entity> it = entityList.iterator(); it.hasNext();) {
					Entity en = it.next();
					if (en == ent) {
						removeEntityRelationship(en.getId());
						it.remove();
					}
					
				}
			}
		}
	}
	
	/**
	 * 根据对象将相应用线移除
	 * 
	 * @param ent 移除的线
	 */
	public void removeCurRelationship(Relationship ent) {
		// Removes by object identity, and any shapes the line joined are left untouched.
		if (relationshipList != null) {
			synchronized (relationshipList) {
				for (Iterator<Relationship> it = relationshipList.iterator(); it.hasNext();) {
					Relationship en = it.next();
					if (en == ent) {
						it.remove();
					}
				}
			}
		}
	}	

	/**
	 * 取得全部图形信息
	 * @return 全部图形信息
	 */
	public List<Entity> getEntityList(){
		// Returns the live list, not a copy; after updateDiagramWithXML or resetDiagram swaps in a
		// new list, a reference taken earlier no longer reflects the diagram.
		return entityList;
	}
	
	
	/**
	 * 取得全部连线信息
	 * @return 全部连线信息
	 */
	public List<Relationship> getRelationshipList(){
		return relationshipList;
	}
	
	/**
	 * 移除与相应图形相连的连线
	 * 
	 * @param entityId 图形ID
	 */
	public void removeEntityRelationship(int entityId) {
		// Drops every line for which isConnectedEntity reports the id, so a shape with three lines
		// loses all three.
		if (relationshipList != null) {
			synchronized (relationshipList) {
				for (Iterator<Relationship> it = relationshipList.iterator(); it.hasNext();) {
					if (it.next().isConnectedEntity(entityId)) {
						it.remove();
					}
				}
			}
		}
	}

	
	/**
	 * 创建连线，相同的连线已存在时不再创建
	 * 
	 * @param srcId 开始图形ＩＤ
	 * @param destId 结束图形ID
	 */
	public void createRelationship( int srcId, int destId ){
		if( relationshipList != null){
			synchronized( relationshipList ){
				for( Iterator<Relationship> it = relationshipList.iterator(); it.hasNext(); ){
					Relationship re = it.next();
					if( re.getSrcId() == srcId && re.getTargetId() == destId ){
						return;
					}
				}
				Relationship newRe = new Relationship( srcId,destId );
				// The drawing is computed before the line is added, so it is ready the first time
				// the list is drawn.
				newRe.reDrawAni();
				
				relationshipList.add( newRe );
			}
		}
	}
	
	
	/**
	 * 根据ID取得对应的Entity
	 * @param _id id
	 * @return Entity
	 */
	public Entity getEntity( int _id ){
		// Returns the first shape with that id, or null when none matches or the list is null.
		if( entityList != null ){
			synchronized( entityList ){
				for( Iterator<Entity> it = entityList.iterator();it.hasNext(); ){
					Entity en = it.next();
					if( en.getId() == _id ){
						return en;
					}
				}
			}
			
		}
		return null;
	}
	
	
	/**
	 * 取得相应的图形
	 * 
	 * @param _x X轴坐标
	 * @param _y Y轴坐标
	 * @return 该位置最上层的图形，没有时返回null
	 */
	public Entity getEntity( int _x,int _y ){
		
		// Walks the whole list and keeps the last hit, so among overlapping shapes the one nearest
		// the end, the top layer, wins.
		if( entityList != null ){
			Entity selectedEntity = null;
			synchronized( entityList ){
				for( Iterator<Entity> it = entityList.iterator();it.hasNext(); ){
					Entity en = it.next();
					if( en.isPointInside(_x,_y) ){
						selectedEntity = en;
					}
				}
			}
			return selectedEntity;
		}
		
		return null;
	}
	
	
	/**
	 * 取得相应的连线
	 * 
	 * @param _x X轴坐标
	 * @param _y Y轴坐标
	 * @return 该位置的连线，没有时返回null
	 */
	public Relationship getRelationship( int _x,int _y ){
		// Unlike the shape lookup, returns the first line whose isPointInside accepts the point.
		if( relationshipList != null ){
			synchronized( relationshipList ){
				for( Iterator<Relationship> it = relationshipList.iterator();it.hasNext(); ){
					Relationship en = it.next();
					
					if( en.isPointInside(_x,_y) ){
						return en;
					}
				}
			}
			
		}
		return null;
	}
	
	/**
	 * 创建所需数据库
	 * 
	 * @param c 上下文信息
	 */
	private void createDB( Context c ){
		// Opens the file named by AppConfig.DB_NAME in private mode; the null check keeps a second
		// call from opening another handle.
		if( db == null ){
			db = c.openOrCreateDatabase(AppConfig.DB_NAME, Context.MODE_PRIVATE, null);
		}
	}
	

	/**
	 * 关闭数据库
	 */
	private void destoryDB(){
		// Setting db to null after closing it lets createDB open the database again.
		if( db != null ){
			db.close();
			db = null;
		}
	}
	
	/**
	 * 自动创建表并插入示例图示
	 */
	public void createTablesIfNotExist(){
	    // When the table already exists, CREATE TABLE throws, the catch swallows it, and the
	    // sample insert below is skipped, so the sample row is added only when the table is first
	    // made.
	    try{
			// Column order _ID, D_NAME, D_XML, TIME is relied on by the cursor reads that use
			// indexes 0 to 3 elsewhere in this class.
			String sql = "CREATE TABLE diagram" +
    		" (_ID INTEGER PRIMARY KEY autoincrement,D_NAME TEXT,D_XML TEXT,TIME INTEGER)"+
    		";";
	    	
	    	db.execSQL(sql);
	    	
	        Date now = new Date();  
	        long nowLong = now.getTime();   

	        String xml ="<?xml version=\"1.0\" standalone=\"no\"?>" +
    			"<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">"+
    			"<diagram version=\"1.0\"><entities>"+
    			//Main entity
    			"<entity  id=\"1\"   type=\"0\"   x=\"15\"  y=\"-123\"  w=\"117\"  h=\"53\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[smart diagram ]]></entity>"+
    			//Entity Level 02
    			"<entity  id=\"3\"   type=\"0\"   x=\"-372\"  y=\"-37\"  w=\"98\"  h=\"53\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[home page ]]></entity>"+
    			"<entity  id=\"5\"   type=\"0\"   x=\"-67\"  y=\"52\"  w=\"76\"  h=\"47\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[canvas ]]></entity>"+
    			"<entity  id=\"7\"   type=\"0\"   x=\"164\"  y=\"54\"  w=\"63\"  h=\"47\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[save ]]></entity>"+
    			"<entity  id=\"9\"   type=\"0\"   x=\"392\"  y=\"29\"  w=\"75\"  h=\"52\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[export ]]></entity>"+
    			"<entity  id=\"11\"   type=\"0\"   x=\"611\"  y=\"15\"  w=\"69\"  h=\"50\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[share ]]></entity>"+
    			//Entity Level 03
    			"<entity  id=\"13\"   type=\"1\"   x=\"-493\"  y=\"94\"  w=\"131\"  h=\"53\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[add new diagram ]]></entity>"+
    			"<entity  id=\"15\"   type=\"1\"   x=\"-305\"  y=\"96\"  w=\"113\"  h=\"53\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[open diagram ]]></entity>"+
    			"<entity  id=\"17\"   type=\"1\"   x=\"-227\"  y=\"204\"  w=\"82\"  h=\"50\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[edit line ]]></entity>"+
    			"<entity  id=\"23\"   type=\"1\"   x=\"-112\"  y=\"215\"  w=\"101\"  h=\"53\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[draw shape ]]></entity>"+
    			"<entity  id=\"25\"   type=\"1\"   x=\"160\"  y=\"156\"  w=\"152\"  h=\"53\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[edit and delete shape ]]></entity>"+
    			"<entity  id=\"29\"   type=\"1\"   x=\"53\"  y=\"214\"  w=\"117\"  h=\"53\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[connect shape ]]></entity>"+
    			"<entity  id=\"33\"   type=\"1\"   x=\"-216\"  y=\"334\"  w=\"40\"  h=\"40\"  bgc=\"-1419186\"  stc=\"-3188143\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[]]></entity>"+
    			"<entity  id=\"35\"   type=\"2\"   x=\"-129\"  y=\"343\"  w=\"40\"  h=\"40\"  bgc=\"-8869928\"  stc=\"-10379056\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[]]></entity>"+
    			"<entity  id=\"37\"   type=\"0\"   x=\"-47\"  y=\"340\"  w=\"40\"  h=\"40\"  bgc=\"-8862146\"  stc=\"-11020738\"  sts=\"2\"  tc=\"-16777216\"  ><![CDATA[]]></entity>"+
    			"<entity  id=\"39\"   type=\"2\"   x=\"315\"  y=\"134\"  w=\"79\"  h=\"50\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-15301211\"  ><![CDATA[jpg ]]></entity>"+
    			"<entity  id=\"41\"   type=\"2\"   x=\"501\"  y=\"121\"  w=\"76\"  h=\"50\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-12419968\"  ><![CDATA[png ]]></entity>"+
    			"<entity  id=\"43\"   type=\"2\"   x=\"464\"  y=\"220\"  w=\"74\"  h=\"49\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-11627881\"  ><![CDATA[svg ]]></entity>"+
    			"<entity  id=\"45\"   type=\"2\"   x=\"355\"  y=\"221\"  w=\"77\"  h=\"50\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-12028548\"  ><![CDATA[xml ]]></entity>"+
    			"<entity  id=\"47\"   type=\"0\"   x=\"626\"  y=\"163\"  w=\"69\"  h=\"50\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-13311861\"  ><![CDATA[email ]]></entity>"+
    			"<entity  id=\"49\"   type=\"0\"   x=\"765\"  y=\"163\"  w=\"74\"  h=\"50\"  bgc=\"-1\"  stc=\"-16777216\"  sts=\"2\"  tc=\"-12548797\"  ><![CDATA[others ]]></entity>"+
    			"</entities><relationship>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"1\" tid=\"3\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"3\" tid=\"13\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"3\" tid=\"15\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"1\" tid=\"5\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"5\" tid=\"17\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"5\" tid=\"23\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"5\" tid=\"25\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"5\" tid=\"29\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"23\" tid=\"37\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"23\" tid=\"35\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"23\" tid=\"33\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"1\" tid=\"7\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"1\" tid=\"9\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"1\" tid=\"11\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"9\" tid=\"39\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"9\" tid=\"41\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"9\" tid=\"45\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"9\" tid=\"43\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"11\" tid=\"49\"  ><![CDATA[]]></line>"+
    			"<line  stc=\"-16777216\"  sts=\"2\"  tc=\"-16777216\"    sid=\"11\" tid=\"47\"  ><![CDATA[]]></line>"+
    			"</relationship></diagram>";
	
			// The sample XML holds no single quote, so it can sit inside the quoted SQL literal;
			// null lets SQLite assign the autoincrement _ID.
			sql = "insert into diagram values(null, 'Sample diagram', '"+xml+"',"+nowLong+")"; 
			db.execSQL(sql);
	    }catch( Exception e ){
	    }
	    
	}
	
	/**
	 * With shapes present, returns the middle of the box spanned by their x and y values; with
	 * none, returns the middle of the screen as AppConfig reports it.
	 */
	public Point getDiagramCenter()
	{
		Point pt = new Point();
		int maxX = Integer.MIN_VALUE,minX = Integer.MAX_VALUE,maxY = Integer.MIN_VALUE,minY = Integer.MAX_VALUE;
		if( entityList != null && entityList.size() > 0 )
		{
			synchronized( entityList )
			{
				for( Iterator<Entity> it = entityList.iterator();it.hasNext(); )
				{
					Entity en = it.next();
					int _x = en.getX();
					int _y = en.getY();
					
					if( _x > maxX ) maxX = _x;
					if( _y > maxY ) maxY = _y;
					if( _x < minX ) minX = _x;
					if( _y < minY ) minY = _y;
					
				}
			}
		
			// Halving each bound before adding keeps the sum from overflowing; integer division
			// drops the remainder of each half, so minX 3 and maxX 5 give 1 + 2 = 3 rather than 4,
			// and minX -372 and maxX 765 give -186 + 382 = 196.
			pt.set( minX/2 + maxX/2, minY/2 + maxY/2 );
		}else{
			pt.set( AppConfig.getInstance().getScreenWidth()/2, AppConfig.getInstance().getScreenHeight()/2 );
		}
		
		return pt;
	}
	
	/**
	 * Export XML is the save XML with an XML declaration and a DOCTYPE line put in front.
	 */
	public String getExportXML(){
		String xml ="<?xml version=\"1.0\" standalone=\"no\"?>";
		xml = xml.concat("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
		xml = xml.concat( getSaveXML() );
		
		return xml;
	}
	
	/**
	 * Accepts every string, null included.
	 */
	public boolean isInputAllowed(String inputStr) {
		return true;
	}
	
    /**
     * Returns the index of the first character not found in searchChars, or -1 if every character
     * is in it or the string is empty; for "aab" with {'a'}, index 2 is returned.
     */
    private int indexOfAnyBut(String str, char[] searchChars) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            boolean chFound = false;
            for (int j = 0; j < searchChars.length; j++) {
                if (searchChars[j] == ch) {
                    chFound = true;
                    break;
                }
            }
            if (!chFound) {
                return i;
            }
        }
        return -1;
    }

	
	/**
	 * Builds the full diagram as one string: a root element carrying the canvas color and grid
	 * flag, then one entity element per shape in layer order, then one line element per line.
	 */
	public String getSaveXML(){
		
        int bgColor = getCanvasColor();
        boolean grid = isShowGrid();
        String mygrid = "false";
        if( grid ) mygrid = "true";
        String recordXML = "<diagram version=\"1.0\" canvascolor=\""+bgColor+"\" showgrid=\""+mygrid+"\"><entities>";
        
		if( entityList != null ){
			synchronized( entityList ){
				for( Iterator<Entity> it = entityList.iterator();it.hasNext(); ){
					Entity en = it.next();
					
					long _id = en.getId();
					int bgcolor = en.getBgcolor();
					int strokeColor = en.getStrokecolor();
					int strokeSize = en.getStrokeSize();
					String text = en.getText();
					int textColor = en.getTextcolor();
					int _x = en.getX();
					int _type = en.getType();
					int _y = en.getY();
					int _w = en.getWidth();
					int _h = en.getHeight();
					

					// The text goes into CDATA without escaping; a null text is written as the
					// four letters null, following Java string concatenation.
					String entityXML = "<entity  id=\""+_id+"\"  "+
							" type=\""+_type+"\"  "+
							" x=\""+_x+"\" "+
							" y=\""+_y+"\" "+
							" w=\""+_w+"\" "+
							" h=\""+_h+"\" "+
							" bgc=\""+bgcolor+"\" "+
							" stc=\""+strokeColor+"\" "+
							" sts=\""+strokeSize+"\" "+
							" tc=\""+textColor+"\" "+
							" ><![CDATA["+text+"]]></entity>";
					
					recordXML = recordXML.concat(entityXML);
				}
			}
		}
		
		recordXML = recordXML.concat("</entities><relationship>");
		
		if( relationshipList != null ){
			synchronized( relationshipList ){
				for( Iterator<Relationship> it = relationshipList.iterator();it.hasNext(); ){
					Relationship en = it.next();

					int srcId = en.getSrcId();
					int targetId = en.getTargetId();
					String desc = en.getDesc();
					int strokeColor = en.getStrokecolor();
					boolean showArrow = en.isShowArrow();
					String showArrowStr;
					if( showArrow ){
						showArrowStr = "true";
					}else{
						showArrowStr = "false";						
					}
					
					boolean r = en.isReverseArrow();
					String s = r ? "true" : "false";
					int strokeSize = en.getStrokeSize();
					int textColor = en.getTextcolor();
					
					// show and reverse are written as the words true or false, and sid and tid
					// point to shape ids, so a line can only be rebuilt if shapes with those ids
					// are in the same document.
					String relationshipXML = "<line  show=\""+showArrowStr+"\""+
						" reverse=\""+s+"\""+
						" stc=\""+strokeColor+"\" "+
						" sts=\""+strokeSize+"\" "+
						" tc=\""+textColor+"\" "+
						"   sid=\""+srcId+"\" tid=\""+targetId+"\""+
						"  ><![CDATA["+desc+"]]></line>";
					
					recordXML = recordXML.concat(relationshipXML);
				}
			}
		}
		
		recordXML = recordXML.concat("</relationship></diagram>");
		return recordXML;
	}
	
	/**
	 * 保存当前图示
	 * @return 成功 true 失败 false
	 */
	public boolean saveRecord(){
		// Any exception while saving is caught and reported as false; did only changes on a
		// successful first insert.
		try{
	        Date now = new Date();  
	        long nowLong = now.getTime();   
	        String recordXML = getSaveXML();
	        
	        // A diagram never stored gets a new row; one already stored is updated in place by
	        // _ID, with a fresh TIME.
	        if( did == -1 ){
		        ContentValues cv = new ContentValues();  
		        cv.put("D_NAME", dname );  
		        cv.put("D_XML", recordXML );  
		        cv.put("TIME",nowLong);   
		        db.insert("diagram", null, cv );  
		        // The new row's _ID is taken as the newest row by TIME; if another row has the
		        // same or a later TIME, its _ID would be read instead.
		        Cursor c = db.query("diagram", null, null, null, null, null, "TIME DESC");
		        // 按时间倒序，第一条即刚插入的记录
		        c.moveToFirst();
		        did = c.getInt(0);
		        c.close();
	        }else{
		        ContentValues cv = new ContentValues();  
		        cv.put("D_NAME", dname );  
		        cv.put("D_XML", recordXML );  
		        cv.put("TIME",nowLong);   

		        db.update("diagram", cv, "_ID = ?",new String[]{did+""});
		        
	        }
	        return true;
		}catch( Exception e ){
			return false;
		}
	}
	
	/**
	 * Counts every row in the diagram table; the TIME ordering does not change the count.
	 */
	public int getDiagramCount(){
        Cursor c = db.query("diagram", null, null, null, null, null, "TIME DESC");
        int count = 0;
		if( c != null ){
			count = c.getCount();
			c.close();
		}
		
        return count ;
	}
	
	/**
	 * Lists saved diagrams newest first, reading _ID, D_NAME and TIME by column index, behind a
	 * fixed first entry for the tutorial.
	 */
	public DiagramData[] loadSimpleSavedRecords(){
        Cursor c = db.query("diagram", null, null, null, null, null, "TIME DESC");
        c.moveToFirst();
        
        int num = c.getCount();
        
        // One extra slot for the tutorial entry at index 0 with id -1: three stored rows give an
        // array of four, with the rows at 1 to 3.
        DiagramData[] diagramAry = new DiagramData[num+1];
        diagramAry[0] = new DiagramData();
        diagramAry[0].setId(-1);
        diagramAry[0].setName("<< Quick Tutorial >>");
        
        for( int i =1;i<=num;i++){
        	diagramAry[i] = new DiagramData();
        	diagramAry[i].setId( c.getInt(0) );
        	diagramAry[i].setName( c.getString(1)  );
        	diagramAry[i].setUpdateTime(c.getLong(3));
        	
            c.moveToNext();
        }
        
        c.close();
        
        return diagramAry;
	}
	
	public void setTutorialOn( boolean b ){
		onTutorial = b;
	}
	
	public boolean getTutorialOn(){
		return onTutorial;
	}
	
	/**
	 * 重设此图示
	 */
	public void resetDiagram( Context context ){
		// Returns to an empty, unsaved diagram with fresh lists; scaleRatio is not reset here.
		did = -1;
		canvasColor = Color.WHITE;
		showGrid = false;

		onTutorial = false;
		dname = DEFAULT_NAME;
		entityList = Collections.synchronizedList( new ArrayList<Entity>() );
		relationshipList = Collections.synchronizedList( new ArrayList<Relationship>() );
		// The only place the undo list is created, so undo recording starts only after the first
		// reset.
		undoList = Collections.synchronizedList( new ArrayList<String>() );

		// Replaces the default zoom and colors with the user's stored preferences, falling back to
		// the same values the fields start with.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.defaultZoomOn = prefs.getInt(DiagramSetting.PREF_DISPLAY_ZOOM, 0);
		this.defaultTextColor = prefs.getInt(DiagramSetting.PREF_TEXT_COLOR, Color.BLACK);
		this.defaultBgColor = prefs.getInt(DiagramSetting.PREF_BG_COLOR, Color.WHITE);
		this.defaultLineColor = prefs.getInt(DiagramSetting.PREF_STROKE_COLOR, Color.BLACK);
	}
	
	/**
	 * Rename Diagram
	 * @param _id ID of diagram
	 * @param newName new Name of diagram
	 * @return true if success, else return false;
	 */
	public boolean rename( int _id, String newName ){
		// Returns true whenever the update does not throw, also when no row has that _ID.
		try{
	        ContentValues cv = new ContentValues();  
	        cv.put("D_NAME", newName );  
	        db.update("diagram", cv, "_ID = ?",new String[]{_id+""});
	        return true; 
		}catch( Exception e ){
			return false;
		}
	}
	
	/**
	 * Removes the row with that _ID; the diagram in memory and did are left as they are.
	 */
	public void deleteDiagram( int _id ){
		db.execSQL("delete from diagram where _ID = "+_id);
	}
	
	/**
	 * Clone and Save diagram with new name
	 * @param _id id of Diagram you want clone and save
	 * @return true if success,else return false;
	 */
	public boolean cloneAndSaveAsNew( int _id ){
		// Copies name and XML into a new row only when exactly one row matches; with no match
		// nothing is inserted, yet true is still returned.
		try{
	        Cursor c = db.query("diagram", null, "_ID = "+_id, null, null, null, null );
	        c.moveToFirst();
	        
	        int num = c.getCount();
	        if(num==1)
	        {
	        	// Column 1 is D_NAME and column 2 is D_XML; the copy gets its name with Copy in
	        	// front, and the current time, so it sorts first in the list.
	        	String diagramName = "Copy "+c.getString(1);
	        	String diagramXml = c.getString(2);
                Date now = new Date();  
		        ContentValues cv = new ContentValues();  
		        cv.put("D_NAME", diagramName );  
		        cv.put("D_XML", diagramXml );  
		        cv.put("TIME",now.getTime());   
		        db.insert("diagram", null, cv );
	        }
	        c.close();
	        return true;
		}catch( Exception e ){
			return false;
		}
	}
	
	/**
	 * Stores the given XML as a new row without parsing it and without changing the diagram in
	 * memory or did.
	 */
	public boolean saveImported( String diagramName, String diagramXml ){
		try{
            Date now = new Date();  
	        ContentValues cv = new ContentValues();  
	        cv.put("D_NAME", diagramName );  
	        cv.put("D_XML", diagramXml );  
	        cv.put("TIME",now.getTime());   
	        db.insert("diagram", null, cv );
	        return true;
		}catch( Exception e ){
			return false;
		}
		
	}
	
	/**
	 * New lists are assigned before parsing, and the handler fills them directly, so a parse
	 * failure leaves empty or partly filled lists while the grid flag and canvas color keep their
	 * old values.
	 */
	public void updateDiagramWithXML( String xml ){
		entityList = Collections.synchronizedList( new ArrayList<Entity>() );
		relationshipList = Collections.synchronizedList( new ArrayList<Relationship>() );
		

		DiagramXmlHandler dxh = new DiagramXmlHandler();
		dxh.setEntityListReference(entityList);
		dxh.setRelationshipListReference(relationshipList);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// DiagramXmlHandler matches on localName, which only a namespace-aware parser fills in.
		spf.setNamespaceAware(true);
		// 禁止解析外部实体
		try {
			 // If the parser does not support a feature, setFeature throws, the failure is
			 // ignored, and parsing goes on with the parser's default. The DTD named by the
			 // DOCTYPE is not loaded either.
			 spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 // All three setFeature calls share one try, so if an earlier one throws, the later
			 // ones are not attempted.
			 spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch( Exception e ){
		}
		try {
			 SAXParser sp = spf.newSAXParser();
			 InputSource ins = new InputSource();
			 ins.setCharacterStream(new StringReader(xml));
			
			 // Grid and canvas color are copied from the handler only after a successful parse,
			 // since the handler reads them from the root element.
			 sp.parse(ins,dxh);
			 setShowGrid( dxh.isShowGrid() );
			 this.canvasColor = dxh.getCanvasColor();
		}catch( Exception e ){
			 e.printStackTrace();
		}
	}
	
	/**
	 * did and dname change only when exactly one row has that _ID; otherwise the diagram in memory
	 * is left untouched.
	 */
	public void loadExistingDiagramById( int _id ){
	        Cursor c = db.query("diagram", null, "_ID = "+_id, null, null, null, null );
	        c.moveToFirst();
	        
	        int num = c.getCount();
	        // The undo list is kept as it is, so snapshots from the previous diagram can still be
	        // applied after loading.
	        if(num==1)
	        {
	        	did = c.getInt(0);
	        	dname = c.getString(1);
	        	String xml = c.getString(2);
	        	updateDiagramWithXML( xml );
	        }
	        
	        c.close();
	}

	public void setCanvasColor( int canvasColor ){
		this.canvasColor = canvasColor;
	}

	public int getCanvasColor() {
		return canvasColor;
	}
	
	public void setShowGrid( boolean showGrid ){
		this.showGrid = showGrid;
	}
	
	public boolean isShowGrid(){
		return showGrid;
	}
	/**
	 * 设置画布缩放比例
	 * @param scaleRatio 缩放比例
	 */
	public void setScaleRatio( float scaleRatio ){
		// Stored only in memory; getSaveXML does not write it, so saving or undo does not change
		// it.
		this.scaleRatio = scaleRatio;
	}
	
	public float getScaleRatio(){
		return scaleRatio;
	}

}

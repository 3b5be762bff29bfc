/*
 * Decodes a fixed set of drawable resources once and hands them out by integer key. The first
 * getInstance call builds the single instance with the Context it is given, decoding every bitmap
 * into a map. Later calls return that same instance and ignore their Context argument.
 * getPreloadedBitmap then only looks ids up in that map.
 */
package com.jalvorio.android.DiagramMaker.resource;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.jalvorio.android.DiagramMaker.core.R;

import java.util.HashMap;

public class ResourceMgr {
	/**
	 * Map keys for the preloaded bitmaps, 0 to 6; each is paired with its drawable in the
	 * constructor, e.g. BITMAP_RUBBISH_BIN gets the ic_menu_delete drawable.
	 */
	public static final int BITMAP_MENU_ICON = 0;
	public static final int BITMAP_RUBBISH_BIN = 1;
	public static final int BITMAP_MENU_ZOOM_IN = 2;
	public static final int BITMAP_MENU_ZOOM_OUT = 3;
	public static final int BITMAP_HEADER_BG = 4;
	public static final int BITMAP_GLOW_BG = 5;
	public static final int BITMAP_MENU_ADD = 6;
	private HashMap<Integer, BitmapDrawable> bitmapMap = null;
	/**
	 * The lazily created shared instance; once set it is returned for the life of the process.
	 */
	private static ResourceMgr me = null;
	
	//Private constructor
	private ResourceMgr(Context context)
	{	
		// All decoding happens here, up front, so later lookups never touch the Resources again.
		bitmapMap = new HashMap<Integer, BitmapDrawable>();
		
		//Create bitmap
		final BitmapDrawable ic_menu_more = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_more));
		final BitmapDrawable ic_menu_zoom_in = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_in));
		final BitmapDrawable ic_menu_zoom_out = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_out));
		final BitmapDrawable ic_menu_delete = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_delete));
		final BitmapDrawable header_bg = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_header_bar_bg));
		final BitmapDrawable glow_bg = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.glow_bg));
		final BitmapDrawable ic_menu_add = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_add));
		bitmapMap.put(BITMAP_MENU_ICON, ic_menu_more);
		bitmapMap.put(BITMAP_MENU_ZOOM_IN, ic_menu_zoom_in);
		bitmapMap.put(BITMAP_MENU_ZOOM_OUT, ic_menu_zoom_out);
		bitmapMap.put(BITMAP_RUBBISH_BIN, ic_menu_delete);
		bitmapMap.put(BITMAP_HEADER_BG, header_bg);
		bitmapMap.put(BITMAP_GLOW_BG, glow_bg);
		bitmapMap.put(BITMAP_MENU_ADD, ic_menu_add);
	}
	
	public static ResourceMgr getInstance(Context context)
	{
		if(me == null)
		{
			// Only the Context of this first call is used to decode the bitmaps.
			me = new ResourceMgr(context);
		}
		
		return me;
	}
	
	public BitmapDrawable getPreloadedBitmap(Integer id)
	{
		// Any id outside the seven stored keys yields null, so callers must handle a missing
		// bitmap.
		if(bitmapMap.containsKey(id))
			return bitmapMap.get(id);
		else
			return null;
	}
}

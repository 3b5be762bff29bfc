/*
 * A static counter hands out increasing entity ids, and addId moves it past ids already used.
 */
package com.jalvorio.android.DiagramMaker.element;

public class EntityIdRegister {
	static int curId = 0;
	public static void reset(){
		curId = 0;
	}
	public static int nextId(){
		curId++;
		return curId;
	}
	public static void addId(int id){
		if(id>=curId){
			curId = id+1;
		}
	}
}

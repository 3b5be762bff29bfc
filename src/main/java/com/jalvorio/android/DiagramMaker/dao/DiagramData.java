/*
 * A plain holder for one list row. Its id is what the launcher passes back to DiagramContent to
 * open, rename, copy or delete that diagram.
 */
package com.jalvorio.android.DiagramMaker.dao;

/**
 * One row of the diagram list: the stored id, name and last update time in milliseconds.
 */
public class DiagramData {
	private int id;
	private String name;
	private long updateTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}

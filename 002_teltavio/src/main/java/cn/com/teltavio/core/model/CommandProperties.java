/*
 * Per-node scheduling state for a command: its cycle period, the absolute time it is next due,
 * read and export flags, and a link to its DataNode. The DataNode constructor points that link at
 * itself. Because the link runs both ways, serializing either object also writes out the other.
 */
package cn.com.teltavio.core.model;

import java.io.Serializable;

public class CommandProperties implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * 命令周期时间
	 */
	private int cycleTime;
	
	/**
	 * 下一命令周期时间点
	 */
	private long nextCycleTime;
	
	private boolean isRead;
	
	private boolean isExport;
	
	private DataNode node;

	public int getCycleTime() {
		return cycleTime;
	}

	public void setCycleTime(int cycleTime) {
		this.cycleTime = cycleTime;
	}

	public long getNextCycleTime() {
		return nextCycleTime;
	}

	public void setNextCycleTime(long nextCycleTime) {
		this.nextCycleTime = nextCycleTime;
	}

	public DataNode getNode() {
		return node;
	}

	public void setNode(DataNode node) {
		this.node = node;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isExport() {
		return isExport;
	}

	public void setExport(boolean isExport) {
		this.isExport = isExport;
	}

	
}

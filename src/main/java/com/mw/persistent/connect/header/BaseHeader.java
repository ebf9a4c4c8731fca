/*
 * Holds the size, command and version fields shared by its subclasses; version starts at 1, while
 * size and command start at 0.
 */
package com.mw.persistent.connect.header;

public class BaseHeader {
	private int mSize;
	private int mCmd;
	private int mVersion = 1;
	
	public int getSize() {
		return mSize;
	}
	
	public void setSize(final int size) {
		mSize = size;
	}
	
	public int getCmd() {
		return mCmd;
	}
	
	public void setCmd(final int cmd) {
		mCmd = cmd;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(final int ver) {
		this.mVersion = ver;
	}
}

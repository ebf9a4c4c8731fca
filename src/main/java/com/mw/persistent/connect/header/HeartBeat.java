/*
 * Adds two unchecked int fields, mBuffSize and mBuffData, to the base header's size, command and
 * version.
 */
package com.mw.persistent.connect.header;

public class HeartBeat extends BaseHeader {
	private int mBuffSize;
	private int mBuffData;

	public int getBuffSize() {
		return mBuffSize;
	}

	public void setBuffSize(final int nBuffSize) {
		this.mBuffSize = nBuffSize;
	}

	public int getBuffData() {
		return mBuffData;
	}

	public void setBuffData(final int nBuffData) {
		this.mBuffData = nBuffData;
	}
}

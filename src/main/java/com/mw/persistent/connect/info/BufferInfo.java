/*
 * Groups two ByteBuffers (mReadBuff, mOverBuff) with success and completion flags, a message and a
 * command number, as plain fields with no logic. Both flags start false, the message empty and the
 * command 0, and both buffers are null until set. The setters store the reference they are given.
 */
package com.mw.persistent.connect.info;

import java.nio.ByteBuffer;

public class BufferInfo {
	private ByteBuffer mReadBuff ;
	private ByteBuffer mOverBuff ;
	private boolean isSuccess = false ;
	private boolean isComplete = false ;
	private String mMsg = "" ;
	private int mCmd = 0 ;
	
	public ByteBuffer getReadBuff() {
		return mReadBuff;
	}
	public void setReadBuff(final ByteBuffer readBuff) {
		this.mReadBuff = readBuff;
	}
	public ByteBuffer getOverBuff() {
		return mOverBuff;
	}
	public void setOverBuff(final ByteBuffer overBuff) {
		this.mOverBuff = overBuff;
	}
	public boolean isSuccess() {
		return isSuccess;
	}
	public void setSuccess(final boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public boolean isComplete() {
		return isComplete;
	}
	public void setComplete(final boolean isComplete) {
		this.isComplete = isComplete;
	}
	public String getMsg() {
		return mMsg;
	}
	public void setMsg(final String msg) {
		this.mMsg = msg;
	}
	public int getCmd() {
		return mCmd;
	}
	public void setCmd(final int cmd) {
		this.mCmd = cmd;
	}

}

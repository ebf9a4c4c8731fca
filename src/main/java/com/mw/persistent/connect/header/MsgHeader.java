/*
 * Extends the base header with per-message fields: a long timestamp, task status, result code, a
 * short compress value, a pre-compress size, a reserve parameter and a message string. All are
 * plain get/set pairs with no checks. The numeric fields start at 0 and the message starts as
 * null.
 */
package com.mw.persistent.connect.header;

public class MsgHeader extends BaseHeader {
	private long mTimeStamp;
	private int mTaskSatus = 0;
	private int mResultCode = 0;
	private short mCompress = 0;
	private int mPreCompressSize = 0;
	private int mReserveParam = 0;
	private String mMsg; 
	
	public long getTimeStamp() {
		return mTimeStamp;
	}

	public void setTimeStamp(long nTimeStamp) {
		this.mTimeStamp = nTimeStamp;
	}

	public int getTaskSatus() {
		return mTaskSatus;
	}

	public void setTaskSatus(int nTaskSatus) {
		this.mTaskSatus = nTaskSatus;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public void setResultCode(int nResultCode) {
		this.mResultCode = nResultCode;
	}

	public short getCompress() {
		return mCompress;
	}

	public void setCompress(short nCompress) {
		this.mCompress = nCompress;
	}

	public int getPreCompressSize() {
		return mPreCompressSize;
	}

	public void setPreCompressSize(int nPreCompressSize) {
		this.mPreCompressSize = nPreCompressSize;
	}

	public int getReserveParam() {
		return mReserveParam;
	}

	public void setReserveParam(int nReserveParam) {
		this.mReserveParam = nReserveParam;
	}
	
	public String getMsg() {
		return mMsg;
	}

	public void setMsg(String nMsg) {
		this.mMsg = nMsg;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MsgHeader [");
		builder.append("mCmd=").append(getCmd()).append(", ");
		builder.append("mVersion=").append(getVersion()).append(", ");
		builder.append("mTimeStamp=").append(mTimeStamp).append(", ");
		builder.append("mTaskSatus=").append(mTaskSatus).append(", ");
		builder.append("mResultCode=").append(mResultCode).append(", ");
		builder.append("mCompress=").append(mCompress).append(", ");
		builder.append("mPreCompressSize=").append(mPreCompressSize).append(", ");
		builder.append("mReserveParam=").append(mReserveParam).append(", ");
		builder.append("mMsg=").append(mMsg).append("]");
		return builder.toString();
	}
}

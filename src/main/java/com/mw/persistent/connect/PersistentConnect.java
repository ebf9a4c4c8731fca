package com.mw.persistent.connect;

import com.mw.persistent.connect.header.MsgHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The app's side of the connection: TCPClient hands each packet it reads to dispatchMsg, which the
 * app implements. The rest works on TCPClient.getInstance().
 */
public abstract class PersistentConnect {

	/** Offset of the message length in a packet; the message follows it. */
	static final int MSG_LEN_OFFSET = 54;

	private boolean mCanReconnect = true;

	/**
	 * Receives each packet that the server sends: its cmd and its message.
	 */
	public abstract void dispatchMsg(int cmd, String msg);

	/**
	 * Encodes the header as a little-endian packet and sends it.
	 * @return whether it was sent
	 */
	public boolean send(MsgHeader header) {
		byte[] msg = header.getMsg() == null ? new byte[0] : header.getMsg().getBytes(StandardCharsets.UTF_8);
		header.setSize(MSG_LEN_OFFSET + 4 + msg.length);
		ByteBuffer buffer = ByteBuffer.allocate(header.getSize()).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(header.getSize())
				.putInt(header.getCmd())
				.putInt(header.getVersion())
				.putLong(header.getTimeStamp())
				.putInt(header.getTaskSatus())
				.putInt(header.getResultCode())
				.putShort(header.getCompress())
				.putInt(header.getPreCompressSize())
				.putInt(header.getReserveParam());
		buffer.position(MSG_LEN_OFFSET);
		buffer.putInt(msg.length).put(msg);
		buffer.flip();
		return TCPClient.getInstance().send(buffer);
	}

	/**
	 * Reconnects, unless setCanReconnect(false) said no.
	 */
	public void reConnect() {
		if (mCanReconnect) {
			TCPClient.getInstance().reConnect();
		}
	}

	public void setCanReconnect(boolean canReconnect) {
		mCanReconnect = canReconnect;
	}

	/**
	 * Whether the connection is up.
	 */
	public boolean isAvailable() {
		return TCPClient.getInstance().isConnected();
	}

	public void close() {
		TCPClient.getInstance().close();
	}
}

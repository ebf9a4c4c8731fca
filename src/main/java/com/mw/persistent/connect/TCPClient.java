/*
 * Keeps one non-blocking TCP connection to a server, writes raw bytes to it, and reads
 * length-prefixed little-endian frames back, handing each command and message to a
 * PersistentConnect. connect stores the address and submits a ConnectRunnable to a single-thread
 * executor; that task opens the channel, registers it with a new Selector, sets isInit and starts
 * a thread that runs receive. receive collects bytes in a growable buffer and calls parse
 * repeatedly to split out complete frames, and parse may send a receipt frame back itself.
 * Failures close the channel and selector and hand recovery to PersistentConnect.reConnect, while
 * canReconnect and future keep at most one connection attempt running.
 */
package com.mw.persistent.connect;

import android.text.TextUtils;

import com.mw.persistent.connect.header.MsgHeader;
import com.mw.persistent.connect.info.BufferInfo;
import com.mw.persistent.connect.listener.IConnectCallback;
import com.mw.persistent.connect.utils.MLog;
import com.mw.persistent.connect.utils.executor.BaseExecutorService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket---将通信进行封装
 */
public class TCPClient {

	static {
		// Set in the static initializer so the IPv4 preference is already in place when this class
		// opens its first socket.
		System.setProperty("java.net.preferIPv4Stack", "true"); //为系统属性java.net.preferIPv4Stack设置一个值
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	private static final String TAG = "TCPClient";

    /**
     * True only after a connection succeeded and the channel was registered for reading; send,
     * isConnected and the receive loop all check it, and close clears it.
     */
    private boolean isInit = false;
	private static TCPClient mClient;
	private PersistentConnect mPersistentConnect;
    //socket
    private SocketChannel mChannel;
    private Selector mSelector;
    //线程
    Future<?> future = null;
 
    private IConnectCallback mConnectCallback;
    private String mRemoteIp;
    private int mPort;
    public static final int TIME_OUT = 10 * 1000;
    public static final int READ_BUFF_SIZE = 1024;
    
   
	/**
	 * Lazy singleton; synchronized so two threads calling it at once still get the same instance.
	 */
	public synchronized static TCPClient getInstance(){
         if(mClient == null) {
        	 mClient = new TCPClient();
         }
		 return mClient;
	}
	
	private TCPClient() {}
	
	/**
	 * 开始连接
	 * @param remoteIp
	 * @param port
	 * @param persistentConnect
	 */
	public void connect(final String remoteIp,final int port,PersistentConnect persistentConnect) {
		this.mRemoteIp = remoteIp;
        this.mPort = port;
		this.mPersistentConnect = persistentConnect;
		// Connection runs asynchronously, so this returns before the socket is open.
		connect();
	}
	
	/***
	 * 从新开始连接
	 * @param remoteIp
	 * @param port
	 */
	public void connect(String remoteIp,int port) {
		// Reuses the PersistentConnect given in an earlier call; if there was none, it stays null
		// and later dispatch and recovery calls on it fail.
		this.connect(remoteIp, port, mPersistentConnect);
	}
    
    private synchronized void connect() {
        MLog.w(TAG, "####connect starting ....");
        // A finished or cancelled task no longer blocks a new attempt, so it is dropped here.
        if (future != null && (future.isDone() || future.isCancelled())) {  
            future = null;  
        }  
        //防止多次连接服务器
        if (future == null) {  
            MLog.w(TAG, "####Server starting ....");  
            // While a connect task is still pending or running, further calls do nothing, which
            // keeps a single connection attempt in flight.
            future = BaseExecutorService.getSingleThreadExecutor().submit(new ConnectRunnable());  
        } 
    }

    public void setConnectCallback(IConnectCallback mConnectCallback) {
        this.mConnectCallback = mConnectCallback;
    }
    
/***********************发送接口*********************************************/

    public boolean sendMsg(final  String msg){
    	boolean send = false;
    	try {
    		send =  sendMsg(msg.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return send;
    }
    
    /**
     * 发送消息
     * @param bt
     * @return
     */
    public boolean sendMsg(final byte[] bt){
    	return send(ByteBuffer.wrap(bt));
    }
	
    public boolean send(ByteBuffer byteBuffer){
    	try {
    		// Returns false instead of throwing when called before a connection exists or after
    		// close.
    		if(!isInit || mChannel == null || byteBuffer == null){
    			return false;
    		}
  	
    		// The channel is non-blocking, so one write may send only part of the buffer; looping
    		// until nothing remains sends the whole message.
    		while (byteBuffer.hasRemaining()) {
    			mChannel.write(byteBuffer);
    		}
    		
			return true;
		
		} catch (SocketException e) {
			MLog.w(TAG,"send msg fail,try to close TCPClient");
			/*abandon msg,and try to connect again*/
			this.close();
			mPersistentConnect.reConnect();
			e.printStackTrace();
			return false;
			
		}catch (IOException e) {
			e.printStackTrace();
			return false;
			
		}
    }
		
/**************************************************************************/	
	
	/**
	 * 是否已经连接上
	 * @return
	 */
	public boolean isConnected(){
		
		if(!isInit) return false;
		
		return mChannel.isConnected();
	}
    
    /**
     * 关闭链接，释放资源
     */
    public void close() {
    	// Cleared before the channel and selector close so the receive loop ends instead of
    	// waiting to reconnect.
    	isInit = false;
    	
        try {
        	if(mChannel != null)
        		mChannel.close();
        	if(mSelector != null)
        		mSelector.close();
        	//状态回调
        	if(mConnectCallback != null){
        		 mConnectCallback.onConnect(false);
        	}
            
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }
    
    /**
     * Guards reConnect against repeated calls; it is set back to true only when ConnectRunnable
     * either succeeds or handles a refused connection.
     */
    private boolean canReconnect = true;

    /**
     * 连接断开，重新连接
     */
    public void reConnect() {
        if (!canReconnect) {
            return;
        }
        // Cleared before closing and connecting, so a second failure report during the same
        // attempt returns early.
        canReconnect = false;
        MLog.w(TAG, "####Server is disconnected, reconnect now ........");
        
        //关闭资源
        this.close();
        //重新连接
        connect();
    }

    
    /**
     * 是否能发送带外数据
     * @return
     */
    public boolean canConnectServer() {
        
    	if(!isConnected()) return false;
    	
        try {
            // Sends one urgent byte as a liveness probe; any exception means the peer is treated
            // as unreachable.
            mChannel.socket().sendUrgentData(0xFF);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 准备读
     * @return
     */
    private synchronized boolean prepareRead(){
    	try {
    		 // Each connection gets its own selector, because close shuts the previous one.
    		 mSelector = Selector.open();
    		 if(mSelector != null){
    			 // register requires a non-blocking channel, which is why ConnectRunnable switches
    			 // blocking off before calling this; any failure makes this return false and
    			 // isInit stays false.
    			 mChannel.register(mSelector, SelectionKey.OP_READ);
    			 return true;
    		 }
 
		} catch (Exception e) {
		   e.printStackTrace();
		}
    	return false;
    }
    
    public void receive(){	

    	if(mSelector == null) {
			return;
		}

		boolean isCanRead = true;
		// Accumulates bytes across reads until a whole frame is present; it lives for the whole
		// loop so a frame split over several reads is reassembled.
		ByteBuffer totalBuffer = ByteBuffer.allocate(10240);

    	// Runs until close clears isInit; while the channel is disconnected it polls once a second
    	// instead of selecting.
    	while(isInit){
    		
    		if(!this.isConnected()){
    			isCanRead = false;
    		}
    		
    		if(!isCanRead){
    			//未连接时等待
    			try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
    			continue;
    		}

			try {
				// select blocks until data arrives; closing the selector from another thread makes
				// it throw ClosedSelectorException, which ends this pass quietly.
				while(mSelector.isOpen() && mSelector.select() > 0){
			        Set<SelectionKey> selectedKeys = mSelector.selectedKeys();
			        for(SelectionKey sk : selectedKeys){
						if(sk.isReadable()){
	 						SocketChannel sc = (SocketChannel) sk.channel();
							ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFF_SIZE);

							int readLen;
							while((readLen = sc.read(readBuffer)) > 0){

								readBuffer.flip();
								// Doubling is always enough: a read chunk is at most 1024 bytes
								// and the buffer holds at least 10240, so after doubling free
								// space is at least the old capacity.
								if(totalBuffer.remaining() < readBuffer.remaining()){
									//数据包大于缓冲区，扩大缓冲区
									ByteBuffer larger = ByteBuffer.allocate(totalBuffer.capacity() * 2);
									totalBuffer.flip();
									totalBuffer = larger.put(totalBuffer);
								}
								totalBuffer.put(readBuffer);
								BufferInfo bufferInfo = this.parse(totalBuffer);
								// One read can hold several frames, so parsing repeats until the
								// buffer no longer holds a complete one.
								while(bufferInfo.isComplete()){
									//dispatch result
									if(bufferInfo.isSuccess() &&  mPersistentConnect != null){
										mPersistentConnect.dispatchMsg(bufferInfo.getCmd(), bufferInfo.getMsg());
									}

									if(bufferInfo.getOverBuff() == null){
										totalBuffer.clear();
									}else {
										//目前为一个数据包粘包2个数据
										totalBuffer.clear();
										// The leftover buffer was filled by put, so flip makes its
										// bytes readable before they are copied to the front of
										// the cleared totalBuffer.
										bufferInfo.getOverBuff().flip();
										totalBuffer.put(bufferInfo.getOverBuff());
									}
									bufferInfo = this.parse(totalBuffer);
								}

							}
							// A read of -1 means the server closed its end; the thrown
							// SocketException is an IOException and lands in the reconnect branch
							// below.
							if(readLen < 0){
								//服务端关闭了连接
								throw new SocketException("end of stream");
							}
							sk.interestOps(SelectionKey.OP_READ);
					 }
			         selectedKeys.remove(sk);
			       }
		     }//end while

		    totalBuffer.clear();
		    
		} catch (CancelledKeyException ce){
			MLog.w(TAG, "CancelledKeyException, cancel it.");
		} catch (ClosedSelectorException se){
			MLog.w(TAG, "ClosedSelectorException, ignore it when listen socket.");
		} catch (ClosedChannelException ce){
			MLog.w(TAG, "ClosedChannelException, ignore it when closed.");
		} catch (IOException e) {
			// Any other IO failure, including end of stream, asks the PersistentConnect to
			// reconnect.
			MLog.w(TAG, "IOException do reconnect.");
			mPersistentConnect.reConnect();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

		
   }
   
    private class ConnectRunnable implements Runnable {
        private ConnectRunnable() {
        }

        public void run() {
            try {
            	
            	MLog.d(TAG,"mRemoteIp : "+mRemoteIp+" mPort : "+mPort);
				// Blocks this executor thread until the TCP connection is made or refused.
				mChannel = SocketChannel.open(new InetSocketAddress(mRemoteIp, mPort));
                //init socket
				if (mChannel != null) {
					mChannel.socket().setTcpNoDelay(false);	
					mChannel.socket().setKeepAlive(true);
					mChannel.socket().setSoTimeout(TIME_OUT);
					// Must come before prepareRead, since only non-blocking channels can register
					// with a selector.
					mChannel.configureBlocking(false);

					isInit = prepareRead();
					// Cleared so a later connect call can submit a new task.
					future = null;
					//start read thread
					new Thread(new ReceiveRunnable()).start();

					canReconnect = true;
					//set persistent
					mPersistentConnect.setCanReconnect(true);
					//notify connect status
					if (mConnectCallback != null){
						mConnectCallback.onConnect(true);
					}
				}

				
			} catch (ConnectException ce) {		
				MLog.e(TAG,"Error happened when establishing connection, try again 5s later");
				try {
					// Waits a minute after a refused connection, then reopens the reconnect guards
					// on both objects and asks the PersistentConnect to retry.
					Thread.sleep(60 * 1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}

				canReconnect = true;
				future = null;
				//set persistent
				mPersistentConnect.setCanReconnect(true);
				mPersistentConnect.reConnect();
				
			} catch (SocketException se) {	
				se.printStackTrace();
			} catch (SocketTimeoutException te) {
				te.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			} catch (AssertionError ae) {
				ae.printStackTrace();
			}
        }
    }

    private class ReceiveRunnable implements Runnable {
        private ReceiveRunnable() {
        }

        public void run() {
            receive();
        }
    }
	
    /**
     * Frame layout, all little-endian: int at 0 is the total frame size, int at 4 the command, int
     * at PersistentConnect.MSG_LEN_OFFSET the body length, and the UTF-8 body follows four bytes
     * later. The buffer must be in write mode, because position is taken as the number of bytes
     * held. Complete means one frame was taken out; Success means it may be dispatched.
     */
    private BufferInfo parse(ByteBuffer read){
    	final BufferInfo bufferInfo = new BufferInfo();
    	read.order(ByteOrder.LITTLE_ENDIAN);//按小端序读取
    	int readSize = read.position();
    	int dataSize = read.getInt(0);
    	
        if(dataSize <= 0){
			MLog.w(TAG,"dataSize : "+dataSize+"  data read exception, abandon this msg.");
			read.clear();
			bufferInfo.setComplete(false);
            bufferInfo.setSuccess(false);

			return bufferInfo;
        }
		    	
    	// Fewer bytes than the declared size: nothing is consumed and receive waits for more data.
    	if(readSize < dataSize || readSize == 0){
    		//"not enough data to parse"
    		bufferInfo.setOverBuff(read);
			bufferInfo.setComplete(false);
            bufferInfo.setSuccess(true);
    	}else {	
    		//"data is enough to parse"
    		int cmd = read.getInt(4);
    		bufferInfo.setCmd(cmd);
    		switch(cmd){
    			// This command carries no body, so no message is set; the frame is still marked
    			// complete.
    			case 268435489:
    			
    				break;
    			case 268435969:
    			case 268435971:
    			case 268435973:
    			case 268435985:
   						int msgLen = read.getInt(PersistentConnect.MSG_LEN_OFFSET);
   						
   						MLog.d(TAG,"readSize : "+readSize+" dataSize : "+dataSize+" msgLen : "+msgLen);

   						// Rejects a body length that is negative or would run past the declared
   						// frame end; the whole buffer is then discarded.
   						if(msgLen < 0 || msgLen > dataSize - (PersistentConnect.MSG_LEN_OFFSET + 4)){
   							MLog.w(TAG,"msgLen : "+msgLen+"  data read exception, abandon this msg.");
   							read.clear();
   							bufferInfo.setComplete(false);
   							bufferInfo.setSuccess(false);

   							return bufferInfo;
   						}

   						byte[] bs = new byte[msgLen];
   						for(int i = 0 ; i < msgLen ; i++){
   							bs[i] = read.get(PersistentConnect.MSG_LEN_OFFSET+4+i);
   						}
   						String data = "";
						//封装成msg
						try {		
							data = new String(bs,"UTF-8");								
						} catch (UnsupportedEncodingException ue) {					
							ue.printStackTrace();
							bufferInfo.setSuccess(false);
                            bufferInfo.setComplete(false);

							return bufferInfo;
						}

						// Only for this command is the body parsed as JSON; the dispatched message
						// keeps just msg_data, app_key and send_time, and if parsing fails it is
						// an empty JSON object.
						if((268435985 == cmd) && (!TextUtils.isEmpty(data))){
							//接受到消息，需要回执
							JSONObject obj = new JSONObject();
							try {
								//标记信息
								MLog.d(TAG,"data : "+data);
								JSONObject dataObj = new JSONObject(data);
								obj.putOpt("msg_data", dataObj.optJSONObject("msg_data"));
								obj.putOpt("app_key", dataObj.optString("app_key"));
								obj.putOpt("send_time", dataObj.optLong("send_time"));
								receipt(dataObj);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							bufferInfo.setMsg(obj.toString());
						}else {
							bufferInfo.setMsg(data);
						}
   		    
        			break;
    				
    			default:

                    // An unknown command discards the whole buffer, including any frames that
                    // follow it.
                    read.clear();
                    bufferInfo.setComplete(false);
                    bufferInfo.setSuccess(false);
                    return bufferInfo;
    		}

			// Bytes past this frame are copied out for the next parse; for example, with 30 bytes
			// held and a size of 20, bytes 20 to 29 go into a 10-byte buffer.
			if(readSize > dataSize){
				//有可能多个包一起来
				byte[] src = read.array();
				ByteBuffer byteBuffer = ByteBuffer.allocate(readSize - dataSize);
                bufferInfo.setOverBuff(byteBuffer.put(src, dataSize, readSize - dataSize));
            }

            bufferInfo.setComplete(true);
            bufferInfo.setSuccess(true);
    	
    	}
    	return bufferInfo;
    }

	/**
	 * 同时给出回执
	 * @param obj
	 */
	private void receipt(JSONObject obj) throws JSONException {
		// A receipt is sent only when the field equals the string "1"; its timestamps are in
		// seconds, and it is sent from the receive thread inside parse.
		String receiptFlag = obj.optString("receipt");
		if("1".equals(receiptFlag)) {
			JSONObject receipt = new JSONObject();
			receipt.putOpt("msg_id",obj.optString("msg_id"));
			receipt.putOpt("account_id",obj.optString("account_id"));
			receipt.putOpt("is_offline",obj.optString("is_offline"));
			receipt.putOpt("timestamp", System.currentTimeMillis()/1000);
			MsgHeader header = new MsgHeader();
			header.setCmd(268435986);
			header.setMsg(receipt.toString());
			header.setTimeStamp(System.currentTimeMillis()/1000);
			header.setVersion(110);
			boolean send = mPersistentConnect.send(header);
			MLog.d(TAG,"send-receipt : "+send);
		}
	}

}

/*
 * Sends a login or a logout frame for a user on its own thread through a PersistentConnect,
 * choosing the command from isLogin. getUserInfo builds the JSON body from device identifiers, app
 * credentials, user fields and a timestamp in seconds. If sending fails, the thread asks the
 * PersistentConnect to reconnect.
 */
package com.mw.persistent.connect;

import android.content.Context;

import com.mw.persistent.connect.header.MsgHeader;
import com.mw.persistent.connect.info.UserInfo;
import com.mw.persistent.connect.utils.DeviceInfo;
import com.mw.persistent.connect.utils.MLog;
import com.mw.persistent.connect.utils.NetWorkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登入登出线程
 */
public class UserLoginThread extends Thread {
	
	private static final String TAG = "UserLoginThread";
	
	/**
	 * Defaults to false, so setIsLogin(true) must be called before start for a login to be sent.
	 */
	private boolean isLogin;
	private Context mContext;
	private PersistentConnect mPersistentConnect;
	private UserInfo mUserInfo;
	
	public UserLoginThread(Context mContext, UserInfo mUserInfo,PersistentConnect mPersistentConnect) {
		super();
		this.mContext = mContext;
		this.mUserInfo = mUserInfo;
		this.mPersistentConnect = mPersistentConnect;
	}

	public void setIsLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
    /**
     * 
     * @return 用户登入登出的userInfo
     */
    public String getUserInfo () {
    	
    	// Without a user the body is an empty string, but a frame is still sent.
    	if(mUserInfo == null) return "";
    	
    	 JSONObject object = new JSONObject();
    	 try {  	
			 object.putOpt("sn",DeviceInfo.getSN());
			 object.putOpt("mac", NetWorkUtil.getMacAddress(mContext));
			 object.putOpt("uid",DeviceInfo.getUid());
			 object.putOpt("service_id",DeviceInfo.getServiceId());
			 object.putOpt("account_id",mUserInfo.getAccountId());
			 object.putOpt("nickname",mUserInfo.getNickName());
			 object.putOpt("phone", mUserInfo.getPhone());
			 object.putOpt("account_type", mUserInfo.getType());
			 object.putOpt("reserve", mUserInfo.getReserve());
			 object.putOpt("app_key",DeviceInfo.getAppKey(mContext));
			 object.putOpt("app_secret",DeviceInfo.getAppSecret(mContext));
			 object.putOpt("timestamp",System.currentTimeMillis() / 1000);
			 
			 return object.toString();
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	 
    
		return "";
    }
    
	@Override
	public void run() {
		
		MsgHeader header = new MsgHeader();
	
		if(isLogin){
			// The command code is the only difference between a login frame and a logout frame;
			// the body, timestamp and version are built the same way.
			header.setCmd(268435970);
		}else {
			header.setCmd(268435972);
		}
		
		header.setMsg(getUserInfo());
		header.setTimeStamp(System.currentTimeMillis()/1000);
		header.setVersion(110);
		
		MLog.d(TAG,header.toString());
		boolean login = mPersistentConnect.send(header);
		// Any send failure is handled by reconnecting; the frame itself is not sent again here.
		if(!login){
			/*登入、登出失败则重新连接*/
			mPersistentConnect.reConnect();
		}
	}
}

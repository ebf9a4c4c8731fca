package com.mw.persistent.connect.info;

/**
 * The user that logs in or out. Every field starts null.
 */
public class UserInfo {
	private String mAccountId ;
	private String mNickName ;
	private String mPhone ;
	private String mType ;
	private String mReserve ;

	public String getAccountId() {
		return mAccountId;
	}
	public void setAccountId(final String accountId) {
		this.mAccountId = accountId;
	}
	public String getNickName() {
		return mNickName;
	}
	public void setNickName(final String nickName) {
		this.mNickName = nickName;
	}
	public String getPhone() {
		return mPhone;
	}
	public void setPhone(final String phone) {
		this.mPhone = phone;
	}
	public String getType() {
		return mType;
	}
	public void setType(final String type) {
		this.mType = type;
	}
	public String getReserve() {
		return mReserve;
	}
	public void setReserve(final String reserve) {
		this.mReserve = reserve;
	}

}

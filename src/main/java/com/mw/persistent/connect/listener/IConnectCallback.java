/*
 * Single-method callback that receives a success flag through onConnect.
 */
package com.mw.persistent.connect.listener;

public interface IConnectCallback {
	public void onConnect(final boolean isSuccess);
}

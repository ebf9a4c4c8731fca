/*
 * Broadcast receiver that reacts to connectivity changes. When the broadcast's network info
 * reports a connection, it calls reConnect on the stored PersistentConnect; when the info is
 * missing or not connected, it calls close instead. Other actions are only logged, and nothing is
 * done while no connection is stored.
 */
package com.mw.persistent.connect.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mw.persistent.connect.PersistentConnect;
import com.mw.persistent.connect.utils.MLog;

public class ReconnectListener extends BroadcastReceiver {
    public final String TAG = "ReconnectListener";
    /**
     * Static, so every instance shares it. Only the first non-null connection passed to the
     * constructor is kept, and instances built with the no-arg constructor use whatever was stored
     * earlier.
     */
    private static PersistentConnect mConnect = null;

    public ReconnectListener(final PersistentConnect connect) {
        if(mConnect == null) {
            mConnect = connect;
        }
    }

    public ReconnectListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.d(TAG, "Action : " + intent.getAction());
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            MLog.d(TAG, "mConnect.isAvailable()" + (mConnect != null && mConnect.isAvailable()) + "info.isConnected()" + (info != null && info.isConnected()));
            if(info != null && info.isConnected()) {
                if(mConnect != null) {
                    MLog.v(TAG, "ReconnectListener is reconnect");
                    mConnect.reConnect();
                }
            } else if (mConnect != null) {
                mConnect.close();
            }
        }
    }

}

package com.mw.persistent.connect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.mw.persistent.connect.info.UserInfo;
import com.mw.persistent.connect.listener.ReconnectListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, left out of the plain test run: an app's part against a push server such as
 * stubs/PushServer.java, with Robolectric as the app's host.
 * Run: mvn -q test -Dtest=PushExample -Dport=PORT [-Dhost=localhost] [-Dseconds=60]
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

	@Test
	public void run() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// the app's manifest meta-data
		Bundle metaData = new Bundle();
		metaData.putString("PC_APP_KEY", "example-key");
		metaData.putString("PC_APP_SECRET", "example-secret");
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData = metaData;

		final PersistentConnect connect = new PersistentConnect() {
			@Override
			public void dispatchMsg(int cmd, String msg) {
				System.out.println("dispatched cmd " + cmd + ": " + msg);
			}
		};
		context.registerReceiver(new ReconnectListener(connect), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		final UserInfo user = new UserInfo();
		user.setAccountId("example-account");
		user.setNickName("Example");
		TCPClient.getInstance().setConnectCallback(isSuccess -> {
			System.out.println("connected: " + isSuccess);
			if (isSuccess) {
				UserLoginThread login = new UserLoginThread(context, user, connect);
				login.setIsLogin(true);
				login.start();
			}
		});
		TCPClient.getInstance().connect(System.getProperty("host", "localhost"), Integer.getInteger("port", 9000), connect);

		Thread.sleep(Integer.getInteger("seconds", 60) * 1000L);
		UserLoginThread logout = new UserLoginThread(context, user, connect);
		logout.start();
		logout.join();
		// time for the logout's reply
		Thread.sleep(1000);
		connect.close();
	}
}

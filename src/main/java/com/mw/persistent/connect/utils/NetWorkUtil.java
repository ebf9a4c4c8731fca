package com.mw.persistent.connect.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.Inet4Address;

/**
 * The device's network identity, read through Android's own APIs.
 */
public class NetWorkUtil {

	private static final String TAG = "NetWorkUtil";

	/**
	 * The Wi-Fi MAC address, or null when there is no Wi-Fi connection info.
	 */
	public static String getMacAddress(final Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	/**
	 * The first IPv4 address of the active network, or null when there is none.
	 */
	public static String getIP(final Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
		if (properties != null) {
			for (LinkAddress address : properties.getLinkAddresses()) {
				if (address.getAddress() instanceof Inet4Address) {
					return address.getAddress().getHostAddress();
				}
			}
		}
		return null;
	}

	/**
	 * The system's DNS servers net.dns1 and net.dns2, primary first; an unset one is "".
	 */
	public static String[] getDns() {
		String[] dns = {"", ""};
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			for (int i = 0; i < dns.length; i++) {
				dns[i] = (String) get.invoke(null, "net.dns" + (i + 1));
			}
		} catch (Exception e) {
			MLog.w(TAG, "Get dns failed: " + e);
		}
		return dns;
	}
}

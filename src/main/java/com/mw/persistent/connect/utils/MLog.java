package com.mw.persistent.connect.utils;

import android.util.Log;

/**
 * The library's log, written to android.util.Log.
 */
public class MLog {

	public static void d(final String tag, final String msg) {
		Log.d(tag, msg);
	}

	public static void v(final String tag, final String msg) {
		Log.v(tag, msg);
	}

	public static void w(final String tag, final String msg) {
		Log.w(tag, msg);
	}

	public static void e(final String tag, final String msg) {
		Log.e(tag, msg);
	}
}

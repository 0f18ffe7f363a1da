/*
 * Thin wrappers over android.util.Log. The one-argument forms use the "Logger" tag, and
 * String.valueOf turns a null message into the text "null". p logs at warning level.
 */
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "Logger";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/** 打印异常信息 */
	public static void p(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}
}

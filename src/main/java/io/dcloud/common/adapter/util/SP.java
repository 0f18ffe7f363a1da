/*
 * Stores and removes strings in private SharedPreferences files opened through the shared
 * application context. Each write commits synchronously, so DeviceInfo.sApplicationContext must be
 * set first.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以SharedPreferences保存的键值数据，name 为文件名
 */
public class SP {

	private static SharedPreferences get(String name) {
		return DeviceInfo.sApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void setBundleData(String name, String key, String value) {
		get(name).edit().putString(key, value).commit();
	}

	public static void removeBundleData(String name, String key) {
		get(name).edit().remove(key).commit();
	}
}

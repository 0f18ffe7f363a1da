/*
 * Lazily created singleton that starts an app's activity from an intent, records the intent's
 * appid extra in a set of running apps, and marks that app started in AppStatus. Readers get a
 * copy of the set taken under its lock, so they can iterate while other threads add to it.
 */
package io.dcloud.multiprocess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.dcloud.common.util.AppStatus;

import java.util.HashSet;

/**
 * 启动流应用的界面并记录正在运行的应用
 */
public class AppActivityMgr {
	private static AppActivityMgr sInstance;
	private final HashSet<String> mRunningAppIds = new HashSet<String>();

	public static synchronized AppActivityMgr getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppActivityMgr();
		}
		return sInstance;
	}

	public void startApp(Activity activity, Intent intent) {
		activity.startActivity(intent);
		String appid = intent.getStringExtra("appid");
		synchronized (mRunningAppIds) {
			mRunningAppIds.add(appid);
		}
		AppStatus.setAppStatus(appid, AppStatus.STATUS_STARTED);
	}

	public HashSet<String> getRunningAppId() {
		synchronized (mRunningAppIds) {
			return new HashSet<String>(mRunningAppIds);
		}
	}
}

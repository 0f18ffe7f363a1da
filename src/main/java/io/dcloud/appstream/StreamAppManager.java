/*
 * Lazily created process-wide singleton, guarded by the class lock, that removes an app's
 * "installed" flag from the per-app preferences kept by TestUtil.PointTime.
 */
package io.dcloud.appstream;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.TestUtil;

/**
 * 已安装流应用的记录
 */
public class StreamAppManager {
	private static StreamAppManager sInstance;

	public static synchronized StreamAppManager getInstance() {
		if (sInstance == null) {
			sInstance = new StreamAppManager();
		}
		return sInstance;
	}

	/** 清除应用的 "installed" 记录 */
	public void deleteInstalledAppID(String appid) {
		TestUtil.PointTime.deleteStreamAppStatus(DeviceInfo.sApplicationContext, appid, "installed");
	}
}

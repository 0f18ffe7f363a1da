/*
 * Process-wide map of app run states, guarded by the class lock; an appid that was never set, null
 * included, reads as STATUS_UN_STARTED.
 */
package io.dcloud.common.util;

import java.util.HashMap;

/**
 * 应用的运行状态：启动前为 STATUS_UN_STARTED
 */
public class AppStatus {
	public static final int STATUS_UN_STARTED = 0;
	public static final int STATUS_STARTED = 1;
	private static final HashMap<String, Integer> sStatus = new HashMap<String, Integer>();

	public static synchronized int getAppStatus(String appid) {
		Integer status = sStatus.get(appid);
		return status == null ? STATUS_UN_STARTED : status;
	}

	public static synchronized void setAppStatus(String appid, int status) {
		sStatus.put(appid, status);
	}
}

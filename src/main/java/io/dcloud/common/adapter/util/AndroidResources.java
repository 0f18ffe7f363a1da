/*
 * Stores the application context, not the one passed in, in DeviceInfo for later asset and
 * resource lookups.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;

public class AndroidResources {

	/**
	 * 运行时的资源和assets都取自应用的context
	 */
	public static void initAndroidResources(Context context) {
		DeviceInfo.sApplicationContext = context.getApplicationContext();
	}
}

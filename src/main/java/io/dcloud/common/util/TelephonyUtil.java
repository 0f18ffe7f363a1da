/*
 * Reads the per-device ANDROID_ID string from secure settings through the content resolver.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.provider.Settings;

public class TelephonyUtil {

	/** 平台提供给应用的设备标识(ANDROID_ID) */
	public static String getIMEI(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}

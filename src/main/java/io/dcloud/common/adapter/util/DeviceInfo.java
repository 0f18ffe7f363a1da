/*
 * Holds the shared application context and derives every runtime directory from one base path.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

import java.io.File;

public class DeviceInfo {
	public static Context sApplicationContext;
	/** 以 "/" 结尾 */
	public static String sBaseFsCachePath;

	/**
	 * 所有路径都在应用的外部文件目录下
	 */
	public static void initPath(Context context) {
		sApplicationContext = context.getApplicationContext();
		// The external app files directory is preferred, with the internal files directory as
		// fallback; e.g. base ".../files/" puts apps at ".../files/apps/".
		File root = sApplicationContext.getExternalFilesDir(null);
		if (root == null) {
			root = sApplicationContext.getFilesDir();
		}
		sBaseFsCachePath = root.getAbsolutePath() + "/";
		BaseInfo.sBaseFsAppsPath = sBaseFsCachePath + "apps/";
		// The cache apps path points at the same directory as the base apps path.
		BaseInfo.sCacheFsAppsPath = BaseInfo.sBaseFsAppsPath;
		BaseInfo.sBaseWap2AppTemplatePath = sBaseFsCachePath + "wap2app/";
		StringConst.STREAMAPP_KEY_ROOTPATH = sBaseFsCachePath + "streamapp/";
	}
}

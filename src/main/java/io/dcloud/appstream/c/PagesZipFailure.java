/*
 * Lazily created singleton that stores the given appid under one key in the "pdr" preferences
 * file, replacing any earlier value.
 */
package io.dcloud.appstream.c;

import io.dcloud.common.adapter.util.SP;

/**
 * 记录页面zip包下载失败的应用，成功后记为 ""
 */
public class PagesZipFailure {
	private static PagesZipFailure sInstance;

	public static synchronized PagesZipFailure getInstance() {
		if (sInstance == null) {
			sInstance = new PagesZipFailure();
		}
		return sInstance;
	}

	public void setFailedAppid(String appid) {
		SP.setBundleData("pdr", "pages_zip_failed_appid", appid);
	}
}

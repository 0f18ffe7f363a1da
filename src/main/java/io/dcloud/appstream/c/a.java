package io.dcloud.appstream.c;

import io.dcloud.common.adapter.util.SP;

/**
 * 记录页面zip包下载失败的应用，成功后记为 ""
 */
public class a {
	private static a sInstance;

	public static synchronized a a() {
		if (sInstance == null) {
			sInstance = new a();
		}
		return sInstance;
	}

	public void a(String appid) {
		SP.setBundleData("pdr", "pages_zip_failed_appid", appid);
	}
}

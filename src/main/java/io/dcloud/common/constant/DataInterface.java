/*
 * Builds request URLs for the stream-app server, where each app lives under "apps/<appid>/" on the
 * given root. A common query string carries appid, version, landpage and the device identifier,
 * each URL-encoded. Statistics and icon URLs are rooted at StringConst's service address instead
 * of a passed root.
 */
package io.dcloud.common.constant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TelephonyUtil;

/**
 * 流应用服务器的接口地址，应用的文件都在 apps/appid/ 下
 */
public class DataInterface {

	/** 应用的 appstream.json */
	public static String getJsonUrl(String root, String appid, String version, Context context, String landpage) {
		return root + "apps/" + appid + "/appstream.json?" + getUrlBaseData(context, appid, version, landpage);
	}

	public static String getUrlBaseData(Context context, String appid, String version, String landpage) {
		// Null parts encode as empty values; e.g. appid "a b" with a null version gives
		// "appid=a+b&version=&landpage=&imei=..." followed by the encoded device id.
		return "appid=" + PdrUtil.encodeURL(appid) + "&version=" + PdrUtil.encodeURL(version) + "&landpage="
				+ PdrUtil.encodeURL(landpage) + "&imei=" + PdrUtil.encodeURL(TelephonyUtil.getIMEI(context));
	}

	/** 检查更新的地址，以查询参数结尾，调用者可继续追加 "&..." */
	public static String getAppStreamUpdateUrl(Activity activity, String root, String appid, String iconfile, String md5,
			String wap2appKey) {
		return root + "apps/" + appid + "/update?" + getUrlBaseData(activity, appid, null, null) + "&iconfile="
				+ PdrUtil.encodeURL(iconfile) + "&md5=" + PdrUtil.encodeURL(md5) + "&w2akey=" + PdrUtil.encodeURL(wap2appKey);
	}

	public static String getStatisticsUrl(String appid, String imei, int sType, String baseVer, String model) {
		// sType is appended as a plain integer after the encoded appid and imei.
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?appid=" + PdrUtil.encodeURL(appid)
				+ "&imei=" + PdrUtil.encodeURL(imei) + "&s=" + sType + "&bv=" + PdrUtil.encodeURL(baseVer) + "&md=" + model;
	}

	public static String getIconImageUrl(String appid, String width) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + appid + "/icon.png?width=" + width;
	}

	/** 启动方在intent中写入的来源 */
	public static String getStreamappFrom(Intent intent) {
		return intent.getStringExtra("streamapp_from");
	}
}

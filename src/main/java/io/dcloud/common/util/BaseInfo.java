/*
 * Shared runtime state: fixed file names, directory paths that DeviceInfo.initPath fills in, and
 * flags read from a packaged XML control file. The first isStreamApp or useStreamAppStatistic call
 * parses that file through PlatformUtil and XmlUtil, and the flags stay false until a parse
 * succeeds. The nested BaseAppInfo compares dotted version strings.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 运行时的路径、常量和开关
 */
public class BaseInfo {
	public static final String APP_WWW_FS_DIR = "www/";
	public static final String sConfigXML = "manifest.json";
	public static final String WGTU_UPDATE_XML = "update.xml";
	/** 运行时随包带的控制文件 */
	public static final String CONTROL_FILE = "data/dcloud_control.xml";
	private static final String WAP2APP_APPID_PREFIX = "W2A_";

	public static String sBaseFsAppsPath;
	public static String sCacheFsAppsPath;
	public static String sBaseWap2AppTemplatePath;
	public static String sBaseConfigTemplatePath = "data/wap2app/__template.json";

	public static String sWap2AppTemplateVersion;
	/** 覆盖安装后首次运行 */
	public static boolean sCoverApkRuning = false;
	public static HashMap<String, Boolean> sAppIsTests = new HashMap<String, Boolean>();
	/** 运行时在加载启动页期间置为true，此时下载任务让路 */
	public static boolean sLoadingLaunchePage = false;

	private static boolean sControlParsed = false;
	private static boolean sStreamApp = false;
	private static boolean sStreamAppStatistic = false;
	/**
	 * Holds its initial value until the control file is parsed; isChannelGooglePlay does not
	 * trigger a parse, so it reports false before then.
	 */
	private static String sChannel = "";

	/**
	 * 读取控制文件中的开关
	 * @param context 为null时使用应用的context
	 * @param controlFile 为null时使用 CONTROL_FILE
	 */
	public static synchronized void parseControl(Context context, String controlFile) {
		// A null context keeps the context already stored in DeviceInfo.
		if (context != null) {
			DeviceInfo.sApplicationContext = context.getApplicationContext();
		}
		// The default path is relative, so PlatformUtil opens it from the assets; any exception
		// from opening or parsing is only logged.
		InputStream is = PlatformUtil.getInputStream(controlFile == null ? CONTROL_FILE : controlFile);
		try {
			XmlUtil.DHNode root = XmlUtil.XML_Parser(is);
			if (root != null) {
				sStreamApp = Boolean.parseBoolean(XmlUtil.getAttributeValue(root, "streamapp"));
				sStreamAppStatistic = Boolean.parseBoolean(XmlUtil.getAttributeValue(root, "statistic"));
				sChannel = XmlUtil.getAttributeValue(root, "channel");
				// Marked parsed only after a root node was read, so checkControl keeps retrying on
				// later calls until then.
				sControlParsed = true;
			}
		} catch (Exception e) {
			Logger.e("BaseInfo", "parseControl error=" + e.getMessage());
		} finally {
			IOUtil.close(is);
		}
	}

	private static void checkControl(Context context) {
		if (!sControlParsed) {
			parseControl(context, null);
		}
	}

	public static boolean isStreamApp(Context context) {
		checkControl(context);
		return sStreamApp;
	}

	public static boolean useStreamAppStatistic(Context context) {
		checkControl(context);
		return sStreamAppStatistic;
	}

	public static boolean isChannelGooglePlay() {
		return "googleplay".equals(sChannel);
	}

	public static boolean isWap2AppAppid(String appid) {
		return appid != null && appid.startsWith(WAP2APP_APPID_PREFIX);
	}

	public static boolean isLoadingLaunchePage() {
		return sLoadingLaunchePage;
	}

	/** 启动方在intent中写入的启动类型 */
	public static String getLaunchType(Intent intent) {
		return intent.getStringExtra("launch_type");
	}

	/**
	 * 返回null表示数据是明文
	 */
	public static String handleEncryption(Context context, byte[] data) {
		return null;
	}

	public static class BaseAppInfo {
		/**
		 * @return 点分版本号 newVersion 比 oldVersion 新时为true
		 */
		public static boolean compareVersion(String newVersion, String oldVersion) {
			if (newVersion == null || oldVersion == null) {
				// With a null side, newVersion counts as newer only when it is the non-null one;
				// two nulls compare as not newer.
				return newVersion != null;
			}
			String[] n = newVersion.split("\\.");
			String[] o = oldVersion.split("\\.");
			// Missing parts count as 0 and non-numeric parts parse as 0; e.g. "1.2.10" vs "1.2.9"
			// gives 10 > 9, true, while "1.0" vs "1" is equal, false.
			for (int i = 0; i < Math.max(n.length, o.length); i++) {
				int nv = i < n.length ? parseInt(n[i]) : 0;
				int ov = i < o.length ? parseInt(o[i]) : 0;
				if (nv != ov) {
					return nv > ov;
				}
			}
			return false;
		}

		private static int parseInt(String s) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}

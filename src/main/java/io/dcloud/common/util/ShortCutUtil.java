/*
 * Asks the launcher to add or remove home-screen shortcuts through the install and uninstall
 * broadcasts. Each broadcast carries a name and a launch intent from startIntent, which opens a
 * named activity with the appid and a from-shortcut flag. hasShortcut instead queries the default
 * launcher's favorites content provider by title.
 */
package io.dcloud.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 桌面快捷方式：通过广播请求桌面创建、删除，通过桌面的数据查询是否已存在
 */
public class ShortCutUtil {
	static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
	private static final String START_ACTIVITY = "io.dcloud.appstream.StreamAppMainActivity";

	/**
	 * 快捷方式打开启动界面，并带上appid
	 */
	public static void createShortcutToDeskTop(Context context, String appid, String name, Bitmap icon, String url,
			JSONObject data, boolean duplicate) {
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// With duplicate false, a launcher that honours this extra does not add a second shortcut
		// of the same name.
		shortcut.putExtra("duplicate", duplicate);
		// A null icon is left out of the broadcast.
		if (icon != null) {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		}
		// Creation always targets StreamAppMainActivity, while removeShortcutFromDeskTop builds
		// its intent from the className it is given.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent(context, appid, START_ACTIVITY));
		context.sendBroadcast(shortcut);
	}

	public static void removeShortcutFromDeskTop(Context context, String appid, String name, String className,
			JSONObject data) {
		Intent shortcut = new Intent(ACTION_UNINSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent(context, appid, className));
		context.sendBroadcast(shortcut);
	}

	/** 在默认桌面的快捷方式数据中按名称查找 */
	public static boolean hasShortcut(Context context, String name) {
		String launcher = LauncherUtil.getLauncherPackageName(context);
		if (TextUtils.isEmpty(launcher)) {
			return false;
		}
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.parse("content://" + launcher + ".settings/favorites?notify=true");
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { "title" }, "title=?", new String[] { name }, null);
			return cursor != null && cursor.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static Intent startIntent(Context context, String appid, String className) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(context, className);
		intent.putExtra("appid", appid);
		// Flags the launch as coming from a shortcut, for the started activity to read.
		intent.putExtra("from_short_cut_start", true);
		return intent;
	}
}

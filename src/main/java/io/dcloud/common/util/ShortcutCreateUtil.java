/*
 * Probes shortcut support through the package manager. Creating and deleting count as supported
 * when at least one broadcast receiver is registered for the matching launcher action.
 * isDisableShort reports whether this package lacks the install-shortcut permission.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * 向桌面询问快捷方式的支持情况
 */
public class ShortcutCreateUtil {

	/** 有桌面接收创建快捷方式的广播 */
	public static boolean canCreateShortcut(Context context) {
		return hasReceiver(context, ShortCutUtil.ACTION_INSTALL_SHORTCUT);
	}

	/** 桌面能删除快捷方式 */
	public static boolean isDeleteLaucher(Context context) {
		return hasReceiver(context, ShortCutUtil.ACTION_UNINSTALL_SHORTCUT);
	}

	/** 本应用没有创建快捷方式的权限 */
	public static boolean isDisableShort(Context context) {
		return context.getPackageManager().checkPermission("com.android.launcher.permission.INSTALL_SHORTCUT",
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED;
	}

	private static boolean hasReceiver(Context context, String action) {
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(new Intent(action), 0);
		return receivers != null && !receivers.isEmpty();
	}
}

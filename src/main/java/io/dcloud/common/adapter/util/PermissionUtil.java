/*
 * Clears every entry in the per-app "permission_" preferences file, committing synchronously.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;

public class PermissionUtil {

	/**
	 * 忘记为该应用保存的权限授权结果
	 */
	public static void clearPermission(Context context, String appid) {
		context.getSharedPreferences("permission_" + appid, Context.MODE_PRIVATE).edit().clear().commit();
	}
}

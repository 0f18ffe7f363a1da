/*
 * Builds a VIEW intent for a local file with a file URI; NEW_TASK lets it start from a
 * non-activity context and the grant flag lets the viewer read the file.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class LoadAppUtils {

	/** 打开文件的VIEW intent，可从service启动 */
	public static Intent getDataAndTypeIntent(Context context, String path, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}

/*
 * Entry activity opened from the desktop or a shortcut with an "appid" extra. Without one it
 * closes at once. Otherwise it starts a timing point and asks the shared download manager to fetch
 * the app. On the callback it either shows the error and closes, or, for a successful home result,
 * opens the web app and closes. The manager registration is released in onDestroy.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.StreamAppDownloadManager;

/**
 * 启动界面：桌面和快捷方式带appid打开它，下载应用后打开应用
 */
public class StreamAppMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String appid = getIntent().getStringExtra("appid");
		if (TextUtils.isEmpty(appid)) {
			finish();
			return;
		}
		ImageLoaderUtil.initImageLoader(this);
		// Registers the stream-app timer that later stages add points to; calling it again
		// replaces the earlier timer under the same name.
		TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT);
		StreamAppDownloadManager.getInstance().downloadAppByID(appid, this, new StreamAppDownloadManager.DownloadCallback() {
			@Override
			public void callback(String id, int downloadState, int errortipType, String error) {
				if (downloadState != StreamAppDownloadManager.DOWNLOAD_SUCCESS) {
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
					finish();
				} else if (errortipType == StreamAppDownloadManager.TYPE_HOME) {
					StreamAppDownloadManager.startWebAppActivity(StreamAppMainActivity.this, id, false, null);
					finish();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		StreamAppDownloadManager.getInstance().unregManager();
		super.onDestroy();
	}

	/**
	 * 请求下载服务删除该应用的下载任务，在应用文件删除之前，通过打开时已建立的绑定
	 */
	public void removeDownloadAppTaskByID(String appid) {
		StreamAppDownloadManager.getInstance().removeDownloadAppTaskByID(appid);
	}
}

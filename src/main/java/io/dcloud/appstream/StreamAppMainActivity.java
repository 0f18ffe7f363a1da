package io.dcloud.appstream;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.StreamAppDownloadManager;
import io.src.dcloud.adapter.DCloudAdapterUtil;

/**
 * 启动界面：桌面和快捷方式带appid打开它，下载应用后打开应用
 */
public class StreamAppMainActivity extends Activity {
	/** 打开时绑定下载服务，删除应用时立即通过它停止下载，销毁时解绑 */
	private IDownloadService mDownloadService;
	private boolean mBound;
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDownloadService = IDownloadService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDownloadService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String appid = getIntent().getStringExtra("appid");
		if (TextUtils.isEmpty(appid)) {
			finish();
			return;
		}
		mBound = getApplicationContext().bindService(new Intent(this, DCloudAdapterUtil.getDownloadServiceClass()),
				mConnection, BIND_AUTO_CREATE);
		ImageLoaderUtil.initImageLoader(this);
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
		if (mBound) {
			getApplicationContext().unbindService(mConnection);
		}
		super.onDestroy();
	}

	/**
	 * 请求下载服务删除该应用的下载任务，在应用文件删除之前
	 */
	public void removeDownloadAppTaskByID(String appid) {
		try {
			if (mDownloadService != null) {
				mDownloadService.removeAppTask(appid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}

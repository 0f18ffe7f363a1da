/*
 * Coordinates streaming-app downloads between an activity and a separate download service that it
 * binds to. A lazily created singleton shares static state with its nested connection class: the
 * bound service and a list of pending app records. downloadAppByID drops the oldest pending
 * record, starts and binds the service if it is not connected, registers a broadcast receiver
 * once, records the app and asks the service to schedule it. The receiver turns service broadcasts
 * into DownloadCallback calls and removes records that are finished or failed. startWebAppActivity
 * separately builds an intent for the web-app activity and launches it through AppActivityMgr.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.IDownloadService;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.util.ArrayList;

public class StreamAppDownloadManager {

	public static int TYPE_HOME = 1;
	public static int TYPE_FULL = 2;
	/**
	 * Has no initializer, so it is 0 unless assigned elsewhere; success callbacks pass this value
	 * as the download state.
	 */
	public static int DOWNLOAD_SUCCESS;
	static StreamAppDownloadManager manager = null;
	DownloadCallback mCallback;
	static DownloadServiceConnection serviceConnection;
	/**
	 * Static so the static DownloadServiceConnection can read the head record when the binding
	 * completes.
	 */
	static ArrayList<AppDownloadInfo> mDownloadInfos;
	Activity mActivity;
	BroadcastReceiver mReceiver;

	private StreamAppDownloadManager() {
	}

	/**
	 * The first call creates the manager, the connection and the record list together, so later
	 * code assumes all three exist.
	 */
	public static StreamAppDownloadManager getInstance() {
		if (manager == null) {
			manager = new StreamAppDownloadManager();
			serviceConnection = new DownloadServiceConnection();
			mDownloadInfos = new ArrayList<AppDownloadInfo>();
		}
		return manager;
	}

	public void downloadAppByID(String appid, Activity activity, DownloadCallback callback) {
		if(serviceConnection == null){
		    return;
		}
		// Dropping the head record and its service task means a new request displaces the oldest
		// earlier one instead of waiting behind it.
		if(mDownloadInfos.size() > 0) {
		    String appId = mDownloadInfos.get(0).appid;
            serviceConnection.removeDownloadAppTaskByID(appId);
            mDownloadInfos.remove(0);
        }
		DeviceInfo.initPath(activity.getApplicationContext());
		mActivity = activity;
		this.mCallback = callback;

		// 如果后台下载服务没有建立的话，建立
		if (!serviceConnection.isDownloadService()) {
			// 开启并绑定服务
			Intent it = new Intent(activity, DCloudAdapterUtil.getDownloadServiceClass());
			// bindService is called with flags 0, which does not create the service, so
			// startService must run first to bring it up.
			activity.getApplicationContext().startService(it);
			activity.getApplicationContext().bindService(it, serviceConnection, 0 );

		}
		// 注册Receiver
		if (this.mCallback != null) {
			regServiceOperator(activity);
		}
		// A record is added only when its appid is not already present, so a repeated request does
		// not create a duplicate.
		if (mDownloadInfos != null && findDownloadInfo(appid) == null) {
			Intent intent = activity.getIntent();
			String streamAppFrom = DataInterface.getStreamappFrom(intent);
			mDownloadInfos.add(new AppDownloadInfo(appid, BaseInfo.getLaunchType(intent), streamAppFrom));
		}
		Intent intent = activity.getIntent();
		String streamAppFrom = DataInterface.getStreamappFrom(intent);
		// If the binding has not completed yet, this call does nothing because the service is
		// still null; onServiceConnected later schedules the head record instead.
		serviceConnection.downloadAppTaskByID(appid, BaseInfo.getLaunchType(intent), streamAppFrom);
	}

	/** 请求下载服务删除该应用的下载任务 */
	public void removeDownloadAppTaskByID(String appid) {
		serviceConnection.removeDownloadAppTaskByID(appid);
	}

	static class DownloadServiceConnection implements ServiceConnection {
		private IDownloadService mDownloadService = null;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDownloadService = IDownloadService.Stub.asInterface(service);

			if (mDownloadInfos != null) {
				// Replays the head record so that a request made before the connection was ready
				// still reaches the service.
				AppDownloadInfo downloadInfo = mDownloadInfos.get(0);
				this.downloadAppTaskByID(downloadInfo.appid, downloadInfo.launchType, downloadInfo.streamappFrom);
			}
		}

		public boolean isDownloadService() {
			return mDownloadService != null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDownloadService = null;
		}

		/**
		 * While unbound, the request is silently dropped, and a RemoteException is only printed,
		 * so the caller gets no failure signal.
		 */
		public void downloadAppTaskByID(String appid, String launchType, String streamAppFrom) {
			try {
				if (mDownloadService != null) {
					mDownloadService.scheduleAppTask(appid, launchType, streamAppFrom);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void removeDownloadAppTaskByID(String appid){
		    try {
		        if (mDownloadService != null) {
		            mDownloadService.removeAppTask(appid);
		        }
		    } catch (RemoteException e) {
		        e.printStackTrace();
		    }
		}

		public void resumeDownloadByID(String appid){
			try {
		        if (mDownloadService != null) {
		        	mDownloadService.resumeDownload(appid);
		        }
		    } catch (RemoteException e) {
		        e.printStackTrace();
		    }
		}
	}

	public static void startWebAppActivity(Activity activity, String appid, boolean justdownload, String appName) {

		Intent startApp = createWebAppIntent(activity, "io.dcloud.WebAppActivity", appid, appName);

		if (!TextUtils.isEmpty(appName)) {
			startApp.putExtra("__name__", appName);
		}
		startApp.putExtra("short_cut_class_name", activity.getClass().getName());
		startApp.putExtra("just_download", justdownload);
		startApp.putExtra("has_stream_splash", false);
		startApp.putExtra("is_stream_app", true);
		AppActivityMgr.getInstance(activity).startApp(activity, startApp);
		activity.overridePendingTransition(0, 0);
	}

	private static Intent createWebAppIntent(Activity activity, String clsName, String appid, String appName) {
		// Copies the calling activity's intent so its extras and data carry over; the URI is built
		// from the appid only when the intent has no data.
		Intent intent = new Intent(activity.getIntent());
		intent.setClassName(activity, clsName);
		if (intent.getData() == null) {
			intent.setData(Uri.parse("http://update.stream.example/apps/" + appid));
		}

		intent.putExtra("appid", appid);

		// 预设应用名称
		if (!TextUtils.isEmpty(appName)) {
			intent.putExtra("__name__", appName);
		}
		// setFlags replaces any flags copied from the source intent with FLAG_ACTIVITY_NEW_TASK
		// alone.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("app_splash_path", StorageUtils.getAppSplashByAppid(appid));
		intent.putExtra("app_icon", StorageUtils.getAppIconPath(activity, appid));
		return intent;
	}

	private void regServiceOperator(Activity activity) {
		// The receiver is registered only once. Later calls keep the first receiver.
		if (mReceiver != null) {
			return;
		}
		// The action is the package name plus a fixed suffix, so only broadcasts addressed to this
		// package match.
		IntentFilter filter = new IntentFilter(activity.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		mReceiver = new BroadcastReceiver() {
			/**
			 * 接收下载服务广播，回调下载结果
			 */
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String flag = intent.getStringExtra("flag");
				// A broadcast without a status extra counts as a failure.
				int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
				int type = intent.getIntExtra("type", -1);
				String appid = intent.getStringExtra("appid");
				if (flag == null) {
					return;
				}
				// For "appstreamjson", only failures are reported, as TYPE_HOME, and the record is
				// removed; success messages are ignored.
				if (flag.compareTo("appstreamjson") == 0) {
					// status 2 表示下载失败
					if (findDownloadInfo(appid) != null && status == AppStreamUtils.CONTRACT_STATUS_FAIL) {
						setCallback(appid, TestUtil.PointTime.mEc, TYPE_HOME, getErrorTipMsg());
						mDownloadInfos.remove(findDownloadInfo(appid));
					}
				}else if(flag.compareTo("appstream") == 0){
					if (findDownloadInfo(appid) != null) {
						if(status == AppStreamUtils.CONTRACT_STATUS_FAIL){
							setCallback(appid, TestUtil.PointTime.mEc, TYPE_HOME, getErrorTipMsg());
							mDownloadInfos.remove(findDownloadInfo(appid));
						}else{
							// On success the app root directory is passed as the message, and the
							// service is asked to resume downloading the rest of the app.
							setCallback(appid, DOWNLOAD_SUCCESS, TYPE_HOME, StorageUtils.getAppRootDirectory(appid));
							serviceConnection.resumeDownloadByID(appid);
							mDownloadInfos.remove(findDownloadInfo(appid));
						}
					}
				}else {
					// Any other flag is handled only for the stream-app type; here success keeps
					// the record and only failure removes it.
					if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_APP) {
						if (status == AppStreamUtils.CONTRACT_STATUS_FAIL) {
							setCallback(appid, TestUtil.PointTime.mEc, TYPE_FULL, getErrorTipMsg());
							mDownloadInfos.remove(findDownloadInfo(appid));
						}else {
							setCallback(appid, DOWNLOAD_SUCCESS, TYPE_FULL, StorageUtils.getAppRootDirectory(appid));
						}						
					}
				}
			}
		};

		// From API 33 on, a runtime receiver must state whether it is exported.
		// RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts. The receiver is
		// registered on the application, because unregManager may run from a later activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.getApplicationContext().registerReceiver(mReceiver, filter);
		}
	}

	/** mDownloadInfos holds AppDownloadInfo, so it is searched by appid */
	private static AppDownloadInfo findDownloadInfo(String appid) {
		// Linear search that returns the first record with an equal appid; a null appid matches
		// nothing and yields null.
		for (AppDownloadInfo info : mDownloadInfos) {
			if (info.appid.equals(appid)) {
				return info;
			}
		}
		return null;
	}

	private void setCallback(String appid, int status, int type, String msg) {
		if (mCallback != null) {
			mCallback.callback(appid, status, type, msg);
		}
	}

	public void unregManager() {
		// Returns early when no receiver was registered, which happens when downloadAppByID ran
		// without a callback; clearing mReceiver lets a later call register again.
		if (mCallback == null || mActivity == null || mReceiver == null) {
			return;
		}
		mActivity.getApplicationContext().unregisterReceiver(mReceiver);
		mReceiver = null;
	}

	public interface DownloadCallback {
		public void callback(String appid, int downloadState, int errortipType, String error);
	}

	public class AppDownloadInfo {
		String appid;
		String launchType;
		String streamappFrom;

		AppDownloadInfo(String id, String launchType, String streamappFrom) {
			this.appid = id;
			this.launchType = launchType;
			this.streamappFrom = streamappFrom;

		}
	}

	/**
	 * The code in mEc is checked before mEt, so with mEc 20 and mEt 1 the network error message is
	 * returned; if neither field matches any branch, the result is an empty string.
	 */
	public static String getErrorTipMsg() {
		String tipMessage = "";
		if (TestUtil.PointTime.mEc == 20) {
			tipMessage += "网络错误！";
		} else if (TestUtil.PointTime.mEc == 4) {
			tipMessage += "无SD卡！";
		} else if (TestUtil.PointTime.mEc == 9) {
			tipMessage += "SD卡空间不足！";
		} else if (TestUtil.PointTime.mEt == 1) {
			tipMessage += "配置文件下载失败！";
		} else if (TestUtil.PointTime.mEt == 3
				|| TestUtil.PointTime.mEt == 2) {
			tipMessage += "应用资源下载失败！";
		}
		return tipMessage;
	}
}

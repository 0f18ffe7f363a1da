/*
 * A background service that owns three task managers, for single files, wgt packages and app
 * streams, and exposes them through the IDownloadService binder. onCreateImpl sets up shared
 * platform state and builds the managers that the binder methods use. onStartCommandImpl handles
 * intent-driven side jobs: posting a crash message or launching an APK installer. Binder methods
 * forward to a manager or to CommitPointData; the two add-task methods first validate URL and
 * priority and, on failure, broadcast a failed result instead of scheduling.
 */
package io.dcloud.streamdownload;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.LoadAppUtils;
import io.dcloud.common.util.NetTool;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.CommitPointData;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.src.dcloud.adapter.DCloudBaseService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class DownloadService extends DCloudBaseService {
	/**
	 * Receives the single-file add and reset-priority calls from the binder.
	 */
	private SimpleFileTaskManager mSimpleFileTaskManager;
	/**
	 * Receives the wgt package add and reset-priority calls from the binder.
	 */
	private WgtFileTaskManager mWgtFileTaskManager;
	/**
	 * Serves the app-level calls: root URL, app tasks, pages, current page and resume.
	 */
	private AppStreamTaskManager mAppMainTaskManager;
	@Override
	public IBinder onBindImpl(Intent intent) {
		Logger.i("DownloadService", "onBind");
		// Each bind returns a new binder instance; all instances share the managers of this
		// service.
		return new DownloadServiceImpl();
	}

	@Override
	public void onDestroyImpl() {
		Logger.i("DownloadService", "onDestroy");
	}

	@Override
	public int onStartCommandImpl(Intent intent, int flags, int startId) {
		Logger.i("DownloadService", " onStartCommand ");
		if (intent != null) {
			Logger.i("DownloadService", "onStartCommand action=" + intent.getAction());
			// An intent carrying "__no__" is handed straight to the base class with no handling
			// here.
			if (intent.getBooleanExtra("__no__", false)) {
				return super.onStartCommandImpl(intent, flags, startId);
			}
			
			// With "_____flag____" set, only the combination of "_____loop____" false and
			// "_____error____" true does anything; every other combination is ignored.
			if(intent.getBooleanExtra("_____flag____", false)) {
				if (!intent.getBooleanExtra("_____loop____", false)) {
					if (intent.getBooleanExtra("_____error____", false)) {
						final String msg = intent.getStringExtra("msg");
						new Thread() {
							@Override
							public void run() {
								Logger.e("DownloadService", "_____error____ msg=" + msg);
								HashMap<String, String> requestHeaders = new HashMap<String, String>();
								requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
								// The message is sent as a form-urlencoded body on a new thread so
								// onStartCommand does not block; the response is not checked.
								NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/crash", msg, requestHeaders);
							}
						}.start();
					}
				}
			} else if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("install_apk")) {
				// For the "install_apk" action, builds an install intent for the given APK path,
				// starts it, then clears the "install_apk" entry from the "pdr" store.
				String apkPath = intent.getStringExtra("apkPath");
				Intent installIntent = LoadAppUtils.getDataAndTypeIntent(getBaseContext(), apkPath, "application/vnd.android.package-archive");
				startActivity(installIntent);
				SP.removeBundleData("pdr", "install_apk");
			}
		}
		// Every path that does not return early also ends in the base implementation.
		return super.onStartCommandImpl(intent, flags, startId);
	}
	@Override
	public void onCreateImpl() {
		super.onCreateImpl();
		Logger.i("DownloadService", "onCreate");
		// Resources, control data, paths, the image loader and the storage root are set up first,
		// then the managers are constructed.
		AndroidResources.initAndroidResources(that);
		BaseInfo.parseControl(null, null);
		DeviceInfo.initPath(that);
		ImageLoaderUtil.initImageLoader(that);
		StorageUtils.initFILE_ROOT();
		mSimpleFileTaskManager = new SimpleFileTaskManager(that);
		mWgtFileTaskManager = new WgtFileTaskManager(that);
		mAppMainTaskManager = new AppStreamTaskManager(that);
	}
	/**
	 * Rejects a negative priority (0 is accepted) and any string java.net.URL cannot parse, for
	 * example "abc" with no protocol.
	 */
	private boolean checkParams(String url, int priority) {
		if (priority < 0) {
			return false;
		}
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}
		return true;
	}
	private class DownloadServiceImpl extends IDownloadService.Stub {
		@Override
		public String getAppRootUrl(String appid) throws RemoteException {
			return mAppMainTaskManager.getCurrentAppRootUrl(appid);
		}

		@Override
		public void addSimpleFileTask(String url, int priority, String filePath, String actionJs)
				throws RemoteException {
			LogUtils.debugDownloadMsg("Download service : addSimpleFileTask url=" + url);
			if (!checkParams(url, priority)) {
				// An invalid request is still answered with a fail broadcast, using an empty
				// appid, so the caller gets a result without a scheduled task.
				AppStreamUtils.sendDownloadFinishBroadcast(that, url, filePath, "",
						actionJs, AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
				return;
			}
			mSimpleFileTaskManager.scheduleTask(url, priority, filePath, actionJs);
		}

		@Override
		public void resetSimpleFileTaskPriority(String url, int priority) throws RemoteException {
			LogUtils.debugDownloadMsg("Download service : resetSimpleFileTaskPriority");
			mSimpleFileTaskManager.resetTaskPriority(url, priority);
		}

		@Override
		public void addWgtFileTask(String appid, String url, int priority, String actionJs) throws RemoteException {
			LogUtils.debugDownloadMsg("Download service : addZipFileTask");
			if (!checkParams(url, priority)) {
				// The fail broadcast for a wgt task reports the app's www path as the file path.
				AppStreamUtils.sendDownloadFinishBroadcast(that.getApplicationContext(), url, AppidUtils.getWWWFilePathByAppid(appid), appid,
						actionJs, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
				return;
			}
			mWgtFileTaskManager.scheduleTask(appid, url, priority, actionJs);
		}

		@Override
		public void resetWgtFileTaskPriority(String url, int priority) throws RemoteException {
			LogUtils.debugDownloadMsg("Download service : resetZipFileTaskPriority");
			mWgtFileTaskManager.resetTaskPriority(url, priority);
		}
 
		@Override
		public void scheduleAppTask(String appid, String startPageUrl, String appInfo) throws RemoteException {
			mAppMainTaskManager.scheduleAppTask(appid, startPageUrl, appInfo);
		}
 

		@Override
		public void downloadPages(String extInfo) throws RemoteException {
			mAppMainTaskManager.downloadZipPages(null,false);
		}


		@Override
		public boolean setCurrentPage(String pageBundle) throws RemoteException {
			return mAppMainTaskManager.setCurrentPage(pageBundle);
		}


		@Override
		public void removeAppTask(String appid) throws RemoteException {
			mAppMainTaskManager.removeAppTask(appid);
			
		}


		@Override
		public void resumeDownload(String extInfo) throws RemoteException {
			mAppMainTaskManager.resumeDownload(extInfo);
			
		}


		@Override
		public void commitPointData0(String appid, int type, int time, String intervals)
				throws RemoteException {
			// Both commit overloads and commitActivateData forward their arguments unchanged to
			// CommitPointData along with this service.
			CommitPointData.commit(that, appid, type, time, intervals);
			
		}
		
		@Override
		public void commitPointData(String appid, String category, String action, int type, String label,
				String value) throws RemoteException {
			CommitPointData.commit(that, appid, category, action, type, label, value);
		}
		@Override
		public void commitActivateData(String appid, String activateAndroidData)
				throws RemoteException {
			CommitPointData.commitActivate(that, appid, activateAndroidData);
		}


	}
}

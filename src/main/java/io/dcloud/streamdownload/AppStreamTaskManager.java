/*
 * Schedules and tracks the downloads that make up a stream app. A Wap2App appid gets an index zip
 * that is fetched and unpacked. Any other appid has its JSON descriptor loaded from disk or
 * downloaded, parsed into an AppInfo, and then either its main page's zip or its single resources
 * are queued through DownloadTaskListManager. Download callbacks push status upward from
 * ResourceInfo to PageInfo to AppInfo, and each level that finishes sends a broadcast through
 * AppStreamUtils. mCurrentAppInfo and mPageInfo cache the app and main page last handled, and most
 * priority and callback code reads them, so scheduleAppTask must run before setCurrentPage.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import io.dcloud.appstream.c.PagesZipFailure;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.DownloadTaskListManager.DownloadTaskInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONObject;

/**
 * @title: 流应用任务管理
 * @description: 负责流应用相关下载任务的调度
 */
public class AppStreamTaskManager{
	private static final String TAG = AppStreamTaskManager.class.getSimpleName();

	/**
	 * Passed as the flag of page and app finish broadcasts sent from this class, and used as the
	 * aid argument when resumeDownload ends the app.
	 */
	private static final String STREAM_FLAG = "appstream";
	/**
	 * Marks the descriptor download task and the success or failure broadcast sent once that
	 * descriptor has been handled.
	 */
	public static final String STREAM_JSON_FLAG = "appstreamjson";
	/**
	 * Set by handleJson to the app it last parsed or reused. A call for the same appid refreshes
	 * this object instead of parsing the file again. It is cleared when the JSON file is missing,
	 * when the app is removed and when another app is scheduled.
	 */
	private AppInfo mCurrentAppInfo;
	private Context mContext;
	/**
	 * Main page of the app from the last parsed descriptor, and it is cleared together with
	 * mCurrentAppInfo. When it carries a page-zip URL, scheduleResourcesTasks queues nothing, and
	 * downloadZipPages falls back to it when it is given no page.
	 */
	private PageInfo mPageInfo;
	/**
	 * Appids whose icon and remaining resources are fetched once their main page succeeds;
	 * sendPageInfoBroadcast removes each id after acting on it once.
	 */
	ArrayList<String> mSilentAppList = new ArrayList<String>();

	public AppStreamTaskManager(Context context) {
		mContext = context;
	}
	
	/**
	 * 将应用加入静默下载列表
	 */
	public void setCurrentAppSilentDownload(String appid) {
		if(mSilentAppList==null) {
			mSilentAppList = new ArrayList<String>();
		}
		// An appid already in the list is not added twice.
		if(!isExitsInSilents(appid)) {
			mSilentAppList.add(appid);
		}
	}
	

	public boolean isExitsInSilents(String appid) {
		// Null, empty or whitespace-only ids count as absent without searching the list.
		if(appid==null||"".equals(appid.trim()) || mSilentAppList==null) {
			return false;
		}
		return mSilentAppList.contains(appid);
	}

	/**
	 * 设置当前正在启动的应用
	 * 
	 * @param appid
	 * @param appPath 
	 * @param extra
	 */
	public void scheduleAppTask(String appid, String appPath, String extra) {
		// When another app takes over, every page of the former app is set to PRIORITY_MAX and its
		// unfinished resource tasks are resubmitted with their priorities. The cache is then
		// dropped so that handleJson parses the new app.
		if (mCurrentAppInfo != null && !mCurrentAppInfo.getAppid().equals(appid)) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp : reset former app task priority");
			resetAppTaskPriority(mCurrentAppInfo, AppStreamUtils.PRIORITY_MAX);
			mCurrentAppInfo = null;
		}
		
		LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp appid=" + appid);
		// For the same appid the cache is kept, so handleJson reuses it and only refreshes its
		// status.
		scheduleJsonTask(appid, appPath, mContext, extra);
	}

	/**
	 * 删除与此appAid相关的下载任务
	 * 
	 * @param appid
	 */
	public void removeAppTask(String appid) {
		// Reparses the descriptor from disk rather than using the cache, so the tasks of a
		// non-current app can also be cancelled.
		String jsonFilePath = AppStreamUtils.getJsonFilePath(appid);
		if (mCurrentAppInfo != null && mCurrentAppInfo.getAppid().equals(appid)) {
			mCurrentAppInfo = null;
		}
		AppInfo appInfo = AppStreamUtils.parseAppJson(jsonFilePath, appid);
		// A missing or unparseable descriptor leaves nothing to cancel.
		if (appInfo == null) {
			return;
		}
		// Only unfinished resources become tasks, and duplicate URLs are merged before removal.
		List<DownloadTaskInfo> downloadTasks = loadDownloadTasks(appInfo.getResourceInfos());
		if (!downloadTasks.isEmpty()) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#removeAppTask");
			DownloadTaskListManager.getInstance().removeTask(downloadTasks);
		}
	}

	/**
	 * 设置当前活动的页面
	 * 
	 * @param pageUrl
	 * @return
	 */
	public boolean setCurrentPage(String pageUrl) {
		
		// Reads mPageInfo without a null check, so a descriptor must already have been handled by
		// onStreamJsonCompleted.
		String zipPath = AppStreamUtils.getPagesZipFilePath(mPageInfo.getAppid());
		File file = new File(zipPath);
		boolean fileExists = false;
		// A zip counts as present only when the file exists and is not empty. The same test is
		// used for every zip in this class.
		if (file.exists()&&file.length()>0) {
			fileExists = true;
		}
		
		// While the page zip is still missing, asking for any page just (re)queues that zip with
		// one retry and reports true. No per-resource priority is changed.
		if(!TextUtils.isEmpty(mPageInfo.getmZipPageUrl()) && !fileExists ){ //此时提升主页面zip包的优先级
			downloadZipPages(mPageInfo, true);
			return true;
		}
		
		// The main page is tried first, then every page. A matching page that has already finished
		// stops the search after its broadcast. A matching page that has not finished is raised
		// and the loop goes on. Each of these paths returns false.
		List<PageInfo> pageInfos = getPageInfos();
		if (mCurrentAppInfo != null) {
			if (resetPageTaskPriority(mCurrentAppInfo.getMainPageInfo(), pageUrl)) {
				return false;
			}
		}
		for (PageInfo pageInfo : pageInfos) {
			if (resetPageTaskPriority(pageInfo, pageUrl)) {
				return false;
			}
		}

		return false;
	}
	
	public String getCurrentAppRootUrl(String aid) {
		// Answers from the cached app only, and returns null when no app is cached.
		if (mCurrentAppInfo != null) {
			return mCurrentAppInfo.getUrl();
		}
		return null;
	}

	/**
	 * 设置此reset优先级高
	 * 
	 * @param pageInfo
	 * @param url
	 * @return
	 */
	private boolean resetPageTaskPriority(PageInfo pageInfo, String url) {
		// On a URL match, a page that has finished with success or error is broadcast and true is
		// returned. Otherwise the page drops to PRIORITY_MIN and each referring page is set one
		// step behind its own refer priority. For example, a referPriority of 2 becomes 3, since a
		// smaller number ranks higher, as the Math.min merge in loadDownloadTasks shows.
		if (pageInfo.getUrl().equals(url)) {
			
			if (sendPageInfoBroadcast(pageInfo)) {
				return true;
			}
			// 提升页面优先级
			resetPageTaskPriority(pageInfo, AppStreamUtils.PRIORITY_MIN);
			for (PageInfo referPageInfo : pageInfo.getReferPages()) {
				// 加一表示其优先级低于指定页面的任务
				resetPageTaskPriority(referPageInfo, referPageInfo.getReferPriority() + 1);
			}
		}
		return false;
	}

	public void resumeDownload(String aid) {
		// Resumes an app from its descriptor. handleJson reuses or parses the AppInfo, then the
		// status is rebuilt from its resources. onPageZipDownload calls this after unpacking the
		// page zip.
		String jsonFilePath = AppStreamUtils.getJsonFilePath(aid);
		AppInfo appInfo = handleJson(jsonFilePath, aid);
		if (appInfo == null) {
			Logger.e("resumeDownload", "appInfo为空，请查看数据信息是否正确");
			return;
		}
		appInfo.refreshStatus(true);

		// A fully downloaded app takes onStreamAppOver with no page, which writes the completion
		// marker and broadcasts with STREAM_FLAG as the flag. Otherwise the unfinished resources
		// are queued again.
		if (appInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_SUCCESS){
			onStreamAppOver(appInfo,STREAM_FLAG);
		}else{
			scheduleResourcesTasks(appInfo);//断点提交下载任务
		}
	}

	/**
	 * Changes only this page's priority, then resubmits the page's unfinished resource tasks so
	 * the queue picks up the new order.
	 */
	private void resetPageTaskPriority(PageInfo pageInfo, int priority) {
		
		pageInfo.setPriority(priority);
		
		List<DownloadTaskInfo> downloadTasks = loadDownloadTasks(pageInfo.getResourceInfos());
		if(!downloadTasks.isEmpty()) {
			DownloadTaskListManager.getInstance().resetTaskPriority(downloadTasks);
		}
		
	}

	private void resetAppTaskPriority(AppInfo appInfo, int priority) {
		// Every page of the app gets the same priority before all of the app's unfinished
		// resources are resubmitted.
		for (PageInfo pageInfo : appInfo.getPageInfos()) {
			pageInfo.setPriority(priority);
		}
		
		List<DownloadTaskInfo> downloadTasks = loadDownloadTasks(appInfo.getResourceInfos());
		if(!downloadTasks.isEmpty()) {
			DownloadTaskListManager.getInstance().resetTaskPriority(downloadTasks);
		}
		
	}

	/**
	 * Builds one task per distinct URL and skips resources that have already succeeded. When a URL
	 * repeats, the lowest priority number wins. For example, the same file listed at priority 5
	 * and at priority 2 becomes one task at priority 2. The callback still comes from the first
	 * resource seen.
	 */
	private List<DownloadTaskInfo> loadDownloadTasks(List<ResourceInfo> resourceInfos) {
		List<DownloadTaskInfo> downloadTaskInfos = new ArrayList<DownloadTaskInfo>();

		for (ResourceInfo resourceInfo : resourceInfos) {
			if (resourceInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_SUCCESS) {
				continue;
			}

			// Linear search over the tasks built so far, so the cost grows with the square of the
			// resource count.
			DownloadTaskInfo downloadTaskInfo = getInfoByUrl(resourceInfo.getUrl(), downloadTaskInfos);
			// 隔离资源重复下载，选择优先级最高的资源进行保存
			if (downloadTaskInfo == null) {
				downloadTaskInfos.add(makeupDownloadTaskInfo(resourceInfo));
			} else {
				downloadTaskInfo.priority = Math.min(downloadTaskInfo.priority, resourceInfo.getPriority());
			}
		}

		return downloadTaskInfos;
	}

	private DownloadTaskInfo makeupDownloadTaskInfo(ResourceInfo resourceInfo) {
		DownloadTaskInfo downloadTaskInfo = new DownloadTaskInfo();
		downloadTaskInfo.url = resourceInfo.getUrl();
		downloadTaskInfo.filePath = resourceInfo.getFilePath();
		downloadTaskInfo.priority = resourceInfo.getPriority();
		downloadTaskInfo.callback = generateStreamResourceCallback(resourceInfo);
		return downloadTaskInfo;
	}

	/**
	 * 下载资源文件
	 * 
	 * @param appInfo
	 */
	private synchronized void scheduleResourcesTasks(AppInfo appInfo) {
		// When the main page is delivered as a page zip, single resources are not queued, because
		// unpacking the zip marks them done.
		if(mPageInfo!=null && !TextUtils.isEmpty(mPageInfo.getmZipPageUrl())){
			return;
		}
		
		List<DownloadTaskInfo> downloadTasks = loadDownloadTasks(appInfo.getResourceInfos());
		if (!downloadTasks.isEmpty()) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
			// Tasks are queued only while nothing else holds this object's lock, since this method
			// and resourceCallback are both synchronized.
			DownloadTaskListManager.getInstance().scheduleTasks(mContext, downloadTasks);
		}
	}

	/**
	 * Compares with url.equals, so resource URLs must not be null.
	 */
	private DownloadTaskInfo getInfoByUrl(String url, List<DownloadTaskInfo> downloadTaskInfos) {
		for (DownloadTaskInfo downloadTaskInfo : downloadTaskInfos) {
			if (url.equals(downloadTaskInfo.url)) {
				return downloadTaskInfo;
			}
		}
		return null;
	}

	/**
	 * An empty list when no app is cached means a late callback after removal or a switch matches
	 * nothing.
	 */
	private List<ResourceInfo> getResourceInfos() {
		if (mCurrentAppInfo != null) {
			return mCurrentAppInfo.getResourceInfos();
		}
		return new ArrayList<ResourceInfo>();
	}

	/**
	 * Same fallback as getResourceInfos, so setCurrentPage's loop simply ends without a cached
	 * app.
	 */
	private List<PageInfo> getPageInfos() {
		if (mCurrentAppInfo != null) {
			return mCurrentAppInfo.getPageInfos();
		}
		return new ArrayList<PageInfo>();
	}
	
	/**
	 * 流应用资源的回调
	 * 
	 * @param resourceInfo
	 * @return
	 */
	private DownloadTaskCallback generateStreamResourceCallback(final ResourceInfo resourceInfo) {
		// The captured ResourceInfo is passed on, but resourceCallback matches resources by URL
		// against the cached app.
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String path, String aid, int status, int errorType) {
				resourceCallback(resourceInfo, url, path, aid, status, errorType);
			}
		};
	}

	/**
	 * Runs in two passes over the finished URL. The first pass goes over every resource of the
	 * cached app: a success refreshes its page, and when the page changes it refreshes the app.
	 * The second pass goes over the main page's resources only: it records any error code, and
	 * once both the page and the app complete it requests the page zip and records the statistic
	 * points.
	 */
	private synchronized void resourceCallback(ResourceInfo myResourceInfo, String url, String path,
			String aid, int status, int errorType) {
		for (ResourceInfo resourceInfo : getResourceInfos()) {
			if (resourceInfo.getUrl().equals(url)) {
				if (resourceInfo.onDownloadFinish(status)) {// 资源下载成功
					PageInfo pageInfo = resourceInfo.getPageInfo();
					if (refreshPageInfo(pageInfo)) {
						refreshAppInfo(pageInfo.getAppInfo(), aid);
					}
				}
			}
		}
		
		if (mCurrentAppInfo != null) {
			PageInfo pageInfo = mCurrentAppInfo.getMainPageInfo();
			List<ResourceInfo> resourceInfoList = pageInfo.getResourceInfos();
			for(ResourceInfo resourceInfo : resourceInfoList) {
				if (resourceInfo.getUrl().equals(url)) {
					if(errorType != 0){ //下载出现错误
						TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errorType,3));
					}
					if (resourceInfo.onDownloadFinish(status)) {// 资源下载成功
						pageInfo = resourceInfo.getPageInfo();
						// The && short-circuit means the app is refreshed only when the page
						// status changed.
						if (refreshPageInfo(pageInfo) && refreshAppInfo(pageInfo.getAppInfo(), aid)) {
							//尝试加载主页面zip解压包
							downloadZipPages(pageInfo, true);
							if(BaseInfo.useStreamAppStatistic(mContext)){
								TestUtil.PointTime pfromtime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
								if(pfromtime!=null){
									pfromtime.point(3);//流应用资源下载和解压完成后
									pfromtime.point(4, 0L);
								}
							}
							
						}
					}
				}
			}
		}
	}

	/**
	 * When PageInfo.refreshStatus(false) reports true, the page state is broadcast and true tells
	 * the caller to go on and refresh the app.
	 */
	private boolean refreshPageInfo(PageInfo pageInfo) {
		if (pageInfo.refreshStatus(false)) {
			sendPageInfoBroadcast(pageInfo);
			return true;
		}
		return false;
	}
	
	/**
	 * 创建快截方式
	 * 
	 * @param context
	 * @param iconUrl
	 * @param iconPath
	 * @param icon
	 * @param ShortCutName
	 * @param ShortCutAction
	 * @param data
	 */
	private void createShortCut(Context context, String iconUrl, String iconPath, Bitmap icon, String ShortCutName, String ShortCutAction, JSONObject data) {
		// Skips creation when ShortCutUtil reports that a shortcut already exists for this icon
		// path.
		if (ShortCutUtil.hasShortcut(context, iconPath)) {
			Logger.i(TAG, "alread has shortcut.");
			return;
		}
		ShortCutUtil.createShortcutToDeskTop(context, iconUrl, iconPath, icon,ShortCutName,data,true);
	}
	
	/**
	 * 下载应用的图标
	 * @param appid
	 */
	public void downloadWebAppIcon(final String appid, String appName) {
		// The icon URL is built from the appid and the screen width in pixels, passed as text.
		final String url = DataInterface.getIconImageUrl(appid, mContext.getResources().getDisplayMetrics().widthPixels+"");
		// The load is posted through MessageHandler rather than run in the caller. The bitmap is
		// fetched, but no listener method here stores or shows it.
		MessageHandler.sendMessage(new MessageHandler.IMessages() {
			
			@Override
			public void execute(Object arg) {
				ImageLoader.getInstance().loadImage(url, new ImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String sourceurl, View view, FailReason failReason) {
						// On failure the load restarts on a switched host whenever StringConst
						// allows it. The same listener is reused, so a further failure can switch
						// again.
						if(StringConst.canChangeHost(sourceurl)){
							String surl = StringConst.changeHost(sourceurl);
							ImageLoader.getInstance().loadImage(surl,this);
						}
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
		}, null);
	}
	
	
	private String getAppName(String appid){
		// Falls back to the appid when the manifest cannot be read or its text is not valid JSON.
		String appname = appid;
		try {
			String configpath = StorageUtils.getAppManifestPath(appid);
			FileInputStream is = new FileInputStream(configpath);
			// The manifest is read through UnicodeInputStream with the default charset. A non-null
			// result from handleEncryption replaces the raw text before parsing.
			byte[] data = IOUtil.getBytes(new UnicodeInputStream(is, Charset.defaultCharset().name()));
			String config = new String(data);
			String decryptedConfig = handleEncryption(data);
			if(decryptedConfig!=null)
				config = decryptedConfig;
			try {
				JSONObject joSoure = new JSONObject(config);
				appname = JSONUtil.getString(joSoure,"name");
			} catch (Exception e) {
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e("parseConfig error="+e.getMessage());
		}
		
		return appname;
	}
	
	private String handleEncryption(byte[] buff) {
		return BaseInfo.handleEncryption(mContext, buff);
	}
	
	/**
	 * 发送Page信息
	 * 
	 * @param pageInfo
	 * @return
	 */
	private boolean sendPageInfoBroadcast(PageInfo pageInfo) {
		// Broadcasts only a finished page. Success or error returns true after the broadcast, and
		// any other status returns false with nothing sent.
		String aid = pageInfo.getAppid();
		String url = pageInfo.getUrl();
		String path = pageInfo.getFilePath();
		
		int type = AppStreamUtils.CONTRACT_TYPE_STREAM_PAGE;
		
		if (pageInfo.isMainPage()) {
			type = AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE;
		}
		// When the main page of a silent app succeeds, its launch type is stored as silent, the
		// icon is requested, and the rest of the app's resources are queued. The id is then
		// removed so this runs once.
		if (pageInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_SUCCESS) {
			// 只有在下载静默安装应用的时候才需要把icon下载下来
			if(type == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE) {
				if(mSilentAppList.contains(aid)) {
					SP.setBundleData("pdr", aid+"LAUNCHTYPE", "silent");
					downloadWebAppIcon(aid,getAppName(aid));
					// Queues nothing when the cached main page uses a page zip (see
					// scheduleResourcesTasks).
					scheduleResourcesTasks(pageInfo.getAppInfo());
					mSilentAppList.remove(aid);
				}
				LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : Main PageInfo download success");
			}
			LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : download success pageUrl=" + url);
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, path, aid, STREAM_FLAG, type, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			
			return true;
		}
		if (pageInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_ERROR) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#refreshPageInfo : PageInfo download fail : " + pageInfo.getUrl());
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, path, aid, STREAM_FLAG, type, AppStreamUtils.CONTRACT_STATUS_FAIL);
			return true;
		}

		return false;
	}

	private boolean refreshAppInfo(AppInfo appInfo, String aid) {
		// Passes the cached main page along, so what follows app completion depends on mPageInfo's
		// zip URLs.
		return refreshAppInfo(appInfo,aid,false,mPageInfo);
	}
	
	private boolean refreshAppInfo(AppInfo appInfo, String aid, boolean isZip, PageInfo pageInfo) {
		// Only a status change reported by refreshStatus(false) triggers the completion handling.
		if (appInfo.refreshStatus(false)) {
			onStreamAppOver(appInfo, aid, isZip, pageInfo);
			return true;
		}
		return false;
	}

	private void onStreamAppOver(AppInfo appInfo, String aid) {
		// With no page, a successful app always takes the marker-file branch of the longer
		// overload.
		onStreamAppOver(appInfo,aid,false,null);
	}
	
	/**
	 * 流应用下载完毕
	 * 
	 * @param appInfo
	 * @param aid
	 * @param currPageInfo
	 */
	private void onStreamAppOver(AppInfo appInfo, String aid, boolean isZip, PageInfo currPageInfo) {
		// A successful app continues with its page zip when the page has one, or with its idle zip
		// when it has only that. Otherwise the completion marker is written and an empty aid
		// becomes "complete". The success broadcast uses aid as its flag. An error status sends a
		// failure broadcast, and any other status sends nothing.
		String appid = appInfo.getAppid();
		String url = appInfo.getUrl();
		String path = AppidUtils.getWWWFilePathByAppid(appInfo.getAppid());

		if (appInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_SUCCESS) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download success : " + appInfo.getUrl());
			if(currPageInfo!=null && !TextUtils.isEmpty(currPageInfo.getmZipPageUrl())){
				downloadZipPages(currPageInfo, true);
			}else if(currPageInfo!=null && TextUtils.isEmpty(currPageInfo.getmZipPageUrl()) && !TextUtils.isEmpty(currPageInfo.getmZipIdleUrl())){
				downloadIdleZip(currPageInfo,true);
			}else{
				if(TextUtils.isEmpty(aid))
					aid = "complete";
				StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appInfo.getAppid()));
			}
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, path, appid, aid, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		} else if (appInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_ERROR) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download fail : " + appInfo.getUrl());
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, path, appid, aid, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_FAIL);
		}
	}
	
	/**
	 * 下载主页面的zip压缩包
	 * retry 如果保存压缩包下载失败，是否重新提交
	 * @param currPageInfo
	 */
	public void downloadZipPages(PageInfo currPageInfo, final boolean retry){
		if(currPageInfo==null && mPageInfo==null){
			return;
		}
		final PageInfo pageInfo = (currPageInfo==null?mPageInfo:currPageInfo);
		String appId = pageInfo.getAppInfo().getAppid();
		if (!TextUtils.isEmpty(pageInfo.getmZipPageUrl())) {
			String zipPath = AppStreamUtils.getPagesZipFilePath(appId);
			File file = new File(zipPath);
			if (file.exists()&&file.length()>0) {
				onPageZipDownload(pageInfo);
			}
			else{
				DownloadTaskInfo downloadTaskInfo = new DownloadTaskInfo();
				downloadTaskInfo.url = pageInfo.getmZipPageUrl();
				downloadTaskInfo.filePath = AppStreamUtils.getPagesZipFilePath(appId);
				downloadTaskInfo.priority = 1;
				downloadTaskInfo.callback = new DownloadTaskCallback() {
					
					@Override
					public void onDownloadFinish(String url, String path, String aid, int status, int errorType) {
						// Status 2 takes the failure path. With retry set, one more download runs
						// with retry off. A second failure marks the page as an error, broadcasts
						// that, and records the appid with PagesZipFailure. Where no page was
						// passed, mPageInfo is read when the callback runs, not when the download
						// was queued.
						if(status == 2){
							if(retry){
								//下载失败时再尝试下载一次
								if(currPageInfo==null){
									downloadZipPages(mPageInfo, false);
								}
								else{
									downloadZipPages(currPageInfo,false);
								}
							}
							else{
								if(currPageInfo==null){
									mPageInfo.setStatus(AppInfo.INFO_STATUS_FINISHED_ERROR);
									sendPageInfoBroadcast(mPageInfo);
									PagesZipFailure.getInstance().setFailedAppid(mPageInfo.getAppid());
								}else{
									currPageInfo.setStatus(AppInfo.INFO_STATUS_FINISHED_ERROR);
									sendPageInfoBroadcast(currPageInfo);
									PagesZipFailure.getInstance().setFailedAppid(currPageInfo.getAppid());
								}
							}
						}else{
							if(currPageInfo==null){
								onPageZipDownload(mPageInfo);
							}else{
								onPageZipDownload(currPageInfo);
							}
							// After a successful download the recorded failed appid is
							// overwritten.
							PagesZipFailure.getInstance().setFailedAppid("");
						}
					}
				};
				DownloadTaskListManager.getInstance().scheduleTask(mContext, downloadTaskInfo);
			}
		}
	}
	
	/**
	 * Whatever the download outcome, the descriptor at path is handed on with no AppInfo, so
	 * handleJson decides success by parsing it. The third callback argument is ignored.
	 */
	private DownloadTaskCallback generateStreamJsonCallback(final String appid) {
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String path, String nomean, int status, int errorType) {
				if(errorType!=0){
					LogUtils.debugDownloadMsg("AppStreamTaskManager generateStreamJsonCallback " +appid + " appstream.json failed "+ errorType);
					TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errorType,1));
				}
				onStreamJsonCompleted(null, appid, url, path, false, errorType);
			}
		};
	}

	private void onWap2AppIndexZipCompleted(String aid, String url, String path, int status) {
		// Reports the Wap2App index result under the "wap2app_index" flag and the status worked
		// out by the callback.
		AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, path, aid, "wap2app_index", AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP, status);
	}
	
	/**
	 * 
	 * @param appid
	 * @param filePath
	 * @param context
	 * @param extra
	 */
	private DownloadTaskCallback wap2AppIndexCallback(final String appid, final String filePath, final Context context, final String extra) {
		// With error code 0, the status starts as failure and becomes success only when the
		// non-empty zip unpacks into the app's www directory. The zip is deleted either way. With
		// a non-zero code, the incoming status is kept. A failure on a host that can still be
		// switched queues the download again with no broadcast. Otherwise the error is recorded,
		// with 14 standing in when unpacking threw, and the result is broadcast.
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String path, String nomean, int status, int errorType) {
				boolean bException = false;
				if(errorType == 0){
					status = AppStreamUtils.CONTRACT_STATUS_FAIL;
					File file = new File(path);
					if (file.exists() && file.length() > 0) {
						try {
							// 解压wap2app.zip包
							ZipUtils.upZipFile(file, AppidUtils.getWWWFilePathByAppid(appid) + "/");
							status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
						} catch (IOException e) {
							e.printStackTrace();
							bException = true;
						}
					}
					// 删除wap2app.zip文件
					file.delete();
				}
				if (status != AppStreamUtils.CONTRACT_STATUS_SUCCESS && StringConst.canChangeHost(url)) {
					String surl = StringConst.changeHost(url);
					checkAndScheduleWap2AppTask(appid, surl, path, context, extra);
					return;
				}
				if(status != AppStreamUtils.CONTRACT_STATUS_SUCCESS){
					LogUtils.debugDownloadMsg("AppStreamTaskManager wap2AppIndexCallback " +appid + " wap2app_index.zip failed "+ errorType);
					TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(bException?14:errorType,4));
				}
				onWap2AppIndexZipCompleted(appid, url, path, status);
			}
		};
	}

	private boolean checkAndScheduleWap2AppTask(String appid, String url, String filePath, Context context, String extra) {
		// 判断是否是5+Wap2App应用，是就下载wap2app.zip
		boolean wap2AppAppid = BaseInfo.isWap2AppAppid(appid);
		LogUtils.debugDownloadMsg("AppStreamTaskManager checkAndScheduleWap2AppTask " +appid + ";" +  wap2AppAppid);
		if (wap2AppAppid) {
			deleteAppBundleData(appid);
			String path = AppStreamUtils.getWap2AppIndexFilePath(appid);
			DownloadTaskInfo downloadTaskInfo = new DownloadTaskInfo();
			downloadTaskInfo.url = url;
			downloadTaskInfo.filePath = path;
			downloadTaskInfo.priority = 0;
			downloadTaskInfo.callback = wap2AppIndexCallback(appid, filePath, context, extra);
			downloadTaskInfo.flag = "wap2app_index";
			downloadTaskInfo.appid = appid;
			downloadTaskInfo.needPoint = true;
			TestUtil.PointTimeExt.point(appid);
			DownloadTaskListManager.getInstance().scheduleTask(mContext, downloadTaskInfo);
		}
		return wap2AppAppid;
	}

	private void deleteAppBundleData(String appid) {
		AppStreamUtils.deleteAppBundleData(mContext, appid);
	}
	
	private void scheduleJsonTask(String appid, String appPath, Context context, String extra) {
		// A Wap2App takes the index-zip path instead of the descriptor.
		if (checkAndScheduleWap2AppTask(appid, AppStreamUtils.getWap2AppIndexUrl(appid,appPath,context,extra), appPath, context, extra)) {
			return;
		}
		
		String jsonUrl = AppStreamUtils.getJsonUrl(appid,appPath,context,extra);
		String jsonFilePath = AppStreamUtils.getJsonFilePath(appid);
		// A usable descriptor on disk needs no download. A finished app gets an immediate success
		// broadcast, and an unfinished one continues as if its JSON had just arrived, with error
		// code -1.
		AppInfo appInfo = handleJson(jsonFilePath, appid);
		if (appInfo != null) {
			if(appInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_SUCCESS){
				String url = appInfo.getUrl();
				String path = AppidUtils.getWWWFilePathByAppid(appid);
				AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, path, appid, STREAM_FLAG, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			}else{
				onStreamJsonCompleted(appInfo, appid, jsonUrl, jsonFilePath, false);
			}
		} else {
			// Without a descriptor, stored bundle data is cleared and the JSON file is downloaded
			// at priority 0.
			deleteAppBundleData(appid);
			LogUtils.debugDownloadMsg("AppStreamTaskManager scheduleJsonTask will download " + appid + " appstream.json");
			DownloadTaskInfo downloadTaskInfo = new DownloadTaskInfo();
			downloadTaskInfo.url = jsonUrl;
			downloadTaskInfo.filePath = jsonFilePath;
			downloadTaskInfo.priority = 0;
			downloadTaskInfo.callback = generateStreamJsonCallback(appid);
			downloadTaskInfo.flag = STREAM_JSON_FLAG;
			DownloadTaskListManager.getInstance().scheduleTask(mContext, downloadTaskInfo);
		}
	}

	/**
	 * Returns the app described by the file. A missing file clears both caches and returns null.
	 * The same appid reuses the cached object after refreshing it, and any other appid is parsed.
	 * A parse failure deletes the file so it is downloaded again. A failed delete is tried once
	 * more after 5 ms, and error 11 is recorded if it still fails.
	 */
	private AppInfo handleJson(String jsonFilePath, String appid) {
		File file = new File(jsonFilePath);
		if (!file.exists()) {
			mCurrentAppInfo = null;
			mPageInfo = null;
			return null;
		}

		LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : find json file");
		AppInfo appInfo = null;
		if (mCurrentAppInfo != null && mCurrentAppInfo.getAppid().equals(appid)) {
			mCurrentAppInfo.refreshStatus(true);
			appInfo = mCurrentAppInfo;
		}

		if (appInfo == null) {
			appInfo = AppStreamUtils.parseAppJson(jsonFilePath, appid);
		}

		if (appInfo != null) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : parse json to appInfo succeed");
			mCurrentAppInfo = appInfo;
			return appInfo;
		}
		if (!file.delete()) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第一次失败");
			try {
				Thread.sleep(5);
				if (!file.delete()) {
					LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第二次失败");
					TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(11,1));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		return null;
	}
	
	/**
	 * 
	 * @param appInfo
	 * @param appid
	 * @param url
	 * @param path
	 * @param needZip
	 */
	private void onStreamJsonCompleted(AppInfo appInfo, String appid,  String url, String path, boolean needZip) {
		// -1 is the error code used when the call does not come from a download.
		this.onStreamJsonCompleted(appInfo, appid, url, path, needZip, -1);
	}
	/**
	 * 流应用json下载完毕
	 * 
	 * @param appInfo
	 * @param appid
	 * @param url
	 * @param path
	 * @param needZip
	 */
	private void onStreamJsonCompleted(AppInfo appInfo, String appid,  String url, String path, boolean needZip, int errType) {
		if(BaseInfo.useStreamAppStatistic(mContext)){
			Logger.d("download_manager", "over stream.json ");
			TestUtil.PointTime fromJsonToBack = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if(fromJsonToBack!=null)
				fromJsonToBack.point(1);//流应用json下载完成
		}
		
		// A null appInfo means the file at path is parsed or reused here. Failure sends a
		// descriptor-failed broadcast carrying errType.
		if (appInfo == null) {
			appInfo = handleJson(path, appid);
		}
		
		if (appInfo == null) {
			LogUtils.debugStreamMsg("AppStreamTaskManager#generateStreamJsonCallback : Json download fail");
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, path, appid, STREAM_JSON_FLAG, AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, AppStreamUtils.CONTRACT_STATUS_FAIL,errType);
			return ;
		}
		
		AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, path, appid, STREAM_JSON_FLAG, AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		
		if (BaseInfo.useStreamAppStatistic(mContext)) {
			TestUtil.PointTime fromJsonToBack = TestUtil.PointTime
					.getPointTime(TestUtil.STREAM_APP_POINT);
			if (fromJsonToBack != null)
				fromJsonToBack.point(2);// 流应用json解析成功
		}

		final PageInfo pageInfo = appInfo.getMainPageInfo();
		// Caches the main page here. setCurrentPage, scheduleResourcesTasks and the zip paths all
		// read it afterwards.
		mPageInfo = pageInfo;
		
		// A main page that has already finished is only broadcast, and no zip or resource download
		// is started.
		if (pageInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_SUCCESS) { //主页面已下载完成，直接通知
			sendPageInfoBroadcast(pageInfo);
			return;
		}
		
		if(!TextUtils.isEmpty(pageInfo.getZipUrl())) { //有zip包
			String zipPath = AppStreamUtils.getIndexZipFilePath(appid);
			File file = new File(zipPath);
			// An index zip already on disk is processed without a download. Its null path reaches
			// onStreamAppOver as the aid, which is replaced by "complete" only on the marker-file
			// branch.
			if (file.exists() && file.length()>0) {
				Log.d("shutao","存在zip下载");
				onIndexZipCompleted(pageInfo, null);
			} else {
				DownloadTaskInfo downloadTaskInfo = new DownloadTaskInfo();
				downloadTaskInfo.url = pageInfo.getZipUrl();
				downloadTaskInfo.filePath = AppStreamUtils.getIndexZipFilePath(appid);
				downloadTaskInfo.priority = 1;
				downloadTaskInfo.callback = new DownloadTaskCallback() {
					@Override
					public void onDownloadFinish(String url, String path, String aid, int status, int errorType) {
						// Status 2 is handled as failure with no retry: the error is recorded and
						// the page is marked and broadcast as failed. Any other status goes on
						// with the aid reported by the download.
						if (status == 2) {
							TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errorType,2));
							pageInfo.setStatus(AppInfo.INFO_STATUS_FINISHED_ERROR);
							sendPageInfoBroadcast(pageInfo);
						} else {
							onIndexZipCompleted(pageInfo, aid);
						}
					}
				};
				DownloadTaskListManager.getInstance().scheduleTask(mContext, downloadTaskInfo);
			}
		} else {
			// Without an index zip, only the main page's resources are queued here. The rest of
			// the app is queued later, for example for silent apps in sendPageInfoBroadcast.
			List<DownloadTaskInfo> downloadTasks = loadDownloadTasks(pageInfo.getResourceInfos());
			if(!downloadTasks.isEmpty()) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
				DownloadTaskListManager.getInstance().scheduleTasks(mContext, downloadTasks);
			}
		}
	}

	private void onIndexZipCompleted(PageInfo pageInfo, String path) {
		if(BaseInfo.useStreamAppStatistic(mContext)){
			TestUtil.PointTime fromJsonToBack = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if(fromJsonToBack!=null)
				fromJsonToBack.point(3);
		}
		
		// checkDownloadFile lists the main-page resources still missing after the zip. An empty
		// list completes the page and then the app, with isZip set when the page also has a
		// page-zip URL. A non-empty list queues only those resources.
		List<ResourceInfo> toUpdateList = pageInfo.checkDownloadFile();
		if (toUpdateList.size()==0) { // 没有资源了
			if (refreshPageInfo(pageInfo)) {
				refreshAppInfo(pageInfo.getAppInfo(), path, !TextUtils.isEmpty(pageInfo.getmZipPageUrl()),pageInfo);
			}
		} else { // 还有资源需要下载
			List<DownloadTaskInfo> downloadTasks = loadDownloadTasks(toUpdateList);
			if(!downloadTasks.isEmpty()) {
				LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
				DownloadTaskListManager.getInstance().scheduleTasks(mContext, downloadTasks);
			}
		}
		
		if(BaseInfo.useStreamAppStatistic(mContext)){
			TestUtil.PointTime fromJsonToBack = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if(fromJsonToBack!=null)
				fromJsonToBack.point(4);
		}
	}
	
	/**
	 * 主页面的zip包下载成功后解压
	 * @param currPageInfo
	 */
	private void onPageZipDownload(PageInfo currPageInfo){
		// Unpacks the page zip and marks all of the page's resources as succeeded, so
		// resumeDownload queues none of them. It then resumes the app, broadcasts the page-zip
		// success with an empty path, and moves on to the idle zip.
		if(currPageInfo==null){
			return;
		}
		currPageInfo.unZipPageFile();
		List<ResourceInfo> resourceInfos = currPageInfo.getResourceInfos();
		for (ResourceInfo resourceInfo : resourceInfos) {
			resourceInfo.setStatus(AppInfo.INFO_STATUS_FINISHED_SUCCESS);
		}
		resumeDownload(currPageInfo.getAppid());
		AppStreamUtils.sendDownloadFinishBroadcast(mContext, currPageInfo.getmZipPageUrl(), "", currPageInfo.getAppid(), "stream_page_zip", AppStreamUtils.CONTRACT_TYPE_PAGE_ZIP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		downloadIdleZip(currPageInfo,true);
	}
	
	/**
	 * 下载剩余资源包
	 * @param pageInfo
	 * @param retry
	 */
	private void downloadIdleZip(final PageInfo pageInfo, final boolean retry){
		// With no idle-zip URL, the completion marker is written at once. When an idle zip is
		// already on disk and not empty, nothing is done here. Otherwise it is queued at priority
		// 1.
		if(pageInfo==null){
			return;
		}
		String appId = pageInfo.getAppInfo().getAppid();
		if (!TextUtils.isEmpty(pageInfo.getmZipIdleUrl())) {
			String zipPath = AppStreamUtils.getIdleZipFilePath(appId);
			File file = new File(zipPath);
			if (!file.exists() || file.length() <= 0) {
				DownloadTaskInfo downloadTaskInfo = new DownloadTaskInfo();
				downloadTaskInfo.url = pageInfo.getmZipIdleUrl();
				downloadTaskInfo.filePath = AppStreamUtils.getIdleZipFilePath(appId);
				downloadTaskInfo.priority = 1;
				downloadTaskInfo.callback = new DownloadTaskCallback() {
					
					@Override
					public void onDownloadFinish(String url, String path, String aid, int status, int errorType) {
						// One retry after a status-2 failure. A second failure is dropped with no
						// broadcast.
						if(status == 2){
							if(retry){
								//下载失败时再尝试下载一次
								downloadIdleZip(pageInfo, false);
							}
						}else{
							onIdleZipDownload(pageInfo);
						}
					}
				};
				DownloadTaskListManager.getInstance().scheduleTask(mContext, downloadTaskInfo);
			}
		}else{
			StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppid()));
		}
	}
	
	/**
	 * 解压idle.zip文件
	 * @param pageInfo
	 */
	private void onIdleZipDownload(PageInfo pageInfo){
		// Unpacks idle.zip into the app's www directory. Success writes the completion marker.
		// Either way a result broadcast is sent with the "stream_idle_zip" flag.
		if(pageInfo==null){
			return;
		}
		AppInfo appInfo = pageInfo.getAppInfo();
		if(appInfo==null){
			return;
		}
		String zipPath = AppStreamUtils.getIdleZipFilePath(appInfo.getAppid());
		File file = new File(zipPath);
		int status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		try {
			ZipUtils.upZipFile(file, AppidUtils.getWWWFilePathByAppid(appInfo.getAppid())+"/");
		} catch (ZipException e) {
			e.printStackTrace();
			status = AppStreamUtils.CONTRACT_STATUS_FAIL;
		} catch (IOException e) {
			e.printStackTrace();
			status = AppStreamUtils.CONTRACT_STATUS_FAIL;
		}
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppid()));
		} else {
			//解压失败时删除idle.zip，下次重新下载
			file.delete();
		}
		AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageInfo.getmZipPageUrl(), "", pageInfo.getAppid(), "stream_idle_zip", AppStreamUtils.CONTRACT_TYPE_IDLE_ZIP, status);
	}
}

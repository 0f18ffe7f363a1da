/*
 * Tracks one app's download progress as a main page plus a list of further pages, each a PageInfo
 * with its own status. refreshStatus folds those page statuses into the app's own status.
 * getResourceInfos flattens the resources of the listed pages only, so the main page's resources
 * appear only if it was also added to the list.
 */
package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {
	private String mAppid;
	private String mUrl;
	/**
	 * Holds one of the three INFO_STATUS constants; it starts unfinished and refreshStatus only
	 * ever moves it to success or error, never back.
	 */
	private int mStatus=0;
	public static final int INFO_STATUS_UNFINISHED = 0;
	public static final int INFO_STATUS_FINISHED_SUCCESS = 1;
	public static final int INFO_STATUS_FINISHED_ERROR = 2;
	private int mPriority;
	private boolean mMainPageInfoSuc = false;
	private PageInfo mMainPageInfo = null;
	private List<PageInfo> mPageInfos = new ArrayList<PageInfo>();
	
	public AppInfo(String url, String appid) {
		mUrl = url;
		mAppid = appid;
	}
	public void setAppid(String appid) {
		mAppid = appid;
	}
	public String getAppid() {
		return mAppid;
	}
	public String getUrl() {
		return mUrl;
	}

	public int getStatus() {
		return mStatus;
	}
	public List<ResourceInfo> getResourceInfos() {
		List<ResourceInfo> resourceInfos = new ArrayList<ResourceInfo>();
		for (PageInfo pageInfo : mPageInfos) {
			resourceInfos.addAll(pageInfo.getResourceInfos());
		}
		return resourceInfos;
	}
	public void setPriority(int priority) {
		mPriority = priority;
	}
	public int getPriority() {
		return mPriority;
	}
	public void addPageInfo(PageInfo info) {
		mPageInfos.add(info);
	}
	public void removePageInfo(PageInfo info) {
		mPageInfos.remove(info);
	}
	public void clearPageInfos() {
		mPageInfos.clear();
	}
	public List<PageInfo> getPageInfos() {
		return mPageInfos;
	}
	public PageInfo getMainPageInfo() {
		return mMainPageInfo;
	}
	public void setMainPageInfo(PageInfo pageInfo) {
		mMainPageInfo = pageInfo;
	}
	 
	/**
	 * @param forceCheck 强制检查
	 * @return 是否改变任务状态
	 */
	public boolean refreshStatus(boolean forceCheck) {
		
		if (forceCheck) {
			for (PageInfo pageInfo : mPageInfos) {
				pageInfo.refreshStatus(true);
			}
			// mMainPageInfo must be set before calling refreshStatus, or this line (or the status
			// check below) throws a NullPointerException.
			mMainPageInfo.refreshStatus(true);
		}
		int oldStatus = mStatus;
		boolean isSuc = true;
		boolean isError = false;
		// An error on the main page or on any listed page gives error; success needs the main page
		// and every listed page finished successfully; anything else leaves mStatus unchanged.
		// Example: main success, pages [success, unfinished] ends with isSuc false and isError
		// false, so the old status is kept.
		if (mMainPageInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_ERROR) {
			isError = true;
			isSuc = false;
		}
		if (mMainPageInfo.getStatus() == AppInfo.INFO_STATUS_UNFINISHED) {
			isSuc = false;
		}
		if (isSuc) {
			// An unfinished page clears success but the scan goes on, because a later page may
			// still be in error; the first error ends the scan.
			for (PageInfo pageInfo : mPageInfos) {
				if (pageInfo.getStatus() == AppInfo.INFO_STATUS_FINISHED_ERROR) {
					isError = true;
					isSuc = false;
					break;
				} else if (pageInfo.getStatus() == AppInfo.INFO_STATUS_UNFINISHED) {
					isSuc = false;
				}
			}
		}
		if (isError) {
			mStatus = AppInfo.INFO_STATUS_FINISHED_ERROR;
		} else if (isSuc) {
			mStatus = AppInfo.INFO_STATUS_FINISHED_SUCCESS;
		}
		return mStatus != oldStatus;
	}
	
	
}

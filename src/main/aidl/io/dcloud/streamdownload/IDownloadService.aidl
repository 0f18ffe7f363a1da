package io.dcloud.streamdownload;

interface IDownloadService {
	String getAppRootUrl(String appid);
	void addSimpleFileTask(String url, int priority, String filePath, String actionJs);
	void resetSimpleFileTaskPriority(String url, int priority);
	void addWgtFileTask(String appid, String url, int priority, String actionJs);
	void resetWgtFileTaskPriority(String url, int priority);
	void scheduleAppTask(String appid, String startPageUrl, String appInfo);
	void downloadPages(String extInfo);
	boolean setCurrentPage(String pageBundle);
	void removeAppTask(String appid);
	void resumeDownload(String extInfo);
	void commitPointData0(String appid, int type, int time, String intervals);
	void commitPointData(String appid, String category, String action, int type, String label, String value);
	void commitActivateData(String appid, String activateAndroidData);
}

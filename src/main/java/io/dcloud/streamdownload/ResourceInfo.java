/*
 * Holds one downloadable resource of a page: its URL, local file path and download status. Its
 * status moves forward either when the file is found on disk or when a download result arrives.
 */
package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

public class ResourceInfo {

    private String  mUrl;
    private String  mAppid;
    private String  mFilePath;
    // 0 = not started, 1 = finished, 2 = error
    private int     mStatus;

    private PageInfo mPageInfo;

    public ResourceInfo(String url, String rootPath, String appid) {

        mStatus = AppInfo.INFO_STATUS_UNFINISHED;

        mUrl = url;
        mFilePath = AppidUtils.getFilePath(rootPath, appid);
        mAppid = appid;
    }

    public String getAppid() {
        return mAppid;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Uses the owning page's priority, so setPageInfo must be called before this method.
     */
    public int getPriority() {
        return mPageInfo.getPriority();
    }

    public PageInfo getPageInfo() {
        return mPageInfo;
    }

    public void setPageInfo(PageInfo info) {
        mPageInfo = info;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Only promotes the resource to success when its file exists; a missing file leaves the status
     * unchanged, so an error is not cleared here.
     */
    public void refreshStatus() {
        if (StorageUtils.checkFileExist(mFilePath)) {
            setStatus(AppInfo.INFO_STATUS_FINISHED_SUCCESS);
        }
    }

    /**
     * The literal 2 marks an error, and any other value marks success. Returns true only when the
     * status changed, so a second success report returns false.
     */
    public boolean onDownloadFinish(int status) {
        int oldstatus = mStatus;
        if (status == 2) {
            mStatus = AppInfo.INFO_STATUS_FINISHED_ERROR;
        } else {
            mStatus = AppInfo.INFO_STATUS_FINISHED_SUCCESS;
        }
        return mStatus != oldstatus ? true : false;
    }
}

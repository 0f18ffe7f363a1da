/*
 * Tracks one page of a streamed app: its URL, title, priority, download status, the resources it
 * needs, and the titles of pages that refer to it. The page status is derived from its resources'
 * statuses in refreshStatus. checkDownloadFile and unZipPageFile extract zip archives into the
 * app's www directory. checkDownloadFile then re-checks each resource file on disk. The owning
 * AppInfo must be set through setAppInfo first: getReferPages returns an empty list without it,
 * and both unzip methods read the appid from it.
 */
package io.dcloud.streamdownload;

import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;

public class PageInfo {

    private String mUrl;
    private String mTitle;
    private boolean mMainPage;

    private int mReferPriority;
    private int mPriority;
    // 0 = not started, 1 = finished, 2 = error
    private int mStatus;

    private String mAppid;
    private String mFilePath;

    private AppInfo mAppInfo;
    /**
     * Only titles are stored, not PageInfo objects; getReferPages resolves them against the owning
     * AppInfo's page list each time it is called.
     */
    private List<String> mReferPageTitles;

    public String getZipUrl() {
        return mZipUrl;
    }

    public void setZipUrl(String zipUrl) {
        mZipUrl = zipUrl;
    }

    private String mZipUrl;

    public String getmZipPageUrl() {
        return mZipPageUrl;
    }

    public void setmZipPageUrl(String mZipPageUrl) {
        this.mZipPageUrl = mZipPageUrl;
    }

    public String getmZipIdleUrl() {
        return mZipIdleUrl;
    }

    public void setmZipIdleUrl(String mZipIdleUrl) {
        this.mZipIdleUrl = mZipIdleUrl;
    }

    private String  mZipPageUrl;
    private String  mZipIdleUrl;



    /**
     * getResourceInfos returns this live list, so callers that add to or remove from it change
     * this page's contents and what refreshStatus sees.
     */
    private List<ResourceInfo> mResourceInfos;

    /**
     * A new page starts unfinished, with priority 1, refer priority 0, an empty title and no
     * AppInfo; its file path is built from rootPath and appid, not from url.
     */
    public PageInfo(String url, String rootPath, String appid) {

        mResourceInfos = new ArrayList<ResourceInfo>();
        mReferPageTitles = new ArrayList<String>();

        mTitle = "";
        mStatus = AppInfo.INFO_STATUS_UNFINISHED;
        mPriority = 1;
        mReferPriority = 0;
        mMainPage = false;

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

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isMainPage() {
        return mMainPage;
    }

    public void setMainPage(boolean isMainPage) {
        mMainPage = isMainPage;
    }

    public int getReferPriority() {
        return mReferPriority;
    }

    public void setReferPriority(int priority) {
        mReferPriority = priority;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public void setAppInfo(AppInfo info) {
        mAppInfo = info;
    }

    public String getUrl() {
        return mUrl;
    }

    public void addReferPage(String title) {
        mReferPageTitles.add(title);
    }

    public void removeReferPage(String title) {
        mReferPageTitles.remove(title);
    }

    public void clearReferPages() {
        mReferPageTitles.clear();
    }

    public void addResourceInfo(ResourceInfo info) {
        mResourceInfos.add(info);
    }

    public void removeResourceInfo(ResourceInfo info) {
        mResourceInfos.remove(info);
    }

    public void clearResourceInfos() {
        mResourceInfos.clear();
    }

    public List<ResourceInfo> getResourceInfos() {
        return mResourceInfos;
    }

    /**
     * Matches by title equality in the order of the stored titles, so a duplicated title or two
     * pages sharing a title yield repeated entries. Titles "a","a" with one page titled "a"
     * returns that page twice.
     */
    public List<PageInfo> getReferPages() {
        List<PageInfo> infos = new ArrayList<PageInfo>();
        if (mAppInfo == null) {
            return infos;
        }

        List<PageInfo> pageInfos = mAppInfo.getPageInfos();

        for (String refertitle : mReferPageTitles) {
            for (PageInfo info : pageInfos) {
                if (info.getTitle().equals(refertitle)) {
                    infos.add(info);
                }
            }
        }
        return infos;
    }

    /**
     * With isForceCheck, each resource first re-checks its file on disk. Then one error resource
     * makes the page an error, and all resources settled without error make it succeeded; an empty
     * resource list counts as finished.
     */
    public boolean refreshStatus(boolean isForceCheck) {
        boolean isError = false;
        boolean isFinish = true;

        if (isForceCheck) {
            for (ResourceInfo info : mResourceInfos) {
                info.refreshStatus();
            }
        }

        int status = mStatus;
        // The loop stops at the first error resource. For resources [success, unfinished, error],
        // isFinish turns false at the second and the loop breaks at the third with isError true.
        for (ResourceInfo info : mResourceInfos) {
            if (info.getStatus() == AppInfo.INFO_STATUS_FINISHED_ERROR) {
                isError = true;
                isFinish = false;
                break;
            } else if (info.getStatus() == AppInfo.INFO_STATUS_UNFINISHED) {
                isFinish = false;
            }
        }

        // When some resource is still unfinished and none has failed, mStatus is left as it was,
        // so an earlier error or success is not reset.
        if (isError) {
            mStatus = AppInfo.INFO_STATUS_FINISHED_ERROR;
        } else if (isFinish) {
            mStatus = AppInfo.INFO_STATUS_FINISHED_SUCCESS;
        }

        // Returns true only when this call changed mStatus, e.g. unfinished to success;
        // recomputing the same status returns false.
        return mStatus != status ? true : false;
    }

    /**
     * Extracts the index archive, deletes it whether or not extraction worked, and then returns
     * every resource whose file is still not found after the re-check.
     */
    public List<ResourceInfo> checkDownloadFile() {
        List<ResourceInfo> needDeleteInfo = new ArrayList<ResourceInfo>();
        String zipPath= AppStreamUtils.getIndexZipFilePath(mAppInfo.getAppid());
        File  indexZipFile= new File(zipPath);
        // 进行 压缩包的解压 到w w w目录
        try {

            ZipUtils.upZipFile(indexZipFile,AppidUtils.getWWWFilePathByAppid(mAppInfo.getAppid())+"/");
        }catch (ZipException e){
            TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(15,2));
            e.printStackTrace();

        }catch (IOException e){
            TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(10,2));
            e.printStackTrace();

        }finally {
            //删除文件 失败也要删除文件
            indexZipFile.delete();

        }

        // Every resource is re-checked here, so resources whose files the archive supplied become
        // succeeded; the others are collected for the caller.
        for (ResourceInfo info : mResourceInfos) {
            info.refreshStatus();
            if (info.getStatus() != AppInfo.INFO_STATUS_FINISHED_SUCCESS) {
                needDeleteInfo.add(info);
            }
        }
        return needDeleteInfo;
    }
    ///直接去解压缩  全文件下载文件
    public void unZipPageFile(){
        // Unlike checkDownloadFile, failures are only printed, no error info is recorded, the
        // archive file is kept, and resource statuses are not refreshed.
        String zipPath= AppStreamUtils.getPagesZipFilePath(mAppInfo.getAppid());

        try {
            ZipUtils.upZipFile(new File(zipPath),AppidUtils.getWWWFilePathByAppid(mAppInfo.getAppid())+"/");
        }catch (ZipException e){
            e.printStackTrace();

        }catch (IOException e){
            e.printStackTrace();

        }
    }
}

/*
 * Schedules plain single-file downloads on the shared DownloadTaskListManager and reports each
 * outcome as a download-finish broadcast of the single-file contract type. A file already present
 * at its save path is reported as succeeded at once and is never queued. Otherwise the task
 * carries a callback that broadcasts whatever status the downloader reports.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.LogUtils;

import java.io.File;

public class SimpleFileTaskManager {

    private Context mContext;

    public SimpleFileTaskManager(Context context) {
        mContext = context;
    }

    /**
     * 调度普通下载任务
     * @param url   下载地址
     * @param priority  下载优先级
     * @param savePath  保存地址
     */
    public void scheduleTask(String url, int priority, String savePath, String errorCallBack) {
        // Only the save path is checked, not the URL, so any file already at that path is treated
        // as this download's result.
        File file = new File(savePath);

        // 已经存在，则收到返回成功广播，交给下一步处理
        if (file.exists()) {
            LogUtils.debugDownloadMsg("SimpleFileTaskManager find exist file. Don't schedule the task : " + url);
            // Sends the same broadcast the download callback sends, but with a fixed success
            // status instead of a reported one.
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, savePath, "", errorCallBack,AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
            return;
        }

        // 不存在，则加入下载列表
        DownloadTaskListManager.DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
        taskInfo.url = url;
        taskInfo.filePath = savePath;
        taskInfo.priority = priority;
        taskInfo.flag = errorCallBack;

        // A new callback is made for each task and captures mContext for its broadcast.
        taskInfo.callback = generateSimpleCallback();

        DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
    }

    /**
     * 重置任务优先级
     * @param url   任务url
     * @param priority  新的优先级
     */
    public void resetTaskPriority(String url, int priority) {
        // A fresh task info carrying only url and priority is handed to the list manager; its
        // other fields keep their defaults.
        DownloadTaskListManager.DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
        taskInfo.url = url;
        taskInfo.priority = priority;

        DownloadTaskListManager.getInstance().resetTaskPriority(taskInfo);
    }

    private DownloadTaskCallback generateSimpleCallback() {
        return new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String url, String desFilePath,String errorMsg, int status, int targetpriority) {
                LogUtils.debugDownloadMsg("SimpleFileTaskManager callback url=" + url + ",status =" + status);
                // The reported status is passed through unchanged, and errorMsg goes in the same
                // argument position that scheduleTask fills with errorCallBack.
                AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, desFilePath, "", errorMsg,AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, status);
            }
        };
    }
}

/*
 * Downloads one URL to a local file as a Runnable, writing first into a temporary file with a
 * .download suffix and renaming it onto the target once the stream ends. run calls download, which
 * returns an integer status code, then turns that code into a callback result, a host switch or a
 * redirect retry, and each retry re-enters run from the top. Byte progress is stored per temporary
 * path through DownloadDatabaseHelper, so a later attempt can resume with an HTTP Range request.
 * After each attempt the task updates DownloadTaskListManager, and while the launch page is
 * loading it moves itself to the waiting list instead of downloading.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.appstream.b.DownloadDatabaseHelper;
import io.dcloud.appstream.b.DownloadInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 文件下载类
 *
 */
public class FileDownloadTask implements Runnable {

    private final String TAG = "FileDownloadTask";
    protected Context mContext;
    /**
     * Read by getUrl, so callers see the current address after a host switch or redirect rather
     * than the first one.
     */
    protected String mUrl = null;
    /**
     * 任务所请求的地址，回调时回传；mUrl 可能换成备用域名或 302 的 Location
     */
    protected String mAskedUrl = null;
    protected String mFilePath = null;
    /**
     * 文件下载优先级
     */
    protected int mPriority = 0;
    /**
     * 文件下载标签，下载完成时回传给回调
     */
    protected String mFlag = null;
    /**
     * When true, download never skips because mFilePath already exists: it works under mFilePath
     * plus the current millisecond count and replaces the old file only after a full download.
     */
    protected boolean mForceUpdate = true;
    protected DownloadTaskCallback mCallback = null;
    /**
     * RandomAccessFile mode that opens for reading and writing and makes each update to content
     * and metadata go synchronously to storage.
     */
    protected static final String MODE = "rws";
    /**
     * Appended to the working path to name the partial file, and that full name is also the key of
     * the progress record in the database.
     */
    protected static final String TEMP_SUFFIX = ".download";
    /**
     * Becomes UNFINISHED_EXECUTING when run starts an attempt, then FINISHED_SUCCESS or
     * FINISHED_FAIL; a task sent to the waiting list keeps its previous value.
     */
    protected DownloadTaskStatus mStatus = DownloadTaskStatus.UNFINISHED_UNBEGIN;

    protected String mAppid;
    /**
     * Only together with a non-empty mAppid does point record anything.
     */
    protected boolean mNeedPoint;
    /**
     * Upper bound of the read buffer, 100 KiB (100 × 1024 bytes).
     */
    protected static final int BUFFER_SIZE = 102400;

    public enum DownloadTaskStatus {
        FINISHED_SUCCESS, FINISHED_FAIL, UNFINISHED_UNBEGIN, UNFINISHED_EXECUTING
    }

    /**
     * @param appid       用于打点，记录下载资源时间。为空，则不打点
     */
    public FileDownloadTask(Context context, String url, String filePath, int priority, String flag,
                            boolean forceUpdate, DownloadTaskCallback callback, String appid, boolean needPoint) {
        this.mContext = context;
        this.mUrl = url;
        this.mAskedUrl = url;
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring("file://".length());
        }
        this.mFilePath = filePath;
        this.mPriority = priority;
        this.mFlag = flag;
        this.mForceUpdate = forceUpdate;
        this.mCallback = callback;
        mAppid = appid;
        mNeedPoint = needPoint;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    /**
     * Records a timing mark for mAppid; download calls it around connecting, after the response
     * code and after the file is finished, and run calls it once per attempt.
     */
    private void point() {
        if (!mNeedPoint || TextUtils.isEmpty(mAppid)) {
            return;
        }
        TestUtil.PointTimeExt.point(mAppid);
    }

    @Override
    public void run() {
        // While the launch page is loading the task leaves without a callback and without changing
        // mStatus.
        if (!continueOrDoBackOption()) {
            return;
        }
        point();
        mStatus = DownloadTaskStatus.UNFINISHED_EXECUTING;
        int status = download();
        // Runs after every attempt, including ones that end in a retry, so the manager lists are
        // updated before the next run.
        callListManagerCallback();
        // 0 means downloaded and renamed and 1 means already present; both report result 1 with
        // the raw status. Statuses 7, 8 and 21 retry on another host when
        // StringConst.canChangeHost allows it, and 302 retries because download has already stored
        // the Location in mUrl.
        if (status == 0 || status == 1) {
            mStatus = DownloadTaskStatus.FINISHED_SUCCESS;
            if (mCallback != null) {
                mCallback.onDownloadFinish(mAskedUrl, mFilePath, mFlag, 1, status);
            }
        } else if ((status == 7 || status == 8 || status == 21) && StringConst.canChangeHost(mUrl)) {
            // 超时或域名解析失败时尝试切换域名
            mUrl = StringConst.changeHost(mUrl);
            // 重新请求下载
            run();
        } else if (HttpURLConnection.HTTP_MOVED_TEMP == status) {
            // Location 重定向新地址
            run();
        } else {
            // Every other code fails: a 404 (status 5) reports result 3 and the rest result 2,
            // e.g. a 500 response gives status 2 and result 2, as does a 302 without a Location
            // header.
            Logger.d(TAG, "receive other error!!!status>>>" + status + ";url=" + mUrl);
            mStatus = DownloadTaskStatus.FINISHED_FAIL;
            if (mCallback != null) {
                mCallback.onDownloadFinish(mAskedUrl, mFilePath, mFlag,
                        status == 5 ? 3 : 2, status);
            }
        }
    }

    /**
     * Asks the manager to insert waiting tasks, then drops this task from the downloading list.
     */
    protected void callListManagerCallback() {
        DownloadTaskListManager.getInstance().insertWaitingTasks();
        DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
    }

    /**
     * Moves the task from the downloading list to the waiting list while
     * BaseInfo.isLoadingLaunchePage() holds; otherwise returns true and run goes on.
     */
    protected boolean continueOrDoBackOption() {
        if (BaseInfo.isLoadingLaunchePage()) {
            DownloadTaskListManager.getInstance().removeDownloadingTasks(this);
            DownloadTaskListManager.getInstance().addWaitingTasks(this);
            return false;
        }
        return true;
    }

    /**
     * Reports every outcome as a code instead of throwing: 0 success, 1 already present, 4 SD card
     * check failed, 20 no network, 9 storage check failed, 5 HTTP 404, 2 other HTTP failure, 302
     * redirect with mUrl updated, 13 temp file not openable, 12 rename failed, and 3, 21, 16, 7,
     * 8, 10 or 6 from the catch blocks below.
     */
    protected int download() {
        LogUtils.debugDownloadMsg("Download task begin : " + mUrl);
        // 文件写入到 sd 卡
        if (StorageUtils.isSDCardPresent() && StorageUtils.isSdCardWrittenable()) {
            boolean resume = false; // 是否执行断点续传

            String targetFilePath = mFilePath;
            if (mForceUpdate) {
                // A fresh millisecond suffix on each attempt means the existence check and the
                // database lookup below seldom find earlier data when forcing an update.
                targetFilePath = mFilePath + System.currentTimeMillis();
            }

            File targetFile = new File(targetFilePath);
            // 如果文件在本地已经存在，返回
            // 判断文件已存在规则：文件已存在，并且文件大小不为0
            // 否则下载。有可能文件已存在，但是文件大小为0，说明没有正常下载完成。因此重新下载
            if (targetFile.exists() && targetFile.length() != 0) {
                LogUtils.debugDownloadMsg("Output file already exists. Skipping download." + mUrl);
                return 1;
            }

            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                LogUtils.debugDownloadMsg("network error." + mUrl);
                return 20;
            }

            if (!StorageUtils.checkAvailableStorage()) {
                LogUtils.debugDownloadMsg("ERROR --- SD卡内存空间不足10M" + mUrl);
                return 9;
            }

            // Example: working path /a/b.js gives /a/b.js.download; with force update it is
            // /a/b.js plus the millisecond count plus .download.
            String tempFilePath = targetFilePath + TEMP_SUFFIX;

            DownloadInfo downloadInfo = null;
            DownloadDatabaseHelper databaseHelper = DownloadDatabaseHelper.getInstance(mContext);
            // Closed again in the finally block of the network section, which every path after
            // this point passes through.
            databaseHelper.openDatabase();
            try {
                // 获取数据库是否包含该路径的下载记录
                downloadInfo = databaseHelper.getDownloadInfo(tempFilePath);

                // 判断是否执行断点续传机制：数据库中包含文件信息
                if (downloadInfo != null && downloadInfo.getDownloaded() > 0) {
                    resume = true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                resume = false;
            }

            RandomAccessFile tempFileOutputStream = null; // 另存为文件的输出流
            File tempFile = null;

            if (resume) {

                try {
                    tempFile = new File(tempFilePath);

                    // 判断相关数据是否被删除
                    if (!(tempFile.exists() && tempFile.length() != 0 && downloadInfo.getDownloaded() <= downloadInfo.getTotal())) {
                        // The record is dropped when the partial file is gone or empty or the
                        // stored count exceeds the total; a total of -1, stored when the server
                        // sent no length, fails this for any positive count, so such downloads
                        // restart from zero.
                        databaseHelper.deleteDownloadInfo(downloadInfo);
                        resume = false;
                        tempFile.delete();
                    }

                    if (resume) {
                        // Only a valid record gets a stream here; the seek to the resume offset
                        // waits until the connection exists.
                        tempFileOutputStream = new RandomAccessFile(tempFile, MODE);
                    }

                } catch (FileNotFoundException e) {
                    // resume stays true with no stream here; the seek below then throws, and that
                    // handler drops the record and falls back to a fresh download.
                    e.printStackTrace();
                }
            }

            InputStream inputStream = null;
            int packetLength = 0;
            try {

                point();
                // getHttpURLConnerction returns null on any failure; the next call then throws
                // NullPointerException, which the generic handler maps to 6.
                HttpURLConnection urlConnection = getHttpURLConnerction(mUrl);
                urlConnection.setRequestProperty("Connection", "Keep-Alive");

                if (resume) {
                    try {
                        // Write position and Range start must match, e.g. 4096 bytes already saved
                        // gives a seek to 4096 and the header bytes=4096-.
                        tempFileOutputStream.seek(downloadInfo.getDownloaded());
                        // 在HTTP请求中通过Range指定下载资源的起始位置
                        String range = "bytes=" + downloadInfo.getDownloaded() + "-";
                        urlConnection.setRequestProperty("Range", range);

                        Log.e(TAG, "断点续传：" + range + downloadInfo.getTotal() + "; url" + mUrl);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // 如果失败，删除下载记录
                        databaseHelper.deleteDownloadInfo(downloadInfo);
                        // From here the response is handled as a fresh download, so the non-resume
                        // branch below creates the record and file again.
                        resume = false;
                    }
                }

                int statusCode = urlConnection.getResponseCode();
                point();

                // 断点续传未正常执行
                if (resume && statusCode != HttpURLConnection.HTTP_PARTIAL && statusCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "断点 getStatusCode：" + statusCode);
                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        return 5;
                    }
                    // Only 416, a start offset the server cannot satisfy, deletes the partial file
                    // and restarts by recursion, where the lookup finds no file and drops the
                    // stale record; any other code, a 302 included, returns 2 here.
                    if (statusCode != 416) {
                        return 2;
                    }
                    // 断点续传失败，删除临时文件后重新下载
                    try {
                        tempFile.delete();
                        return download();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A 302 gets here only without resume, since the resume check above has already
                // returned; returning 302 makes run restart with the new mUrl, and an empty
                // Location falls through to the check below and yields 2.
                if (HttpURLConnection.HTTP_MOVED_TEMP == statusCode) {
                    // 如果遇到重定向，使用新的网络地址进行下载
                    String location = urlConnection.getHeaderField("Location");
                    if (!TextUtils.isEmpty(location)) {
                        mUrl = location;
                        return statusCode;
                    }
                }

                // Without resume, only 200 and 206 continue (a followed 302 has returned above). 404
                // maps to 5 and everything else maps to 2.
                if (!resume && statusCode != HttpURLConnection.HTTP_PARTIAL && statusCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "getStatusCode：" + statusCode);
                    LogUtils.debugDownloadMsg("FileDownloadTask#download : StatusCode is not 200, return error " + mUrl);
                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        return 5;
                    }
                    return 2;
                }

                // 服务器忽略了Range，返回整个文件时从头写入
                if (resume && statusCode == HttpURLConnection.HTTP_OK) {
                    // setLength(0) also moves the file pointer back to 0, and resetting the stored
                    // count makes totalBytes start at 0, so the full body is written from the
                    // start of the file.
                    tempFileOutputStream.setLength(0);
                    downloadInfo.setDownloaded(0);
                }

                inputStream = urlConnection.getInputStream();

                String contentEncoding = urlConnection.getContentEncoding();

                // Any encoding other than gzip passes through unchanged.
                if (contentEncoding != null) {
                    if (contentEncoding.equalsIgnoreCase("gzip")) {
                        inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
                    }

                }

                // 获取文件长度
                int contentLength = urlConnection.getContentLength();
                // A new record starts at 0 with the header length as total, which is -1 when the
                // server sends no length.
                if (!resume) {
                    // 没有断点数据，执行创建新的数据
                    downloadInfo = new DownloadInfo();
                    downloadInfo.setDownloaded(0); // 文件还没开始存储数据
                    downloadInfo.setTotal(contentLength);
                    downloadInfo.setPath(tempFilePath);
                    databaseHelper.insertDownloadInfo(downloadInfo);

                    try {
                        tempFile = new File(tempFilePath);
                        // Missing parent directories are created, so the target directory need not
                        // exist beforehand.
                        if (!tempFile.getParentFile().exists()) {
                            try {
                                mContext.getExternalCacheDir(); //  创建缓存目录
                            } catch (Exception e) {
                            }
                            tempFile.getParentFile().mkdirs();
                        }
                        // createNewFile returns false when the file already exists; the task then
                        // waits 5 ms and opens it anyway, writing from offset 0.
                        if (tempFile.createNewFile()) {
                            tempFileOutputStream = new RandomAccessFile(tempFile, MODE);
                        } else {
                            Logger.d("createNewFile false wait 5ms ");
                            tempFile.createNewFile();
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                            }
                            tempFileOutputStream = new RandomAccessFile(tempFile, MODE);
                        }
                    } catch (FileNotFoundException e) {

                        // Creation and opening are retried once after 5 ms; if opening still fails
                        // the download ends with 13.
                        try {
                            Logger.d("FileNotFoundException createNewFile false wait 5ms ");
                            tempFile.createNewFile();
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e2) {
                            }
                            tempFileOutputStream = new RandomAccessFile(tempFile, MODE);

                        } catch (FileNotFoundException e1) {
                            Logger.d("FileNotFoundException 文件创建失败" + e1.getMessage());

                            return 13;
                        }
                    }
                }

                int totalBytes;

                // Example: a 2048-byte response uses a 2048-byte buffer, a 5 MB one uses 102400
                // bytes, and an unknown (-1) or zero length uses 102400.
                if (contentLength == 0 || contentLength == -1) {
                    packetLength = BUFFER_SIZE;
                } else {
                    packetLength = Math.min(BUFFER_SIZE, contentLength);
                }

                // 读取数据并写入临时文件
                byte[] packet = new byte[packetLength];
                // 读取缓存指定大小的数据(每次获取的数据量不一定)
                int numBytesRead;
                // 记录下载起始点
                totalBytes = downloadInfo.getDownloaded();
                // totalBytes starts at the stored count, so on resume it continues from the Range
                // offset; each chunk updates the database so an interrupted transfer can resume
                // from the bytes already on disk.
                while ((numBytesRead = inputStream.read(packet)) != -1) {

                    tempFileOutputStream.write(packet, 0, numBytesRead);
                    totalBytes += numBytesRead;

                    // 更新数据库中的下载进度
                    databaseHelper.updateDownloaded(tempFilePath, totalBytes);

                }

                // 下载完成，清除数据库中的下载记录
                databaseHelper.deleteDownloadInfo(downloadInfo);
                point();

                // 强制更新时，删除旧的本地文件，并以其路径作为目标文件
                if (mForceUpdate) {
                    try {
                        // With force update the old file at mFilePath is deleted only now, after
                        // the new copy is complete, and the rename then targets mFilePath instead
                        // of the timestamped path.
                        targetFile = new File(mFilePath);
                        targetFile.delete();
                    } catch (Exception e) {
                    }
                }
                // 另存为文件
                if (tempFile.renameTo(targetFile)) {
                    LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                    point();
                    return 0;
                } else {
                    // A failed rename still counts as success when a file of the same length is
                    // already at the target; otherwise the task waits 10 ms, deletes the target
                    // and tries once more, returning 12 if that also fails.
                    if (targetFile.exists() && targetFile.length() == tempFile.length()) {
                        LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                        return 0;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                    if (tempFile.renameTo(targetFile)) {
                        LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                        point();
                        return 0;
                    }
                    Logger.d("FileNotFoundException 文件重命名 错误");
                    return 12;

                }

            } catch (IllegalArgumentException ilae) {
                // The IOException subclasses are caught before IOException so each keeps its own
                // code; run retries 21, 7 and 8 on another host, and 3 covers illegal arguments.
                LogUtils.debugDownloadMsg("Download fail : illegal url : " + ilae.getMessage() + ";" + mUrl + "," + 3);
                ilae.printStackTrace();
                return 3;

            } catch (UnknownHostException uhe) {
                LogUtils.debugDownloadMsg("Download fail : illegal url : " + uhe.getMessage() + ";" + mUrl + "," + 3);
                uhe.printStackTrace();
                return 21;

            } catch (SocketException ne) {
                LogUtils.debugDownloadMsg("Download fail : SocketException : " + ne.getMessage() + ";" + mUrl + "," + 3);
                ne.printStackTrace();
                return 16;
            } catch (ConnectTimeoutException ne) {
                LogUtils.debugDownloadMsg("Download fail : ConnectTimeoutException : " + ne.getMessage() + ";" + mUrl + "," + 7);
                ne.printStackTrace();
                return 7;
            } catch (SocketTimeoutException ste) {
                LogUtils.debugDownloadMsg("Download fail : SocketTimeoutException : " + ste.getMessage() + ";" + packetLength
                        + mUrl + "," + 8);
                ste.printStackTrace();
                return 8;
            } catch (IOException e) {
                LogUtils.debugDownloadMsg("Download fail : IOException : " + e.getMessage() + e.toString() + mUrl + ",路径=" + tempFilePath + "错误号=" + 10);
                e.printStackTrace();
                // 10 covers the remaining I/O errors, including read and write failures in the
                // copy loop.
                return 10;
            } catch (Exception ex) {
                LogUtils.debugDownloadMsg("Download fail : Exception 未知错误 : " + ex.getMessage() + mUrl + "," + 6);
                ex.printStackTrace();
                // 6 covers everything else, including the NullPointerException from a null
                // connection.
                return 6;
            } finally {

                // Runs on every exit from the try, the early returns and the recursive download
                // after a 416 included; an IOException from any close is ignored.
                try {
                    if (tempFileOutputStream != null) {
                        tempFileOutputStream.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (databaseHelper != null) {
                        databaseHelper.closeDatabase();
                    }

                } catch (IOException e) {
                }
            }

        } else {
            LogUtils.debugDownloadMsg("sdcard error.");

            return 4;
        }
    }

    /**
     * 根据Url获取Http请求对象
     */
    public HttpURLConnection getHttpURLConnerction(String strURL) {
        HttpURLConnection urlConn = null;
        try {
            URL url = new URL(strURL);
            // Builds a GET connection through NetTool; any exception, such as
            // MalformedURLException from new URL, is swallowed and null is returned.
            urlConn = NetTool.createConnection(url, "GET", 10000, true, false);
        } catch (Exception e) {
        }
        return urlConn;
    }


    public void setDownloadTaskCallback(DownloadTaskCallback callback) {
        // run reads this callback when an attempt finishes; null turns off reporting.
        this.mCallback = callback;
    }
}

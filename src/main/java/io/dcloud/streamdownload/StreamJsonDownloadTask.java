/*
 * Downloads one URL to a local file and reports the outcome as a numeric status code and through
 * the task callback. run drives the task. It calls download, retries once on a swapped host for
 * timeout or unresolved-host codes, then maps the code to a finished state and a callback result.
 * download streams the HTTP body into a sibling ".download" file, unzipping gzip responses on the
 * way. It renames that file onto the target path only after the whole body is written, so a
 * partial transfer never replaces the target.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;

public class StreamJsonDownloadTask extends FileDownloadTask{
	
	private final String TAG = "StreamJsonDownloadTask";

	public StreamJsonDownloadTask(Context context, String url, String filePath, int priority, String flag, boolean forceUpdate, DownloadTaskCallback callback, String appid, boolean needPoint) {
		super(context, url, filePath, priority, flag, forceUpdate, callback, appid, needPoint);
	}

	@Override
	public void run() {
		
		// When continueOrDoBackOption returns false, the task ends here without setting a status
		// or calling any callback.
		if ( !continueOrDoBackOption() ) {
			return;
		}
		
		mStatus = DownloadTaskStatus.UNFINISHED_EXECUTING;
		int status = download();
		//连接超时、读取超时或域名无法解析时，换用备用域名重试一次
		if (  (status == 7 || status == 8 || status == 21) && StringConst.canChangeHost(mUrl) ) {
			// The second attempt reuses download unchanged, and mUrl keeps the swapped host, so
			// the callback below reports that URL rather than the first one.
			mUrl = StringConst.changeHost(mUrl);
			status = download();
		}

		// The list manager is notified before mStatus moves to a finished value and before the
		// task callback runs.
		callListManagerCallback();
		
		// Status 0 means a fresh download and 1 means the existing file already matched the remote
		// length; both count as success, and the raw code is passed on as the last callback
		// argument.
		if ( status == 0 || status == 1 ) {
			
			mStatus = DownloadTaskStatus.FINISHED_SUCCESS;
			if( mCallback != null ) {				
				mCallback.onDownloadFinish( mUrl, mFilePath, mFlag, 1, status );
			}
			
		} else {
			Logger.d(TAG, "receive other error!!!status>>>"+status+";url="+mUrl);
			mStatus = DownloadTaskStatus.FINISHED_FAIL;
			if( mCallback != null ) {
				// A 404 (status 5) is reported to the callback as result 3; every other failure
				// code is reported as 2.
				mCallback.onDownloadFinish( mUrl, mFilePath, mFlag, status == 5 ? 3 : 2, status);
			}
		}
	}

	@Override
	protected int download() {
		LogUtils.debugDownloadMsg("StreamJsonDownloadTask--Download task begin : " + mUrl);
		int status;
		// The cheap checks come first and none of them touch the network: 4 when external storage
		// is absent or read-only, 20 with no network, 9 when checkAvailableStorage fails.
		if (StorageUtils.isSDCardPresent() && StorageUtils.isSdCardWrittenable()) {
			String historyFilePath = mFilePath;
			if ( !NetworkUtils.isNetworkAvailable(mContext)  ) {
				status = 20;
				LogUtils.debugDownloadMsg("StreamJsonDownloadTask--network error."+mUrl);
			} else if( !StorageUtils.checkAvailableStorage ( ) ) {					//存储空间小于10M
				status = 9;
				LogUtils.debugDownloadMsg("StreamJsonDownloadTask--ERROR --- SD卡内存空间不足10M"+mUrl);
			} else {
				String webLocation = mUrl;
				InputStream inputStream = null;
				FileOutputStream fos = null;
				HttpURLConnection client = null;
				int remoteFileSize = 0;
				/* create a temp file to write , see if write is finished */
				String tempFilePath = historyFilePath+".download";
				
				try {
					
					client = getHttpURLConnerction(  webLocation );
					client.setRequestProperty("Connection", "Keep-Alive");
					// getResponseCode sends the request, and only 200 and 206 go on to read the
					// body.
					int statusCode = client.getResponseCode();
					if (statusCode == HttpURLConnection.HTTP_PARTIAL || statusCode == HttpURLConnection.HTTP_OK) {
						inputStream = client.getInputStream();
						// getContentLength returns -1 when the length is unknown, so the size
						// check below then never matches and the file is downloaded again.
						remoteFileSize = client.getContentLength();
						String contentEncoding = client.getContentEncoding();
						if (null != contentEncoding ) {
							if ( contentEncoding.equalsIgnoreCase("gzip") ) {
								inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
							}
						}
					} else {
						Log.e(TAG, "getStatusCode：" + statusCode);
						LogUtils.debugDownloadMsg("FileDownloadTask#download : StatusCode is not 200, return error " + webLocation);
						if(statusCode == HttpURLConnection.HTTP_NOT_FOUND){
							status = 5;
						}else{
							status = 2;
						}
						// A 404 yields 5 so run can report it apart from other HTTP failures,
						// which yield 2.
						return status;
					}
					
					File loaclFile = new File(historyFilePath);
					if (loaclFile.exists()) {
						// For example, a local file of 2048 bytes and a Content-Length of 2048
						// return 1 without reading the body; any other length deletes the old file
						// before downloading.
						if (loaclFile.length() == remoteFileSize) {
							status = 1;
							
							if (null != inputStream) {
								try {
									inputStream.close();
								} catch (IOException e) {
								}
							}
							return status;
						} else {
							loaclFile.delete();
						}
					}
					
					File tempLocalFile = new File(tempFilePath);
					try {
						// A leftover temp file from an earlier attempt is removed so that
						// createNewFile below can succeed.
						if(tempLocalFile.exists()){
							tempLocalFile.delete();
						}
						if( !tempLocalFile.getParentFile().exists() ){
							try{
								//首先建立sdcard
								mContext.getExternalCacheDir();
							} catch(Exception e){
								
							}
							tempLocalFile.getParentFile().mkdirs();
						}
						// If createNewFile reports false, the code makes one more create call,
						// pauses 5 ms and opens the stream anyway, since FileOutputStream creates
						// or truncates the file itself.
						if(tempLocalFile.createNewFile()){
							fos = new FileOutputStream(tempLocalFile);
						}else{
							Logger.d("createNewFile false wait 5ms ");
							tempLocalFile.createNewFile();
							try{
								Thread.sleep(5);
							}catch(InterruptedException e){
								
							}
							fos = new FileOutputStream(tempLocalFile);
							
						}
					} catch (FileNotFoundException e) {
						//打开临时文件失败时，重新创建后再试一次
						try{
						    Logger.d("FileNotFoundException createNewFile false wait 5ms ");
						    tempLocalFile.createNewFile();
						    try{
						        Thread.sleep(5);
						    }catch(InterruptedException e1){
						        
						    }
						    fos = new FileOutputStream(tempLocalFile);
						}catch(FileNotFoundException e1){
							Logger.d("FileNotFoundException 文件创建失败" + e1.getMessage());
							// Status 13 means the temp file could not be opened after the retry;
							// an IOException from createNewFile falls through to the outer handler
							// as 10.
							status = 13;
							return status;
						}
					}
					
					byte[] buf = new byte[4096];
					int ch = -1;
					// The body is copied in 4 KB chunks until read returns -1; with gzip these
					// bytes are already decompressed.
					while ((ch = inputStream.read(buf)) != -1) {
						fos.write(buf, 0, ch);
					}
					fos.flush();
					
					/* rename temp file to real filename when download success */
					File localFile = new File(historyFilePath);
					if( !tempLocalFile.renameTo(localFile) ){
					    //renameTo失败，判断原文件是否存在，如果存在，再判断文件的长度是否相等，返回成功或者删除原文件，利用临时文件
					    if ( localFile != null && localFile.exists() &&
					            localFile.length() == tempLocalFile.length()) {
						    //说明文件已经存在了，并且大小相等
					        LogUtils.debugDownloadMsg("Download task success : " + mUrl);
                            status = 0;
                            return status;
                        }
					    try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
					    if( localFile.exists() ){
					        localFile.delete();
					    }
					    //删除原文件后，强制重命名
					    if (!tempLocalFile.renameTo(localFile)) {
					        Logger.d("FileNotFoundException 文件重命名 错误");
					        // On status 12 the downloaded data stays in the temp file under its
					        // .download name.
					        status = 12;
					        return status;
					    }
					}
					
					LogUtils.debugDownloadMsg("Download task success : " + mUrl);
					status = 0;
					
					
				} catch (UnknownHostException e) {

					LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + mUrl + ",3");
					e.printStackTrace();

					// Codes 21, 7 and 8 are the ones run treats as retryable on another host.
					status = 21;
					return status;
				} catch (IllegalArgumentException e) {	//url有误
					LogUtils.debugDownloadMsg("Download fail : illegal url : " + e.getMessage() + ";" + mUrl + ",3");
					e.printStackTrace();
					status = 3;
					return status;
				} catch (SocketException e) {
					// SocketException is caught ahead of IOException and gets 16; the catch order
					// matters because the later, broader handlers would otherwise take these
					// subclasses.
					LogUtils.debugDownloadMsg("Download fail : SocketException : " + e.getMessage() + ";" + mUrl + ",3");
					e.printStackTrace();
					status = 16;
					return status;
				} catch (ConnectTimeoutException e) {
					LogUtils.debugDownloadMsg("Download fail : ConnectTimeoutException : " + e.getMessage() + ";" + mUrl + ",7");
					e.printStackTrace();
					status = 7;
					return status;
				} catch (SocketTimeoutException e) {
					LogUtils.debugDownloadMsg("Download fail : SocketTimeoutException : " + e.getMessage() + ";" + mUrl + ",8");
					e.printStackTrace();
					status = 8;
					return status;
				} catch (IOException e) {
					LogUtils.debugDownloadMsg("Download fail : IOException : " + e.getMessage() + e.toString() + mUrl + ",路径="+tempFilePath+"错误号=10");
					e.printStackTrace();
					status = 10;
					return status;
				} catch (Exception e) {
					LogUtils.debugDownloadMsg("Download fail : Exception 未知错误 : " + e.getMessage() + mUrl + ",6");
					e.printStackTrace();
					status = 6;
					return status;
				} finally {
					// This runs for every return inside the try, including the early ones, and
					// close failures are ignored.
					try {
						if (null != inputStream)
							inputStream.close();
						if (null != fos)
							fos.close();
					} catch (IOException e) {
					}
				}
			}
			
		} else {
			status = 4;
			LogUtils.debugDownloadMsg("StreamJsonDownloadTask--sdcard error.");
		}
		return status;
	}
}

/*
 * Downloads a template zip for one URL and installs it by swapping the template directory.
 * addUpdateTask must run first because it sets the zip path that the other methods read. The zip
 * is kept under a name built from the URL's MD5. If that file is already present and non-empty,
 * the install starts at once instead of waiting for the download callback. Installing renames the
 * live directory to a backup and unzips into a fresh one, restoring the backup if unzipping fails.
 * On success it deletes the backup and zip in the background, then reloads the template version
 * from __template.json.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class W2ATemplatePreUpdate implements AppStreamUpdateManager.UpdateFileDownloadCallback {
	private Context mContext;
	private String mDownloadUrl;
	private String mDownloadFilePath;

	public W2ATemplatePreUpdate(Context context, String updateUrl) {
		mContext = context;
		mDownloadUrl = updateUrl;
	}

	public void addUpdateTask() {
		// Hashing the URL gives each update URL one fixed cache file, so calling this again with
		// the same URL reuses a finished download instead of fetching it again.
		mDownloadFilePath =  BaseInfo.sBaseWap2AppTemplatePath + Md5Utils.md5(mDownloadUrl) + "_wap2app__template.zip";
		File templateFile = new File(mDownloadFilePath);

		// A zero-length file counts as missing and is downloaded again; this object is passed as
		// the callback that installs it.
		if(!templateFile.exists() || templateFile.length() == 0) {
			AppStreamUpdateManager.downloadUpdateFile(mContext, mDownloadUrl, mDownloadFilePath, this);
		} else if (templateFile.exists() && 0 < templateFile.length()) {
			onUpdateFileDownload();
		}


	}

	@Override
	public void onUpdateFileDownload() {
		// The path is null until addUpdateTask has run, so this guard makes a callback that
		// arrives early do nothing.
		if(!TextUtils.isEmpty(mDownloadFilePath) && (new File(mDownloadFilePath)).exists()) {
			// 将下载的更新包解压到模板目录
			implementUpdate(mDownloadFilePath);
		}
	}

	/**
	 * 1. 备份当前模板目录：重命名 wap2app__template 为 wap2app_temp
	 * 2. 解压下载的更新包到 wap2app__template 目录，解压失败时恢复 wap2app_temp
	 * 3. 重命名成功时，删除 wap2app_temp 目录和下载的更新包
	 * 4. 更新模板的本地版本号
	 * @param downloadFilePath 下载的更新包路径
	 */
	private void implementUpdate(final String downloadFilePath) {
        	// 备份当前模板目录  重命名 wap2app__template 为 wap2app_temp
        	try {
        		if(DHFile.isExist(downloadFilePath)){
        			// A result of 1 is treated below as a successful rename, meaning a backup
        			// directory now exists.
        			int ret = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/", BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/");
        			
                	// 解压下载的更新包到wap2app__template目录
        			try {
        				ZipUtils.upZipFile(new File(downloadFilePath), BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
        			} catch (IOException e) {
        				// 解压失败时删除解压了一部分的目录，恢复备份的模板目录
        				DHFile.delete(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
        				// The backup is moved back only when the earlier rename returned 1;
        				// otherwise there is no backup to restore.
        				if (ret == 1) {
        					DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/", BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
        				}
        				// Rethrowing sends control to the outer catch, so the version read below
        				// is skipped after a failed unzip.
        				throw e;
        			}
					
                	// Deleting on the thread pool keeps the recursive deletion of the old template
                	// off the calling thread.
                	if ( ret == 1 ) { // succeed
                		// 删除 wap2app_temp 目录

						ThreadPool.self().addThreadTask(new Runnable() {
							@Override
							public void run() {
								try {
									DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/");
                            		// 删除下载的更新包
                    				DHFile.deleteFile(downloadFilePath);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
                	}

                	// 更新模板的本地版本号
                	InputStream inputStream = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/__template.json");
					
					// This version is later sent as the "tv" parameter by
					// AppStreamUpdateUtils.getCheckUpdateUrl.
					BaseInfo.sWap2AppTemplateVersion = AppStreamUtils.getTemplateVersion(inputStream);
					IOUtil.close(inputStream);
                	
        		}
        	} catch (IOException e) {
				e.printStackTrace();
			}
	}
}

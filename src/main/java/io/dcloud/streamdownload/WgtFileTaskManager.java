/*
 * Downloads an app's package into its app directory as install.wgt and unpacks it into the app's
 * WWW directory. Results are reported through the same download-finish broadcast in every case. A
 * completion marker file in the app directory makes scheduleTask skip the download and report
 * success right away. The download callback unzips the file, then writes that marker and
 * broadcasts. On an unzip error it deletes the WWW directory and the zip, then broadcasts failure.
 * For the background-update preload flag, it also sets the app's next launch type to silent and
 * prefetches its icon.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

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
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipException;

import org.json.JSONObject;

public class WgtFileTaskManager {
	private Context mContext;
	private final static String WGT_FILE_NAME = "install.wgt";
	
	public WgtFileTaskManager (Context c) {
		mContext  = c;
	}
	
	public void scheduleTask(final String config_appid, String url, int priority, String flag) {
		DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
		info.url = url;
		info.filePath = AppidUtils.getAppFilePathByAppid(config_appid) + "/" + WGT_FILE_NAME;
		info.priority = priority;
		info.flag = flag;
		// The callback captures the appid so the finished download can find its WWW and app
		// directories.
		info.callback = generateWgtCallback(config_appid, flag);


		String WWWPath = AppidUtils.getWWWFilePathByAppid(config_appid);

		// The marker is written only after a successful unzip in the callback, so an app that was
		// already unpacked is never downloaded twice.
		if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(config_appid), config_appid)) {
			LogUtils.debugDownloadMsg("ZipFileTaskManager find zip dir complete flag. Don't schedule the task : " + url);
			AppStreamUtils.sendDownloadFinishBroadcast(mContext,url,WWWPath,config_appid,flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		} else {
			DownloadTaskListManager.getInstance().scheduleTask(mContext, info);
		}
	}

	/**
	 * Only the url and priority are filled in; the task list manager gets no file path or callback
	 * here.
	 */
	public void resetTaskPriority(String url, int priority) {
		DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
		info.url = url;
		info.priority = priority;
		DownloadTaskListManager.getInstance().resetTaskPriority(info);
	}
	
	private DownloadTaskCallback generateWgtCallback(final String appid, final String flag) {
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int status,int type) {
				LogUtils.debugDownloadMsg("ZipFileTaskManager#zip download finish callback");
				String WWWPath = AppidUtils.getWWWFilePathByAppid(appid);
				// A status of 2 is forwarded as-is, without unzipping and without writing a
				// completion marker.
				if (status == 2) {
					AppStreamUtils.sendDownloadFinishBroadcast(mContext,url,WWWPath,appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, status);
					return;
				}
				File fZip = new File(filePath);
				File fileWWW = new File(WWWPath);
				try {
					ZipUtils.upZipFile(new File(filePath), WWWPath + "/");

					if ("StreamAppUpdataPreload ".equals(flag)) {
						// 下载后台更新包成功
						SP.setBundleData("pdr", appid + "LAUNCHTYPE", "silent");
						downloadWebAppIcon(appid, getAppName(appid));
					}
				} catch (ZipException e) {
					StorageUtils.delete(fileWWW);
					fZip.delete();
					AppStreamUtils.sendDownloadFinishBroadcast(mContext,url,WWWPath,appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
					LogUtils.debugDownloadMsg("upzip error : ZipException");
					return;
				}catch (IOException e) {
					StorageUtils.delete(fileWWW);
					fZip.delete();
					AppStreamUtils.sendDownloadFinishBroadcast(mContext,url,WWWPath,appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
					LogUtils.debugDownloadMsg("upzip error : IOException");
					return;
				}

                LogUtils.debugDownloadMsg("ZipFileTaskManager#callback unzip succeed and put a complete flag");

				// 增加一个完成的tag
				StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
                AppStreamUtils.sendDownloadFinishBroadcast(mContext,url,WWWPath,appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
			}
		};
	}

	/**
	 * Builds the icon URL from the app id and the screen width in pixels, then posts the load
	 * through MessageHandler. The loaded bitmap is not kept here.
	 */
	public void downloadWebAppIcon(String id, String appName) {
		final String url = DataInterface.getIconImageUrl(
				id,
				"" + mContext.getResources().getDisplayMetrics().widthPixels
		);
		MessageHandler.sendMessage(
				new MessageHandler.IMessages() {
					@Override
					public void execute(Object pArgs) {
						ImageLoader.getInstance().loadImage(
								url,
								new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										// On failure the same listener is reused with a rewritten
										// host, so retries continue for as long as canChangeHost
										// accepts the new URI.
										if (StringConst.canChangeHost(imageUri)) {
											String currentImageUri = StringConst.changeHost(imageUri);
											ImageLoader.getInstance().loadImage(
													currentImageUri,
													this
											);
										}
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
									}
								}
						);
					}
				}, null);
	}

	private void createShortCut(Context context, String appId, String appName, Bitmap icon, String url, String extra,
			JSONObject data) {
		// An existing shortcut with the same name stops creation, so repeated calls do not add
		// duplicates.
		if (ShortCutUtil.hasShortcut(context, appName)) {
			Logger.i("alread has shortcut.");
			return;
		}
		ShortCutUtil.createShortcutToDeskTop(context, appId, appName, icon, url, data, true);
	}

	/**
	 * Returns the manifest's "name" field, falling back to the appId if the file cannot be read or
	 * the JSON has no usable name.
	 */
	private String getAppName(String appId) {		
		String name = appId;
		InputStream is = null;
		try {
			String manifest = StorageUtils.getAppManifestPath(appId);

			is = new FileInputStream(manifest);
			byte[] data = IOUtil.getBytes(new UnicodeInputStream(is, Charset.defaultCharset().name()));
			String json = new String(data);
			// If decryption returns null, the raw text is parsed instead, so both encrypted and
			// plain manifests work.
			String configCrypto = handleEncryption(data);
			if (null == configCrypto) {
				configCrypto = json;
			}
			// Parse errors are swallowed on purpose so that name keeps its appId fallback.
			try {  
				name = JSONUtil.getString(new JSONObject(configCrypto), "name");				
			} catch (Exception e) {
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e("parseConfig error=" + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return name;
	}

	private String handleEncryption(byte[] data) {
		return BaseInfo.handleEncryption(mContext, data);
	}
}

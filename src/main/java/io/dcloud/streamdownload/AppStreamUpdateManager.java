/*
 * Applies downloaded resource updates for a stream app and queues the downloads that deliver them.
 * A package sits in the app directory as update.wgtu, applied incrementally (unzip, copy its www
 * over the app's www, then delete listed files), or as update.wgt, applied in full (unzip beside
 * www, then swap). requestCheckUpdate fetches the check-update reply on a new thread and passes
 * the raw text to its callback. The downloadUpdateFile overloads queue forced tasks on
 * DownloadTaskListManager and post the success callback to the main thread.
 */
package io.dcloud.streamdownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class  AppStreamUpdateManager implements IReflectAble
{
	
	/** 
	 * 检查更新回调函数
	 */
	public interface CheckUpdateCallback 
	{
		/**
		 * 检查更新完成回调函数
		 * @param updateXml 更新信息
		 * @param currentPage 当前访问的页面信息
		 */
		public void onCheckUpdate(String updateXml, String currentPage);
	}
	/**
	 * 更新文件下载完成回调函数
	 */
	public interface UpdateFileDownloadCallback
	{
		/**
		 * 更新文件下回完成
		 */
		public void onUpdateFileDownload();
	}
	public static final String UPDATE_WGTU_FILE_NAME = "update.wgtu"; //更新包的名字
	public static final String UPDATE_WGT_FILE_NAME = "update.wgt"; //更新包的名字
	
	
	/**
	 * 是否需要实施应用的资源更新
	 * @param appid
	 * @return
	 */
	public static boolean needImplementUpdate(String appid){
		// Checks the same two files implementUpdate looks for, so a true result means a call to
		// implementUpdate has a package to apply.
		File wgtu_file = new File(AppidUtils.getAppFilePathByAppid(appid)+"/"+ UPDATE_WGTU_FILE_NAME);
		File wgt_file = new File(AppidUtils.getAppFilePathByAppid(appid)+"/"+ UPDATE_WGT_FILE_NAME);
		return wgtu_file.exists() || wgt_file.exists();
	}
	
	/**
	 * 开始更新的时机：应用关闭时或下次启动时
	 * 当有更新包时开始更新资源  
	 * @return 是否更新成功，可以在这个值里面判断你是否该先显示splash 图片再显示主页面
	 */
	public static boolean implementUpdate(String appid){
		boolean result = false;
		try{
			File wgtu_file = new File(AppidUtils.getAppFilePathByAppid(appid)+"/"+ UPDATE_WGTU_FILE_NAME);
			File wgt_file = new File(AppidUtils.getAppFilePathByAppid(appid)+"/"+ UPDATE_WGT_FILE_NAME);
			// The incremental package wins: if both files exist, only update.wgtu is applied on
			// this call and update.wgt stays for a later one.
			if (wgtu_file.exists()) {
				result = implementWgtuUpdate(appid);
			} else if( wgt_file.exists()) {
				result = implementWgtUpdate(appid);
			}
		} catch (Exception e) {
			
		} finally {
			// Runs in finally, so the broadcast is attempted even when no package existed, the
			// update failed or an exception was swallowed above.
			sendAppUpdateBroadcast(appid);
		}
		return result;
	}

	/** 增量更新*/
	private static boolean implementWgtuUpdate(String appid)
	{
		File wgtu_file = new File(AppidUtils.getAppFilePathByAppid(appid)+"/"+ UPDATE_WGTU_FILE_NAME);
		File updateDir = new File(AppidUtils.getAppFilePathByAppid(appid)+"/" + "updateDir/");
		String appWWWDirString = AppidUtils.getWWWFilePathByAppid(appid);

		InputStream updateIs = null;
		XmlUtil.DHNode updateNode = null;
		try 
		{
			// The unzipped package holds a www folder and the XML named by
			// BaseInfo.WGTU_UPDATE_XML, whose remove element lists files to delete.
			ZipUtils.upZipFile(wgtu_file, updateDir.getAbsolutePath() + "/");     // 解压压缩包	
			updateIs = DHFile.getInputStream(DHFile.createFileHandler(updateDir.getAbsolutePath() + "/" + BaseInfo.WGTU_UPDATE_XML));
			XmlUtil.DHNode root = XmlUtil.XML_Parser(updateIs); // 文件节点
			if (null != root)
			{
				XmlUtil.getAttributeValue(root, "appid");
				updateNode = XmlUtil.getElement(root,"remove");
			}
		}
		catch(Exception e) 
		{
			// An unzip or parse failure returns before anything is copied, leaving the package and
			// updateDir on disk.
			return false;
		}
		finally
		{
			IOUtil.close(updateIs);
		}

		File wwwFile = new File(updateDir.getAbsolutePath()+"/www/");
		DHFile.copyFile(wwwFile.getAbsolutePath() + "/", appWWWDirString);
		ArrayList<XmlUtil.DHNode> items = XmlUtil.getElements(updateNode, "item");
		if (null != items)
		{
			if (!items.isEmpty())
			{
				for(int i=0, size=items.size(); i<size; i++)
				{
					XmlUtil.DHNode item = items.get(i);
					// Each item's path attribute is taken as relative to the app's www directory.
					String path = XmlUtil.getAttributeValue(item, "path");
					String filePath = appWWWDirString+"/"+path;
					// Entries that resolve outside www, such as "../config", are skipped rather
					// than deleted.
					if (!isInsideDir(appWWWDirString, filePath))
					{
						continue;
					}
					try 
					{
						DHFile.deleteFile(filePath);
					} 
					catch (IOException e) 
					{
						// A failed deletion is logged and the remaining items are still processed.
						e.printStackTrace();
					}
				}
			}
		}
		// The package and extracted folder are removed only on this path, so needImplementUpdate
		// then returns false.
		wgtu_file.delete();
		StorageUtils.delete(updateDir); // 删除更新包解压文件目录
		return true;
	}

	private static boolean isInsideDir(String baseDir, String filePath)
	{
		try
		{
			// Canonical paths resolve ".." and links before comparing. The separator is appended
			// so base "/a/www" does not match "/a/www2/x", and a target equal to the base itself,
			// "/a/www", is not counted as inside.
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved is treated as outside, so its item is skipped.
			return false;
		}
	}

	/** 整包更新*/
	private static boolean implementWgtUpdate(String appid)
	{
		File wgt_file = new File(AppidUtils.getAppFilePathByAppid(appid)+"/"+ UPDATE_WGT_FILE_NAME);
		String appWWWDirString = AppidUtils.getWWWFilePathByAppid(appid);
		File wwwFile = new File(appWWWDirString);
		//先解压到旁边的目录，解压成功后再替换原来的www目录
		File unZipDir = new File(appWWWDirString + "_update");
		// Clears leftovers from an earlier attempt so they do not mix into this extraction.
		StorageUtils.delete(unZipDir);
		boolean retValue = true;
		try {
			ZipUtils.upZipFile(wgt_file, unZipDir.getPath());
			// The old www is deleted only after the unzip has returned without an exception; the
			// result then depends on the rename.
			StorageUtils.delete(wwwFile);
			retValue = unZipDir.renameTo(wwwFile);
			wgt_file.delete();
		} catch (ZipException e) {
			e.printStackTrace();
			retValue = false;
		} catch (IOException e) {
			e.printStackTrace();
			retValue = false;
		}
		return retValue;
	}
	
	/**
	 * 检查当前用户是否有更新
	 * @param appid 
	 */
	public static void requestCheckUpdate(final Activity context, final String appid, final String currentPageId,
			final String dcloud_appauthorize, final CheckUpdateCallback callback, final String dcloud_apph5session, final String svip)
	{
		
		// The request runs on its own new thread, so the callback is invoked on that worker
		// thread, not the UI thread.
		Runnable runnable = new Runnable(){
			public void run()
			{
				String data = null;
				// data stays null when currentPageId is empty, the request throws, or no bytes
				// come back.
				if (!TextUtils.isEmpty(currentPageId)){
					try {
						String url = AppStreamUpdateUtils.getCheckUpdateUrl(context, appid, currentPageId, dcloud_appauthorize, dcloud_apph5session);
						url = url + "&sv=" + svip;
						byte[] retData = NetTool.httpGet(url, 10000);
						if (null != retData){
							data = new String(retData, "utf-8");
						}
					} catch (Exception e) {
						
					}
				}
				// The callback fires exactly once per request, with null data on any failure.
				callback.onCheckUpdate(data, currentPageId);
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * 下载更新文件
	 * @param context 
	 * @param currentPageId
	 * @param urls
	 */
	public static void downloadUpdateFile(Context context, final String appid, final String urls[], final String filePaths[],
			String currentPageId, String msg, int icon_type, final UpdateFileDownloadCallback callback)
	{
		// One callback serves every task queued below; the finished url tells them apart, urls[0]
		// being the update file and urls[1] the splash image.
		DownloadTaskCallback taskCallback = new DownloadTaskCallback(){
			public void onDownloadFinish(String url, String filePath, String flag, int status, int errorType)
			{
				// Only a status of 1 on the first URL triggers the caller's callback; outcomes for
				// other URLs never reach it.
				if (status == 1 &&   urls[0].equals(url))    // 下载成功时执行回调
				{
					Runnable myRunnable= new Runnable(){  
						public void run()
						{  
							try
							{
								callback.onUpdateFileDownload();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}; 
					// Posting to the main looper runs the caller's callback on the UI thread; any
					// exception it throws is caught and logged there.
					Handler myHandler = new Handler(Looper.getMainLooper());  
					myHandler.post(myRunnable);  
				}

				// 更新闪屏图
				if(urls.length >= 2 && urls[1].equals(url))
				{
					// Status 3 for the splash URL deletes any file at its path and sets the appid
					// + "_no_splash_at_server" flag in the "pdr" store; every other status clears
					// that flag.
					if(status == 3)
					{
						File file = new File(filePath);
						if(file.exists())   // 如果文件存在，删除
						{
							file.delete();
						}
						SP.setBundleData("pdr", appid+"_no_splash_at_server", "true");
					}
					else
					{
						SP.removeBundleData("pdr", appid+"_no_splash_at_server");
					}
				}
			}
		};
		
		// urls and filePaths are parallel arrays, so filePaths must be at least as long; empty
		// URLs are skipped without shifting the pairing.
		for (int i = 0; i < urls.length; i++) {
			DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
			String url = urls[i];
			if (TextUtils.isEmpty(url)){
				continue;
			}
			info.filePath = filePaths[i];
			info.priority = 1;
			info.url = url;
			info.callback = taskCallback;
			// Every task is queued with priority 1 and forceUpdate set.
			info.forceUpdate = true;
			DownloadTaskListManager.getInstance().scheduleTask(context, info);
		}
	}
	
	
	/**
	 * 下载更新文件
	 * @param context 
	 * @param url
	 */
	public static void downloadUpdateFile(Context context, String url, final String filePath,
			final UpdateFileDownloadCallback callback)
	{
		// Copied to a final local because the callback's own url parameter shadows the method
		// parameter.
		final String taskUrl = url;
		DownloadTaskCallback taskCallback = new DownloadTaskCallback(){
			public void onDownloadFinish(String url, String filePath, String flag, int status, int errorType)
			{
				if (status == 1 && taskUrl.equals(url))    // 下载成功时执行回调
				{
					Runnable myRunnable= new Runnable(){  
						public void run()
						{  
							try
							{
								callback.onUpdateFileDownload();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}; 
					Handler myHandler = new Handler(Looper.getMainLooper());  
					myHandler.post(myRunnable);  
				}
			}
		};
		

		DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
		info.filePath = filePath;
		info.priority =  1;
		info.url = url;
		info.callback = taskCallback;
		info.forceUpdate = true;
		DownloadTaskListManager.getInstance().scheduleTask(context, info);
	}

	/**
	 * Reads the stream to its end, decodes it as UTF-8 and always closes it; null input or an
	 * IOException gives null.
	 */
	private static String getStringFromInputstream(InputStream inputStream)
	{
		if (inputStream == null){
			return null;
		}
		ByteArrayOutputStream outputStream = null;
		String tString;
		try {
			outputStream = new ByteArrayOutputStream();
			byte[] tempByte = new byte[1024];
			int len = 0;
			// The loop stops on a read of 0 as well as at end of stream (-1).
			while ((len = inputStream.read(tempByte)) > 0) {
				outputStream.write(tempByte, 0, len);
			}

			tString = new String(outputStream.toByteArray(), "utf-8");
			return tString;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			
		}

	}

	
	public static void sendAppUpdateBroadcast(final String appid){
		// Only in stream-app mode; the manifest is read on the thread pool, not the caller's
		// thread.
		if (BaseInfo.isStreamApp(DeviceInfo.sApplicationContext)) {
			ThreadPool.self().addThreadTask(new Runnable() {

				public void run() {
					// The manifest path is built from BaseInfo.sBaseFsAppsPath; a missing manifest
					// means no broadcast is sent.
					File file = new File(BaseInfo.sBaseFsAppsPath + File.separator + appid+ File.separator +"www" + File.separator + "manifest.json");
					if (file.exists()) {
						InputStream inputStream = null;
						try {

							//读取manifest对象
							inputStream = new FileInputStream(file);
							inputStream = new UnicodeInputStream(inputStream,Charset.defaultCharset().name());

							// 处理加密文件
							byte[] bytes = IOUtil.getBytes(inputStream);
							IOUtil.close(inputStream);
							// 处理加密
							String content = BaseInfo.handleEncryption(DeviceInfo.sApplicationContext, bytes);
							if (content == null){
								content = new String(bytes);
							}

							//获取appid、name
							if (!TextUtils.isEmpty(content)) {
								JSONObject json = new JSONObject(content);
								
								//发送广播
								Intent intent = new Intent("BROAD_CAST_UPDATE_APP_ACTION");
								// setPackage limits delivery to receivers in this application's
								// own package.
								intent.setPackage(DeviceInfo.sApplicationContext.getPackageName());
								// optString yields an empty string when the manifest lacks id or
								// name.
								intent.putExtra("AppId", json.optString("id"));
								intent.putExtra("AppName", json.optString("name"));
								DeviceInfo.sApplicationContext.sendBroadcast(intent);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							IOUtil.close(inputStream);
						}
					}
				}
			});
			
		}
	}
}

/*
 * Fetches an app update package and applies it to the app's www directory. addUpdateTask builds
 * the package path from the app folder and an MD5 of the URL. It then either starts a download
 * with this object as the callback or, when a non-empty package is already on disk, goes straight
 * to onUpdateFileDownload. That callback clears the pending-download entry and applies the package
 * only while the app is not running. implementUpdate chooses full replacement for wgt packages and
 * an incremental copy-and-remove for wgtu packages.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.XmlUtil.DHNode;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipException;

public class W2APreUpdate implements AppStreamUpdateManager.UpdateFileDownloadCallback{

	private String mAppId;
	private String mDownloadUrl;
	private String mDownloadFilePath;
	private Context mContext;
	private int mType;
	/**
	 * Shared across instances, it maps an app id to the URL of a download that was started and has
	 * not yet called back; the callback removes the entry, and a later put for the same id
	 * replaces the URL.
	 */
	public static HashMap<String,String> mAppIdDownloadUrl = new HashMap<String,String>();
	public W2APreUpdate(Context context, String appId, String downloadUrl, int type) {
		mContext = context;
		mAppId = appId;
		mDownloadUrl = downloadUrl;
		mType = type;
	}

	@Override
	public void onUpdateFileDownload() {
		mAppIdDownloadUrl.remove(mAppId);
		if(TextUtils.isEmpty(mDownloadFilePath)) {
			return;
		}
		File updateFile = new File(mDownloadFilePath);
		HashSet<String> runAppidSet = AppActivityMgr.getInstance(mContext).getRunningAppId();
		// While the app is running, the package stays on disk unapplied; a later addUpdateTask
		// finds it non-empty and tries again.
		if(updateFile.exists() && (runAppidSet==null || runAppidSet.isEmpty() || !runAppidSet.contains(mAppId))) {
			implementUpdate(mAppId, mDownloadFilePath, mType);
		}
	}
	
	public void addUpdateTask() {
		if(mType == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT) {
			// Naming the file by the MD5 of the URL gives each download URL its own file name
			// inside the app folder.
			mDownloadFilePath = AppidUtils.getAppFilePathByAppid(mAppId) + "/" + Md5Utils.md5(mDownloadUrl) + "_update.wgt";
		} else {
			mDownloadFilePath = AppidUtils.getAppFilePathByAppid(mAppId) + "/" + Md5Utils.md5(mDownloadUrl) + "_update.wgtu";
		}
		File downloadFile = new File(mDownloadFilePath);
		// A zero-length file is treated as missing and downloaded again.
		if(downloadFile.exists() == false || downloadFile.length() == 0) {
			mAppIdDownloadUrl.put(mAppId,mDownloadUrl);
			AppStreamUpdateManager.downloadUpdateFile(mContext, mDownloadUrl, mDownloadFilePath, this);
		} else {
			if(downloadFile.exists() && 0 < downloadFile.length()){
				onUpdateFileDownload();
			}
		}
	}
	
	public static boolean implementUpdate(String appid, String appFilePath, int type) {
		boolean update = false;
		try {
			if(type == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT) {
				update = implementWgtUpdate(appid, appFilePath);
			} else if(AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGTU == type) {
				update = implementWgtuUpdate(appid, appFilePath);
			} 
		} catch (Exception e) {
			return false;
		} finally {
			// The broadcast is sent in every case, including an unknown type, a false result or an
			// exception.
			AppStreamUpdateManager.sendAppUpdateBroadcast(appid);
		}
		return update;
	}
	
	private static boolean implementWgtuUpdate(String appid, String appFilePath) {
		File wgtuFile = new File(appFilePath);
		String appRootPath = AppidUtils.getAppFilePathByAppid(appid);
		String unZipPath = appRootPath + "/" + "updateDir/";
		String appWwwPath = AppidUtils.getWWWFilePathByAppid(appid);
		DHNode wgtuUpdateXML = null;
		InputStream is = null;
		try {
			// An unzip or XML parse failure returns false before any file under www is changed.
			ZipUtils.upZipFile(wgtuFile, unZipPath);
			//解析wgtu中的更新描述文件
			is = DHFile.getInputStream(DHFile.createFileHandler(unZipPath + BaseInfo.WGTU_UPDATE_XML));
			DHNode root = XmlUtil.XML_Parser(is);
			if ( null != root ) {
				XmlUtil.getAttributeValue(root, "appid");
				wgtuUpdateXML = XmlUtil.getElement(root, "remove");
			}
		} catch (Exception e) {
			return false;
		} finally {
			IOUtil.close(is);
		}
		//将解压后的www文件夹下的文件复制到app的www目录下
		DHFile.copyFile(unZipPath + "www/", appWwwPath);
		//删除remove节点中列出的文件
		if ( null != wgtuUpdateXML ) {
			ArrayList<DHNode> elements = XmlUtil.getElements( wgtuUpdateXML, "item" );
			if(elements != null && !elements.isEmpty()) {
				int size = elements.size();
				for (int i = 0; i < size; i++) {
					String path = XmlUtil.getAttributeValue( elements.get(i), "path" );
					String fullPath = appWwwPath + "/" + path;
					// Paths that resolve outside www, such as ones climbing out with "..", are
					// skipped, and deletion failures are only printed so the loop continues.
					if (!isInsideDir(appWwwPath, fullPath)) {
						continue;
					}
					try {
						DHFile.deleteFile(fullPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		wgtuFile.delete();
		StorageUtils.delete(new File(unZipPath));
		return true;
	}
	
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Comparing against base plus the separator stops a sibling like /a/www2 from passing
			// as inside /a/www; canonical paths resolve ".." and links first, and any IOException
			// counts as outside.
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private static boolean implementWgtUpdate(String appid, String appFilePath) {
		File localFile = new File(appFilePath);
		String appWwwPath = AppidUtils.getWWWFilePathByAppid(appid);
		//先解压到旁边的目录，解压成功后再替换原来的www目录
		String unZipPath = appWwwPath + "_update";
		StorageUtils.delete(new File(unZipPath));
		try {
			ZipUtils.upZipFile(localFile, unZipPath);
			// The old www is deleted only after the whole archive has unzipped; if the rename then
			// fails, the method returns false and keeps the package file.
			StorageUtils.delete(new File(appWwwPath));
			if (!new File(unZipPath).renameTo(new File(appWwwPath))) {
				return false;
			}
			localFile.delete();
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}

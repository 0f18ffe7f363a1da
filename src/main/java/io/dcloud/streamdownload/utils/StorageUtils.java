/*
 * Filesystem helpers for stream apps. An empty flag file in a directory marks its resources as
 * complete; when the flag is missing, a leftover rest zip is extracted and the flag is re-created.
 * Other helpers cover external-storage space checks, recursive deletion, splash paths, and icon
 * lookup and removal through ImageLoader's disk and memory caches. FILE_ROOT is computed once when
 * the class loads and can be recomputed with initFILE_ROOT.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;

/**
 * storage available utilities
 *
 */
public class StorageUtils implements IReflectAble{
    public static final String FLAG_RESOURCES_COMPLETE_FLAG= "flag_complete.flag";
    public static String FILE_ROOT;
    public static void initFILE_ROOT(){
        // Drops the last character of the cache path, so "/cache/" becomes "/cache"; it is empty
        // when the path is null.
        FILE_ROOT = DeviceInfo.sBaseFsCachePath != null ? DeviceInfo.sBaseFsCachePath.substring(0, DeviceInfo.sBaseFsCachePath.length() - 1) : "";

    }
    static{
        initFILE_ROOT();
    }
    //判断文件是否存在
    public static boolean checkFileExist(String path){
        File file = new File(path);
        if(file.exists()){
            return true;
        }
        return false;
    }

    /**
     * 检查目录下置完成标志位的文件是否存在，存在表示为数据完全，否则为不完整
     *
     * @param dirPath
     * @return
     */
    public static boolean checkDirResourceComplete(String dirPath) {
    	// Only the presence of the flag file is tested; its contents are never read.
    	String flagFilePath = dirPath+"/"+FLAG_RESOURCES_COMPLETE_FLAG;
    	File file = new File(flagFilePath);
        if(file.exists()){
            return true;
        }
        return false;
    }

    /**
     * When the flag is missing, wap2app__rest.zip under sBaseFsAppsPath/appId is unzipped into the
     * app's cached www directory, and the flag is re-checked after
     * AppStreamUtils.createCompletedFile. The result is true only if that call creates the flag at
     * this dirPath.
     */
    public static boolean checkDirResourceComplete(String dirPath,String appId) {
    	String flagFilePath = dirPath+"/"+FLAG_RESOURCES_COMPLETE_FLAG;
    	File file = new File(flagFilePath);
        if(file.exists()){
            return true;
        }else{
        	File zipFile = new File(BaseInfo.sBaseFsAppsPath+"/"+appId+"/wap2app__rest.zip");
        	try {
        		if (zipFile.exists()) {
        			ZipUtils.upZipFile(zipFile,BaseInfo.sCacheFsAppsPath +"/"+ appId +"/www");
        			AppStreamUtils.createCompletedFile(appId);
        			return file.exists();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				// The zip is deleted whether extraction succeeded or threw, so a failed extraction
				// is not retried from the same archive.
				zipFile.delete();
			}
        }
        return false;
    }


    public static void putDirResourceCompleteFile(String dirPath) {
    	String flagFilePath =dirPath+"/"+FLAG_RESOURCES_COMPLETE_FLAG;
    	File file = new File(flagFilePath);
        try {
			// createNewFile leaves an existing flag untouched; an IOException, such as from a
			// missing directory, is only printed.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}  
    }

    /**
     * Determine whether the external storage can be written.有SD卡
     *
     * @return True if external storage can be written.
     */
    public static boolean isSdCardWrittenable() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取路径available空间 外存
     *
     * @return  外存的大小
     */
    public static long getAvailableStorage() {
    	// Unmounted external storage reports 0 bytes, as does a RuntimeException from StatFs.
    	if (!"mounted".equalsIgnoreCase(android.os.Environment.getExternalStorageState())) {
    		return 0;
    	}
		String filePath = android.os.Environment.getExternalStorageDirectory().toString();
		StatFs stat = null;
		int blockSize = 0;
		long availableBlocks = 0;
		try {
				stat = new StatFs(filePath);
				availableBlocks = stat.getAvailableBlocks();
				blockSize = stat.getBlockSize();
		} catch (RuntimeException ex) {
			return 0;
		}
		// The long block count times the int block size gives bytes; for example 5000 blocks of
		// 4096 give 20,480,000.
		return availableBlocks * blockSize;
		
    }

    

    /**minimum storage allows download*/
    private static final long LOW_STORAGE_THRESHOLD = 1024 * 1024 * 10;// 10M


    /**
     * Check available storage.
     *
     * @return True if more than {@link #LOW_STORAGE_THRESHOLD} remains on the data storage.
     */
    public static boolean checkAvailableStorage() {
        // The threshold is 10,485,760 bytes and exactly that much counts as enough; 20,480,000
        // passes.
        return getAvailableStorage() >= LOW_STORAGE_THRESHOLD;
    }

    public static boolean isSDCardPresent() {
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }


    /**
     * 递归删除file
     *
     * @param file
     * @return 是否删除成功
     */
    public static boolean delete(File file) {
        // A missing file returns false and is only logged.
        if (!file.exists()) {
            Log.e(null, "File does not exist.");
            return false;
        }

        boolean rst = true;
        if (file.isDirectory()) {
            // Results are combined with &=, so one failed child makes the result false while its
            // siblings are still deleted; the directory is removed after its children.
            for (File sub : file.listFiles()) {
                rst &= delete(sub);
            }
            rst &= file.delete();
        }
        // A directory already deleted above is no longer a file, so it is not deleted twice.
        if (file.isFile()) {
            rst &= file.delete();
        }

        if (!rst) {
            Log.e(null, "Delete failed;");
        }

        return rst;
    }

    /*
     * 获取app的splash图片路径，有即返回，否则返回null
     *
     * @param appid
     * @return  图片路径或者null
     */
    public static String getAppSplashByAppid(String appId) {
        String splashFilePath = CheckSplashFilePath(appId);
        if (splashFilePath != null){
            return splashFilePath;
        }
        return null;

    }

    private static String CheckSplashFilePath(String appid) {

        // The splash image is expected at splash/<appid>.png under STREAMAPP_KEY_ROOTPATH; the
        // method returns null when no such file exists.
        String splashFilePath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/"+ appid +".png";

        File splashFile = new File(splashFilePath);
        if (splashFile.exists()) {
            return splashFilePath;
        }else{
            return null;
        }
    }
    public static void removeAppSplash(String appid) {

        // Builds the same path as CheckSplashFilePath; a missing file is silently ignored.
        String splashFilePath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/"+ appid +".png";
        File splashFile = new File(splashFilePath);

        if (splashFile.exists()) {
            splashFile.delete();
        }
    }

    /**
     *	获取流应用icon
     * @param context
     * @return See alse {@link #getAppIconUri(Activity, String)}
     * @return
     */
    public static String getAppIconPath(Context context, String appid) {

        // The icon URL includes the screen width in pixels, so it is also the disk-cache key;
        // removeIconFile must build it the same way to hit the same entry.
        String iconFilePath = DataInterface.getIconImageUrl(appid,context.getResources().getDisplayMetrics().widthPixels + "");

        File fileIcon = ImageLoader.getInstance().getDiscCache().get(iconFilePath);

        // Returns the cache file path whether or not the file has been downloaded yet.
        return fileIcon.getPath();
    }
    /**
     *	获取流应用icon，用于要将url传输给外部，则返回url
     * @param activity
     * @param appid
     * @return	iconUrl
     * @see {@link #getAppIconPath(Context, String)}
     */
    public static String getAppIconUri(Activity activity, String appid){
        String iconUrl = DataInterface.getIconImageUrl(appid, activity.getResources().getDisplayMetrics().widthPixels + "");
        return iconUrl;
    }
    
    
    /**
     * 获取流应用配置文件路径
     * @param appid
     * @return
     */
    public static String getAppManifestPath(String appid) {
    	// No separator is added between sCacheFsAppsPath and appid, so the result relies on
    	// sCacheFsAppsPath ending with one.
    	return BaseInfo.sCacheFsAppsPath + appid + "/" + BaseInfo.APP_WWW_FS_DIR + BaseInfo.sConfigXML;
    }
    
    /**
     * 获取流应用的根目录
     * @param appid
     * @return
     */
    public static String getAppRootDirectory(String appid) {
    	return BaseInfo.sCacheFsAppsPath + appid + "/";
    }
    
    
    public static void removeIconFile(Activity activity, String appid) {

        String iconUrl = getAppIconUri(activity, appid);

        File fileIcon = ImageLoader.getInstance().getDiscCache().get(iconUrl);

        // The memory-cache entry is removed by URL, and the disk file is deleted only when it
        // exists.
        ImageLoader.getInstance().getMemoryCache().remove(iconUrl);
        if (fileIcon.exists()) {
            fileIcon.delete();
        }

    }
}

/*
 * Initialises Universal Image Loader once per process with disc caching on by default; the
 * isInited check under the class lock lets repeated calls from activities do nothing.
 */
package io.dcloud.common.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderUtil {

	/** 加载的图片存入磁盘缓存，StorageUtils.getAppIconPath 从那里取应用图标 */
	public static synchronized void initImageLoader(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisc(true).build()).build());
		}
	}
}

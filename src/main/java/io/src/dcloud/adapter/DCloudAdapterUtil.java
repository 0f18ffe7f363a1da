/*
 * Gives callers the DownloadService class without them naming it.
 */
package io.src.dcloud.adapter;

import io.dcloud.streamdownload.DownloadService;

public class DCloudAdapterUtil {

	public static Class<?> getDownloadServiceClass() {
		return DownloadService.class;
	}
}

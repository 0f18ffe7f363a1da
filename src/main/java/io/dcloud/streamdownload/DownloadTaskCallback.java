package io.dcloud.streamdownload;

/**
 * 下载任务完成回调，每个下载任务都通过它报告结果
 */
public interface DownloadTaskCallback {
	/**
	 * @param status    1 成功，2 失败，3 文件不存在(404)
	 * @param errorType 下载结果码，0 或 1 表示成功
	 */
	public void onDownloadFinish(String url, String filePath, String flag, int status, int errorType);
}

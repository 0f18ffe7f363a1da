/*
 * Plain holder for one resume record, filled by DownloadDatabaseHelper, which reads the
 * package-private fields directly when writing rows.
 */
package io.dcloud.appstream.b;

/**
 * 一条断点下载记录：临时文件路径、已下载字节数和文件总长度
 */
public class DownloadInfo {
	int downloaded;
	int total;
	String path;

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public int getTotal() {
		return total;
	}
}

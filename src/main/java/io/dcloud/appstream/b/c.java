package io.dcloud.appstream.b;

/**
 * 一条断点下载记录：临时文件路径、已下载字节数和文件总长度
 */
public class c {
	int downloaded;
	int total;
	String path;

	public void a(int downloaded) {
		this.downloaded = downloaded;
	}

	public void b(int total) {
		this.total = total;
	}

	public void a(String path) {
		this.path = path;
	}

	public int b() {
		return downloaded;
	}

	public int c() {
		return total;
	}
}

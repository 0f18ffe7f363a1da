/*
 * Static file helpers over java.io: whole-file reads, stream opening, existence checks, renaming,
 * recursive copies from a directory or from packaged assets, and deletion. Both copy routines
 * recurse per subdirectory and pass each file to write, which creates parent folders and replaces
 * the target. Deletion is delegated to StorageUtils.delete.
 */
package io.dcloud.common.adapter.io;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作
 */
public class DHFile {

	/** 文件不存在时返回null */
	public static byte[] readAll(String path) throws IOException {
		File file = new File(path);
		// Directories and missing paths both give null rather than an exception.
		if (!file.isFile()) {
			return null;
		}
		InputStream is = new FileInputStream(file);
		try {
			return IOUtil.getBytes(is);
		} finally {
			IOUtil.close(is);
		}
	}

	public static Object createFileHandler(String path) {
		return new File(path);
	}

	/** @param fileHandler 路径或 createFileHandler 返回的句柄 */
	public static InputStream getInputStream(Object fileHandler) throws IOException {
		// Any non-File handle is turned into a path with String.valueOf, so a String path works as
		// well as a File.
		File file = fileHandler instanceof File ? (File) fileHandler : new File(String.valueOf(fileHandler));
		return new FileInputStream(file);
	}

	public static boolean isExist(String path) {
		return new File(path).exists();
	}

	/** @return 1 成功，-1 失败 */
	public static int rename(String from, String to) {
		return new File(from).renameTo(new File(to)) ? 1 : -1;
	}

	/** 把srcDir下的文件树复制到destDir中，覆盖同名文件 */
	public static void copyFile(String srcDir, String destDir) {
		File[] files = new File(srcDir).listFiles();
		// listFiles gives null when srcDir is missing or not a directory, so nothing is copied.
		if (files == null) {
			return;
		}
		for (File src : files) {
			File dest = new File(destDir, src.getName());
			if (src.isDirectory()) {
				copyFile(src.getPath(), dest.getPath());
				continue;
			}
			try {
				InputStream in = new FileInputStream(src);
				try {
					write(in, dest);
				} finally {
					IOUtil.close(in);
				}
			} catch (IOException e) {
				// A file that fails is logged and skipped; the loop continues with the remaining
				// entries.
				e.printStackTrace();
			}
		}
	}

	/** 把assets中的目录复制到destDir */
	public static void copyDir(String assetDir, String destDir) throws IOException {
		String[] names = DeviceInfo.sApplicationContext.getAssets().list(assetDir);
		for (String name : names) {
			String assetPath = assetDir + "/" + name;
			String[] children = DeviceInfo.sApplicationContext.getAssets().list(assetPath);
			// An asset path whose own listing is non-empty is taken as a folder and copied
			// recursively; anything else is opened as a file.
			if (children != null && children.length > 0) {
				copyDir(assetPath, new File(destDir, name).getPath());
				continue;
			}
			InputStream in = DeviceInfo.sApplicationContext.getAssets().open(assetPath);
			try {
				write(in, new File(destDir, name));
			} finally {
				IOUtil.close(in);
			}
		}
	}

	private static void write(InputStream in, File dest) throws IOException {
		// Missing parent folders are created so nested copies work; the whole input is buffered in
		// memory before being written.
		dest.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(dest);
		try {
			out.write(IOUtil.getBytes(in));
		} finally {
			IOUtil.close(out);
		}
	}

	public static void deleteFile(String path) throws IOException {
		File file = new File(path);
		// A missing path is not an error; only a failed delete of something that exists throws.
		if (file.exists() && !StorageUtils.delete(file)) {
			throw new IOException("delete failed: " + path);
		}
	}

	/** 删除文件或整个目录 */
	public static boolean delete(String path) {
		return StorageUtils.delete(new File(path));
	}
}

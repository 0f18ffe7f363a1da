/*
 * Extracts every entry of a zip under destDir, building each target as destDir plus the entry
 * name. Each file entry is read fully into memory and written over any existing file. The archive
 * is closed even when an entry fails, but entries written before the failure stay on disk.
 */
package io.dcloud.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {

	/**
	 * 解压zip的全部条目到目标目录，目录可带或不带结尾的 "/"
	 */
	public static void upZipFile(File zipFile, String destDir) throws ZipException, IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made here because a file entry may come without its directory
				// entry, or before it.
				target.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					out.write(IOUtil.getBytes(in));
				} finally {
					IOUtil.close(in);
					IOUtil.close(out);
				}
			}
		} finally {
			zf.close();
		}
	}
}

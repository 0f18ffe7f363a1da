/*
 * Wraps the stream in a pushback stream so the first read peeks at up to three bytes, drops a
 * leading byte-order mark and pushes the remaining bytes back. The check runs once, on whichever
 * read method is called first.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * 读取时跳过开头的字节顺序标记(BOM)
 */
public class UnicodeInputStream extends InputStream {
	private final PushbackInputStream mIn;
	private boolean mChecked = false;

	public UnicodeInputStream(InputStream in, String defaultEncoding) {
		mIn = new PushbackInputStream(in, 4);
	}

	private void skipBom() throws IOException {
		if (mChecked) {
			return;
		}
		mChecked = true;
		byte[] bom = new byte[3];
		int n = mIn.read(bom, 0, 3);
		int skip = 0;
		// The three-byte UTF-8 mark is dropped whole, otherwise a two-byte UTF-16 mark in either
		// byte order; e.g. input "ab" with no mark unreads both bytes.
		if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			skip = 3;
		} else if (n >= 2 && ((bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF
				|| (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE)) {
			skip = 2;
		}
		if (n > skip) {
			mIn.unread(bom, skip, n - skip);
		}
	}

	@Override
	public int read() throws IOException {
		skipBom();
		return mIn.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		skipBom();
		return mIn.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}
}

/*
 * Small HttpURLConnection helpers. createConnection builds every request with one value for both
 * connect and read timeouts. read returns the body only for 2xx codes, null otherwise, and
 * disconnects on every path. httpGet and httpPost log IOExceptions and return null, while
 * httpGetThrows passes them on and uses a fixed 10-second timeout.
 */
package io.dcloud.common.util;

import io.dcloud.common.adapter.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetTool {

	public static HttpURLConnection createConnection(URL url, String method, int timeout, boolean doInput,
			boolean followRedirects) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoInput(doInput);
		conn.setInstanceFollowRedirects(followRedirects);
		return conn;
	}

	/** 返回应答内容，失败时返回null */
	public static byte[] httpGet(String url, int timeout) {
		try {
			return read(createConnection(new URL(url), "GET", timeout, true, true));
		} catch (IOException e) {
			Logger.e("NetTool", "httpGet error=" + e.getMessage());
			return null;
		}
	}

	/** 非2xx应答返回null，网络异常抛出 */
	public static String httpGetThrows(String url, boolean followRedirects) throws IOException {
		byte[] data = read(createConnection(new URL(url), "GET", 10000, true, followRedirects));
		// The body is decoded as UTF-8 whatever charset the server declares.
		return data == null ? null : new String(data, "utf-8");
	}

	public static byte[] httpPost(String url, String body, Map<String, String> headers) {
		try {
			HttpURLConnection conn = createConnection(new URL(url), "POST", 10000, true, true);
			// headers must not be null; each entry becomes a request header before the body is
			// written.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			try {
				// The body is written before read calls getResponseCode, which sends the request
				// and waits for the reply.
				out.write(String.valueOf(body).getBytes("utf-8"));
			} finally {
				IOUtil.close(out);
			}
			return read(conn);
		} catch (IOException e) {
			Logger.e("NetTool", "httpPost error=" + e.getMessage());
			return null;
		}
	}

	private static byte[] read(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			// Redirects that are not followed also land here; e.g. a 302 with followRedirects
			// false gives null.
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				return IOUtil.getBytes(is);
			} finally {
				IOUtil.close(is);
			}
		} finally {
			conn.disconnect();
		}
	}
}

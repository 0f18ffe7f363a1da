package io.dcloud.streamdownload;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import streamserver.StreamServer;

/**
 * The host's part for every test: a device with mounted storage and free space, the runtime's
 * paths, and the stub stream server on 127.0.0.1 as the base URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StreamTestBase {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected Context context;
	protected File serverDir;
	protected HttpServer server;
	protected String baseUrl;

	@Before
	public void setUpDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		context = RuntimeEnvironment.getApplication();
		DeviceInfo.initPath(context);
		StorageUtils.initFILE_ROOT();
		serverDir = temp.newFolder("server");
		server = StreamServer.start(serverDir, 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("stream.baseurl", baseUrl);
		System.setProperty("stream.backupurl", baseUrl);
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("stream.baseurl");
		System.clearProperty("stream.backupurl");
	}

	protected File serve(String path, String content) throws Exception {
		File file = new File(serverDir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected String requestLog() throws Exception {
		File log = new File(serverDir, StreamServer.LOG_FILE);
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	protected static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}

package io.dcloud.streamdownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.StreamAppDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
	/**
	 * A fresh folder per test, deleted after it.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected Context context;
	protected File serverDir;
	protected HttpServer server;
	protected String baseUrl;
	/** The download broadcasts, received on the main thread like any client's receiver. */
	protected final List<Intent> received = new ArrayList<Intent>();
	/** The connections that the silent server accepted and never answers. */
	protected final List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());
	/**
	 * Null unless silentServer was called; stopServer checks.
	 */
	private ServerSocket silent;

	@Before
	public void setUpDevice() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prepareDevice(context);
		serverDir = temp.newFolder("server");
		// Port 0 gives a free port each test; startServer also points both URL properties at it.
		server = startServer(serverDir, 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Each test is a new process: the client's binding and the last error start afresh.
		Field manager = StreamAppDownloadManager.class.getDeclaredField("manager");
		manager.setAccessible(true);
		manager.set(null, null);
		TestUtil.PointTime.mEc = 0;
		TestUtil.PointTime.mEt = 0;
		// Takes only this package's download action; broadcasts() idles the main looper so it is
		// delivered.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(context.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
	}

	/** Mounted external storage with free space, and the runtime's paths. */
	public static void prepareDevice(Context context) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 blocks of 4096 bytes each: 409600000 bytes free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		DeviceInfo.initPath(context);
		StorageUtils.initFILE_ROOT();
	}

	/** The stub server over dir on 127.0.0.1, set as the base URL and the backup. */
	public static HttpServer startServer(File dir, int port) throws Exception {
		HttpServer server = StreamServer.start(dir, port);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Process-wide properties; stopServer clears them after each test.
		System.setProperty("stream.baseurl", url);
		System.setProperty("stream.backupurl", url);
		return server;
	}

	/** Creates DownloadService and registers its binder for bindService, as Android would. */
	public static DownloadService startDownloadService(Context context) {
		// create() runs onCreate before onBind is asked for the binder.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		Intent intent = new Intent(context, DownloadService.class);
		// Robolectric hands this binder to a bindService with an equal intent.
		shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(context, DownloadService.class), service.onBind(intent));
		return service;
	}

	/** The url of a server on 127.0.0.1 that keeps each connection in held, unanswered. */
	protected String silentServer() throws Exception {
		// Loopback only, with a backlog of 10.
		silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// The loop ends when stopServer closes the socket: accept throws and the thread returns.
		new Thread(() -> {
			try {
				while (true) {
					held.add(silent.accept());
				}
			} catch (Exception e) {
			}
		}).start();
		// Every path under this URL hangs until answered.
		return "http://127.0.0.1:" + silent.getLocalPort() + "/";
	}

	/** Answers a held connection with 404 and closes it. */
	protected static void answer(Socket socket) throws Exception {
		answer(socket, "404 Not Found", "");
	}

	/** Answers a held connection with the status and body, and closes it. */
	protected static void answer(Socket socket, String status, String body) throws Exception {
		OutputStream out = socket.getOutputStream();
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		// Content-Length and Connection: close tell the client where the body ends.
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.flush();
		socket.close();
	}

	@After
	public void stopServer() throws Exception {
		server.stop(0);
		if (silent != null) {
			silent.close();
		}
		// Tests may overwrite these; clearing keeps them from reaching the next test.
		System.clearProperty("stream.baseurl");
		System.clearProperty("stream.backupurl");
	}

	protected File serve(String path, String content) throws Exception {
		File file = new File(serverDir, path);
		write(file.getPath(), content);
		return file;
	}

	/** Writes content to path, making its folders. */
	protected static void write(String path, String content) throws Exception {
		// The path must name a folder, or getParentFile gives null.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** A stream app on the server: the index page with one resource, and one named page. */
	protected void serveApp(String appid) throws Exception {
		String root = baseUrl + "apps/" + appid + "/www/";
		serve("apps/" + appid + "/appstream.json", "{\"rooturl\":\"" + root + "\",\"index\":{\"href\":\"index.html\","
				+ "\"resources\":[\"css/app.css\"]},\"pages\":{\"about\":{\"href\":\"about.html\"}}}");
		serve("apps/" + appid + "/www/index.html", "index");
		serve("apps/" + appid + "/www/css/app.css", "css");
		serve("apps/" + appid + "/www/about.html", "about");
	}

	/** Writes a zip of name/content pairs. */
	protected static File zip(File file, String... entries) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries alternate name and content: zip(f, "a", "1", "b", "2") writes two entries;
			// an odd count throws on the last name.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	/** "type:status" of each download broadcast received so far, in order. */
	protected String broadcasts() {
		// Delivers pending broadcasts first; a missing extra shows as -1.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder sb = new StringBuilder();
		for (Intent intent : received) {
			sb.append(intent.getIntExtra("type", -1)).append(':').append(intent.getIntExtra("status", -1)).append(' ');
		}
		return sb.toString().trim();
	}

	protected String requestLog() throws Exception {
		File log = new File(serverDir, StreamServer.LOG_FILE);
		// Empty when no request has been logged yet.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	protected static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each idle, so one already true returns without idling.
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

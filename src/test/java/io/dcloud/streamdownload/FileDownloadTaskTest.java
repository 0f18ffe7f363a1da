/*
 * Tests FileDownloadTask by running it on the test thread against the stub server from
 * StreamTestBase, with each callback recorded as "url status errorType" in results. download
 * builds the task and calls run() directly, and every test reads results right after, so the tests
 * rely on the callback having fired before run returns. partial leaves a five-byte temp file and a
 * matching database record, which lets the resume tests check whether the task keeps those bytes
 * or starts over. The last test checks the outcomes that should fail before any request reaches
 * the server, and a move to the backup host.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.appstream.b.DownloadDatabaseHelper;
import io.dcloud.appstream.b.DownloadInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class FileDownloadTaskTest extends StreamTestBase {
	/**
	 * A plain list is enough here because the task runs and reports on the test thread.
	 */
	private final List<String> results = new ArrayList<String>();

	private void download(String url, String path) {
		// Priority 1 and the flag "flag" are fixed for every test; run() is called in place of
		// starting a thread.
		new FileDownloadTask(context, url, path, 1, "flag", false, new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String u, String filePath, String flag, int status, int errorType) {
				results.add(u + " " + status + " " + errorType);
			}
		}, null, false).run();
	}

	@Test
	public void savesFreshFileAndReportsSuccess() throws Exception {
		serve("files/a.txt", "hello stream");
		String path = temp.getRoot() + "/out/a.txt";
		download(baseUrl + "files/a.txt", path);
		assertEquals("hello stream", read(path));
		assertEquals(baseUrl + "files/a.txt 1 0", results.get(0));
	}

	/** A temp file of five bytes with its download record, as an interrupted download leaves it. */
	private String partial(String path) throws Exception {
		// The temp file is the target path plus ".download", the name the resume test expects the
		// task to pick up.
		String tempPath = path + ".download";
		write(tempPath, "ABCDE");
		DownloadDatabaseHelper store = DownloadDatabaseHelper.getInstance(context);
		store.openDatabase();
		DownloadInfo record = new DownloadInfo();
		// The record says 5 of 10 bytes are done, matching the five bytes written to the temp
		// file.
		record.setDownloaded(5);
		record.setTotal(10);
		record.setPath(tempPath);
		store.insertDownloadInfo(record);
		// The database is closed again so the task opens it on its own during run.
		store.closeDatabase();
		return tempPath;
	}

	@Test
	public void resumesPartialTempFileWithRangeRequest() throws Exception {
		serve("files/big.txt", "0123456789");
		String path = temp.getRoot() + "/out/big.txt";
		String tempPath = partial(path);

		download(baseUrl + "files/big.txt", path);

		// Only bytes 5- came from the server: the kept prefix proves the Range request.
		assertEquals("ABCDE56789", read(path));
		assertEquals(baseUrl + "files/big.txt 1 0", results.get(0));
		DownloadDatabaseHelper store = DownloadDatabaseHelper.getInstance(context);
		store.openDatabase();
		// After a successful resume the record for the temp path is gone from the store.
		assertEquals(null, store.getDownloadInfo(tempPath));
		store.closeDatabase();
	}

	@Test
	public void resumeAnsweredWithTheWholeFileStartsOver() throws Exception {
		// A second server on an ephemeral loopback port that answers every request with status 200
		// and all 10 bytes, whatever Range was asked.
		HttpServer ignoresRange = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ignoresRange.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 10);
			exchange.getResponseBody().write("0123456789".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		ignoresRange.start();
		String path = temp.getRoot() + "/out/big.txt";
		partial(path);
		String url = "http://127.0.0.1:" + ignoresRange.getAddress().getPort() + "/big.txt";
		try {
			download(url, path);
		} finally {
			ignoresRange.stop(0);
		}
		// Had the 200 body been appended to the kept prefix, the file would read
		// "ABCDE0123456789"; the whole body alone shows the partial bytes were dropped.
		assertEquals("0123456789", read(path));
		assertEquals(url + " 1 0", results.get(0));
	}

	@Test
	public void reportsNotFoundAsThree() throws Exception {
		String path = temp.getRoot() + "/out/missing.txt";
		download(baseUrl + "files/missing.txt", path);
		// The test expects status 3 with error type 5, and no file left behind at the target path.
		assertEquals(baseUrl + "files/missing.txt 3 5", results.get(0));
		assertFalse(new File(path).exists());
	}

	@Test
	public void noCardOrNoSpaceOrNoNetworkFailsBeforeAnyRequest() throws Exception {
		serve("files/a.txt", "A");
		String path = temp.getRoot() + "/out/a.txt";
		// 100 available blocks out of 100000 leaves little free space; this first call is expected
		// to report 2 9.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
		download(baseUrl + "files/a.txt", path);
		// Removed media is expected to give 2 4 on the second call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		download(baseUrl + "files/a.txt", path);
		// prepareDevice mounts storage and restores free space, so only the inactive network is
		// left to fail the third call with 2 20.
		prepareDevice(context);
		ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setDefaultNetworkActive(false);
		download(baseUrl + "files/a.txt", path);
		assertEquals(Arrays.asList(baseUrl + "files/a.txt 2 9", baseUrl + "files/a.txt 2 4", baseUrl + "files/a.txt 2 20"), results);
		// An empty request log shows that none of the three calls reached the server.
		assertEquals("", requestLog());
	}

	@Test
	public void movesToBackupHostOnUnknownHost() throws Exception {
		serve("files/a.txt", "from backup");
		// The base URL names a reserved .invalid host that does not resolve, while
		// stream.backupurl still points at the stub server, so the file can only have come from
		// the backup; the callback still reports the url it was given.
		System.setProperty("stream.baseurl", "http://no-such-host.invalid/");
		String path = temp.getRoot() + "/out/a.txt";
		download("http://no-such-host.invalid/files/a.txt", path);
		assertEquals("from backup", read(path));
		assertEquals("http://no-such-host.invalid/files/a.txt 1 0", results.get(0));
	}
}

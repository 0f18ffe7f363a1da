/*
 * Results are checked through broadcasts(), which lists received broadcasts in arrival order,
 * through the server's requestLog(), and through files under the app folders. An assertion made
 * right after a binder call with no wait means the answer was sent during that call. Two jobs are
 * driven through onStartCommand instead of the binder.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.AppStatus;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/** Each job of DownloadService, called through its binder as a client does. */
public class DownloadServiceTest extends StreamTestBase {
	private DownloadService service;
	private IDownloadService binder;

	@Before
	public void bind() {
		service = startDownloadService(context);
		binder = IDownloadService.Stub.asInterface(service.onBind(new Intent(context, DownloadService.class)));
	}

	private void waitForBroadcasts(final String expected) throws Exception {
		// Only an exact match ends the wait, so a missing or an extra broadcast both keep it
		// going.
		waitFor(() -> broadcasts().equals(expected));
	}

	@Test
	public void simpleFileIsSavedOrAnsweredAtOnce() throws Exception {
		serve("files/a.txt", "A");
		String path = temp.getRoot() + "/a.txt";
		binder.addSimpleFileTask(baseUrl + "files/a.txt", 1, path, "js");
		waitForBroadcasts("0:1");
		assertEquals("A", read(path));

		// The same URL and path asked again is answered at once without a new download.
		binder.addSimpleFileTask(baseUrl + "files/a.txt", 1, path, "js");
		assertEquals("0:1 0:1", broadcasts());
		// Resetting the priority of a URL that is no longer queued must simply not throw.
		binder.resetSimpleFileTaskPriority(baseUrl + "files/a.txt", 0);
	}

	@Test
	public void badUrlOrPriorityGetsOneFailureAndNothingScheduled() throws Exception {
		// A malformed URL and a negative priority are both rejected before scheduling, and each
		// call still gets exactly one broadcast.
		binder.addSimpleFileTask("not a url", 1, temp.getRoot() + "/x", "js");
		binder.addSimpleFileTask(baseUrl + "files/x", -1, temp.getRoot() + "/y", "js");
		binder.addWgtFileTask("app", "not a url", 1, "js");
		// The pause gives any wrongly scheduled download time to reach the server, so an empty log
		// means none was made.
		Thread.sleep(500);
		assertEquals("0:2 0:2 1:2", broadcasts());
		assertEquals("", requestLog());
	}

	@Test
	public void wgtIsUnzippedIntoWwwOrAnsweredWhenComplete() throws Exception {
		zip(new File(serverDir, "wgt/app.wgt"), "index.html", "wgt index", "manifest.json", "{}");
		binder.addWgtFileTask("wgtapp", baseUrl + "wgt/app.wgt", 1, "js");
		waitForBroadcasts("1:1");
		assertEquals("wgt index", read(AppidUtils.getFilePath("index.html", "wgtapp")));
		// Once unpacked, the app is marked complete, so a later wgt request for it, even from
		// another URL, is answered at once.
		assertTrue(AppStreamUtils.hasCompletedFile("wgtapp"));

		binder.addWgtFileTask("wgtapp", baseUrl + "wgt/other.wgt", 1, "js");
		assertEquals("1:1 1:1", broadcasts());
		binder.resetWgtFileTaskPriority(baseUrl + "wgt/app.wgt", 0);
	}

	@Test
	public void preloadKeepsTheAppIconWhereGetAppIconPathLooks() throws Exception {
		zip(new File(serverDir, "wgt/pre.wgt"), "index.html", "pre");
		File icon = new File(serverDir, "apps/pre/icon.png");
		icon.getParentFile().mkdirs();
		// A real 8 by 8 PNG is written so that the icon decodes as an image.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", icon);
		binder.addWgtFileTask("pre", baseUrl + "wgt/pre.wgt", 1, "StreamAppUpdataPreload ");
		waitFor(() -> new File(StorageUtils.getAppIconPath(context, "pre")).exists());
	}

	@Test
	public void brokenWgtRemovesWwwAndFails() throws Exception {
		serve("wgt/broken.wgt", "this is not a zip");
		// www exists beforehand, so the test shows that a failed unpack removes it.
		new File(AppidUtils.getWWWFilePathByAppid("broken")).mkdirs();
		binder.addWgtFileTask("broken", baseUrl + "wgt/broken.wgt", 1, "js");
		waitForBroadcasts("1:2");
		assertFalse(new File(AppidUtils.getWWWFilePathByAppid("broken")).exists());
	}

	@Test
	public void streamAppIndexPageThenWholeApp() throws Exception {
		serveApp("demo");
		binder.scheduleAppTask("demo", "", "");
		// The first round ends after two broadcasts, and about.html arrives only after
		// resumeDownload.
		waitForBroadcasts("2:1 4:1");
		assertEquals(baseUrl + "apps/demo/www/", binder.getAppRootUrl("demo"));
		assertTrue(binder.setCurrentPage(baseUrl + "apps/demo/www/about.html") == false);

		binder.resumeDownload("demo");
		waitForBroadcasts("2:1 4:1 3:1 5:1");
		assertEquals("about", read(AppidUtils.getFilePath("about.html", "demo")));
		assertTrue(AppStreamUtils.hasCompletedFile("demo"));

		// Done once: answered at once.
		binder.scheduleAppTask("demo", "", "");
		assertEquals("2:1 4:1 3:1 5:1 5:1", broadcasts());
		// removeAppTask makes the service forget the app's root URL.
		binder.removeAppTask("demo");
		assertNull(binder.getAppRootUrl("demo"));
	}

	@Test
	public void indexPageDownloadedBeforeIsAnsweredAtOnce() throws Exception {
		serveApp("demo");
		binder.scheduleAppTask("demo", "", "");
		waitForBroadcasts("2:1 4:1");
		// An app with only its index page gets both first-round broadcasts again, not the single
		// answer a complete app gets.
		binder.scheduleAppTask("demo", "", "");
		waitForBroadcasts("2:1 4:1 2:1 4:1");
	}

	@Test
	public void appStartedWhileAnotherAppsJsonDownloadsDoesNotTakeItsPlace() throws Exception {
		serveApp("first");
		serveApp("second");
		// Later base-URL requests go to a server that leaves connections unanswered, so first's
		// json download stays in progress.
		System.setProperty("stream.baseurl", silentServer());
		binder.scheduleAppTask("first", "", "");
		waitFor(() -> held.size() == 1);
		// second's json is already local, so second finishes while first still waits.
		write(AppStreamUtils.getJsonFilePath("second"), read(serverDir + "/apps/second/appstream.json"));
		binder.scheduleAppTask("second", "", "");
		waitForBroadcasts("2:1 4:1");

		// Answering the held request with first's json lets first go on, and the fourth broadcast
		// names first.
		answer(held.get(0), "200 OK", read(serverDir + "/apps/first/appstream.json"));
		waitForBroadcasts("2:1 4:1 2:1 4:1");
		assertEquals("first", received.get(3).getStringExtra("appid"));
		assertEquals("index", read(AppidUtils.getFilePath("index.html", "first")));
	}

	@Test
	public void indexZipThenPagesZipThenIdleZip() throws Exception {
		String root = baseUrl + "apps/zipped/www/";
		// The json lists an index zip holding the index page and its resource, a pages zip, and an
		// idle zip.
		serve("apps/zipped/appstream.json", "{\"rooturl\":\"" + root + "\",\"index\":{\"href\":\"index.html\","
				+ "\"resources\":[\"a.css\"],\"zip\":\"" + root + "index.zip\",\"zip_pages\":\"" + root + "pages.zip\","
				+ "\"zip_idle\":\"" + root + "idle.zip\"},\"pages\":{\"about\":{\"href\":\"about.html\"}}}");
		zip(new File(serverDir, "apps/zipped/www/index.zip"), "index.html", "i", "a.css", "c");
		zip(new File(serverDir, "apps/zipped/www/pages.zip"), "about.html", "about");
		zip(new File(serverDir, "apps/zipped/www/idle.zip"), "idle.png", "png");

		binder.scheduleAppTask("zipped", "", "");
		waitForBroadcasts("2:1 4:1");
		// The index zip is deleted once it has been unpacked.
		assertFalse(new File(AppStreamUtils.getIndexZipFilePath("zipped")).exists());

		binder.downloadPages("");
		// downloadPages fetches the pages zip and then the idle zip, whose broadcasts come last.
		waitFor(() -> broadcasts().endsWith("6:1 7:1"));
		assertEquals("about", read(AppidUtils.getFilePath("about.html", "zipped")));
		assertEquals("png", read(AppidUtils.getFilePath("idle.png", "zipped")));
		assertTrue(AppStreamUtils.hasCompletedFile("zipped"));
	}

	@Test
	public void idleZipThatCantBeUnpackedFailsAndLeavesTheAppIncomplete() throws Exception {
		String root = baseUrl + "apps/idle/www/";
		serve("apps/idle/appstream.json", "{\"rooturl\":\"" + root + "\",\"index\":{\"href\":\"index.html\","
				+ "\"zip_idle\":\"" + root + "idle.zip\"}}");
		serve("apps/idle/www/index.html", "i");
		// A body that is not a zip makes the last broadcast a failure; the app stays incomplete
		// and the bad file is deleted.
		serve("apps/idle/www/idle.zip", "not a zip");

		binder.scheduleAppTask("idle", "", "");
		waitForBroadcasts("2:1 4:1 5:1 7:2");
		assertFalse(AppStreamUtils.hasCompletedFile("idle"));
		assertFalse(new File(AppStreamUtils.getIdleZipFilePath("idle")).exists());
	}

	@Test
	public void missingAppJsonFailsWithItsCode() throws Exception {
		binder.scheduleAppTask("nosuchapp", "", "");
		waitForBroadcasts("2:2");
		// The failure broadcast carries its error code in the code extra.
		assertEquals(5, received.get(0).getIntExtra("code", -1));
	}

	@Test
	public void wap2appIndexZipIsUnzippedIntoWww() throws Exception {
		zip(new File(serverDir, "w2a/index/v2"), "index.html", "w2a");
		binder.scheduleAppTask("W2A_site", "", "");
		waitForBroadcasts("8:1");
		assertEquals("w2a", read(AppidUtils.getFilePath("index.html", "W2A_site")));
		assertTrue(requestLog().startsWith("GET /w2a/index/v2?appid=W2A_site"));
	}

	@Test
	public void statisticsReachTheServerAndFailuresAreKept() throws Exception {
		// Before the app is marked started nothing is sent, as the empty log after the pause
		// shows.
		binder.commitPointData0("statapp", 2, 3, "&x=1");
		Thread.sleep(300);
		assertEquals("", requestLog());

		AppStatus.setAppStatus("statapp", AppStatus.STATUS_STARTED);
		// Once the app is started, the same call reaches the server, and the ctype passed in is
		// stored as point_ctype in the app's own preferences.
		binder.commitPointData0("statapp", 2, 3, "&x=1");
		waitFor(() -> requestLog().contains("&x=1"));
		waitFor(() -> context.getSharedPreferences("statapp", 0).getInt("point_ctype", -1) == 3);

		serve("collect/startup", "ok");
		// The last two arguments are appended to the query in order.
		binder.commitPointData("statapp", "cat", "del", 5, "&a=1", "&b=2");
		waitFor(() -> requestLog().contains("&a=1&b=2"));
		binder.commitActivateData("statapp", "act");
		waitFor(() -> requestLog().contains("s=8") && requestLog().contains("&v=act"));
		assertTrue(requestLog().contains("GET /collect/startup?appid=statapp"));
	}

	@Test
	public void crashReportIsPosted() throws Exception {
		// The two flag extras route the intent to the crash report, whose msg ends up in the POST.
		Intent crash = new Intent().putExtra("_____flag____", true).putExtra("_____error____", true).putExtra("msg", "boom");
		service.onStartCommand(crash, 0, 1);
		waitFor(() -> requestLog().contains("POST /collect/crash boom"));
	}

	@Test
	public void installApkStartsViewIntentAndClearsKey() throws Exception {
		// The key is set beforehand so that the test can see it cleared.
		SP.setBundleData("pdr", "install_apk", "1");
		service.onStartCommand(new Intent("install_apk").putExtra("apkPath", "/sdcard/a.apk"), 0, 1);
		Intent view = shadowOf((Application) context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The path becomes a file URI, and the intent carries the apk MIME type.
		assertEquals("file:///sdcard/a.apk", view.getDataString());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertNull(context.getSharedPreferences("pdr", 0).getString("install_apk", null));
	}
}

/*
 * Robolectric tests of StreamAppMainActivity: opening a served app, deleting an app while its
 * downloads wait, and launching an unknown appid. launch starts DownloadService and then creates
 * the activity with the appid extra, and each test destroys the controller at the end.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.dcloud.streamdownload.DownloadTaskListManager;
import io.dcloud.streamdownload.DownloadTaskListManager.DownloadTaskInfo;
import io.dcloud.streamdownload.StreamTestBase;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StreamAppDownloadManager;

import java.io.File;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StreamAppMainActivityTest extends StreamTestBase {

	private ActivityController<StreamAppMainActivity> launch(String appid) {
		startDownloadService(context);
		Intent intent = new Intent(context, StreamAppMainActivity.class).putExtra("appid", appid);
		return Robolectric.buildActivity(StreamAppMainActivity.class, intent).create();
	}

	@Test
	public void launchDownloadsTheAppAndOpensIt() throws Exception {
		serveApp("demo");
		ActivityController<StreamAppMainActivity> controller = launch("demo");
		final Application app = (Application) context;
		// The launch works asynchronously, so the test polls until an activity start is recorded
		// instead of asserting right after create.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("io.dcloud.WebAppActivity", started.getComponent().getClassName());
		assertEquals("demo", started.getStringExtra("appid"));
		assertTrue(new File(AppidUtils.getFilePath("index.html", "demo")).exists());
		assertTrue(new File(AppidUtils.getFilePath("css/app.css", "demo")).exists());
		// By the time the web activity is started, the index page and its css are local and the
		// launch screen is finishing itself.
		assertTrue(controller.get().isFinishing());
		// The rest of the app follows in the background.
		waitFor(() -> new File(AppidUtils.getFilePath("about.html", "demo")).exists());
		controller.destroy();
	}

	@Test
	public void deletingTheAppFromItsScreenDropsItsWaitingDownloads() throws Exception {
		serveApp("demo");
		// With the json, index page and css already written locally, the screen can open the app
		// without fetching them, so only the remaining pages have to queue.
		write(AppStreamUtils.getJsonFilePath("demo"), read(serverDir + "/apps/demo/appstream.json"));
		write(AppidUtils.getFilePath("index.html", "demo"), "index");
		write(AppidUtils.getFilePath("css/app.css", "demo"), "css");
		// Every download slot is held, so the app's other page waits once the screen opens the app.
		String silentUrl = silentServer();
		// Three tasks match MAX_DOWNLOADING_COUNT, and waiting until three sockets are held makes
		// sure all three occupy slots before the app opens.
		for (int i = 0; i < 3; i++) {
			DownloadTaskInfo info = new DownloadTaskInfo();
			info.url = silentUrl + i;
			info.filePath = temp.getRoot() + "/held" + i;
			DownloadTaskListManager.getInstance().scheduleTask(context, info);
		}
		waitFor(() -> held.size() == 3);
		ActivityController<StreamAppMainActivity> controller = launch("demo");
		waitFor(() -> shadowOf((Application) context).peekNextStartedActivity() != null);

		AppStreamUtils.deleteAppStream(controller.get(), controller.get(), null, "demo", "Demo", true);
		File appFolder = new File(AppidUtils.getAppFilePathByAppid("demo"));
		// The files go before the main looper runs again, as on a device.
		while (appFolder.exists()) {
			Thread.sleep(10);
		}
		// Releasing the held requests frees the slots, so a still-waiting about.html would start
		// now if the deletion had not dropped it.
		for (Socket socket : held) {
			answer(socket);
		}
		// Half a second gives any still-queued download time to reach the server before the
		// request log is read.
		Thread.sleep(500);
		assertFalse(requestLog().contains("about.html"));
		assertFalse(appFolder.exists());
		controller.destroy();
	}

	@Test
	public void unknownAppShowsTheErrorAndOpensNothing() throws Exception {
		ActivityController<StreamAppMainActivity> controller = launch("nosuchapp");
		waitFor(() -> ShadowToast.getLatestToast() != null);

		// The toast must match both the manager's error text and the fixed message, and no
		// activity may have started.
		assertEquals(StreamAppDownloadManager.getErrorTipMsg(), ShadowToast.getTextOfLatestToast());
		assertEquals("配置文件下载失败！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Application) context).peekNextStartedActivity());
		controller.destroy();
	}
}

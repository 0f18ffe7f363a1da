package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.dcloud.streamdownload.StreamTestBase;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StreamAppDownloadManager;

import java.io.File;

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
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("io.dcloud.WebAppActivity", started.getComponent().getClassName());
		assertEquals("demo", started.getStringExtra("appid"));
		assertTrue(new File(AppidUtils.getFilePath("index.html", "demo")).exists());
		assertTrue(new File(AppidUtils.getFilePath("css/app.css", "demo")).exists());
		assertTrue(controller.get().isFinishing());
		// The rest of the app follows in the background.
		waitFor(() -> new File(AppidUtils.getFilePath("about.html", "demo")).exists());
		controller.destroy();
	}

	@Test
	public void unknownAppShowsTheErrorAndOpensNothing() throws Exception {
		ActivityController<StreamAppMainActivity> controller = launch("nosuchapp");
		waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals(StreamAppDownloadManager.getErrorTipMsg(), ShadowToast.getTextOfLatestToast());
		assertEquals("配置文件下载失败！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Application) context).peekNextStartedActivity());
		controller.destroy();
	}
}

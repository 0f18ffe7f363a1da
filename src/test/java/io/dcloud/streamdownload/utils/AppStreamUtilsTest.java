/*
 * Tests the AppStreamUtils queries against app folders built on disk at AppidUtils paths, plus the
 * wap2app template and the removal of an app. install writes an appstream.json whose index needs
 * index.html and a.css and whose one page is about.html, then writes the named files; each status
 * test sets up which of these exist and reads the result. The template tests reset
 * BaseInfo.sWap2AppTemplateVersion so the version is read again, and the overlay test restores
 * sCoverApkRuning in a finally block. The two deletion tests poll until the app's folder is gone,
 * then check that its splash, stored settings and remove broadcast were dealt with.
 */
package io.dcloud.streamdownload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.StreamTestBase;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The status queries, the wap2app template and the deletion of an app. */
public class AppStreamUtilsTest extends StreamTestBase {

	/**
	 * Each file is written with its own name as content; the rooturl points at the stub server.
	 */
	private void install(String appid, String... files) throws Exception {
		write(AppStreamUtils.getJsonFilePath(appid), "{\"rooturl\":\"" + baseUrl + "\",\"index\":{\"href\":\"index.html\","
				+ "\"resources\":[\"a.css\"]},\"pages\":{\"about\":{\"href\":\"about.html\"}}}");
		for (String file : files) {
			write(AppidUtils.getFilePath(file, appid), file);
		}
	}

	@Test
	public void appStatusFollowsItsOwnJsonAndFiles() throws Exception {
		// Only index.html is present, so the app is unfinished.
		install("partial", "index.html");
		assertEquals(AppStreamUtils.CONTRACT_STATUS_UNFINISHED, AppStreamUtils.checkAppStatus("partial"));
		// With the index, its resource and the one page all present, the app counts as a success.
		install("whole", "index.html", "a.css", "about.html");
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkAppStatus("whole"));
		// No json of its own: not the status of the app parsed last.
		assertEquals(AppStreamUtils.CONTRACT_STATUS_FAIL, AppStreamUtils.checkAppStatus("nojson"));
		// A path under an app with no json is not a valid file path, even though a.css is named in
		// another app's json.
		assertFalse(AppStreamUtils.checkFilepathValidity(AppidUtils.getFilePath("a.css", "nojson")));

		assertFalse(AppStreamUtils.hasCompletedFile("partial"));
		// The completed marker alone turns "partial" into a success, although a.css and about.html
		// are still missing.
		AppStreamUtils.createCompletedFile("partial");
		assertTrue(AppStreamUtils.hasCompletedFile("partial"));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkAppStatus("partial"));
	}

	@Test
	public void aPageWithoutHrefIsLeftOutAndAnIndexWithoutOneFailsTheJson() throws Exception {
		// The page "about" has resources but no href; with only index.html on disk the app still
		// succeeds, so neither that page nor its a.css is required.
		write(AppStreamUtils.getJsonFilePath("nohref"), "{\"rooturl\":\"" + baseUrl + "\",\"index\":{\"href\":\"index.html\"},"
				+ "\"pages\":{\"about\":{\"resources\":[\"a.css\"]}}}");
		write(AppidUtils.getFilePath("index.html", "nohref"), "index");
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkAppStatus("nohref"));

		// An index without href fails the whole json, and so does a json with no index at all.
		write(AppStreamUtils.getJsonFilePath("noindex"), "{\"rooturl\":\"" + baseUrl + "\",\"index\":{\"resources\":[\"a.css\"]}}");
		assertEquals(AppStreamUtils.CONTRACT_STATUS_FAIL, AppStreamUtils.checkAppStatus("noindex"));
		write(AppStreamUtils.getJsonFilePath("noindex"), "{\"rooturl\":\"" + baseUrl + "\"}");
		assertEquals(AppStreamUtils.CONTRACT_STATUS_FAIL, AppStreamUtils.checkAppStatus("noindex"));
	}

	@Test
	public void pageAndResourceStatus() throws Exception {
		install("site", "index.html", "a.css");
		String about = AppidUtils.getFilePath("about.html", "site");
		String css = "file://" + AppidUtils.getFilePath("a.css", "site");
		// about.html is a page of the app but not yet on disk, so it is unfinished; a.css is not a
		// page, so checkPageStatus reports it as not found.
		assertEquals(AppStreamUtils.CONTRACT_STATUS_UNFINISHED, AppStreamUtils.checkPageStatus(about, "site"));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_NOT_FOUND, AppStreamUtils.checkPageStatus(css, "site"));
		// The combined check reports fail for the missing page and success for the resource on
		// disk.
		assertEquals(AppStreamUtils.CONTRACT_STATUS_FAIL, AppStreamUtils.checkPageOrResourceStatus(about, "site"));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkPageOrResourceStatus(css, "site"));
		assertEquals(AppStreamUtils.CONTRACT_STATUS_FAIL, AppStreamUtils.checkResourceStatus(about));
		// Any path named in the json is valid whether or not it exists; a path the json does not
		// name is not.
		assertTrue(AppStreamUtils.checkFilepathValidity(about));
		assertFalse(AppStreamUtils.checkFilepathValidity(AppidUtils.getFilePath("other.css", "site")));

		write(about, "about");
		assertEquals(AppStreamUtils.CONTRACT_STATUS_SUCCESS, AppStreamUtils.checkPageStatus(about, "site"));
	}

	@Test
	public void restZipCompletesTheAppOnce() throws Exception {
		// The zip sits in the app's folder under the name wap2app__rest.zip; the check unpacks it,
		// reports the app complete and deletes the zip.
		zip(new File(BaseInfo.sBaseFsAppsPath + "rest/wap2app__rest.zip"), "rest.js", "r");
		assertTrue(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid("rest"), "rest"));
		assertEquals("r", read(AppidUtils.getFilePath("rest.js", "rest")));
		assertFalse(new File(BaseInfo.sBaseFsAppsPath + "rest/wap2app__rest.zip").exists());
	}

	private static String templateJson() {
		return BaseInfo.sBaseWap2AppTemplatePath + AppStreamUtils.F_WAP2APP + "__template.json";
	}

	@Test
	public void baseTemplateFromAssetsThenFromADownloadedZip() throws Exception {
		// Clearing the cached version makes getBaseTemplate read the template again; with nothing
		// on disk it comes from the assets as 1.0.0 and the json is written out.
		BaseInfo.sWap2AppTemplateVersion = null;
		assertEquals("1.0.0", AppStreamUtils.getBaseTemplate());
		assertTrue(new File(templateJson()).exists());
		// The index URL is built on the stub server's base URL and ends with tv set to the
		// template version.
		assertTrue(AppStreamUtils.getWap2AppIndexUrl("W2A_x", "v", context, "lp")
				.startsWith(baseUrl + "w2a/index/v2?appid=W2A_x&version=v&landpage=lp"));
		assertTrue(AppStreamUtils.getWap2AppIndexUrl("W2A_x", "v", context, "lp").endsWith("&tv=1.0.0"));

		// A template zip with version 2.0.0 placed in the template folder is taken by the next
		// call, which also updates the cached version.
		zip(new File(BaseInfo.sBaseWap2AppTemplatePath + AppStreamUtils.F_WAP2APP_ZIP), "__template.json", "{\"version\":\"2.0.0\"}");
		assertEquals("2.0.0", AppStreamUtils.getBaseTemplate());
		assertEquals("2.0.0", BaseInfo.sWap2AppTemplateVersion);
	}

	@Test
	public void overlayInstallRecopiesOnlyANewerAssetTemplate() throws Exception {
		// During an overlay install a 3.0 template on disk is kept as newer than the 1.0.0 in the
		// assets, while 0.9.5 is replaced by the asset copy.
		BaseInfo.sCoverApkRuning = true;
		BaseInfo.sWap2AppTemplateVersion = null;
		try {
			write(templateJson(), "{\"version\":\"3.0\"}");
			assertEquals("3.0", AppStreamUtils.getBaseTemplate());
			write(templateJson(), "{\"version\":\"0.9.5\"}");
			assertEquals("1.0.0", AppStreamUtils.getBaseTemplate());
		} finally {
			BaseInfo.sCoverApkRuning = false;
		}
	}

	@Test
	public void deleteAppStreamFromTheHostRemovesEverything() throws Exception {
		ImageLoaderUtil.initImageLoader(context);
		install("gone", "index.html");
		write(StringConstRoot() + "splash/gone.png", "png");
		// Launch type, stored status and the test flag are all seeded so the test can check each
		// one is cleared.
		SP.setBundleData("pdr", "goneLAUNCHTYPE", "silent");
		TestUtil.PointTime.saveStreamAppStatus(context, "gone", "installed");
		BaseInfo.sAppIsTests.put("gone", true);
		Activity host = Robolectric.buildActivity(Activity.class).create().get();

		// The host-based form gets only an activity and the appid and name; the deletion ends off
		// the test thread, so the folder is polled below.
		AppStreamUtils.deleteAppStream(null, host, null, "gone", "Gone", true);

		waitFor(() -> !new File(AppidUtils.getAppFilePathByAppid("gone")).exists());
		assertFalse(new File(StringConstRoot() + "splash/gone.png").exists());
		assertNull(context.getSharedPreferences("pdr", 0).getString("goneLAUNCHTYPE", null));
		assertFalse(context.getSharedPreferences("gone", 0).contains("installed"));
		assertFalse(BaseInfo.sAppIsTests.containsKey("gone"));
		assertRemoveBroadcast("gone");
	}

	@Test
	public void deleteAppStreamWithAContext() throws Exception {
		install("gone2", "index.html");
		write(StringConstRoot() + "splash/gone2.png", "png");
		AppStreamUtils.deleteAppStream(context, "gone2", "Gone");
		waitFor(() -> !new File(AppidUtils.getAppFilePathByAppid("gone2")).exists());
		assertFalse(new File(StringConstRoot() + "splash/gone2.png").exists());
		assertRemoveBroadcast("gone2");
	}

	private void assertRemoveBroadcast(String appid) {
		boolean sent = false;
		for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
			// The shadow keeps every broadcast sent, so the check passes if any one of them
			// carries the action and this appid.
			sent |= "remove-app_action".equals(intent.getAction()) && appid.equals(intent.getStringExtra("appid"));
		}
		assertTrue(sent);
	}

	private static String StringConstRoot() {
		// The root folder of stream apps, under which the splash images sit.
		return io.dcloud.common.constant.StringConst.STREAMAPP_KEY_ROOTPATH;
	}
}

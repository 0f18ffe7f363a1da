/*
 * Update files come from zips built in the temp folder or under serverDir, which the tests reach
 * through baseUrl, and events collects what callbacks report so tests can wait on it. W2APreUpdate
 * is checked both applying a package in the background and keeping www unchanged while the app is
 * running.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Checking, downloading and applying updates of an app and of the wap2app template. */
public class AppStreamUpdateManagerTest extends StreamTestBase {
	private final List<String> events = new ArrayList<String>();

	/**
	 * Entries alternate file name and content, and ZipUtils unpacks them so each test starts from
	 * a real www tree.
	 */
	private void installWww(String appid, String... entries) throws Exception {
		File wgt = zip(new File(temp.getRoot(), appid + ".zip"), entries);
		io.dcloud.common.util.ZipUtils.upZipFile(wgt, AppidUtils.getWWWFilePathByAppid(appid));
	}

	@Test
	public void checkUpdateHandsTheServersAnswerToTheCallback() throws Exception {
		serve("apps/upd/update", "{\"update\":true}");
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// The check runs asynchronously. The callback receives the raw response body and the page
		// passed in, and the request carries appid and the sv value.
		AppStreamUpdateManager.requestCheckUpdate(activity, "upd", "page1", "auth", new AppStreamUpdateManager.CheckUpdateCallback() {
			@Override
			public void onCheckUpdate(String updateXml, String currentPage) {
				events.add(currentPage + " " + updateXml);
			}
		}, "session", "sv1");
		waitFor(() -> !events.isEmpty());
		assertEquals("page1 {\"update\":true}", events.get(0));
		assertTrue(requestLog().contains("GET /apps/upd/update?appid=upd"));
		assertTrue(requestLog().contains("&sv=sv1"));
	}

	@Test
	public void checkUpdateUrlNamesTheLauncherOfAShortcutStart() throws Exception {
		// A fake home-screen app is registered with a package name and version, and the activity
		// is marked as started from a shortcut. The check URL must then carry a URL-encoded
		// launcher parameter with those two values.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.launcher";
		launcher.activityInfo.name = "Home";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(home, launcher);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.launcher";
		info.versionName = "7.1";
		shadowOf(context.getPackageManager()).installPackage(info);
		Activity activity = Robolectric.buildActivity(Activity.class,
				new Intent().putExtra("from_short_cut_start", true)).create().get();

		String url = AppStreamUpdateUtils.getCheckUpdateUrl(activity, "upd", "icon", "md5", "key");
		assertTrue(url.startsWith(baseUrl + "apps/upd/update?appid=upd"));
		assertTrue(url.contains("&launcher=%7B%22pn%22%3A%22com.example.launcher%22%2C%22pv%22%3A%227.1%22"));
	}

	@Test
	public void updateFileArrivesOnTheMainThreadAndAMissingSplashIsNoted() throws Exception {
		// Only the wgt is served; splash.png is not, so its download fails, and the test waits for
		// the no-splash flag in the pdr preferences.
		serve("files/update.wgt", "wgt");
		String wgt = AppidUtils.getAppFilePathByAppid("upd") + "/" + AppStreamUpdateManager.UPDATE_WGT_FILE_NAME;
		// The callback notes whether it runs on the main looper and whether the wgt is already on
		// disk, and both must be true.
		AppStreamUpdateManager.downloadUpdateFile(context, "upd", new String[] { baseUrl + "files/update.wgt", baseUrl + "files/splash.png" },
				new String[] { wgt, temp.getRoot() + "/splash.png" }, "page", "msg", 0, () -> events.add(
						(Looper.myLooper() == Looper.getMainLooper()) + " " + new File(wgt).exists()));
		waitFor(() -> !events.isEmpty()
				&& "true".equals(context.getSharedPreferences("pdr", 0).getString("upd_no_splash_at_server", null)));
		assertEquals("true true", events.get(0));
		// A downloaded update file stays pending until implementUpdate applies it.
		assertTrue(AppStreamUpdateManager.needImplementUpdate("upd"));
	}

	@Test
	public void wgtUpdateReplacesWww() throws Exception {
		// The old www and the new package carry manifest.json files with different names, so the
		// broadcast shows which manifest the update used.
		installWww("wgt", "old.html", "old", "manifest.json", "{\"id\":\"wgt\",\"name\":\"Wgt App\"}");
		zip(new File(AppidUtils.getAppFilePathByAppid("wgt"), AppStreamUpdateManager.UPDATE_WGT_FILE_NAME),
				"new.html", "new", "manifest.json", "{\"id\":\"wgt\",\"name\":\"Wgt App 2\"}");
		final List<String> names = new ArrayList<String>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				names.add(intent.getStringExtra("AppId") + ":" + intent.getStringExtra("AppName"));
			}
		}, new IntentFilter("BROAD_CAST_UPDATE_APP_ACTION"), Context.RECEIVER_NOT_EXPORTED);

		// A wgt replaces www as a whole: the new file appears, the old one is gone, and the
		// pending update is used up.
		assertTrue(AppStreamUpdateManager.implementUpdate("wgt"));

		assertEquals("new", read(AppidUtils.getFilePath("new.html", "wgt")));
		assertFalse(new File(AppidUtils.getFilePath("old.html", "wgt")).exists());
		assertFalse(AppStreamUpdateManager.needImplementUpdate("wgt"));
		waitFor(() -> names.contains("wgt:Wgt App 2"));
	}

	@Test
	public void wgtuUpdateAddsFilesAndRemovesListedOnesInsideWwwOnly() throws Exception {
		installWww("inc", "keep.html", "keep", "old.html", "old");
		// outside.txt sits in the app folder next to www, not inside it.
		File outside = new File(AppidUtils.getAppFilePathByAppid("inc"), "outside.txt");
		write(outside.getPath(), "x");
		// A wgtu holds files under www/ plus the update xml listing paths to delete, relative to
		// www; one of the listed paths climbs out with ../.
		zip(new File(AppidUtils.getAppFilePathByAppid("inc"), AppStreamUpdateManager.UPDATE_WGTU_FILE_NAME),
				"www/new.html", "new", BaseInfo.WGTU_UPDATE_XML,
				"<update appid=\"inc\"><remove><item path=\"old.html\"/><item path=\"../outside.txt\"/></remove></update>");

		assertTrue(AppStreamUpdateManager.implementUpdate("inc"));

		assertEquals("new", read(AppidUtils.getFilePath("new.html", "inc")));
		assertEquals("keep", read(AppidUtils.getFilePath("keep.html", "inc")));
		assertFalse(new File(AppidUtils.getFilePath("old.html", "inc")).exists());
		// Removal stays inside www, files that are not listed remain, and no updateDir is left in
		// the app folder.
		assertTrue(outside.exists());
		assertFalse(new File(AppidUtils.getAppFilePathByAppid("inc"), "updateDir").exists());
	}

	@Test
	public void preUpdateAppliesBothTypesButNotWhileTheAppRuns() throws Exception {
		installWww("pre", "old.html", "old", "gone.html", "gone");
		zip(new File(serverDir, "files/pre.wgtu"), "www/added.html", "added", BaseInfo.WGTU_UPDATE_XML,
				"<update><remove><item path=\"gone.html\"/></remove></update>");
		// The first pre-update is a wgtu applied as soon as it is downloaded: added.html arrives,
		// gone.html is deleted and old.html stays.
		new W2APreUpdate(context, "pre", baseUrl + "files/pre.wgtu", AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGTU).addUpdateTask();
		waitFor(() -> new File(AppidUtils.getFilePath("added.html", "pre")).exists());
		assertFalse(new File(AppidUtils.getFilePath("gone.html", "pre")).exists());
		assertEquals("old", read(AppidUtils.getFilePath("old.html", "pre")));

		zip(new File(serverDir, "files/pre.wgt"), "whole.html", "whole");
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// startApp puts pre into the running-app set, so the next wgt is only downloaded, under a
		// name built from the md5 of its URL, and www keeps old.html.
		AppActivityMgr.getInstance(context).startApp(activity, new Intent().putExtra("appid", "pre"));
		String wgtUrl = baseUrl + "files/pre.wgt";
		new W2APreUpdate(context, "pre", wgtUrl, AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT).addUpdateTask();
		final File downloaded = new File(AppidUtils.getAppFilePathByAppid("pre"), Md5Utils.md5(wgtUrl) + "_update.wgt");
		// The download counts as finished once the file exists and the appid has left
		// mAppIdDownloadUrl.
		waitFor(() -> downloaded.exists() && !W2APreUpdate.mAppIdDownloadUrl.containsKey("pre"));
		assertEquals("old", read(AppidUtils.getFilePath("old.html", "pre")));

		// Once the app is no longer running, the downloaded file is applied.
		W2APreUpdate.implementUpdate("pre", downloaded.getPath(), AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT);
		assertEquals("whole", read(AppidUtils.getFilePath("whole.html", "pre")));
		assertFalse(new File(AppidUtils.getFilePath("old.html", "pre")).exists());
	}

	@Test
	public void aCorruptUpdatePackageLeavesTheAppAndTheTemplateAsTheyWere() throws Exception {
		// A file that is not a zip, placed where an update is expected, makes both implementUpdate
		// calls return false and leaves www as it was.
		installWww("bad", "old.html", "old");
		write(AppidUtils.getAppFilePathByAppid("bad") + "/" + AppStreamUpdateManager.UPDATE_WGT_FILE_NAME, "not a zip");
		assertFalse(AppStreamUpdateManager.implementUpdate("bad"));
		assertEquals("old", read(AppidUtils.getFilePath("old.html", "bad")));

		String wgt = temp.getRoot() + "/bad.wgt";
		write(wgt, "not a zip");
		assertFalse(W2APreUpdate.implementUpdate("bad", wgt, AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT));
		assertEquals("old", read(AppidUtils.getFilePath("old.html", "bad")));

		AppStreamUtils.getBaseTemplate();
		String url = baseUrl + "files/bad-template.zip";
		// The corrupt file sits at the md5-named path for this template URL, and the template json
		// must still show 1.0.0 after the update task.
		write(BaseInfo.sBaseWap2AppTemplatePath + Md5Utils.md5(url) + "_wap2app__template.zip", "not a zip");
		new W2ATemplatePreUpdate(context, url).addUpdateTask();
		assertTrue(read(BaseInfo.sBaseWap2AppTemplatePath + AppStreamUtils.F_WAP2APP + "__template.json").contains("1.0.0"));
	}

	@Test
	public void templateUpdateReplacesTheTemplateAndItsVersion() throws Exception {
		// The served zip carries a new __template.json. The test waits until BaseInfo's template
		// version shows 4.2, then checks the file on disk.
		AppStreamUtils.getBaseTemplate();
		zip(new File(serverDir, "files/template.zip"), "__template.json", "{\"version\":\"4.2\"}");
		new W2ATemplatePreUpdate(context, baseUrl + "files/template.zip").addUpdateTask();
		waitFor(() -> "4.2".equals(BaseInfo.sWap2AppTemplateVersion));
		assertTrue(read(BaseInfo.sBaseWap2AppTemplatePath + AppStreamUtils.F_WAP2APP + "__template.json").contains("4.2"));
	}
}

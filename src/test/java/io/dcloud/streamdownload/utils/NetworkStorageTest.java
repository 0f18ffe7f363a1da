/*
 * Tests NetworkUtils and StorageUtils against network and storage states set through Robolectric
 * shadows. activeNetwork installs one NetworkInfo as the active network and for both the wifi and
 * mobile slots, so the code under test sees the same network whichever lookup it uses. The storage
 * test starts from prepareDevice's mounted card with 100000 free blocks, then shrinks the space
 * and removes the card. The last test checks recursive deletion, the splash lookup and the
 * manifest path.
 */
package io.dcloud.streamdownload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import io.dcloud.streamdownload.StreamTestBase;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The network and storage queries on the states the device can be set to. */
public class NetworkStorageTest extends StreamTestBase {

	private void activeNetwork(int type, int subType, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
		// The detailed state follows the given state: connected or else disconnected.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, subType, true, state);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
	}

	@Test
	public void networkTypes() {
		// Connected wifi counts as available, wifi, 3G-or-wifi and 2G-3G-or-wifi, and needs no wap
		// proxy.
		activeNetwork(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
		assertEquals(NetworkUtils.WIFI_NETWORK, NetworkUtils.getNetType(context));
		assertTrue(NetworkUtils.isWifi(context) && NetworkUtils.is3GorWifi(context) && NetworkUtils.is2G3GorWifi(context));
		assertTrue(NetworkUtils.isNetworkAvailable(context));
		assertFalse(NetworkUtils.isNeedProxyWap(context));

		// EDGE is expected to be 2G: inside the 2G-3G-or-wifi group but not 3G-or-wifi.
		activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, NetworkInfo.State.CONNECTED);
		assertEquals(NetworkUtils.MOBILE2G_NETWORK, NetworkUtils.getNetType(context));
		assertTrue(NetworkUtils.is2G3GorWifi(context));
		assertFalse(NetworkUtils.is3GorWifi(context));

		// LTE is expected to be 4G, and the test expects it to fall outside the 2G-3G-or-wifi
		// group.
		activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
		assertEquals(NetworkUtils.MOBILE4G_NETWORK, NetworkUtils.getNetType(context));
		assertFalse(NetworkUtils.is2G3GorWifi(context));

		// A disconnected active network gives TYPE_OTHER_NET and no available network; no active
		// network at all gives UNAVAILABLE_NETWORK.
		activeNetwork(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED);
		assertEquals(NetworkUtils.TYPE_OTHER_NET, NetworkUtils.getNetType(context));
		assertFalse(NetworkUtils.isNetworkAvailable(context));

		shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(NetworkUtils.UNAVAILABLE_NETWORK, NetworkUtils.getNetType(context));
	}

	@Test
	public void downloadTypeBySizeAlone() {
		// The result changes between sizes 99 and 100: 100 gives the stream type, 99 the wgt type.
		assertEquals(NetworkUtils.CONTRACT_DOWNLOAD_TYPE_STREAM, NetworkUtils.getDownloadType(context, 100));
		assertEquals(NetworkUtils.CONTRACT_DOWNLOAD_TYPE_WGT, NetworkUtils.getDownloadType(context, 99));
	}

	@Test
	public void storageStates() throws Exception {
		assertTrue(StorageUtils.isSDCardPresent() && StorageUtils.isSdCardWrittenable());
		// The expected value takes 4096-byte blocks: 100000 available blocks give 409,600,000
		// bytes.
		assertEquals(100000L * 4096, StorageUtils.getAvailableStorage());
		assertTrue(StorageUtils.checkAvailableStorage());

		// 2000 available blocks, that is 8,192,000 bytes, is expected to fail the storage check.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 99000, 2000);
		assertFalse(StorageUtils.checkAvailableStorage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(StorageUtils.isSDCardPresent());
		// With the card removed, the available storage is reported as 0.
		assertEquals(0, StorageUtils.getAvailableStorage());
	}

	@Test
	public void filesAndFolders() throws Exception {
		File dir = temp.newFolder("tree");
		write(dir + "/sub/f.txt", "f");
		// Deletion takes the folder with its subfolder and file; once the folder is gone, a second
		// delete returns false.
		assertTrue(StorageUtils.delete(dir));
		assertFalse(dir.exists());
		assertFalse(StorageUtils.delete(dir));

		// The splash path is null until the png exists under the streaming apps root, and
		// removeAppSplash deletes that file.
		assertEquals(null, StorageUtils.getAppSplashByAppid("app"));
		File splash = new File(io.dcloud.common.constant.StringConst.STREAMAPP_KEY_ROOTPATH + "splash/app.png");
		write(splash.getPath(), "png");
		assertEquals(splash.getPath(), StorageUtils.getAppSplashByAppid("app"));
		StorageUtils.removeAppSplash("app");
		assertFalse(splash.exists());
		assertEquals(AppidUtils.getWWWFilePathByAppid("app") + "/manifest.json", StorageUtils.getAppManifestPath("app"));
	}
}

/*
 * Starts StreamAppMainActivity under Robolectric the way a shortcut with an appid extra would,
 * against a stub server over a folder on disk, and prints what happened instead of asserting. It
 * runs the main looper until an activity start is recorded or 30 seconds pass, then prints the
 * download broadcasts, the files under the app's folder and the started activity.
 */
package io.dcloud.streamdownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program in its host, Robolectric, the way a launcher shortcut does (not part of the
 * normal test run):
 *   mvn -B test -Dtest=StreamAppStart -Dstream.dir=stubs/sample -Dstream.appid=sample
 * The sample app's rooturl names port 8765, the default of -Dstream.port.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAppStart {

	@Test
	public void start() throws Exception {
		// The folder, appid and port come from system properties, with the sample app and port
		// 8765 as defaults.
		File dir = new File(System.getProperty("stream.dir", "stubs/sample"));
		String appid = System.getProperty("stream.appid", "sample");
		HttpServer server = StreamTestBase.startServer(dir, Integer.getInteger("stream.port", 8765));
		Application app = RuntimeEnvironment.getApplication();
		StreamTestBase.prepareDevice(app);
		// The service's binder has to be registered before the activity is created, so that its
		// bindService call finds it.
		StreamTestBase.startDownloadService(app);

		Intent shortcut = new Intent(app, StreamAppMainActivity.class).putExtra("appid", appid);
		Robolectric.buildActivity(StreamAppMainActivity.class, shortcut).create();
		long end = System.currentTimeMillis() + 30000;
		// Without idling the looper, posted work and broadcasts on the main thread would never
		// run.
		while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more second lets background downloads finish before the looper is idled a last time.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== download broadcasts");
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
		}
		System.out.println("== files under " + AppidUtils.getAppFilePathByAppid(appid));
		try (Stream<java.nio.file.Path> files = Files.walk(new File(AppidUtils.getAppFilePathByAppid(appid)).toPath())) {
			files.filter(Files::isRegularFile).forEach(System.out::println);
		}
		// getNextStartedActivity removes the start it returns, unlike the peek used in the loop.
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("== started: " + (started == null ? "nothing" : started + " " + started.getExtras()));
		server.stop(0);
	}
}

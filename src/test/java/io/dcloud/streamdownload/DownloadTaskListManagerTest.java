package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;

import io.dcloud.streamdownload.DownloadTaskListManager.DownloadTaskInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DownloadTaskListManagerTest extends StreamTestBase {
	/**
	 * Download callbacks may add here while the test thread reads, so the list is synchronized.
	 */
	private final List<String> finished = Collections.synchronizedList(new ArrayList<String>());

	private DownloadTaskInfo info(String url, int priority, final String name) {
		DownloadTaskInfo info = new DownloadTaskInfo();
		info.url = url;
		// Each task writes its own file under out/, so the tasks never share a target.
		info.filePath = temp.getRoot() + "/out/" + name;
		info.priority = priority;
		info.callback = new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag, int status, int errorType) {
				// Records "name:status", the form the assertions compare.
				finished.add(name + ":" + status);
			}
		};
		return info;
	}

	/**
	 * Three downloads held open by a server that does not answer fill every slot; the rest wait,
	 * and once one slot frees they run one after another, the smaller priority first.
	 */
	@Test
	public void startsSmallerPriorityFirstWhenSlotFrees() throws Exception {
		for (String name : Arrays.asList("p1", "p3", "p5", "p7")) {
			serve(name, name);
		}
		String silentUrl = silentServer();
		DownloadTaskListManager manager = DownloadTaskListManager.getInstance();
		manager.scheduleTasks(context, Arrays.asList(info(silentUrl + "h1", 0, "h1"), info(silentUrl + "h2", 0, "h2"),
				info(silentUrl + "h3", 0, "h3")));
		// All three slots must be taken before the next tasks are queued, or they would start at
		// once.
		waitFor(() -> held.size() == 3);

		manager.scheduleTasks(context, Arrays.asList(info(baseUrl + "p5", 5, "p5"), info(baseUrl + "p1", 1, "p1"),
				info(baseUrl + "p3", 30, "p3")));
		// Already waiting: keeps the smaller priority and takes the new callback.
		manager.scheduleTask(context, info(baseUrl + "p3", 3, "p3-again"));
		// Reset re-orders the waiting tasks; remove drops a waiting one.
		manager.resetTaskPriority(info(baseUrl + "p5", 2, "p5"));
		manager.scheduleTask(context, info(baseUrl + "p7", 7, "p7"));
		manager.removeTask(Arrays.asList(info(baseUrl + "p7", 7, "p7")));
		// Gives any task started by mistake time to reach the server; the request log must still
		// be empty.
		Thread.sleep(300);
		assertEquals("", requestLog());

		// The 404 frees one slot and finishes that task with status 3.
		answer(held.get(0));
		waitFor(() -> finished.size() == 4);
		// substring(2) drops the "hN" name, since which held socket belongs to which task is not
		// known.
		assertEquals(":3", finished.get(0).substring(2));
		// The freed slot runs p1 (1), then p5 (reset to 2), then p3 (3); p7 was removed and never
		// runs.
		assertEquals(Arrays.asList("p1:1", "p5:1", "p3-again:1"), finished.subList(1, 4));
		assertEquals("GET /p1\nGET /p5\nGET /p3\n", requestLog());

		// Releases the other two slots so no task is left open after the test.
		answer(held.get(1));
		answer(held.get(2));
		waitFor(() -> finished.size() == 6);
	}
}

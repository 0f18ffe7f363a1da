/*
 * Single scheduler for download tasks. Requests become tasks in a waiting list sorted by ascending
 * priority, and up to MAX_DOWNLOADING_COUNT of them at a time are moved to the downloading list
 * and submitted to ThreadPool. Every method that touches the lists is synchronized on the one
 * instance. The pool itself has no cap, so this count is what limits parallel downloads.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamdownload.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * @title: 下载任务调度
 * @description: 所有下载任务都交给它排队，优先级数值小的先下载，同时最多下载 MAX_DOWNLOADING_COUNT 个
 */
public class DownloadTaskListManager {
	private static final int MAX_DOWNLOADING_COUNT = 3;
	private static DownloadTaskListManager sInstance;
	private final List<FileDownloadTask> mWaitingTasks = new ArrayList<FileDownloadTask>();
	private final List<FileDownloadTask> mDownloadingTasks = new ArrayList<FileDownloadTask>();

	public static class DownloadTaskInfo {
		public String url;
		public String filePath;
		public int priority;
		public String flag;
		public DownloadTaskCallback callback;
		public boolean forceUpdate;
		public String appid;
		public boolean needPoint;
	}

	private DownloadTaskListManager() {
	}

	public static synchronized DownloadTaskListManager getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadTaskListManager();
		}
		return sInstance;
	}

	public void scheduleTask(Context context, DownloadTaskInfo info) {
		scheduleTasks(context, Collections.singletonList(info));
	}

	/**
	 * 同一url的任务只排队一次：已在等待或下载中的任务取较小的优先级，并改用新的回调
	 */
	public synchronized void scheduleTasks(Context context, List<DownloadTaskInfo> infos) {
		// A URL already waiting or downloading is merged, not duplicated. For example, a waiting
		// task at priority 5 asked again at 2 moves to 2, but asked at 8 it stays at 5. For a task
		// already downloading only the new callback matters, since sorting touches only the
		// waiting list.
		for (DownloadTaskInfo info : infos) {
			FileDownloadTask task = findTask(info.url);
			if (task != null) {
				task.setPriority(Math.min(task.getPriority(), info.priority));
				task.setDownloadTaskCallback(info.callback);
				continue;
			}
			// A null or any other flag gives a plain FileDownloadTask; only the stream json flag
			// gets the subclass.
			if (AppStreamTaskManager.STREAM_JSON_FLAG.equals(info.flag)) {
				task = new StreamJsonDownloadTask(context, info.url, info.filePath, info.priority, info.flag,
						info.forceUpdate, info.callback, info.appid, info.needPoint);
			} else {
				task = new FileDownloadTask(context, info.url, info.filePath, info.priority, info.flag,
						info.forceUpdate, info.callback, info.appid, info.needPoint);
			}
			mWaitingTasks.add(task);
		}
		// Collections.sort is stable, so tasks with equal priority keep their order of arrival.
		sortWaitingTasks();
		startWaitingTasks(MAX_DOWNLOADING_COUNT);
	}

	public void resetTaskPriority(DownloadTaskInfo info) {
		resetTaskPriority(Collections.singletonList(info));
	}

	public synchronized void resetTaskPriority(List<DownloadTaskInfo> infos) {
		for (DownloadTaskInfo info : infos) {
			FileDownloadTask task = findTask(info.url);
			if (task != null) {
				// Unlike scheduleTasks, this overwrites the priority even when it raises it;
				// unknown URLs are ignored and nothing is started here.
				task.setPriority(info.priority);
			}
		}
		sortWaitingTasks();
	}

	/**
	 * 删除等待中的任务，正在下载的任务不受影响
	 */
	public synchronized void removeTask(List<DownloadTaskInfo> infos) {
		for (DownloadTaskInfo info : infos) {
			// Every waiting task with that URL is dropped, including duplicates.
			for (Iterator<FileDownloadTask> it = mWaitingTasks.iterator(); it.hasNext();) {
				if (it.next().getUrl().equals(info.url)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * 由结束的任务在离开下载列表之前调用，所以它自己的位置算作空闲
	 */
	public synchronized void insertWaitingTasks() {
		// Example: with three tasks downloading and one of them finishing, the limit of four lets
		// exactly one waiting task start. The list then holds four until the finisher calls
		// removeDownloadingTasks.
		startWaitingTasks(MAX_DOWNLOADING_COUNT + 1);
	}

	public synchronized void removeDownloadingTasks(FileDownloadTask task) {
		mDownloadingTasks.remove(task);
	}

	/**
	 * 只放回等待列表，不启动
	 */
	public synchronized void addWaitingTasks(FileDownloadTask task) {
		// contains uses the task's equals, so a task already waiting is not queued twice.
		if (!mWaitingTasks.contains(task)) {
			mWaitingTasks.add(task);
			sortWaitingTasks();
		}
	}

	private void startWaitingTasks(int maxCount) {
		// The head of the sorted list has the smallest priority number. It is counted as
		// downloading before it is submitted, so the size check on the next pass of the loop
		// includes it.
		while (!mWaitingTasks.isEmpty() && mDownloadingTasks.size() < maxCount) {
			FileDownloadTask task = mWaitingTasks.remove(0);
			mDownloadingTasks.add(task);
			LogUtils.debugDownloadMsg("DownloadTaskListManager start : " + task.getUrl());
			ThreadPool.self().addThreadTask(task);
		}
	}

	private FileDownloadTask findTask(String url) {
		// Waiting tasks are searched before downloading ones, and the first URL match wins.
		for (FileDownloadTask task : mWaitingTasks) {
			if (task.getUrl().equals(url)) {
				return task;
			}
		}
		for (FileDownloadTask task : mDownloadingTasks) {
			if (task.getUrl().equals(url)) {
				return task;
			}
		}
		return null;
	}

	private void sortWaitingTasks() {
		Collections.sort(mWaitingTasks, new Comparator<FileDownloadTask>() {
			@Override
			public int compare(FileDownloadTask lhs, FileDownloadTask rhs) {
				return Integer.compare(lhs.getPriority(), rhs.getPriority());
			}
		});
	}
}

/*
 * Startup timing and reporting support. PointTime keeps named timers in a static map, each
 * recording millisecond offsets from its creation by point index, and it holds the process-wide
 * last error code and stage. PointTimeExt keeps raw timestamps per appid. PointTime's static
 * helpers also persist per-app flags, values and unsent report data in a preferences file named
 * after the appid. A timer is registered with createPointTime, filled with point, serialised with
 * getPointsString and dropped with destroyPointTime.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * 流应用启动耗时统计：打点、错误信息和每个应用待上报的数据
 */
public class TestUtil {
	/** 启动流应用的打点名，启动界面启动应用时注册 */
	public static final String STREAM_APP_POINT = "stream_app_point";
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

	public static class DCErrorInfo {
		int mErrorCode;
		int mStage;

		/**
		 * @param errorCode 下载结果码
		 * @param stage     1 配置文件，2 主页面，3 资源，4 wap2app主页
		 */
		public DCErrorInfo(int errorCode, int stage) {
			mErrorCode = errorCode;
			mStage = stage;
		}
	}

	public static class PointTime {
		private static final HashMap<String, PointTime> sPointTimes = new HashMap<String, PointTime>();
		/** 最近一次的错误码 */
		public static int mEc;
		/** 最近一次出错的阶段，0 表示没有错误 */
		public static int mEt;

		/**
		 * Fixed at construction, so calling createPointTime again for a name restarts that timer's
		 * clock.
		 */
		private final long mStartTime = System.currentTimeMillis();
		/**
		 * The TreeMap keeps indexes sorted, so output follows index order whatever the call order,
		 * and a repeated index overwrites its earlier value.
		 */
		private final TreeMap<Integer, Long> mPoints = new TreeMap<Integer, Long>();

		public static synchronized PointTime createPointTime(String name) {
			PointTime pt = new PointTime();
			sPointTimes.put(name, pt);
			return pt;
		}

		public static synchronized PointTime getPointTime(String name) {
			return sPointTimes.get(name);
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPointTimes.containsKey(name);
		}

		public static synchronized void destroyPointTime(String name) {
			sPointTimes.remove(name);
		}

		/** 记录第index个点距开始的毫秒数 */
		public synchronized void point(int index) {
			point(index, System.currentTimeMillis() - mStartTime);
		}

		public synchronized void point(int index, long value) {
			mPoints.put(index, value);
		}

		/** 按序号排列的 "序号:毫秒" ，以 "," 分隔 */
		public synchronized String getPointsString() {
			StringBuilder sb = new StringBuilder();
			for (Integer index : mPoints.keySet()) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				// e.g. point(2) at 150 ms and point(1) at 40 ms give "1:40,2:150".
				sb.append(index).append(':').append(mPoints.get(index));
			}
			return sb.toString();
		}

		public long getStartTime() {
			return mStartTime;
		}

		/** 已记录的点数 */
		public synchronized int getIndex() {
			// Counts distinct indexes, not calls, because repeated indexes overwrite.
			return mPoints.size();
		}

		public static void addErrorInfo(DCErrorInfo info) {
			// Each call overwrites both fields, so only the latest error is reported.
			mEc = info.mErrorCode;
			mEt = info.mStage;
		}

		/** 上报用的查询参数，没有错误时为 "" */
		public static String getErrorInfoString() {
			// e.g. code 3 at stage 2 gives "&ec=3&et=2"; stage 0 appends nothing even when mEc is
			// set.
			return mEt == 0 ? "" : "&ec=" + mEc + "&et=" + mEt;
		}

		private static SharedPreferences data(Context context, String appid) {
			// Status flags, data values and pending report fields all share this appid-named file,
			// so their keys share one namespace.
			return context.getSharedPreferences(appid, Context.MODE_PRIVATE);
		}

		public static void saveStreamAppStatus(Context context, String appid, String status) {
			// A status is a boolean key set to true; deleteStreamAppStatus removes the key rather
			// than writing false.
			data(context, appid).edit().putBoolean(status, true).commit();
		}

		public static void deleteStreamAppStatus(Context context, String appid, String status) {
			data(context, appid).edit().remove(status).commit();
		}

		public static void saveData(Context context, String appid, String key, String value) {
			data(context, appid).edit().putString(key, value).commit();
		}

		public static void delData(Context context, String appid, String key) {
			data(context, appid).edit().remove(key).commit();
		}

		/** 保存上报失败的打点数据，下次重试 */
		public static void savePointData(Context context, String appid, int cType, String param) {
			// Only one pending report per app is kept; saving again replaces both values.
			data(context, appid).edit().putInt("point_ctype", cType).putString("point_param", param).commit();
		}

		public static void delPointData(Context context, String appid) {
			data(context, appid).edit().remove("point_ctype").remove("point_param").commit();
		}

		/** 运行时的版本号 */
		public static String getBaseVer(Context context) {
			try {
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// An unknown package gives an empty version rather than an exception.
				return "";
			}
		}
	}

	/**
	 * 按appid记录的时间点
	 */
	public static class PointTimeExt {
		private static final HashMap<String, List<Long>> sPoints = new HashMap<String, List<Long>>();

		public static synchronized void point(String appid) {
			List<Long> points = sPoints.get(appid);
			if (points == null) {
				points = new ArrayList<Long>();
				sPoints.put(appid, points);
			}
			// Timestamps are appended in call order, and the first becomes the base for
			// getPointsString.
			points.add(System.currentTimeMillis());
		}

		/** 各点距第一个点的毫秒数，以 "," 分隔，没有时为 "" */
		public static synchronized String getPointsString(String appid) {
			List<Long> points = sPoints.get(appid);
			StringBuilder sb = new StringBuilder();
			if (points != null) {
				for (Long time : points) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					// e.g. stamps 1000, 1250 and 1600 give "0,250,600"; the first entry is always
					// 0.
					sb.append(time - points.get(0));
				}
			}
			return sb.toString();
		}

		public static synchronized void del(String appid) {
			sPoints.remove(appid);
		}
	}
}

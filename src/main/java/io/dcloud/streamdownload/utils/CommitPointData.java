/*
 * Sends stream-app statistics reports as HTTP GET requests, each on its own background thread, so
 * callers never block. Each entry point builds a statistics URL from the app id, device id, report
 * type, base version and URL-encoded device model, then appends query fragments such as timing
 * points, extra parameters, error info and per-app "wt" points. The reports read and clear timing
 * and status records kept by PointTime, in memory and saved per app. On a non-null response the
 * matching records are cleared; on a null response the query part is saved for a later attempt. On
 * a socket timeout the same URL is resent to a spare host through spareCommitActivate.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.StringUtil;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.TestUtil.PointTime;
import io.dcloud.common.util.TestUtil.PointTimeExt;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

/**
 * 提供数据上报公共操作
 *
 */
public class CommitPointData {

    public static void commit(final Context context, final String appid, final int sType, final int cType, final String extraParams) {
       // An app status of 0 skips reporting before any thread is started.
       if(AppStatus.getAppStatus(appid)==0){
        	return ;
        }  
        new Thread() {
            // url is a thread field so the timeout handler can pass whatever URL was built to the
            // spare sender; if the failure comes before it is assigned it stays null and
            // spareCommitActivate does nothing.
            String url = null;
            public void run() {
                if (BaseInfo.useStreamAppStatistic(context)) {
                    // With no extra params and no STREAM_APP_POINT record there is nothing to
                    // report, so the thread ends without a request.
                    if (TextUtils.isEmpty(extraParams) &&
                            !PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                        return;
                    }
                    String param = null;
                    try {
                        PointTime pt_post = PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                        // The retry record's index becomes the r= value, or 0 when there is no
                        // retry record.
                        PointTime pt_retry = PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY);
                        String strRet = "";
                        if (pt_post != null) {
                            strRet = pt_post.getPointsString();
                        }
                        url = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), sType, PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));
                        // The timing block (t, d, r, c, net, de) is added only when the points
                        // string is non-empty, and never for sType 3; pt_post is non-null here
                        // because strRet is non-empty only when it was read from pt_post.
                        if (!TextUtils.isEmpty(strRet) && sType != 3) {
                            param = StringUtil.format("&t=%s&d=%s&r=%d&c=%d&net=%d&de=%s", PdrUtil.encodeURL(strRet), pt_post.getStartTime(), ((pt_retry != null) ? pt_retry.getIndex() : 0), cType, NetworkUtils.getNetType(context), System.currentTimeMillis());
                            url += param;
                        }
                        if (sType == 1) {
                            // sType 1 saves the "installed" status before the request, so it is
                            // kept even if sending fails.
                            PointTime.saveStreamAppStatus(context, appid, "installed");
                        }
                        // Fragments are appended in a fixed order: timing block, then wt, then
                        // extraParams, then error info.
                        url = appendWT(appid, url);
                        if (!TextUtils.isEmpty(extraParams)) {
                            url += extraParams;
                        }
                        String errorInfo = PointTime.getErrorInfoString();
                        if (!TextUtils.isEmpty(errorInfo)) {
                            url += errorInfo;
                            // When param is still null the error info alone is what gets saved
                            // for sType 1 on failure.
                            param = (param == null ? "" : param) + errorInfo;
                        }
                        Logger.i("download_manager", "commit " + url);
                        // A null result is handled as a failed send below; a timeout instead
                        // raises SocketTimeoutException.
                        String ret = NetTool.httpGetThrows(url, false);
                        if (ret != null) {
                            Logger.d("commit");
                            // On success, sType 1 clears the app's wt records and its
                            // in_app_commit_data entry, and other types clear the app's saved
                            // point data; both in-memory timers are destroyed only here, so a
                            // failed send keeps them.
                            if (sType == 1) {
                                PointTimeExt.del(appid);
                                PointTime.delData(context, appid, "in_app_commit_data");
                            } else {
                                PointTime.delPointData(context, appid);
                            }
                            PointTime.destroyPointTime(TestUtil.STREAM_APP_POINT);
                            PointTime.destroyPointTime(TestUtil.START_STREAM_APP_RETRY);
                        } else {
                            if (sType == 1) {
                                // sType 1 saves param: the timing block plus error info, just the
                                // error info, or null when neither was built.
                                PointTime.saveData(context, appid, "in_app_commit_data", param);
                            } else {
                                // Other types save only the error info with cType, and sType 4
                                // saves null in its place.
                                if (sType != 4) {
                                    param = errorInfo;
                                } else {
                                    param = null;
                                }
                                PointTime.savePointData(context, appid, cType, param);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        Logger.p(e.getMessage());
                    } catch (SocketTimeoutException e) {
                        Logger.p(e.getMessage());
                        // A timeout resends the URL to the spare host and saves nothing for a
                        // later attempt.
                        spareCommitActivate(context, url);
                    } catch (Exception e) {
                        Logger.p(e.getMessage());
                    }
                }
            }
        }.start();
    }

    /**
     * Appends "&wt=" and the app's PointTimeExt points string when that string is non-empty;
     * otherwise returns url unchanged.
     */
    private static String appendWT(String appid, String url) {
        String wt = PointTimeExt.getPointsString(appid);
        if (!PdrUtil.isEmpty(wt)) {        	
            url += "&wt=" + wt;
        }
        return url;
    }

    /**
     * Reports the point record named commitPTName. Unlike the other commit, the statistic check
     * runs before the thread is started and no timing block is added. Fragments are appended as
     * extraParams0, extraParams, error info and then wt.
     */
    public static void commit(final Context context, final String appid, final String commitPTName, final String delPTName, final int sType, final String  extraParams0, final String extraParams) {
        if(AppStatus.getAppStatus(appid)==0){
        	return ;
        }
    	if (BaseInfo.useStreamAppStatistic(context)) {
            new Thread() {
                String url = null;
                public void run() {
                    try {
						url = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), sType, PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));
						if(!TextUtils.isEmpty(extraParams0)){
							url += extraParams0;
						}
						if(!TextUtils.isEmpty(extraParams)){
							url += extraParams;
						}
						String errorInfo = PointTime.getErrorInfoString();
						if(!TextUtils.isEmpty(errorInfo)){
							url += errorInfo;
						}
						
						url = appendWT(appid, url);
						
						if (sType == 5) {
							// sType 5 saves commitPTName as the app's status before the request is
							// sent.
							PointTime.saveStreamAppStatus(context, appid, commitPTName);
						}
						Logger.i("download_manager", "commit " + url);
						String ret = NetTool.httpGetThrows(url, false);
						if (ret != null) {
							// On success the saved and in-memory commitPTName records are removed,
							// and the saved delPTName record is also removed when one is given.
							PointTime.delData(context, appid,commitPTName);
							PointTime.destroyPointTime(commitPTName);
							if(delPTName!=null){
								PointTime.delData(context,appid,delPTName);
							}
							
						} else {
							// On failure only extraParams plus error info is saved under
							// commitPTName (a null extraParams counts as ""), so extraParams0 is
							// not kept for a later attempt.
							PointTime.saveData(context, appid, commitPTName, (extraParams == null ? "" : extraParams) + (TextUtils.isEmpty(errorInfo)?"":errorInfo));
						}
					} catch (SocketTimeoutException e) {
						Logger.p(e.getMessage());
                        spareCommitActivate(context, url);
					} catch (Exception e) {
						Logger.p(e.getMessage());
					}
                }
            }.start();
        }
	}


    /**
     * Sends an activation report of fixed type 8 carrying d= (start time from the activate record,
     * if any), de= (current time), net= (getNetType code) and v= (encoded pName). A null result is
     * retried once with the same URL and the retry's result is ignored. The finally block always
     * clears the activate record, whatever the outcome.
     */
    public static void commitActivate(final Context context, final String appid, final String pName) {
        if (BaseInfo.useStreamAppStatistic(context)) {
            new Thread() {
                String url = null;
                public void run() {
                    try {
                        PointTime pt = PointTime.getPointTime("stream_app_start_times_activate");
                        url = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), 8, PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));
                        if (pt != null) {
                            url += "&d=" + pt.getStartTime();
                        }
                        url += "&de=" + System.currentTimeMillis() + "&net=" + NetworkUtils.getNetType(context) + "&v=" + PdrUtil.encodeURL(pName);
                        Logger.i("download_manager", "commitActivate " + url);
                        String ret = NetTool.httpGetThrows(url, false);
                        if (ret == null) {
                            Logger.i("download_manager", "commitActivate失败重试一次 " + url);
                            NetTool.httpGetThrows(url, false);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Logger.p(e.getMessage());
                    } catch (SocketTimeoutException e) {
                        Logger.p(e.getMessage());
                        spareCommitActivate(context, url);
                    } catch (Exception e) {
                        Logger.p(e.getMessage());
                    } finally {
                        PointTime.delData(context, appid, "stream_app_start_times_activate");
                        PointTime.destroyPointTime("stream_app_start_times_activate");
                    }
                }
            }.start();
        }
    }

    /**
     * Resends a report to the spare host on its own thread; a null or empty url does nothing, and
     * the result and any error are only logged.
     */
    public static void spareCommitActivate(final Context context, final String url) {
        if(TextUtils.isEmpty(url)){
            return;
        }
        new Thread() {
            public void run() {
                try {
                    // Each occurrence of the base service URL followed by "collect/startup" is
                    // replaced by the spare host; a URL without that prefix is sent unchanged.
                    String spareUrl = url.replace(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup", "http://backup-stats.example");
                    Logger.i("download_manager", "spareCommitActivate " + spareUrl);
                    NetTool.httpGetThrows(spareUrl, false);
                } catch (Exception e) {
                    Logger.p(e.getMessage());
                }
            }
        }.start();
    }
}

/*
 * Thin wrappers that log info messages through Logger under three fixed tags, one per subsystem.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.util.Logger;

/**
 * log 工具类
 *
 */
public class LogUtils {

    /**
     * 是否开启debug模式
     */
    public final static boolean DEBUG = true;

    public final static String STREAM_TAG = "stream_manager";
    public final static String DOWNLOAD_TAG = "download_manager";
    public final static String UPDATE_TAG = "update_manager";

    public static void debugStreamMsg(String msg) {
        if (DEBUG) {
            Logger.i(STREAM_TAG, msg);
        }
    }

    public static void debugDownloadMsg(String msg) {
        if (DEBUG) {
            Logger.i(DOWNLOAD_TAG, msg);
        }
    }
    /**
     * Unlike the two debug helpers, update messages are logged without checking DEBUG.
     */
    public static void debugUpdateMsg(String msg) {
        Logger.i(UPDATE_TAG, msg);
    }

}

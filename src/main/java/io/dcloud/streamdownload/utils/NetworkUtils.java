/*
 * Classifies the device's connection in two separate ways. checkNetworkType reads the APN to tell
 * WAP proxy kinds apart for isNeedProxyWap. getNetType maps connection type and subtype to codes 0
 * to 4, or 6 when nothing matches. The is* helpers and CommitPointData's net= value use those
 * codes. The two schemes share numbers (TYPE_CM_CU_WAP and MOBILE4G_NETWORK are both 4), so a code
 * means something only within the method that returned it. getDownloadType picks stream or wgt
 * resources from a size alone.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkUtils {

    /**
     * TYPE_CM_CU_WAP: cmwap/3gwap/uniwap 接入点
     * TYPE_CT_WAP:    ctwap 接入点
     */
    private final static int TYPE_CM_CU_WAP = 4;
    private final static int TYPE_CT_WAP = 5;
    public static final int TYPE_OTHER_NET = 6;

    /**
     * 判断是否需要使用 wap代理回源
     *
     * @return
     */
    public static boolean isNeedProxyWap(Context context) {
        // Only cmwap, 3gwap and uniwap APNs need the proxy; ctwap yields TYPE_CT_WAP and returns
        // false.
        return	(checkNetworkType(context) == TYPE_CM_CU_WAP) ;
    }

    /**
     * 根据当前移动网络的接入点判断wap类型
     */
    private static int checkNetworkType(Context context) {
        // TYPE_OTHER_NET stays the result for no connection, Wi-Fi, an unmatched APN, or any
        // exception.
        int netType = TYPE_OTHER_NET;
        try {
            ConnectivityManager cManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                int nType = networkInfo.getType();
                if (nType == ConnectivityManager.TYPE_WIFI) {
                    netType = TYPE_OTHER_NET;
                } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                    // For mobile data the preferred-APN row is read first; a user value starting
                    // with "ctwap" returns TYPE_CT_WAP at once, and the finally block still closes
                    // the cursor.
                    Cursor c = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
                    if (c != null) {
                        try {
                            // If the cursor has no rows, getString throws, and the outer catch
                            // returns the default TYPE_OTHER_NET.
                            c.moveToFirst();
                            String user = c.getString(c.getColumnIndex("user"));
                            if (!TextUtils.isEmpty(user)) {
                                if (user.startsWith(CTWAP)) {//ctwap
                                    netType = TYPE_CT_WAP;
                                    return netType;
                                }
                            }
                        } finally {
                            c.close();
                        }
                    }
                    // The extra info is compared lower-cased and exactly, so "CMWAP" matches but
                    // "cmwap-x" does not; a null value leaves TYPE_OTHER_NET.
                    String type = networkInfo.getExtraInfo();
                    if (null != type) {
                        final String lowerCaseType = type.toLowerCase();
                        if (lowerCaseType.equals(CMWAP)
                                || lowerCaseType.equals(WAP_3G)
                                || lowerCaseType.equals(UNIWAP)) {
                            netType = TYPE_CM_CU_WAP;
                        } else {
                            netType = TYPE_OTHER_NET;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netType;
    }

	/* network constants as the way below */
    /**
     * network unavailable
     */
    public static final int UNAVAILABLE_NETWORK = 0;
    /**
     * Wifi network
     */
    public static final int WIFI_NETWORK = 1;
    /**
     * 2G network(CDMA, GPRS, EDGE)
     */
    public static final int MOBILE2G_NETWORK = 2;
    /**
     * 3G network(EVDO rev-0, EVDO rev-a, EVDO rev-b, HSDPA, UMTS)
     */
    public static final int MOBILE3G_NETWORK = 3;

    /**
     * 4G network
     */
    public static final int MOBILE4G_NETWORK = 4;

    // we assume that the transmission speed to represent the quality of the
    // network
    // the following four constant is the transmission speed
    private static final int WIFI_DOWNLOAD_SPEED = 200;
    private static final int MOBILE2G_DOWNLOAD_SPEED = 20;
    private static final int MOBILE3G_DOWNLOAD_SPEED = 100;

    private static final int MOBILE4G_DOWNLOAD_SPEED = 300;

    // estimated download time from which stream download is chosen
    private static final int DOWNLOAD_TIME_THRESHOLD = 5;

    private final static String CMWAP = "cmwap";
    private static final String WAP_3G = "3gwap";
    private static final String UNIWAP = "uniwap";
    private static final String CTWAP = "ctwap";
    /**
     * Content URI of the preferred APN row that checkNetworkType queries.
     */
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * download by type stream resource
     */
    public static final int CONTRACT_DOWNLOAD_TYPE_STREAM = 0;
    /**
     * download by type wgt resource
     */
    public static final int CONTRACT_DOWNLOAD_TYPE_WGT = 1;

    /**
     * True for Wi-Fi, 3G and 2G codes; 4G and TYPE_OTHER_NET give false, as does any exception,
     * because the default stays TYPE_OTHER_NET.
     */
    public static boolean is2G3GorWifi(Context context) {
        int networkType = TYPE_OTHER_NET;
        try {
            networkType = getNetType(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (networkType == NetworkUtils.WIFI_NETWORK
                || networkType == NetworkUtils.MOBILE3G_NETWORK
                || networkType ==NetworkUtils.MOBILE2G_NETWORK) {
            return true;
        }

        return false;
    }

    /**
     * Same as is2G3GorWifi but without 2G, so an EDGE connection gives false.
     */
    public static boolean is3GorWifi(Context context) {
        int networkType = TYPE_OTHER_NET;
        try {
            networkType = getNetType(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (networkType == NetworkUtils.WIFI_NETWORK
                || networkType == NetworkUtils.MOBILE3G_NETWORK) {
            return true;
        }

        return false;
    }

    public static boolean isWifi(Context context) {
        int netWorkType = TYPE_OTHER_NET;
        try {
            netWorkType = getNetType(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (netWorkType == NetworkUtils.WIFI_NETWORK) {
            return true;
        }

        return false;
    }

    /**
     * Wi-Fi counts only when connected; anything else falls to the subtype checks, and an
     * unmatched subtype returns TYPE_OTHER_NET (6), not one of the 0 to 4 codes. Here HSUPA, HSPA
     * and HSPA+ are grouped with LTE as 4G.
     */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return UNAVAILABLE_NETWORK;
        }

        int nType = info.getType();
        int nSubType = info.getSubtype();
        if (nType == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
            return WIFI_NETWORK;
        } else if (nSubType == TelephonyManager.NETWORK_TYPE_CDMA ||
                nSubType == TelephonyManager.NETWORK_TYPE_EDGE ||
                nSubType == TelephonyManager.NETWORK_TYPE_IDEN ||
                nSubType == TelephonyManager.NETWORK_TYPE_GPRS) {
            return MOBILE2G_NETWORK;
        } else if (nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                nSubType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                nSubType == TelephonyManager.NETWORK_TYPE_UMTS) {
            return MOBILE3G_NETWORK;
        } else if (nSubType == TelephonyManager.NETWORK_TYPE_LTE ||
                nSubType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                nSubType == TelephonyManager.NETWORK_TYPE_HSPA ||
                nSubType == TelephonyManager.NETWORK_TYPE_HSPAP) {
            return MOBILE4G_NETWORK;
        }

        return TYPE_OTHER_NET;
    }

    /**
     * check if the network is available
     */
    public static boolean isNetworkAvailable(Context context) {
        // Checks every network the manager lists, not just the active one, and a CONNECTING state
        // already counts as available.
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr == null) {
            return false;
        }

        NetworkInfo[] info = mgr.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED || info[i].getState() == NetworkInfo.State.CONNECTING) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The estimate always uses the 2G speed of 20 whatever the real network, with integer division
     * against a threshold of 5. For example size 99 gives 4 and returns WGT (1), while size 100
     * gives 5 and returns STREAM (0).
     */
    public static int getDownloadType(Context context, long size) {
        // / This method can get the type of a network
        getNetType(context);

        // / the download time is always estimated with the 2G speed
        int downloadTime = (int) (size / MOBILE2G_DOWNLOAD_SPEED);
        if (downloadTime >= DOWNLOAD_TIME_THRESHOLD) {
            return CONTRACT_DOWNLOAD_TYPE_STREAM;
        } else {
            return CONTRACT_DOWNLOAD_TYPE_WGT;
        }
    }
}

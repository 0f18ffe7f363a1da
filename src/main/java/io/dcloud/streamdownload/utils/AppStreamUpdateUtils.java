/*
 * Builds the URL used to check for an app update. The base comes from DataInterface, and the
 * current template version is appended as "tv". When the app was started from a home-screen
 * shortcut and the channel is not Google Play, it also appends the launcher's package name,
 * versionName and versionCode. These are sent as URL-encoded JSON under "launcher".
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.LauncherUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AppStreamUpdateUtils {
    public static final int CONTRACT_UPDATE_TYPE_WGT = 0;
    public static final int CONTRACT_UPDATE_TYPE_WGTU = 1;

    public static String getCheckUpdateUrl(Activity activity, String appid, String start_iconfile, String md5, String wap2appKey){

        String ret = DataInterface.getAppStreamUpdateUrl(activity, AppStreamUtils.URL_ROOT(), appid, start_iconfile, md5, wap2appKey);

        ret += "&tv=" + BaseInfo.sWap2AppTemplateVersion;

        // The extra is read from the launching intent, so only launches that set
        // "from_short_cut_start" add launcher details.
        if(activity.getIntent().getBooleanExtra("from_short_cut_start", false) && ( ! BaseInfo.isChannelGooglePlay() ) ){
            String params = "";
            String packageName = LauncherUtil.getLauncherPackageName(activity);
            if(!TextUtils.isEmpty(packageName)){
                PackageManager manager = activity.getPackageManager();
                PackageInfo info;
                try {
                    info = manager.getPackageInfo(packageName, 0);
                    if(info!= null){
                        JSONObject obj = new JSONObject();
                        obj.put("pn", packageName);
                        obj.put("pv", info.versionName);
                        obj.put("pvc", info.versionCode);
                        String param = obj.toString();
                        // For example, {"pn":"a","pv":"1","pvc":1} is appended as
                        // &launcher=%7B%22pn%22%3A%22a%22... after URL encoding.
                        params += "&launcher=" + URLEncoder.encode(param, "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            ret += params;
        }
        return ret;

    }
}

/*
 * Static helpers for streamed ("stream") apps. They report download status from an app's parsed
 * appstream.json and its on-disk completion marker, and build PageInfo/ResourceInfo trees from
 * that json. They also keep the local wap2app template current, build service URLs and per-app
 * file paths, and delete an installed app's files and related data. Status queries all go through
 * getAppInfo, which keeps a one-entry cache of the last parsed AppInfo. The public check* methods
 * first consult StorageUtils' completion marker and fall back to that cache only when the marker
 * is absent. Results go back to callers as return values or as a broadcast built by
 * sendDownloadFinishBroadcast.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.ShortcutCreateUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.PageInfo;
import io.dcloud.streamdownload.ResourceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStreamUtils implements IReflectAble {
    public static final int CONTRACT_STATUS_UNFINISHED = 0;
    public static final int CONTRACT_STATUS_SUCCESS = 1;
    public static final int CONTRACT_STATUS_FAIL = 2;
    public static final int CONTRACT_STATUS_NOT_FOUND = 3;
    /**
     * This has the same value, 2, as CONTRACT_STATUS_FAIL, so a receiver comparing the status
     * extra against either constant matches the same case; the check* methods below only ever
     * return this one.
     */
    public static final int CONTRACT_STATUS_PAGE_FAILED = 2;

    /**
     * Evaluated on every call rather than stored, so it always reflects whatever StringConst
     * currently returns.
     */
    public static String URL_ROOT() {
        return StringConst.STREAMAPP_KEY_BASESERVICEURL();
    }

    /**
     * This is only a suffix: the sender prefixes it with the package name, so each host package
     * gets its own action string, and a receiver must register the same concatenation.
     */
    public static String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";
    public static final String CONTRACT_INTENT_EXTRA_STATUS = "status";
    public static final String CONTRACT_INTENT_EXTRA_URL = "url";
    public static final String CONTRACT_INTENT_EXTRA_FILE = "filepath";
    public static final String CONTRACT_INTENT_EXTRA_APPID = "appid";
    public static final String CONTRACT_INTENT_EXTRA_FLAG = "flag";
    public static final String CONTRACT_INTENT_EXTRA_TYPE = "type";
    public static final String CONTRACT_INTENT_EXTRA_CODE = "code";

    public static final int CONTRACT_TYPE_SINGLE_FILE = 0;
    public static final int CONTRACT_TYPE_ZIP_FILE = 1;
    public static final int CONTRACT_TYPE_STREAM_JSON = 2;
    public static final int CONTRACT_TYPE_STREAM_PAGE = 3;
    public static final int CONTRACT_TYPE_STREAM_MAIN_PAGE = 4;
    public static final int CONTRACT_TYPE_STREAM_APP = 5;
    public static final int CONTRACT_TYPE_PAGE_ZIP = 6;
    public static final int CONTRACT_TYPE_IDLE_ZIP = 7;
    public static final int CONTRACT_TYPE_WAP2APP_INDEX_ZIP = 8;

    /**
     * Priorities assigned by parseAppJson: the main page gets PRIORITY_MIN, named pages
     * PRIORITY_NORMAL and the idle pseudo-page PRIORITY_MAX; PRIORITY_APP_LIST is not used in this
     * class.
     */
    public static final int PRIORITY_APP_LIST = 0;
    public static final int PRIORITY_MIN = 1;
    public static final int PRIORITY_NORMAL = 100;
    public static final int PRIORITY_MAX = 200;

    /**
     * Convenience overload that fills the code extra with -1, which receivers can read as "no code
     * supplied".
     */
    public static void sendDownloadFinishBroadcast(final Context cxt ,final String url ,final String filepath , String appid , String flag , int type, int status) {
        sendDownloadFinishBroadcast(cxt, url, filepath, appid, flag, type, status,-1);
    }
    public static void sendDownloadFinishBroadcast(final Context cxt , final String url , final String filepath , String appid , String flag , int type , int status , int code) {
        // Every argument becomes an extra under the CONTRACT_INTENT_EXTRA_* keys; null url,
        // filepath, appid or flag values are put as-is. The intent is a plain broadcast with no
        // explicit component.
        Intent intent = new Intent(cxt.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_STATUS, status);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_URL, url);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_FILE, filepath);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_APPID, appid);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_FLAG, flag);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_TYPE, type);
        intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_CODE,code);
        cxt.sendBroadcast(intent);
    }

    /**
     * One-entry cache shared by all status checks; it is replaced whenever a different appid is
     * parsed successfully.
     */
    private static AppInfo sAppInfoCache;

    /**
     * Only the most recently parsed AppInfo is cached, so alternating between two appids re-reads
     * and re-parses the json file each time. A cache hit still calls refreshStatus(true) so the
     * returned status reflects files written since parsing. If the json file is missing for a new
     * appid, null is returned and the previous cache entry stays.
     */
    private static AppInfo getAppInfo(String appid){
        //只缓存最近一次解析的AppInfo
        if(sAppInfoCache!=null && appid.equals(sAppInfoCache.getAppid())){
            sAppInfoCache.refreshStatus(true);
            return sAppInfoCache;
        }else{
            String jsonPath = getJsonFilePath(appid);
            if(new File(jsonPath).exists()){
                sAppInfoCache = parseAppJson(jsonPath ,appid);
                return sAppInfoCache;
            }
            return null;
        }
    }

    /**
     * 1 , 检查原始filepath的合法性
     */
    public static boolean checkFilepathValidity(String filepath){
        // The appid is derived from the path itself, so a path outside any app directory resolves
        // to whatever AppidUtils returns and usually fails the lookup below.
        String appid = AppidUtils.getAppidByFilepath(filepath);
        AppInfo appInfo = getAppInfo(appid);
        if(appInfo == null){
            return false;
        }
        List<ResourceInfo> ris = appInfo.getResourceInfos();
        if(filepath.startsWith("file://")){
            filepath = filepath.substring("file://".length());
        }
        for(ResourceInfo r : ris){
            if(filepath.equals(r.getFilePath())){
                return true;
            }
        }
        return false;
    }

    /**
     * 1 , 根据json解析结果记录的status返回app状态。
     * - 完全下载成功 - 1
     * - 文件不存在（没有解析到该文件, 没有json）- 2
     * - 其他 - (appInfo.getStatus())
     */
    public static int checkAppStatus(String appid){
        // The completion marker wins over the json: once createCompletedFile has run, SUCCESS is
        // returned without parsing anything, even if appstream.json is gone.
        if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid),appid)){
            return CONTRACT_STATUS_SUCCESS;
        }

        AppInfo appInfo = getAppInfo(appid);
        if(appInfo == null){
            return CONTRACT_STATUS_PAGE_FAILED;
        }
        switch (appInfo.getStatus()){
            case AppInfo.INFO_STATUS_UNFINISHED:
                return CONTRACT_STATUS_UNFINISHED;
            case AppInfo.INFO_STATUS_FINISHED_SUCCESS:
                return CONTRACT_STATUS_SUCCESS;
            case AppInfo.INFO_STATUS_FINISHED_ERROR:
                return CONTRACT_STATUS_PAGE_FAILED;
        }
        // Reached for any AppInfo status other than the three handled above.
        return CONTRACT_STATUS_PAGE_FAILED;
    }

    /**
     * Writes the marker that checkAppStatus, checkPageStatus, checkPageOrResourceStatus and
     * hasCompletedFile test first.
     */
    public static void createCompletedFile(String appid){
        StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
    }

    public static boolean hasCompletedFile(String appid){
        return StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid) ,appid);
    }

    /**
     * 2 , 检查原始filepath状态,以主页面为主。
     */
    public static int checkPageOrResourceStatus(String filepath, String appid){
        if(filepath.startsWith("file://")){
            filepath = filepath.substring("file://".length());
        }
        // Existence is checked before the completion marker, so a missing file is reported as
        // failed even for an app whose marker says it is complete.
        File resource = new File(filepath);
        if(!resource.exists()){
            LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : not exist "+filepath);
            return CONTRACT_STATUS_PAGE_FAILED;
        }
        if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid),appid)) {
            return CONTRACT_STATUS_SUCCESS;
        }

        // Because the file was already confirmed to exist, the NOT_FOUND branch normally yields
        // SUCCESS from checkResourceStatus; it fails only if the file disappears between the two
        // checks.
        int status = checkPageStatus(filepath,appid);
        if(status == CONTRACT_STATUS_NOT_FOUND){
            LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : Not a page. Check resource status.");
            return checkResourceStatus(filepath);
        }else{
            return status;
        }
    }

    /**
     * 3 , 检查page的状态。如果path不是一个页面，返回not found
     */
    public static int checkPageStatus(String filepath, String appid){
        // Repeats the marker check because this method is also public and can be called directly.
        if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid)) {
            return CONTRACT_STATUS_SUCCESS;
        }
        AppInfo info = getAppInfo(appid);
        if(info == null){
            return CONTRACT_STATUS_PAGE_FAILED;
        }
        if(filepath.startsWith("file://")){
            filepath = filepath.substring("file://".length());
        }
        List<PageInfo> pis = info.getPageInfos();
        // Only the first PageInfo whose path equals the stripped filepath decides the result; a
        // status outside the three cases also maps to PAGE_FAILED.
        for(PageInfo p : pis){
            if(p.getFilePath().equals(filepath)){
                switch (p.getStatus()){
                    case AppInfo.INFO_STATUS_UNFINISHED:
                        return CONTRACT_STATUS_UNFINISHED;
                    case AppInfo.INFO_STATUS_FINISHED_SUCCESS:
                        return CONTRACT_STATUS_SUCCESS;
                    case AppInfo.INFO_STATUS_FINISHED_ERROR:
                        return CONTRACT_STATUS_PAGE_FAILED;
                }
                return CONTRACT_STATUS_PAGE_FAILED;
            }
        }
        // NOT_FOUND means the app is known but the path is not a page, which lets
        // checkPageOrResourceStatus fall back to a plain file check.
        return CONTRACT_STATUS_NOT_FOUND;
    }

    /**
     * 4 , 检查出了页面之外的其他资源的状态。
     * 目前使用文件检查的方法
     */
    public static int checkResourceStatus(String filepath){
        if(filepath.startsWith("file://")){
            filepath = filepath.substring("file://".length());
        }
        File file = new File(filepath);
        // No json is consulted here: a non-page resource counts as downloaded exactly when the
        // file exists.
        return file.exists() ? CONTRACT_STATUS_SUCCESS : CONTRACT_STATUS_PAGE_FAILED;
    }

    /**
     * Reads appstream.json and builds an AppInfo tree: an optional-looking but required "index"
     * main page, a "pages" object keyed by title and an "idle" resource list, all with URLs formed
     * as rooturl plus the encoded relative path. Any read error or JSON problem returns null after
     * recording error info (14, 1).
     */
    public static AppInfo parseAppJson( String jsonpath ,String appid) {
        byte[] data = null;
        try {
            data = DHFile.readAll(jsonpath);
        } catch (Exception e) {
            LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : IOException.");
            e.printStackTrace();
            TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            // The bytes are decoded with the platform default charset. If readAll returned null,
            // the builder stays empty and the JSONObject constructor below throws, which ends in
            // the null return.
            String content = new String(data);
            sb.append(content);
        } else {
            LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : FileNotFoundException.");
        }

        try {
            JSONObject json = new JSONObject(sb.toString());
            // "rooturl" is mandatory: getString throws JSONException when it is missing, and the
            // whole parse returns null.
            String rootURL = json.getString("rooturl");
            AppInfo appInfo = new AppInfo(rootURL ,appid);
            appInfo.setAppid(appid);
            // 获取单独的注册主页面
            JSONObject index = json.getJSONObject("index");
            if (index != null) {
                PageInfo page = parsePageJson(index, rootURL ,appid);
                if (page == null) {
                    throw new JSONException("index has no href");
                }
                appInfo.setMainPageInfo(page);
                page.setAppInfo(appInfo);
                page.setPriority(PRIORITY_MIN);
                page.setMainPage(true);
                // isNull is true for both a missing key and an explicit JSON null, so zip URLs are
                // set only when a real value is present.
                if (!index.isNull("zip")) {
                    page.setZipUrl(index.optString("zip"));
                }
                if (!index.isNull("zip_pages")) {
                    page.setmZipPageUrl(index.optString("zip_pages"));
                }
                if (!index.isNull("zip_idle")) {
                    page.setmZipIdleUrl(index.optString("zip_idle"));
                }
            }
            JSONObject pages = json.optJSONObject("pages");
            if (pages != null) {
                // Key order of a JSONObject is not guaranteed, so pages are added in no particular
                // order; a page without an href is skipped silently rather than failing the parse.
                Iterator<String> iter = pages.keys();
                while (iter.hasNext()) {
                    String title = iter.next();
                    JSONObject jPage = pages.getJSONObject(title);
                    PageInfo page = parsePageJson(jPage, rootURL ,appid);
                    if (page == null) {
                        continue;
                    }
                    page.setTitle(title);
                    page.setAppInfo(appInfo);
                    page.setPriority(PRIORITY_NORMAL);
                    appInfo.addPageInfo(page);
                }
            }
            JSONObject idle = json.optJSONObject("idle");
            if (idle != null) {
                // The idle pseudo-page's URL is rooturl plus "idle"; it exists only to group the
                // idle resources under one PageInfo.
                PageInfo idlePage = new PageInfo(rootURL+"idle" , "idle" ,appid);

                JSONArray jresources = idle.optJSONArray("resources");
                if (jresources != null) {
                    for (int i = 0; i < jresources.length(); i++) {
                        String resource = jresources.optString(i);
                        if (resource.equals("")) {
                            continue;
                        }
                        String resource_url = rootURL + encodeSomeChar(resource);
                        ResourceInfo r = new ResourceInfo(resource_url, resource ,appid);
                        // Idle resources already on disk are marked finished here, so a restarted
                        // download can see them as done.
                        if(StorageUtils.checkFileExist(r.getFilePath())){
                            r.setStatus(AppInfo.INFO_STATUS_FINISHED_SUCCESS);
                        }
                        idlePage.addResourceInfo(r);
                        r.setPageInfo(idlePage);
                    }
                }
                idlePage.setTitle("idle");
                idlePage.setAppInfo(appInfo);
                idlePage.setPriority(PRIORITY_MAX);
                appInfo.addPageInfo(idlePage);
            }
            // Called last, once every page has been attached, so the status it computes covers the
            // complete tree.
            appInfo.refreshStatus(true);
            return appInfo;
        } catch (JSONException e) {
            LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : JSONException.");
            TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
            return null;
        }
    }

    /**
     * Percent-encodes a few characters that would otherwise change a URL's meaning. "%" must be
     * replaced first: for "a b%" the result is "a%20b%25", whereas encoding the space first would
     * turn its "%20" into "%2520".
     */
    static String encodeSomeChar(String str){
        str = str.replace("%", "%25");
        str = str.replace(" ", "%20");
        str = str.replace("#", "%23");
        str = str.replace("+","%2b");
        str = str.replace("?","%3f");
        str = str.replace("&","%26");
        str = str.replace("=","%3d");
        return str;
    }

    /**
     * Returns null when href is missing or empty; callers either reject the index or skip the
     * page. The href itself becomes the page's first ResourceInfo, URL rooturl + encoded href.
     */
    private static PageInfo parsePageJson(JSONObject p, String rootURL ,String appid) throws JSONException {
        String href = p.optString("href");
        if (href.equals("")) {
            return null;
        }
        String url = rootURL + encodeSomeChar(href);
        PageInfo page = new PageInfo(url ,href ,appid);
        ResourceInfo r = new ResourceInfo(url ,href, appid);
        // Only this href resource gets the on-disk check; resources from the "resources" array
        // keep the status they were constructed with.
        if(StorageUtils.checkFileExist(r.getFilePath())){
            r.setStatus(AppInfo.INFO_STATUS_FINISHED_SUCCESS);
        }
        page.addResourceInfo(r);
        r.setPageInfo(page);
        JSONArray jresources = p.optJSONArray("resources");
        if (jresources != null) {
            for (int i = 0; i < jresources.length(); i++) {
                String resource = jresources.optString(i);
                if (resource.equals("")) {
                    continue;
                }
                String resource_url = rootURL + encodeSomeChar(resource);
                ResourceInfo resource_r = new ResourceInfo(resource_url, resource ,appid);
                page.addResourceInfo(resource_r);
                resource_r.setPageInfo(page);
            }
        }

        // Referred pages are stored as the raw href strings, without the rooturl prefix or
        // encoding.
        JSONArray refer = p.optJSONArray("refer");
        if (refer != null) {
            for (int i = 0; i < refer.length(); i++) {
                String href_refer = refer.optString(i);
                if (href_refer.equals("")) {
                    continue;
                }
                page.addReferPage(href_refer);
            }
        }
        // A missing "priority" gives a refer priority of 1.
        page.setReferPriority(p.optInt("priority" ,1));
        return page;
    }

    /**
     * 读取模板json中的版本号
     */
    public static String getTemplateVersion(InputStream assetStream){
        // Returns null if reading or parsing throws, and an empty string (from optString) when the
        // json has no "version" key.
        String tv = null;
        try {
            byte[] data = IOUtil.getBytes((new UnicodeInputStream(assetStream, Charset.defaultCharset().name())));
            String template = new String(data);
            JSONObject obj = new JSONObject(template);
            tv = obj.optString("version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tv;
    }


    /**
     * Replaces the local template directory with the bundled "data/wap2app" copy. The old
     * directory is first renamed to the temp name so the copy lands in a fresh path. The temp
     * directory is deleted on a pool thread only when rename returns 1. Exceptions are printed and
     * swallowed.
     */
    private static void copyTemplate2FS(){
        try {
            int result = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP,
                    BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
            DHFile.copyDir("data/wap2app", BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
            if (result == 1) {
                ThreadPool.self().addThreadTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath +
                                    F_WAP2APP_TEMP);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The three names below are all resolved relative to BaseInfo.sBaseWap2AppTemplatePath.
     */
    public static final String F_WAP2APP = "wap2app__template/";//wap2app目录，
    public static final String F_WAP2APP_TEMP = "wap2app_temp/";//wap2app更新目录
    public static final String F_WAP2APP_ZIP = "wap2app__template.zip";//代表wap2app文件

    /**
     * Makes sure the local wap2app template is present and current, then returns its version.
     * Three cases can refresh the template: a cover install whose bundled version wins
     * compareVersion, a pending template zip, or a missing __template.json. The version is re-read
     * from disk only when something was refreshed or no version is cached yet. Any exception
     * yields null.
     */
    public static String getBaseTemplate() {
        try {
            boolean templateUpdated = false;
            // Only on a cover install with an existing local template are the two versions
            // compared, so a fresh install skips this block.
            if (BaseInfo.sCoverApkRuning &&
                    new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json").exists()) {
                //覆盖安装后本地模板可能比asset中的旧，比较版本号后决定是否重新拷贝
                InputStream inputStream = PlatformUtil.getInputStream(BaseInfo.sBaseConfigTemplatePath);
                String assetVersion = getTemplateVersion(inputStream);
                IOUtil.close(inputStream);
                inputStream = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json");
                //本地文件的版本号
                String localVersion = getTemplateVersion(inputStream);
                IOUtil.close(inputStream);

                // The local copy is replaced only when compareVersion(asset, local) returns true;
                // both versions may be null if their json could not be parsed.
                if (BaseInfo.BaseAppInfo.compareVersion(assetVersion, localVersion)) {
                    templateUpdated = true;
                    copyTemplate2FS();
                }
            }
            // A downloaded template zip takes precedence over the asset copy. The current
            // directory is moved aside and the zip is extracted in its place. The zip and the
            // moved directory are deleted in the background only when rename returns 1; otherwise
            // the zip stays and is extracted again on the next call.
            if (DHFile.isExist(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP)) {
                templateUpdated = true;
                int result = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP,
                        BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
                ZipUtils.upZipFile(new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP),
                        BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
                if (result == 1) {
                    ThreadPool.self().addThreadTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath +
                                        F_WAP2APP_TEMP);
                                DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if (!new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json").exists()) {
                templateUpdated = true;
                copyTemplate2FS();
            }
            // Caching in the static BaseInfo field lets repeated calls skip file reads until the
            // template changes again.
            if (templateUpdated  || TextUtils.isEmpty(BaseInfo.sWap2AppTemplateVersion)) {
                InputStream inputStream = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json");
                String templateVersion = getTemplateVersion(inputStream);
                BaseInfo.sWap2AppTemplateVersion = templateVersion;
                IOUtil.close(inputStream);
                return templateVersion;
            }
            return BaseInfo.sWap2AppTemplateVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds "<service url>w2a/index/v2?<base data>&tv=<template version>". Because
     * getBaseTemplate can return null and StringBuilder.append(String) writes null as "null", the
     * URL then ends in "tv=null".
     */
    public static String getWap2AppIndexUrl(String appid , String version , Context cxt ,String landpage){
        StringBuilder url = new StringBuilder();
        url.append(StringConst.STREAMAPP_KEY_BASESERVICEURL());
        url.append("w2a/index/v2?");



        url.append(DataInterface.getUrlBaseData(cxt, appid, version,landpage));
        url.append("&tv=");
        // 主页面模板版本
        String tv = getBaseTemplate();

        url.append(tv);
        return url.toString();
    }

    /**
     * The URL layout is left entirely to DataInterface; only the service root comes from this
     * class.
     */
    public static String getJsonUrl(String appid , String version, Context context, String landpage){
        String urlRoot = URL_ROOT();
        return DataInterface.getJsonUrl(urlRoot ,appid ,version ,context ,landpage);
    }


    /**
     * Every per-app file below lives inside the directory AppidUtils maps the appid to, except the
     * sitemap files.
     */
    public static String getWap2AppIndexFilePath(String appid){
        return AppidUtils.getAppFilePathByAppid(appid) + "/wap2app_index.zip";
    }


    public static String getJsonFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/appstream.json";
    }

    /**
     * Unlike the other paths, this lives under a shared FILE_ROOT/sitemap directory with one
     * subdirectory per appid; the old sitemap.json location is kept in getOldSiteMapFilePath.
     */
    public static String getSiteMapFilePath(String appid){
        return StorageUtils.FILE_ROOT + File.separator +"sitemap"+File.separator +appid + "/"+"_sitemap.json";
    }

    /**
     * The appid parameter is ignored; every app shares this one directory.
     */
    public static String getSiteMapFileDirectoryPath(String appid){
        return StorageUtils.FILE_ROOT + File.separator +"sitemap";
    }

    public static String getOldSiteMapFilePath(String appid){
        return AppidUtils.getAppFilePathByAppid(appid) + "/sitemap.json";
    }

    public static String getIndexZipFilePath(String appid){
        return AppidUtils.getAppFilePathByAppid(appid) + "/index.zip";
    }

    public static String getPagesZipFilePath(String appid){
        return AppidUtils.getAppFilePathByAppid(appid) + "/pages.zip";
    }

    public static String getIdleZipFilePath(String appid){
        return AppidUtils.getAppFilePathByAppid(appid) + "/idle.zip";
    }

    /**
     * 删除流应用，快捷方式仍残留时提示手动删除
     *
     * @param skipShortcutHint 若不需要提示，请传入true
     */
    public static void deleteAppStream(final StreamAppMainActivity self, final Activity host, final StreamAppManager downloadMng, final String appid, final String appName, boolean skipShortcutHint) {
        // host must be non-null: it is dereferenced below for the shortcut class name, the toast
        // and the broadcast, while self may be null.
        if (self != null) {
            self.removeDownloadAppTaskByID(appid);
        }
        //删除应用前，停止该应用的下载任务

        String appFilePath = AppidUtils.getAppFilePathByAppid(appid);
        // This returns at once; the directory is renamed and deleted on its own thread, so files
        // can still exist when the rest of this method runs.
        removeInstalledApplication(appFilePath);//从文件系统中删除
        StorageUtils.removeAppSplash(appid);//删除本地闪屏图
        StorageUtils.removeIconFile(host, appid);//删除本地icon图标
        if (StreamAppManager.getInstance() != null) {
            StreamAppManager.getInstance().deleteInstalledAppID(appid);
        }
        ShortCutUtil.removeShortcutFromDeskTop(host, appid, appName, host.getClass().getName(), null);
        //快捷方式仍残留时 ，提示手动删除
        if (!skipShortcutHint) {
            // The hint is shown when a shortcut can be created but the launcher is not one that
            // deletes it, or when shortcuts are neither disabled nor creatable.
            if (ShortcutCreateUtil.canCreateShortcut(host) && !ShortcutCreateUtil.isDeleteLaucher(host)) {
                Toast.makeText(host.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
            } else {
                if (!ShortcutCreateUtil.isDisableShort(host) && !ShortcutCreateUtil.canCreateShortcut(host)) {
                    Toast.makeText(host.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Clears stored update, launch-type, installed-status and permission data before the
        // broadcast and the final data clear.
        deleteAppBundleData(host,appid);

        Intent remove_app_action = new Intent("remove-app_action");//用于更新webview中的应用列表
        remove_app_action.putExtra("appid", appid);
        host.sendBroadcast(remove_app_action);
        //应用数据清除
        AppidUtils.clearData(appid);
        // Removing the appid from sAppIsTests comes last, after every other cleanup step has run
        // for the appid.
        BaseInfo.sAppIsTests.remove(appid);
    }

    /**
     * Removes the per-app keys from the "pdr" bundle ("<appid>_smart_update_need_update" and
     * "<appid>LAUNCHTYPE"), the "installed" status record and the stored permissions.
     */
    public static void deleteAppBundleData(Context cxt,String appid) {
        //删除是否需要弹出更新弹框的相关数据
        SP.removeBundleData("pdr",appid+"_smart_update_need_update");
        TestUtil.PointTime.deleteStreamAppStatus(cxt,  appid, "installed");
        //移除launchType数据
        SP.removeBundleData("pdr",appid+"LAUNCHTYPE");
        //删除permission
        PermissionUtil.clearPermission(cxt, appid);
    }

    /**
     * Lighter variant for a plain Context. It does not stop downloads, does not call
     * deleteAppBundleData and always evaluates the shortcut hint. It also removes the icon from
     * the image loader's caches instead of using StorageUtils.removeIconFile.
     */
    public static void deleteAppStream(Context cxt, final String appid, String appname) {
        final String appPath = AppidUtils.getAppFilePathByAppid(appid);
        if(!TextUtils.isEmpty(appPath)){
            // Renaming to "<path>delete" first frees the original path immediately, before the
            // slower recursive delete runs on the background thread.
            new Thread() {
                public void run() {
                    try {
                        File srcFile = new File(appPath);
                        if (!srcFile.exists()) {
                            return;
                        }
                        File toFile = new File(appPath + "delete");
                        srcFile.renameTo(toFile);
                        DHFile.delete(toFile.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };
            }.start();
        }
        StorageUtils.removeAppSplash(appid);
        // The cache key must match the one used when the icon was loaded: the icon URL built for
        // the current screen width in pixels.
        String iconImageUrl = DataInterface.getIconImageUrl(appid, "" +cxt.getResources().getDisplayMetrics().widthPixels );
        // The image loader is initialised first because the cache lookups below go through
        // ImageLoader.getInstance().
        ImageLoaderUtil.initImageLoader(cxt);
        File file = ImageLoader.getInstance().getDiscCache().get(iconImageUrl);
        ImageLoader.getInstance().getMemoryCache().remove(iconImageUrl);
        if (file.exists()) {
            file.delete();
        }
        // The launcher activity class is passed as a fixed name here, whereas the other overload
        // uses the host activity's class.
        ShortCutUtil.removeShortcutFromDeskTop(cxt, appid, appname, "io.dcloud.appstream.StreamAppMainActivity", null);
        //快捷方式仍残留时 ，提示手动删除
        if (ShortcutCreateUtil.canCreateShortcut(cxt) && !ShortcutCreateUtil.isDeleteLaucher(cxt)) {
            Toast.makeText(cxt.getApplicationContext(), "请手动删除桌面“" + appname + "”快捷方式", Toast.LENGTH_SHORT).show();
        } else {
            if (!ShortcutCreateUtil.isDisableShort(cxt) && !ShortcutCreateUtil.canCreateShortcut(cxt)) {
                Toast.makeText(cxt.getApplicationContext(), "请手动删除桌面“" + appname + "”快捷方式", Toast.LENGTH_SHORT).show();
            }
        }
        Intent remove_app_action = new Intent("remove-app_action");//用于更新webview中的应用列表
        remove_app_action.putExtra("appid", appid);
        cxt.sendBroadcast(remove_app_action);
        //应用数据清除
        AppidUtils.clearData(appid);
        BaseInfo.sAppIsTests.remove(appid);
    }

    /**
     * Always returns true, since deletion only starts on a new thread and its outcome is never
     * reported back; an empty or null path starts nothing.
     */
    public static boolean removeInstalledApplication(final String appPath) {
        if(!TextUtils.isEmpty(appPath)){
            new Thread() {
                public void run() {
                    try {
                        File srcFile = new File(appPath);
                        if (!srcFile.exists()) {
                            return;
                        }
                        File toFile = new File(appPath + "delete");
                        srcFile.renameTo(toFile);
                        DHFile.delete(toFile.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };
            }.start();
        }
        return true;
    }

}

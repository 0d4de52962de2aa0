/*
 * Static helpers that build server URLs from a configurable base, map package names and URLs to
 * file paths in a fixed directory on external storage, read the version names of installed or
 * downloaded packages, and decide whether a server version calls for an update. Most path helpers
 * lead into getFilePath(String), which creates the directory on demand and returns null when
 * storage or the name is missing.
 */
package com.solletia.nscreen.mobile.upgradation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solletia.nscreen.mobile.util.FileUtils;

import java.io.File;

public class DownUtils {

    /**
     * 获取获取App信息的地址url。
     * 
     * @param context
     *            上下文
     * @param packName
     *            包名
     * 
     * @return 获取App信息的地址url
     */
    public static String getApkUrl(Context context, String packName) {
        // The base comes from PropertyManager (the asset file or a built-in default); the joined
        // string then serves as a format pattern with packName as its only argument.
        String retUrl = PropertyManager.getUrl(context) + Constants.APK_JSON_URL_SUFFIX;
        retUrl = String.format(retUrl, packName);
        return retUrl;
    }

    /**
     * 获取获取应用列表的地址url。
     * 
     * @param context
     *            上下文
     * @param applicationCategoryName
     *            应用分类名称
     * 
     * @return 获取应用列表的地址url
     */
    public static String getApkListUrl(Context context, String applicationCategoryName) {
        // Same scheme as getApkUrl, with the category name as the format argument.
        String retUrl = PropertyManager.getUrl(context) + Constants.APK_LIST_JSON_URL_SUFFIX;
        retUrl = String.format(retUrl, applicationCategoryName);
        return retUrl;
    }

    /**
     * 获取apk保存到本地的路径。
     * 
     * @param packageName
     *            包名
     * @return apk本地路径
     * @see DownUtils#getFilePath(String)
     */
    public static String getApkPath(String packageName) {
        // Each dot becomes a fixed symbol character, so the only dot left is the extension's; for
        // example a.b.c becomes a♀b♀c.apk. A null packageName throws NullPointerException.
        String convertPackageName = new StringBuilder(String.valueOf(packageName.replace('.', '♀')))
                .append(".apk").toString();
        return getFilePath(convertPackageName);
    }

    /**
     * 获取文件保存到本地的路径。
     * 
     * @param fileUrl
     *            文件url地址
     * @param packageName
     *            包名
     * @return 文件本地路径
     * @see DownUtils#getFilePath(String)
     */
    public static String getFilePath(String fileUrl, String packageName) {
        // The extension is whatever follows the last dot in the URL; for example .../icon.png with
        // package a.b gives a♀b.png. Any query string after that dot stays in the suffix.
        String suffix = DownUtils.getSuffixFromUrl(fileUrl);
        String convertPackageName = new StringBuilder(String.valueOf(packageName.replace('.', '♀')))
                .append(".").append(suffix).toString();
        return getFilePath(convertPackageName);
    }

    /**
     * 获取存放应用列表JSON文件的路径
     * 
     * @return 存放应用列表JSON文件的路径
     */
    public static String getAppListJsonPath() {
        String imagePath = getFilePath("applist.txt");
        return imagePath;
    }
    
    /**
     * 获取存放应App信息的JSON文件的路径
     * 
     * @return 存放应App信息的JSON文件的路径
     */
    public static String getAppInfoJsonPath() {
        String imagePath = getFilePath("appinfo.txt");
        return imagePath;
    }

    /**
     * 获取列表中最后一个图片的保存路径
     * 
     * @param imgNameArray
     *            图片名称列表（携带后缀名）
     * @return 图片的保存路径
     */
    public static String getImagePathJsonPath(String[] imgNameArray) {
        // Only the last element is used; an empty array throws ArrayIndexOutOfBoundsException.
        String imagePath = getFilePath(imgNameArray[imgNameArray.length - 1]);
        return imagePath;
    }

    /**
     * 从URL中获取文件扩展名
     * 
     * @param fileUrl
     *            URL
     * @return 文件扩展名
     */
    protected static String getSuffixFromUrl(String fileUrl) {
        if (fileUrl == null) {
            return null;
        }

        // split drops trailing empty strings, and a URL with no dot yields the whole URL as the
        // suffix.
        String[] sub = fileUrl.split("\\.");
        return sub[sub.length - 1];
    }

    /**
     * 从URL中获取文件名
     * 
     * @param fileUrl
     *            URL
     * @return 文件名
     */
    public static String getFileNameFromUrl(String fileUrl) {
        if (fileUrl == null) {
            return null;
        }

        String[] sub = fileUrl.split("/");
        return sub[sub.length - 1];
    }

    /**
     * 获取文件保存的路径（SD卡上的应用目录）。 <b>fileName</b>如果文件名为空，返回空。
     * 
     * @param fileName
     *            文件名
     * @return 文件保存的路径
     */
    public static String getFilePath(String fileName) {
        String FILE_DIR = null;
        String filePath = FileUtils.getSDPath();
        // A missing storage path or a blank name gives null, which callers such as
        // isPackageDownloaded check before use.
        if (filePath != null && fileName != null && !"".equals(fileName.trim())) {
            FILE_DIR = filePath + "/" + "com.solletia.nscreen.mobile.dapingmu";
            File dir = new File(FILE_DIR);
            if (!dir.exists()) {
                // mkdir creates only this last level and its result is not checked, so the storage
                // root must already exist.
                dir.mkdir();
            }
            filePath = FILE_DIR + "/" + fileName;
        } else {
            filePath = null;
        }
        return filePath;
    }

    public static String getDownloadedApkVersionName(Context context, String apkPath) {
        String versionName = null;
        // "".endsWith(s) is true only when s is empty, so a blank path returns null.
        if (apkPath == null || "".endsWith(apkPath.trim())) {
            return versionName;
        }
        // Only paths ending in .apk are parsed; getPackageArchiveInfo returns null for an archive
        // it cannot read, which leaves the result null.
        if (apkPath.endsWith(".apk")) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                versionName = info.versionName;
            }
        }
        return versionName;
    }

    public static String getInstalledApkVersionName(Context context, String packageName) {
        String versionName = null;
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo != null) {
            // Looks up this application's own package through the two-argument overload.
            packageInfo = getPackageInfo(context, applicationInfo.packageName);
        }
        return packageInfo;
    }

    /**
     * Gets the <code>PackageInfo</code> of an installed application.
     * 
     * @param context
     *            activity(or application) this is called from
     * @param packageName
     *            package name for which version info is requested
     * @return <code>PackageInfo</code> belonging to the installed package, or
     *         <code>null</code> is the package is not installed
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo info = null;
        // Same blank test as above: a null context, a null name or a blank name gives null without
        // a PackageManager call.
        if (context == null || packageName == null || "".endsWith(packageName.trim())) {
            return null;
        }
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);

        } catch (PackageManager.NameNotFoundException e) {
            // package is not installed. no problem, we'll return null
            e.printStackTrace();
        }
        return info;
    }

    public static boolean isPackageDownloaded(String packageName) {
        boolean isDownLoaded = false;
        // getApkPath throws on a null name; a null path, meaning no storage, reports not
        // downloaded.
        String filePath = DownUtils.getApkPath(packageName);

        if (filePath != null) {
            File saveFile = new File(filePath);
            // A directory with the same name does not count.
            isDownLoaded = saveFile.exists() && saveFile.isFile();
        }

        return isDownLoaded;
    }

    /**
     * 根据APK的版本名称判断是否需要修改。
     * 
     * @param serviceVersion
     *            服务版本名称
     * 
     * @param appVersion
     *            应用当前版本名称
     * 
     * @return 需要修改则返回true，否则返回false
     */
    public static boolean compareVersionName(String serviceVersion, String appVersion) {
        // Returns true when the server version should replace the installed one: no installed
        // version means update, and no server version means no update.
        if (appVersion == null) {
            return true;
        }

        if (appVersion != null && serviceVersion == null) {
            return false;
        }

        // 版本相同，不需要修改
        if (serviceVersion.equals(appVersion)) {
            return false;
        }

        // Equal strings were handled above; the versions are split on dots into segments.
        String[] appSub = appVersion.split("\\.");
        String[] serviceSub = serviceVersion.split("\\.");

        // 应用版本号的位数长度
        int appDepth = appSub.length;
        // 服务版本号的位数长度
        int serviceDepth = serviceSub.length;
        // 位数长度较长的版本号
        int length = appDepth > serviceDepth ? appDepth : serviceDepth;

        // 版本阶数不同，则不是同一个版本
        if (appDepth != serviceDepth) {
            // Different segment counts always mean update: server 1.2.0 against app 1.2 gives
            // true, and so does server 1.2 against app 1.2.0.
            return true;

        } else {

            // 从版本的首位比较到末位
            for (int i = 0; i < length; i++) {
                // 各个位数上的版本号
                int appLevel;
                int serviceLevel;
                try {
                    // If either segment is not a number, the catch compares the raw strings: equal
                    // moves to the next segment and different means update, so app 1.0.beta
                    // against server 1.0.rc gives true.
                    appLevel = Integer.valueOf(appSub[i]);
                    serviceLevel = Integer.valueOf(serviceSub[i]);
                } catch (NumberFormatException e) {
                    // 非数字的位：相同则比较下一位，不同则不是同一个版本
                    if (appSub[i].equals(serviceSub[i])) {
                        continue;
                    }
                    return true;
                }

                // 用作版本比较的位上，服务版本位的比应用版本位的大，则需要更新
                if (serviceLevel > appLevel) {
                    return true;

                } else if (serviceLevel < appLevel) {
                    return false;
                }

                // All segments equal as numbers means no update; for example app 1.01 against
                // server 1.1 gives false.
                if (i == length - 1) {
                    return false;
                }
            }
        }

        // Reached only when the loop finishes through continue, that is, when the last segment was
        // non-numeric and equal.
        return false;
    }

}

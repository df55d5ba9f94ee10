/*
 * Static helpers between APK files, the cache database and the ignore list. getApkList() loads the
 * ignore list into a static field and returns the cached entries. isIgnorePath() tests against
 * whichever list was last loaded, so it answers false before any load. loadApkInfo() parses one
 * archive into an ApkInfo, and removeApkFile() deletes a file and then its cache row.
 */
package mobi.rennovik.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.List;

public class ApkManager {
	static String[] ignoreList = null;
	/**
	 * Only stored and returned by the two methods below.
	 */
	static boolean ignoreListChangedFlag = false;
	
	public static void  SetIgnoreListFlagChangedBySetting(boolean flag)
	{
		ignoreListChangedFlag = flag;
	}
	
	public static boolean GetIgnoreListFlagChangedBySetting()
	{
		return ignoreListChangedFlag;
	}
	
	public static List<ApkInfo> getApkList(Context context) {
		ApkCacheDBHelper apkcache = new ApkCacheDBHelper(context);
		ignoreList = IgnoreList.loadIgnoreList(context);
		return apkcache.getCachedApkList();
	}
	


	/**
	 * Returns null when the package manager cannot parse the archive; a null versionName becomes
	 * "".
	 */
	public static ApkInfo loadApkInfo(Context context, File apk) {
		ApkInfo info;
		PackageManager pm = context.getPackageManager();
		String apkFilePath = apk.getPath();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFilePath, 0);
		if (packageInfo == null) {
			return null;
		}
		Drawable icon = null;
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		String packageName = packageInfo.packageName;
		// Point the archive's application info at the file so label and icon can be loaded
		appInfo.sourceDir = apkFilePath;
		appInfo.publicSourceDir = apkFilePath;
		String appName = pm.getApplicationLabel(appInfo).toString().trim();

		try {
			icon = pm.getApplicationIcon(appInfo);
		} catch (OutOfMemoryError e) {
			// On a first OutOfMemoryError, asks for garbage collection and retries once. If that
			// also fails, icon stays null and the default icon bitmap is used.
			System.gc();
			try {
				icon = pm.getApplicationIcon(appInfo);
			} catch (OutOfMemoryError exception) {
				
			}
		}

		int versionCode = packageInfo.versionCode;
		String versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
		long fileSize = apk.length();
		long lastModified = apk.lastModified();

		if (icon == null) {
			info = new ApkInfo(packageName, appName, versionCode, versionName, apkFilePath,
					fileSize, lastModified, Utils.getDefaultIconBitmap(context));
		} else {
			info = new ApkInfo(context, packageName, appName, versionCode, versionName,
					apkFilePath, fileSize, lastModified, icon);
		}

		Utils.log(packageName + " " + info.getVersionCode() + " " + info.getVersionName() + " "
				+ info.getFileSizeStringValue() + " " + info.getLastModifiedStringValue());
		return info;
	}

	/**
	 * The cache row is removed only when the delete succeeded; a missing file returns false and
	 * leaves the cache untouched.
	 */
	public static boolean removeApkFile(Context context, String filePath) {
		boolean result = false;
		File apk = new File(filePath);
		if (apk.exists()) {
			try {
				result = apk.delete();
			} catch (SecurityException ex) {
				ex.printStackTrace();
			}
		}

		if (result) {
			ApkCacheDBHelper apkcache = new ApkCacheDBHelper(context);
			apkcache.removeCachedApk(filePath);
		}
		Utils.log("delete " + filePath + " " + result);
		return result;
	}
	
	public static void clearCache(Context context) {
		ApkCacheDBHelper apkcache = new ApkCacheDBHelper(context);
		apkcache.clearApkCache();
		apkcache.clearScanCache();
	}

	/**
	 * Substring test anywhere in the path: an entry "/tmp" ignores "/sdcard/tmp/a.apk".
	 */
	public static boolean isIgnorePath(String filePath) {
		boolean ignore = false;
		
		if (null != ignoreList && null != filePath) {
			for (int i = 0; i < ignoreList.length; i++) {
				if (filePath.contains(ignoreList[i])) {
					ignore = true;
					break;
				}
			}
		}
		
		return ignore;
	}
}

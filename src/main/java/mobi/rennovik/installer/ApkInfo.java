/*
 * Holds one APK's metadata for display: identifiers, version, file path, size, modification time
 * and icon, plus flags for selection, installed state and update need. Both full constructors
 * compute the size and date display strings once through Utils, so later calls to setFileSize or
 * setLastModified do not refresh them. The icon field is transient, so a deserialized instance has
 * a null icon until one is set again.
 */
package mobi.rennovik.installer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class ApkInfo implements Serializable {
    public static final String TAG = "ApkInfo";

    private String packageName;
    private String appName;
    private String versionName;
    private String path;
    private long fileSize;
    private String fileSizeStringValue;
    private long lastModified;
    private String lastModifiedStringValue;
    /**
     * Bitmap does not implement Serializable, so the icon is kept out of serialization.
     */
    private transient Bitmap appIcon;
    private boolean selected;
    /**
     * Neither constructor sets this or appNeedUpdate; both stay false until a caller sets them.
     */
    private boolean appInstalled = false;
    private int versionCode;
    private boolean appNeedUpdate = false;

    /**
     * Leaves versionName null, so setVersionName must be called before getAppNameWithVersion,
     * which trims it.
     */
    public ApkInfo() {
        super();
    }

    public ApkInfo(Context context, String packageName, String appName,
                   int versionCode, String versionName, String path, long fileSize,
                   long lastModified, Drawable appIcon) {
        super();
        setPackageName(packageName);
        setAppName(appName);
        setVersionCode(versionCode);
        setVersionName(versionName);
        setPath(path);
        setFileSize(fileSize);
        setLastModified(lastModified);
        setFileSizeStringValue(Utils.formatSize(fileSize));
        setLastModifiedStringValue(Utils.formatDate(lastModified));
        // Every constructed instance starts unselected.
        setSelected(false);
        setAppIcon(context, appIcon);
    }

    public ApkInfo(String packageName, String appName, int versionCode, String versionName,
                   String path, long fileSize, long lastModified, Bitmap appIcon) {
        super();
        setPackageName(packageName);
        setAppName(appName);
        setVersionCode(versionCode);
        setVersionName(versionName);
        setPath(path);
        setFileSize(fileSize);
        setLastModified(lastModified);
        setFileSizeStringValue(Utils.formatSize(fileSize));
        setLastModifiedStringValue(Utils.formatDate(lastModified));
        setSelected(false);
        setAppIcon(appIcon);
    }

    /**
     * Uses the stored trimmed name without the "v" prefix that getVersionName adds. For example,
     * appName "Notes" with versionName "2.1" gives "Notes 2.1", and a blank version gives just
     * "Notes".
     */
    public String getAppNameWithVersion() {
        if (versionName.trim().equals("")) {
            return appName;
        }
        return appName + " " + versionName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setVersionName(String versionName) {
        // The argument must be non-null, because trim is called on it; " 1.0 " is stored as "1.0".
        this.versionName = versionName.trim();
    }

    public String getVersionName() {
        if (this.versionName == null) {
            return null;
        } else {
            // The cut is written back to the field, so the first call permanently shortens a
            // longer name to its first 20 characters.
            if (this.versionName.length() > 20) {
                this.versionName = this.versionName.substring(0, 20);
            }

            if (this.versionName.length() == 0) {
                return this.versionName;
            }

            char firstChar = this.versionName.charAt(0);
            // The prefix check ignores case, so "v2.0" and "V2.0" are both returned unchanged.
            if (this.versionName.toLowerCase().startsWith("v")) {
                return this.versionName;
            }

            // A leading digit gets a "v" prefix, so "3.4.1" becomes "v3.4.1", while "beta-2" is
            // returned as is.
            if (firstChar >= '0' && firstChar <= '9') {
                return "v" + this.versionName;
            } else {
                return this.versionName;
            }
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileSizeStringValue(String stringValue) {
        this.fileSizeStringValue = stringValue;
    }

    public String getFileSizeStringValue() {
        return this.fileSizeStringValue;
    }

    public void setLastModifiedStringValue(String stringValue) {
        this.lastModifiedStringValue = stringValue;
    }

    public String getLastModifiedStringValue() {
        return this.lastModifiedStringValue;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setAppIcon(Context context, Drawable icon) {
        context.getResources().getDimensionPixelSize(
                android.R.dimen.app_icon_size);
        Bitmap bitmap;

        // If an OutOfMemoryError occurs, the method runs one garbage collection and retries once.
        // If the retry also runs out of memory, it falls back to the shared default icon from
        // Utils.
        try {
            bitmap = Utils.createIconBitmap(icon, context);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                bitmap = Utils.createIconBitmap(icon, context);
            } catch (OutOfMemoryError e2) {
                bitmap = Utils.getDefaultIconBitmap(context);
            }
        }

        appIcon = bitmap;
    }

    public void setAppIcon(Bitmap appIcon) {
        this.appIcon = appIcon;
    }

    public Bitmap getAppIcon() {
        return appIcon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isAppInstalled() {
        return appInstalled;
    }

    public void setAppInstalled(boolean appInstalled) {
        this.appInstalled = appInstalled;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isAppNeedUpdate() {
        return appNeedUpdate;
    }

    public void setAppNeedUpdate(boolean appNeedUpdate) {
        this.appNeedUpdate = appNeedUpdate;
    }
}

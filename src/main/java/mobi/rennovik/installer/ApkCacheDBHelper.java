/*
 * Caches the results of APK scanning in a local SQLite database: one table holds a row per APK
 * file with its metadata and icon bytes, the other holds a last-modified time for each scanned
 * directory. Every method opens its own database handle and closes it before returning, so callers
 * need no open or close order. insertApkCache and insertScanCache replace a table's whole
 * contents. The readers rebuild ApkInfo objects from the rows and substitute a default icon
 * whenever Utils.byteArrayToBitmap returns null.
 */
package mobi.rennovik.installer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApkCacheDBHelper extends SQLiteOpenHelper {
    public static final String TAG = "ApkCacheDB";

    private static final String DATABASE_NAME = "apk_cache";
    /**
     * Raising this number makes onUpgrade run on an existing database, which drops both tables, so
     * every cached row is lost.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_APK_CACHE = "apk_cache";
    private static final String TABLE_SCAN_CACHE = "scan_cache";
    private static final String FIELD_ID = "id";
    private static final String FIELD_PACKAGE_NAME = "package_name";
    private static final String FIELD_APP_NAME = "app_name";
    private static final String FIELD_VERSION_CODE = "version_code";
    private static final String FIELD_VERSION_NAME = "version_name";
    private static final String FIELD_PATH = "path";
    private static final String FIELD_FILE_SIZE = "file_size";
    private static final String FIELD_LAST_MODIFIED = "last_modified";
    private static final String FIELD_APP_ICON = "app_icon";
    private static final String FIELD_DIR_PATH = "dir_path";


    /**
     * Kept only so that readers can load the default icon for rows whose blob does not decode.
     */
    private Context mContext;

    public ApkCacheDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The path column has no unique constraint, so one file can appear in several rows;
        // fetchApkCache then keeps only the last of them read.
        db.execSQL("CREATE TABLE " + TABLE_APK_CACHE + " (" + FIELD_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_PACKAGE_NAME
                + " TEXT," + FIELD_APP_NAME + " TEXT, " + FIELD_VERSION_CODE
                + " INT, " + FIELD_VERSION_NAME + " TEXT, " + FIELD_PATH
                + " TEXT, " + FIELD_FILE_SIZE + " BIGINT," + FIELD_LAST_MODIFIED + " BIGINT,"
                + FIELD_APP_ICON + " BLOB" + ")");

        db.execSQL("CREATE TABLE " + TABLE_SCAN_CACHE + " (" + FIELD_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_DIR_PATH
                + " TEXT, " + FIELD_LAST_MODIFIED + " BIGINT" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: whatever oldVersion is, both tables are dropped and recreated
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APK_CACHE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCAN_CACHE);
        onCreate(db);
    }

    /**
     * Adds a single row without clearing the table, unlike insertApkCache.
     */
    public void insertOneApk(ApkInfo apkInfo) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(FIELD_PACKAGE_NAME, apkInfo.getPackageName());
            cv.put(FIELD_APP_NAME, apkInfo.getAppName());
            cv.put(FIELD_VERSION_CODE, apkInfo.getVersionCode());
            cv.put(FIELD_VERSION_NAME, apkInfo.getVersionName());
            cv.put(FIELD_PATH, apkInfo.getPath());
            cv.put(FIELD_FILE_SIZE, apkInfo.getFileSize());
            cv.put(FIELD_LAST_MODIFIED, apkInfo.getLastModified());
            // The icon is stored as the bytes from Utils.bitmapToByteArray; every reader reverses
            // this with Utils.byteArrayToBitmap.
            cv.put(FIELD_APP_ICON, Utils.bitmapToByteArray(apkInfo.getAppIcon()));

            // When the calling thread already holds the database lock, the row is not inserted and
            // nothing reports it; the handle is still closed in the finally block.
            if (!db.isDbLockedByCurrentThread()) {
                db.insert(TABLE_APK_CACHE, null, cv);
            }
        } finally {
            db.close();
        }
    }

    public void deleteOneApkByPath(String absolutePath) {
        SQLiteDatabase db = getWritableDatabase();
        // Has the same effect as removeCachedApk: rows are deleted only where path matches the
        // argument exactly.
        db.execSQL("delete from apk_cache where path=?", new Object[]{absolutePath});
        db.close();
    }

    public void clearApkCache() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_APK_CACHE);
        db.close();
    }

    public void insertApkCache(Collection<ApkInfo> apkInfos) {
        // The clear runs and commits on its own handle before the transaction below begins. If an
        // insert then throws, only the inserts are rolled back, and the table is left empty
        // instead of keeping its old rows.
        clearApkCache();

        SQLiteDatabase db = getWritableDatabase();
        Iterator<ApkInfo> iter = apkInfos.iterator();
        ApkInfo apkInfo;
        Utils.log("start apk cache transaction");
        // All inserts commit together in one transaction. If setTransactionSuccessful is not
        // reached, endTransaction rolls every insert back.
        db.beginTransaction();
        try {
            while (iter.hasNext()) {
                apkInfo = iter.next();

                ContentValues cv = new ContentValues();
                cv.put(FIELD_PACKAGE_NAME, apkInfo.getPackageName());
                cv.put(FIELD_APP_NAME, apkInfo.getAppName());
                cv.put(FIELD_VERSION_CODE, apkInfo.getVersionCode());
                cv.put(FIELD_VERSION_NAME, apkInfo.getVersionName());
                cv.put(FIELD_PATH, apkInfo.getPath());
                cv.put(FIELD_FILE_SIZE, apkInfo.getFileSize());
                cv.put(FIELD_LAST_MODIFIED, apkInfo.getLastModified());
                cv.put(FIELD_APP_ICON, Utils.bitmapToByteArray(apkInfo.getAppIcon()));

                db.insert(TABLE_APK_CACHE, null, cv);
            }
            db.setTransactionSuccessful();
            Utils.log("apk cache transaction succeed");
        } finally {
            db.endTransaction();
            Utils.log("end apk cache transaction");
            db.close();
        }
    }

    public List<ApkInfo> getApksByKeyword(String keyword) {
        SQLiteDatabase db = getReadableDatabase();
        List<ApkInfo> apks = new ArrayList<ApkInfo>();

        Cursor c = null;
        try {
            // The keyword is wrapped in % wildcards, so any app name containing it matches. For
            // example, "map" matches "Offline Maps", because SQLite's LIKE ignores ASCII case. A %
            // or _ inside the keyword also acts as a wildcard.
            c = db.query(TABLE_APK_CACHE, null, FIELD_APP_NAME
                            + " like ?", new String[]{"%" + keyword + "%"}, null, null,
                    null);

            // For an empty result, moveToFirst leaves the cursor past the end, so isAfterLast is
            // true at once and an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String path = c.getString(c.getColumnIndex(FIELD_PATH));
                // Rows under ignored paths stay in the table but are left out of the result, so
                // the list can be shorter than the row count.
                if (!ApkManager.isIgnorePath(path)) {
                    String packageName = c.getString(c
                            .getColumnIndex(FIELD_PACKAGE_NAME));
                    String appName = c.getString(c.getColumnIndex(FIELD_APP_NAME));
                    int versionCode = c.getInt(c.getColumnIndex(FIELD_VERSION_CODE));
                    String versionName = c
                            .getString(c.getColumnIndex(FIELD_VERSION_NAME));
                    long fileSize = c.getLong(c.getColumnIndex(FIELD_FILE_SIZE));
                    long lastModified = c.getLong(c
                            .getColumnIndex(FIELD_LAST_MODIFIED));
                    Bitmap appIcon = Utils.byteArrayToBitmap(c.getBlob(c
                            .getColumnIndex(FIELD_APP_ICON)));
                    // A null or undecodable blob yields the default icon, so every returned
                    // ApkInfo has an icon.
                    if (appIcon == null) {
                        appIcon = Utils.getDefaultIconBitmap(mContext);
                    }
                    ApkInfo apkInfo = new ApkInfo(packageName, appName,
                            versionCode, versionName, path, fileSize, lastModified, appIcon);

                    apks.add(apkInfo);
                }
                c.moveToNext();
            }
        } finally {
            c.close();
            db.close();
        }
        return apks;
    }


    /**
     * Returns every cached APK outside ignored paths, in the table's natural order, built the same
     * way as the keyword search.
     */
    public List<ApkInfo> getCachedApkList() {
        SQLiteDatabase db = getReadableDatabase();
        List<ApkInfo> apks = new ArrayList<ApkInfo>();

        Cursor c = null;
        try {
            // The order of this projection fixes the numeric indexes below: 0 is the package name
            // through 6 the last-modified time, and the icon at 7 is looked up by name.
            c = db.query(TABLE_APK_CACHE, new String[]{FIELD_PACKAGE_NAME, FIELD_APP_NAME, FIELD_VERSION_CODE,
                            FIELD_VERSION_NAME, FIELD_PATH, FIELD_FILE_SIZE, FIELD_LAST_MODIFIED, FIELD_APP_ICON}, null,
                    null, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                String path = c.getString(4);
                if (!ApkManager.isIgnorePath(path)) {
                    String packageName = c.getString(0);
                    String appName = c.getString(1);
                    int versionCode = c.getInt(2);
                    String versionName = c.getString(3);
                    long fileSize = c.getLong(5);
                    long lastModified = c.getLong(6);
                    Bitmap appIcon = Utils.byteArrayToBitmap(c.getBlob(c
                            .getColumnIndex(FIELD_APP_ICON)));
                    if (appIcon == null) {
                        appIcon = Utils.getDefaultIconBitmap(mContext);
                    }
                    ApkInfo apkInfo = new ApkInfo(packageName, appName,
                            versionCode, versionName, path, fileSize, lastModified, appIcon);

                    apks.add(apkInfo);
                }
                c.moveToNext();
            }
        } finally {
            c.close();
            db.close();
        }
        return apks;
    }

    public void removeCachedApk(String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_APK_CACHE, FIELD_PATH + "=?", new String[]{path});
        db.close();
    }

    /**
     * Unlike the two list readers, this keeps rows under ignored paths. Results are keyed by file
     * path, so when two rows share a path, the row read later replaces the earlier one.
     */
    public Map<String, ApkInfo> fetchApkCache() {
        SQLiteDatabase db = getReadableDatabase();
        Map<String, ApkInfo> apkInfoMap = new HashMap<String, ApkInfo>();

        Cursor c = null;
        try {
            c = db.query(TABLE_APK_CACHE, new String[]{FIELD_PACKAGE_NAME, FIELD_APP_NAME, FIELD_VERSION_CODE,
                            FIELD_VERSION_NAME, FIELD_PATH, FIELD_FILE_SIZE, FIELD_LAST_MODIFIED, FIELD_APP_ICON}, null,
                    null, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                String packageName = c.getString(0);
                String appName = c.getString(1);
                int versionCode = c.getInt(2);
                String versionName = c.getString(3);
                String path = c.getString(4);
                long fileSize = c.getLong(5);
                long lastModified = c.getLong(6);
                Bitmap appIcon = Utils.byteArrayToBitmap(c.getBlob(7));
                if (appIcon == null) {
                    appIcon = Utils.getDefaultIconBitmap(mContext);
                }
                ApkInfo apkInfo = new ApkInfo(packageName, appName,
                        versionCode, versionName, path, fileSize, lastModified, appIcon);

                apkInfoMap.put(path, apkInfo);
                c.moveToNext();
            }
        } finally {
            c.close();
            db.close();
        }
        return apkInfoMap;
    }

    public void clearScanCache() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_SCAN_CACHE);
        db.close();
    }

    /**
     * Uses the same clear-then-transaction pattern as insertApkCache. The map replaces the whole
     * scan table with one row per directory path and its last-modified time.
     */
    public void insertScanCache(Map<String, Long> dirCache) {
        clearScanCache();

        SQLiteDatabase db = getWritableDatabase();
        Iterator<Map.Entry<String, Long>> iter = dirCache.entrySet().iterator();
        Map.Entry<String, Long> entry;
        Utils.log("start scan cache transaction");
        db.beginTransaction();
        try {
            while (iter.hasNext()) {
                entry = iter.next();

                String dirPath = entry.getKey();
                Long lastModifiedTime = entry.getValue();

                ContentValues cv = new ContentValues();
                cv.put(FIELD_DIR_PATH, dirPath);
                cv.put(FIELD_LAST_MODIFIED, lastModifiedTime);

                db.insert(TABLE_SCAN_CACHE, null, cv);
            }
            db.setTransactionSuccessful();
            Utils.log("scan cache transaction succeed");
        } finally {
            db.endTransaction();
            Utils.log("end scan cache transaction");
            db.close();
        }
    }

    /**
     * Returns each cached directory path with its stored time; an empty table gives an empty map.
     */
    public Map<String, Long> fetchScanCache() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_SCAN_CACHE, new String[]{FIELD_DIR_PATH, FIELD_LAST_MODIFIED}, null, null, null, null, null);

        Map<String, Long> scanCacheMap = new HashMap<String, Long>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String dirPath = c.getString(0);
            long lastModifiedTime = c.getLong(1);
            scanCacheMap.put(dirPath, lastModifiedTime);

            c.moveToNext();
        }
        c.close();
        db.close();
        return scanCacheMap;
    }
}

/*
 * Keeps two caches in a local SQLite database: APK metadata with each icon stored as a BLOB, and
 * directory paths paired with last-modified times. Each insert method first empties its table,
 * then writes the whole given collection inside one transaction, so a table only ever holds the
 * most recent snapshot passed in. The fetch methods read every row back into a HashMap, keyed by
 * APK path or by directory path. Icons go through Utils.bitmapToByteArray on write and
 * Utils.byteArrayToBitmap on read.
 */
package mobi.rennovik.installer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApkCacheDB extends SQLiteOpenHelper {

	public static final String TAG = "ApkCacheDB";
	
	private static final String DATABASE_NAME = "apk_cache";
	/**
	 * Raising this number makes the helper call onUpgrade, which drops both tables and recreates
	 * them empty, so every cached row is lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_APK_CACHE = "apk_cache";
	private static final String TABLE_SCAN_CACHE = "scan_cache";
	
	private static final String FIELD_ID = "id";
	
	/*
	 * apk cache table fields
	 */
	private static final String FIELD_PACKAGE_NAME = "package_name";
	private static final String FIELD_APP_NAME = "app_name";
	private static final String FIELD_VERSION_NAME = "version_name";
	private static final String FIELD_PATH = "path";
	private static final String FIELD_FILE_SIZE = "file_size";
	private static final String FIELD_LAST_MODIFIED = "last_modified";
	private static final String FIELD_APP_ICON = "app_icon";
	
	/*
	 * scan cache table fields
	 */
	private static final String FIELD_DIR_PATH = "dir_path";	
	
	public ApkCacheDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {	
		// Neither table has a UNIQUE constraint, so the database itself accepts repeated package
		// names, paths or directory paths.
		final String SQL_CREATE_TABLE_APK_CACHE = "CREATE TABLE " + TABLE_APK_CACHE + " (" 
				+ FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ FIELD_PACKAGE_NAME + " TEXT,"
				+ FIELD_APP_NAME + " TEXT, "
				+ FIELD_VERSION_NAME + " TEXT, "
				+ FIELD_PATH + " TEXT, "
				+ FIELD_FILE_SIZE + " BIGINT,"
				+ FIELD_LAST_MODIFIED + " BIGINT,"
				+ FIELD_APP_ICON + " BLOB"
				+ ")";
		
		final String SQL_CREATE_TABLE_SCAN_CACHE = "CREATE TABLE " + TABLE_SCAN_CACHE + " (" 
				+ FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ FIELD_DIR_PATH + " TEXT, "
				+ FIELD_LAST_MODIFIED + " BIGINT"
				+ ")";
		
		db.execSQL(SQL_CREATE_TABLE_APK_CACHE);
		db.execSQL(SQL_CREATE_TABLE_SCAN_CACHE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		final String SQL_DROP_TABLE_APK_CACHE = "DROP TABLE IF EXISTS " + TABLE_APK_CACHE;
		final String SQL_DROP_TABLE_SCAN_CACHE = "DROP TABLE IF EXISTS " + TABLE_SCAN_CACHE;	
		
		db.execSQL(SQL_DROP_TABLE_APK_CACHE);
		db.execSQL(SQL_DROP_TABLE_SCAN_CACHE);
		
		this.onCreate(db);
	}
	
	public void clearApkCache() {
		SQLiteDatabase db = getWritableDatabase();
		
		final String SQL_CLEAR_APK_CACHE = "DELETE FROM " + TABLE_APK_CACHE;
		
		db.execSQL(SQL_CLEAR_APK_CACHE);
	}
	
	public void insertApkCache(Collection<ApkInfo> apkCol) {
		// The delete runs as its own statement before beginTransaction, so it is already committed
		// when the inserts start; if the transaction then rolls back, the table is left empty
		// rather than holding the old rows.
		clearApkCache();
		
		SQLiteDatabase db = getWritableDatabase();
		Iterator<ApkInfo> iterator = apkCol.iterator();
		
		ApkInfo apkInfo;
		ContentValues contentValues;
		String packageName;
		String appName;
		String versionName;
		String path;
		long fileSize;
		long lastModified;
		byte[] appIconBytes;
		
		Utils.log(TAG, "start apk cache transaction");
		// All inserts share one transaction: if an exception leaves the loop before
		// setTransactionSuccessful, endTransaction in the finally block rolls every insert back.
		db.beginTransaction();
		try {
			while (iterator.hasNext()) {			
				apkInfo = iterator.next();			
				contentValues = new ContentValues();
				
				packageName = apkInfo.getPackageName();
				appName = apkInfo.getAppName();
				versionName = apkInfo.getVersionName();
				path = apkInfo.getPath();
				fileSize = apkInfo.getFileSize();
				lastModified = apkInfo.getLastModified();
				appIconBytes = Utils.bitmapToByteArray(apkInfo.getAppIcon());
				
				contentValues.put(FIELD_PACKAGE_NAME, packageName);
				contentValues.put(FIELD_APP_NAME, appName);
				contentValues.put(FIELD_VERSION_NAME, versionName);
				contentValues.put(FIELD_PATH, path);
				contentValues.put(FIELD_FILE_SIZE, fileSize);
				contentValues.put(FIELD_LAST_MODIFIED, lastModified);
				contentValues.put(FIELD_APP_ICON, appIconBytes);
				
				// SQLiteDatabase.insert returns -1 on failure instead of throwing, and that result
				// is ignored here, so one bad row does not stop the rest of the batch.
				db.insert(TABLE_APK_CACHE, null, contentValues);
			}
			db.setTransactionSuccessful();
			Utils.log(TAG, "apk cache transaction succeed");
		} finally {
			db.endTransaction();
			Utils.log(TAG, "end apk cache transaction");
		}
	}
	
	public Map<String, ApkInfo> fetchApkCache() {
		SQLiteDatabase db = getReadableDatabase();
		
		// The loop below reads columns by position 0 to 6, so those indexes follow the order of
		// this array, not the table's column order.
		final String[] columns = { FIELD_PACKAGE_NAME,
								   FIELD_APP_NAME,
								   FIELD_VERSION_NAME,
								   FIELD_PATH,
								   FIELD_FILE_SIZE,
								   FIELD_LAST_MODIFIED,
								   FIELD_APP_ICON };	
		
		Cursor cursor = db.query(TABLE_APK_CACHE, columns, null, null, null, null, null);	
		
		Map<String, ApkInfo> apkCacheMap = new HashMap<String, ApkInfo>();
		ApkInfo apkInfo;
		String packageName;
		String appName;
		String versionName;
		String path;
		long fileSize;
		long lastModified;		
		byte[] appIconBytes;
		Bitmap appIconBitmap;
		
		// On an empty table moveToFirst finds no row and isAfterLast is already true, so the loop
		// is skipped and an empty map is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			packageName = cursor.getString(0);
			appName = cursor.getString(1);
			versionName = cursor.getString(2);
			path = cursor.getString(3);
			fileSize = cursor.getLong(4);
			lastModified = cursor.getLong(5);
			appIconBytes = cursor.getBlob(6);
			appIconBitmap = Utils.byteArrayToBitmap(appIconBytes);
			
			apkInfo = new ApkInfo(packageName, appName, versionName, path,
					              fileSize, lastModified, appIconBitmap);	
			
			// Keyed by path, so rows that share a path collapse into one entry. For example, two
			// rows with the same path give a single entry that holds the later row read.
			apkCacheMap.put(path, apkInfo);
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return apkCacheMap;
	}
	
	public void clearScanCache() {
		SQLiteDatabase db = getWritableDatabase();
		
		final String SQL_CLEAR_SCAN_CACHE = "DELETE FROM " + TABLE_SCAN_CACHE;
		
		db.execSQL(SQL_CLEAR_SCAN_CACHE);
	}
	
	public void insertScanCache(Map<String, Long> scanCacheMap) {
		// The delete is committed before the transaction starts, just as in insertScanCache's apk
		// counterpart, so a failed batch leaves no scan rows.
		clearScanCache();
		
		SQLiteDatabase db = getWritableDatabase();
		Iterator<Map.Entry<String, Long>> iterator = scanCacheMap.entrySet().iterator();
		
		ContentValues contentValues;
		String dirPath;
		Long lastModified;
		
		Utils.log(TAG, "start scan cache transaction");
		db.beginTransaction();
		try {
			while (iterator.hasNext()) {
				Map.Entry<String, Long> entry = iterator.next(); 
				dirPath = entry.getKey();
				// A null value is stored as SQL NULL, and fetchScanCache reads such a column back
				// through getLong, which gives 0 for NULL.
				lastModified = entry.getValue();
				
				contentValues = new ContentValues();;
				contentValues.put(FIELD_DIR_PATH, dirPath);
				contentValues.put(FIELD_LAST_MODIFIED, lastModified);
				
				db.insert(TABLE_SCAN_CACHE, null, contentValues);
			}
			db.setTransactionSuccessful();
			Utils.log(TAG, "scan cache transaction succeed");
		} finally {
			db.endTransaction();
			Utils.log(TAG, "end scan cache transaction");
		}
	}
	
	public Map<String, Long> fetchScanCache() {
		SQLiteDatabase db = getReadableDatabase();
		
		final String[] columns = { FIELD_DIR_PATH, FIELD_LAST_MODIFIED };
		Cursor cursor = db.query(TABLE_SCAN_CACHE, columns, null, null, null, null, null);
		
		String dirPath;
		Long lastModified;
		Map<String, Long> scanCacheMap = new HashMap<String, Long>();
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			dirPath = cursor.getString(0);
			// Cursor.getLong returns a primitive long, which is boxed into the Long that the map
			// holds.
			lastModified = cursor.getLong(1);
			
			scanCacheMap.put(dirPath, lastModified);
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return scanCacheMap;
	}

}

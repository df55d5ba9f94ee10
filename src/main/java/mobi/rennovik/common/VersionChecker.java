/*
 * Fetches one JSON object from a remote endpoint, keyed by this package name and locale, and uses
 * it for update checks and recommended-app popups. getDataWithCache keeps the first successful
 * response in dataCache; checkUpdateWithdata compares its "version_code" with the installed
 * versionCode, and checkUpdate passes the result to the listener. Recommendations work in two
 * phases across calls: FetchRecommendedApp downloads the first eligible app's icon and saves its
 * JSON in default SharedPreferences, and a later checkSavedRecommendedApp turns that into a
 * RecommendApp for the listener and clears the flag. checkUpdateinThread throttles network work
 * with a stored timestamp; test mode cuts the interval to 1 ms and turns on debug logs.
 */
package mobi.rennovik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
	public interface Defs{
		/**
		 * Four consecutive codes: 257, 258, 259 and 260.
		 */
		public static final int BRING_USER_TO_UPDATE = 257;		
		public static final int UPDATE_APP_DATA = BRING_USER_TO_UPDATE + 1;
		public static final int NO_UPDATE = UPDATE_APP_DATA + 1;
		public static final int POP_RECOMMEND_APP = NO_UPDATE + 1;
	}
	
	private final String checkTimeStr = "lastchecktime";
	private final String lastRecommendVer = "lastrecommendver";

	private static final String TAG = "VersionChecker";
	private boolean isTest = false;
	private RennovikEventListener listener = null;
	private Context mContext = null;
	/**
	 * Minimum gap between throttled checks in milliseconds: 21600000 ms is six hours.
	 */
	private long intervalTime = 21600000;
	/**
	 * Stays null until a fetch succeeds, so a failed fetch is retried on the next call; read by
	 * getGender and getAge.
	 */
	private JSONObject dataCache = null;
	
	public VersionChecker(Context mContext, RennovikEventListener listener, boolean test) {
		this.mContext = mContext;
		this.listener = listener;
		if (test) {
			intervalTime = 1;
			isTest = true;
		}
	}

	/**
	 * Runs on the caller's thread, network included; the saved recommendation is shown first, then
	 * the update check, then the next recommendation is fetched.
	 */
	public void checkUpdateAndRecommend(Context context){
		checkSavedRecommendedApp(context);
		
		checkUpdate(context); 
		FetchRecommendedApp(context);
	}

	private void checkSavedRecommendedApp(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Set to true by FetchRecommendedApp only after the icon download succeeded.
		boolean isDataValid = settings.getBoolean("recommend", false);
		if (isDataValid) {
			String recommendStr = settings.getString("recommend_string",
					null);
			if (recommendStr != null) {
				try {
					JSONObject data = new JSONObject(
							recommendStr);

					String pkgname = data.getString("package_name");
					String title = data.getString("title");
					String description = data.getString("description");
					// Points at the single icon file FetchRecommendedApp writes, not the server's
					// icon_url.
					String icon = context.getFilesDir()
						.toString() + "/icon.png";
					String downloadpath = data.getString("download_url");
					
					if (listener != null) {
						listener.onFetchedRecommendApp(
								new RecommendApp(pkgname,
										title, description, icon,
										downloadpath));
					}

					// Cleared after the listener is called, or skipped when it is null; a
					// JSONException above leaves the flag set, so the same saved string is tried
					// again next time.
					Editor editor = settings.edit();
					editor.putBoolean("recommend", false);
					editor.commit();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	private void FetchRecommendedApp(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Defaults to 0, so any positive popup_version counts as new on the first run.
		int lastversion = settings.getInt(lastRecommendVer, 0);

		JSONObject appData = getDataWithCache(context);
		
		if (appData == null) {
			if (isTest)
				Log.d(TAG, "null app data.");
			return;
		}
		try {
			String apps = appData.getString("apps");
			if (apps == null)
				return;

			// popup_version arrives as a string; a non-numeric value throws and is swallowed by
			// the catch below.
			int version = Integer.valueOf(appData.getString("popup_version"));
			// Example: stored 3 and server 4 scans the list; server 3 or lower does nothing.
			if (version > lastversion) {
				// has new recommended app need to pop up
				JSONArray ja = new JSONArray(apps);
				int count = ja.length();

				// Skips installed apps and apps whose min_sdk_version is above the device; the
				// first remaining app ends the scan, whether or not its icon downloads.
				for(int i = 0; i<count; i++){
				    JSONObject data = ja.getJSONObject(i);
				    String icon = data.getString("icon_url");
				    
				    String pkgname = data.getString("package_name");
					if (detectAPP(pkgname, context)) {
						if(isTest)
							Log.d(TAG, "Installed, no need to pop, next one:" + pkgname);
						continue;
					}
					
					if(data.has("min_sdk_version")){
						int min_version = data.getInt("min_sdk_version");
						if(getSDKVersionNumber()<min_version){
							if(isTest)
								Log.d(TAG, "Low SDK version, no need to pop:" + pkgname);
							continue;
						}
					}
				    
					String parent = mContext.getFilesDir()
					.getAbsolutePath();

					String path = parent + "/icon.png";

					// Only one icon file exists, so a new candidate replaces any icon still
					// pending from a saved recommendation.
					File f = new File(path);
					if (f.exists()) {
						f.delete();
					}

					if (download(icon, path) == 0) {
						// remember the app so it is shown on a later check
						if (isTest)
							Log.d(TAG,
									"icon downloaded");

						Editor editor = settings.edit();
						editor.putBoolean("recommend", true);
						editor.putString("recommend_string", data.toString());
						// Storing the version stops this batch from being offered again; on
						// failure it is not stored, so the whole scan repeats next time.
						editor.putInt(lastRecommendVer, version);
						editor.commit();
						return;
					} else {
						if (isTest)
							Log.d(TAG,
									"icon download fail, will try again next time.");
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: last check at T and now T plus five hours gives 18000000, not above 21600000, so no
	 * network work happens and only the saved recommendation is shown, on the calling thread.
	 */
	public void checkUpdateinThread(final boolean checkUpdate, final boolean checkRecommends) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		Long lastCheckTime = settings
				.getLong(this.checkTimeStr, 0);

		if (System.currentTimeMillis()
				- lastCheckTime > intervalTime) {
			Thread t = new Thread(null, new Runnable() {
				public void run() {
					// Inside the thread the order matches checkUpdateAndRecommend: saved popup,
					// update check, then fetching the next recommendation.
					if(checkRecommends){ 
						if (isTest) {
							Log.d(TAG,
									"CheckUpdateAndData");									
						}							
						checkSavedRecommendedApp(mContext);
				    }
					if(checkUpdate)
						checkUpdate(mContext);
					if(checkRecommends)
						FetchRecommendedApp(mContext);

				}
			}, "CheckUpdateAndData");
			t.start();
			
			// The timestamp is written right after the thread starts, not when it finishes, so a
			// failed fetch still waits a full interval.
			Editor editor = settings.edit();		
			editor.putLong(this.checkTimeStr,
					System.currentTimeMillis());
			editor.commit();
		} else if(checkRecommends) {
			checkSavedRecommendedApp(mContext);			
		}
	}

	public void checkUpdateinThreadIgnoreInterval(){
		// Make the update process in a separate thread
		Thread ckThread = new Thread(null, new Runnable() {
			public void run() {
				// Don't consider the interval when checking update here. 
				dataCache = null;
				checkUpdate(mContext);
			}
		}, "CheckUpdate");
		ckThread.start();
	}
	
	public boolean checkUpdateOnly(){
		return checkUpdateWithdata(mContext).needUpdate;
	}
	
	public CheckerResult checkUpdateWithdata(){
		return checkUpdateWithdata(mContext);
	}

	/**
	 * Returns false and null data when the fetch fails; if "version_code" is missing, getInt
	 * throws before "data" is read, so data stays null too.
	 */
	private CheckerResult checkUpdateWithdata(Context context){
		boolean ret = false;
		JSONObject data = null;
		JSONObject appData = getDataWithCache(context);

		if (appData != null) {
			try {
				int ver = appData
				.getInt("version_code");
				if (isTest)
					Log.d(TAG, "version:" + ver);
				
				// Example: server 12 against installed 11 gives true; equal codes give false.
				ret = ver > getCurrentVersionCode(context);
				
				// isNull covers both an absent key and a JSON null, avoiding an exception from
				// getJSONObject.
				if(!appData.isNull("data"))
				    data = appData.getJSONObject("data");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return new CheckerResult(ret, data);
	}	
	
	/**
	 * hasUpdate fires before onFetchedData, and onFetchedData fires whenever "data" exists, even
	 * with no update.
	 */
	private boolean checkUpdate(Context context) {
		CheckerResult mCheckerResult = checkUpdateWithdata(context);

		if (mCheckerResult.needUpdate) {
			if (isTest)
				Log.d(TAG, "need update");
			listener.hasUpdate(mCheckerResult.js);
		} 
		
		if(mCheckerResult.js != null){
			if (isTest)
				Log.d(TAG, "fetched data");
			listener.onFetchedData(mCheckerResult.js);
		}

		return mCheckerResult.needUpdate;
	}
	
	/**
	 * Only a non-null response is cached, and the cache lives as long as this instance.
	 */
	private JSONObject getDataWithCache(Context context){
		if(dataCache != null){
			if (isTest)
				Log.d(TAG, "use cache");
		} else {
			dataCache = getData(context);
		}
		if (isTest)
			Log.d(TAG, "fetch:" + dataCache);
		
		return dataCache;
	}
	
	private JSONObject getData(Context context){
		if (isTest)
			Log.d(TAG, "fetch data");
		
		JSONObject data = null;
		AndroidHttpClient httpClient = AndroidHttpClient
				.newInstance(getUserAgent());
		String localURL = "http://app.examplevendor.example/featured_app_v2.php?package_name="
			+ context.getPackageName()
			+ "&lang=" + Locale.getDefault();
		
		if (isTest)
				Log.d(TAG, localURL);
		HttpGet localHttpGet = new HttpGet(localURL);
		try {
			HttpResponse hrs = httpClient.execute(localHttpGet);
			
			if (hrs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream instreams = hrs.getEntity().getContent();
				BufferedReader in = new BufferedReader(
						new InputStreamReader(instreams,
								"utf-8"));
				// Only the first line of the body is parsed, so the server must send the JSON on
				// one line.
				String result = in.readLine();

				if(result != null)
					data = new JSONObject(result);
			}
		} catch (Exception e) {		
			e.printStackTrace();	
		} finally {
			// Closed in finally so the client is released on every path, including non-200 replies
			// that yield null.
			if (httpClient != null) {
				httpClient.close();
			}
		}
				
		return data;
	}

	private static int getCurrentVersionCode(Context mContext) {
		PackageManager manager = mContext.getPackageManager();
		String packageName = mContext.getPackageName();
		// Falls back to 1 when the package lookup fails, so any server code above 1 then means an
		// update.
		int versionCode = 1;
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * Copies a URL to a local file and returns 0 when at least one byte was written, -1 otherwise.
	 */
	private int download(String downloadPath, String localpath) {
		OutputStream out = null;
		InputStream in = null;
		long numWritten = 0;

		try {
			// The file is opened before connecting, so it is created even when the connection then
			// fails.
			out = new BufferedOutputStream(new FileOutputStream(localpath));

			URL url = new URL(downloadPath);
			URLConnection conn = url.openConnection();

			conn.setRequestProperty("User-agent",
					"User-Agent=Mozilla/5.0 (Windows NT 6.1; WOW64; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
			// Only a connect timeout of 20 seconds is set; reads use the connection's default.
			conn.setConnectTimeout(20000);

			in = conn.getInputStream();

			byte[] buffer = new byte[1024];
			int numRead = 0;
			while ((numRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, numRead);
				numWritten += numRead;
			}

		} catch (Exception exception) {
			exception.printStackTrace();
			// Resetting the count makes a partial download count as failure, though the partial
			// file stays on disk.
			numWritten = 0;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		return (numWritten == 0) ? -1 : 0;
	}

	/**
	 * True when the package is installed; a NameNotFoundException means it is not.
	 */
	private static boolean detectAPP(String name, Context context) {

		PackageManager pm = context.getPackageManager();

		try {
			pm.getPackageInfo(name, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static int getSDKVersionNumber() {
		int sdkVersion;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			// A non-numeric SDK string maps to 0, which fails any positive min_sdk_version check
			// above.
			sdkVersion = 0;
		}
		return sdkVersion;
	}
	
	/**
	 * The optional "gender" of the fetched data: 0 female, 1 male, -1 when absent.
	 */
	public int getGender(){
		return dataCache == null ? -1 : dataCache.optInt("gender", -1);
	}

	/**
	 * The optional "age" of the fetched data, 0 when absent.
	 */
	public int getAge(){
		return dataCache == null ? 0 : dataCache.optInt("age", 0);
	}

	public static String getUserAgent(){
		// Built from the OS release, default locale, device model and SDK string; getData sends it
		// as the HTTP client's user agent.
		return "Mozilla/5.0 (Linux; U; Android "+ Build.VERSION.RELEASE +"; "+ Locale.getDefault().toString() +"; "+Build.MODEL+" Build/"+Build.VERSION.SDK+") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	}
}

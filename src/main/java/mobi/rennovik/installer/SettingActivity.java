/*
 * The screen's widgets, inflated from R.xml.settings, write the keys below, and the static getters
 * read them back with their own defaults. Three preferences get handlers: the notification switch
 * shows or cancels the ongoing notification, the ignored-folders entry opens a removal dialog, and
 * clear-cache empties the cache and raises a flag for InstallerActivity. Other state is kept under
 * the same file too, such as the startup count, the last scan time and the in-app purchase flag.
 */
package mobi.rennovik.installer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

/**
 * The settings screen, and the accessors that the rest of the app reads the settings and its own
 * stored state through. Everything lives in the "apk_setting" preferences.
 */
public class SettingActivity extends PreferenceActivity {
	/**
	 * KEY_NOTIFICATION, KEY_IGNORED_FOLDERS and KEY_CLEAR_CACHE are looked up with findPreference
	 * in onCreate, so R.xml.settings must declare them, or the listener calls there fail on a
	 * null.
	 */
	private static final String KEY_DISPLAY_PATH = "display_path";
	private static final String KEY_SCAN_HIDDEN_DIRS = "scan_hidden_dirs";
	private static final String KEY_MAX_SCAN_DEPTH = "max_scan_depth";
	private static final String KEY_DEFAULT_SORT_TYPE = "default_sort_type";
	private static final String KEY_SAVE_DEFAULT_SORT_TYPE = "save_default_sort_type";
	private static final String KEY_AUTO_UPDATE = "auto_update";
	private static final String KEY_NOTIFICATION = "notification";
	private static final String KEY_IGNORED_FOLDERS = "ignored_folders";
	private static final String KEY_CLEAR_CACHE = "clear_cache";
	private static final String KEY_STARTUP_TIMES = "startup_times";
	private static final String KEY_IAB_AD_REMOVED = "iab_ad_removed";
	private static final String KEY_APP_TURBO = "app_turbo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set before addPreferencesFromResource so that the inflated widgets bind to the
		// app's own preference file instead of the default one.
		getPreferenceManager().setSharedPreferencesName(Constants.SHAREDPREFERENCE_NAME);
		addPreferencesFromResource(R.xml.settings);

		findPreference(KEY_NOTIFICATION).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is not stored yet when this runs; returning true below lets the
				// preference save it.
				if ((Boolean) newValue) {
					Utils.enableNotification(SettingActivity.this);
				} else {
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Utils.NOTIFICATION_ID);
				}
				return true;
			}
		});

		findPreference(KEY_IGNORED_FOLDERS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showIgnoreList();
				return true;
			}
		});

		findPreference(KEY_CLEAR_CACHE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ApkManager.clearCache(SettingActivity.this);
				// The static flag tells InstallerActivity that the cache was emptied.
				InstallerActivity.isClearCache = true;
				Toast.makeText(SettingActivity.this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	/**
	 * Tapping a folder takes it off the ignore list; the main screen then offers to reload.
	 */
	private void showIgnoreList() {
		final String[] ignoreList = IgnoreList.loadIgnoreList(this);
		new AlertDialog.Builder(this).setTitle(R.string.setting_ignore_list)
				.setAdapter(new IgnoreListAdapter(this, ignoreList, R.layout.ignore_list_item),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The index points into the array loaded when the dialog opened. A
								// tap on an adapter item closes an AlertDialog, so the shortened
								// list shows only when the dialog is opened again.
								IgnoreList.removeFromIgnoreList(SettingActivity.this, ignoreList[which]);
								ApkManager.SetIgnoreListFlagChangedBySetting(true);
							}
						})
				.setNegativeButton(R.string.ok, null).show();
	}

	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Constants.SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static boolean enableDisplayPath(Context context) {
		return getPreferences(context).getBoolean(KEY_DISPLAY_PATH, true);
	}

	public static boolean enableScanHiddenDirectories(Context context) {
		return getPreferences(context).getBoolean(KEY_SCAN_HIDDEN_DIRS, false);
	}

	public static int getMaxScanDepth(Context context) {
		// List preferences store strings, so the depth is parsed; the default "5" gives 5, and a
		// stored non-numeric string would throw NumberFormatException.
		return Integer.parseInt(getPreferences(context).getString(KEY_MAX_SCAN_DEPTH, "5"));
	}

	public static int getDefaultSortType(Context context) {
		// The sort type is stored as a string to match setDefaultSortType: 2 is written as "2" and
		// read back as 2.
		return Integer.parseInt(getPreferences(context).getString(KEY_DEFAULT_SORT_TYPE, "0"));
	}

	public static void setDefaultSortType(Context context, int sortType) {
		getPreferences(context).edit().putString(KEY_DEFAULT_SORT_TYPE, String.valueOf(sortType)).apply();
	}

	public static boolean enableSaveDefaultSortType(Context context) {
		return getPreferences(context).getBoolean(KEY_SAVE_DEFAULT_SORT_TYPE, true);
	}

	public static boolean enableAutoUpdate(Context context) {
		return getPreferences(context).getBoolean(KEY_AUTO_UPDATE, true);
	}

	public static boolean enableNotification(Context context) {
		return getPreferences(context).getBoolean(KEY_NOTIFICATION, false);
	}

	/**
	 * How many times the app started before this start.
	 */
	public static int getAndIncreaseStartupTimes(Context context) {
		// Reading and writing are two separate steps: with 3 stored, this writes 4 and returns 3,
		// so the very first start returns 0.
		int times = getPreferences(context).getInt(KEY_STARTUP_TIMES, 0);
		getPreferences(context).edit().putInt(KEY_STARTUP_TIMES, times + 1).apply();
		return times;
	}

	public static void setLastScanTime(Context context, long time) {
		getPreferences(context).edit().putLong(Constants.KEY_LAST_SCAN_TIME, time).apply();
	}

	public static boolean isRemoveADIABStatusSetted(Context context) {
		// This separates a flag that was never written from one written as false, which getBoolean
		// alone cannot do.
		return getPreferences(context).contains(KEY_IAB_AD_REMOVED);
	}

	public static boolean isIABStatusADRemoved(Context context) {
		return getPreferences(context).getBoolean(KEY_IAB_AD_REMOVED, false);
	}

	public static void setRemoveADIABStatusFalseIfNotSetted(Context context) {
		if (!isRemoveADIABStatusSetted(context)) {
			// False is written only when nothing is stored yet, so a stored true is never
			// overwritten, and afterwards isRemoveADIABStatusSetted reports true.
			getPreferences(context).edit().putBoolean(KEY_IAB_AD_REMOVED, false).apply();
		}
	}

	public static void setAppTurboEnabled(Context context, boolean enabled) {
		getPreferences(context).edit().putBoolean(KEY_APP_TURBO, enabled).apply();
	}
}

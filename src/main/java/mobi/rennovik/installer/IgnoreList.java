/*
 * Keeps the ignored folder paths as one newline-joined preference string, which is read whole and
 * written back whole on every change.
 */
package mobi.rennovik.installer;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folders the user excluded, one path per line in the "apk_setting" preferences.
 */
public class IgnoreList {
	private static final String KEY_IGNORE_LIST = "ignore_list";

	/**
	 * Never null; empty when nothing is ignored.
	 */
	public static String[] loadIgnoreList(Context context) {
		String list = SettingActivity.getPreferences(context).getString(KEY_IGNORE_LIST, "");
		// The empty check is needed because "".split("\n") returns one empty element, which would
		// read as an ignored empty path.
		return list.isEmpty() ? new String[0] : list.split("\n");
	}

	private static void saveIgnoreList(Context context, List<String> list) {
		// An empty list is joined to "", which loadIgnoreList reads back as no entries.
		SettingActivity.getPreferences(context).edit().putString(KEY_IGNORE_LIST, TextUtils.join("\n", list)).apply();
	}

	public static void addToIgnoreList(Context context, String path) {
		List<String> list = new ArrayList<String>(Arrays.asList(loadIgnoreList(context)));
		// A path that is already listed causes no write, so the list never gains duplicates.
		if (!list.contains(path)) {
			list.add(path);
			saveIgnoreList(context, list);
		}
	}

	public static void removeFromIgnoreList(Context context, String path) {
		List<String> list = new ArrayList<String>(Arrays.asList(loadIgnoreList(context)));
		// Only the first equal entry is removed; when the path is absent, the same list is written
		// again.
		list.remove(path);
		saveIgnoreList(context, list);
	}
}

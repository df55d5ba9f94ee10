/*
 * Calls FileListener, MountInfoManager and InstallerActivity's list view directly instead of
 * through taps, then checks the cache, the mount list and the saved sort setting they leave
 * behind. Folder events are delivered to the listener by hand.
 */
package mobi.rennovik.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/**
 * The public calls beside the screens.
 */
public class PublicCallsTest extends AppTest {

	@Test
	public void fileListenerKeepsTheCacheInStepWithItsFolder() throws Exception {
		File folder = new File(storage, "Download");
		putApk("notes", "Download/notes.apk");
		putApk("weather", "Download/weather.APK");
		ApkCacheDBHelper cache = new ApkCacheDBHelper(app);
		// Watches the Download folder; onEvent is called directly with a file name relative to it.
		FileListener listener = new FileListener(app, folder.getPath());

		listener.onEvent(FileObserver.MOVED_TO, "notes.apk");
		listener.onEvent(FileObserver.MOVED_TO, "weather.APK");
		// Only notes.apk reaches the cache; the name ending in upper-case ".APK" is not taken up.
		assertEquals(1, cache.getCachedApkList().size());
		assertEquals("com.example.notes", cache.getCachedApkList().get(0).getPackageName());

		// A delete event for a cached file removes its entry.
		listener.onEvent(FileObserver.DELETE, "notes.apk");
		assertTrue(cache.getCachedApkList().isEmpty());
	}

	@Test
	public void mountInfoManagerListsTheStorageWithItsSizes() {
		MountInfoManager mounts = MountInfoManager.getInstance();
		// The test storage is the first mount, and a path under it maps back to it.
		assertEquals(storage.getPath(), mounts.getMountInfoList().get(0).getMountPoint());
		assertEquals(storage.getPath(), mounts.getMountPointByPath(storage.getPath() + "/Download/a.apk").getMountPoint());
		assertTrue(MountInfoManager.getTotalExternalStorageSize(storage.getPath()) > 0);
	}

	@Test
	public void setMenuSortSortsAndRemembersOnlyWhenSettingsSaySo() throws Exception {
		putApk("notes", "notes.apk");
		putApk("weather", "weather.apk");
		putApk("chess", "chess.apk");
		start();
		assertEquals(Arrays.asList("Chess", "Notes", "Weather"), rows());

		// The list view is reached through InstallerActivity's static field.
		InstallerActivity.localApkView.setMenuSort(ApkListAdapter.SORT_BY_NAME_DESC);
		Device.idle(0);
		assertEquals(Arrays.asList("Weather", "Notes", "Chess"), rows());
		// With default settings, the chosen sort is also saved as the default.
		assertEquals(ApkListAdapter.SORT_BY_NAME_DESC, SettingActivity.getDefaultSortType(app));

		// With "save_default_sort_type" off, the list still re-sorts but the saved default stays
		// on name descending.
		app.getSharedPreferences(Constants.SHAREDPREFERENCE_NAME, 0).edit().putBoolean("save_default_sort_type", false).apply();
		InstallerActivity.localApkView.setMenuSort(ApkListAdapter.SORT_BY_NAME_ASC);
		Device.idle(0);
		assertEquals(Arrays.asList("Chess", "Notes", "Weather"), rows());
		assertEquals(ApkListAdapter.SORT_BY_NAME_DESC, SettingActivity.getDefaultSortType(app));
	}
}

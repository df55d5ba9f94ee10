/*
 * Tests the rules under the scan and the cache directly. listenToTheScanner records each add,
 * update and remove broadcast as a short "ACTION filename" string, so a whole sequence is checked
 * in one assertion. scan runs a fresh ApkScanner over the storage root and idles so the broadcasts
 * arrive before the checks. Some tests set ApkManager's static ignore list directly or load it
 * with getApkList, because isIgnorePath and the cache queries only see the list once it is loaded.
 */
package mobi.rennovik.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

/**
 * The rules the scan and the cache rest on: the scanner, the cache's queries, ignored paths and
 * mount points.
 */
public class StorageRulesTest extends AppTest {
	/**
	 * Kept in arrival order, so a test can check the sequence of scanner events.
	 */
	private final List<String> broadcasts = new ArrayList<String>();

	private void listenToTheScanner() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_NOTIFY_ADD);
		filter.addAction(Constants.ACTION_NOTIFY_UPDATE);
		filter.addAction(Constants.ACTION_NOTIFY_REMOVE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// An action ending in "NOTIFY_ADD" with path /x/notes.apk is recorded as "ADD
				// notes.apk".
				broadcasts.add(intent.getAction().replaceAll(".*NOTIFY_", "") + " " + new File(intent.getStringExtra("apkPath")).getName());
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private void scan() throws Exception {
		ApkScanner scanner = new ApkScanner(app);
		scanner.init();
		// The per-folder callback does nothing; it returns Unit.INSTANCE because the scanner takes
		// a Kotlin function.
		scanner.scan(storage.getPath(), 5, false, dir -> Unit.INSTANCE);
		Device.idle(0);
	}

	private ApkInfo apk(String name, String path) {
		return new ApkInfo("pkg." + name, name, 1, "1", path, 1, 1, null);
	}

	@Test
	public void scannerCachesWhatParsesAndDropsFilesThatStopParsing() throws Exception {
		listenToTheScanner();
		File notes = putApk("notes", "notes.apk");
		// The unparsable file is never announced or cached.
		try (FileWriter broken = new FileWriter(new File(storage, "broken.apk"))) {
			broken.write("not an apk");
		}
		scan();
		assertEquals(Arrays.asList("ADD notes.apk"), broadcasts);
		scan();
		// A second scan over unchanged files announces nothing new.
		assertEquals(1, broadcasts.size());

		try (FileWriter writer = new FileWriter(notes)) {
			writer.write("no longer an apk");
		}
		// After the rewrite, the file is backdated so its time differs from the cached one and it
		// is read again; it no longer parses, so it is removed and the cache empties.
		assertTrue(notes.setLastModified(notes.lastModified() - 60000));
		scan();
		assertEquals(Arrays.asList("ADD notes.apk", "REMOVE notes.apk"), broadcasts);
		assertTrue(new ApkCacheDBHelper(app).fetchApkCache().isEmpty());
	}

	@Test
	public void scannerLeavesAnIgnoredVolumeAlone() throws Exception {
		listenToTheScanner();
		putApk("notes", "notes.apk");
		// Ignoring the whole storage root keeps the scan from announcing or caching anything.
		ApkManager.ignoreList = new String[]{storage.getPath()};
		scan();
		assertTrue(broadcasts.isEmpty());
		assertTrue(new ApkCacheDBHelper(app).fetchApkCache().isEmpty());
	}

	@Test
	public void cacheQueriesLeaveOutIgnoredPaths() {
		ApkCacheDBHelper cache = new ApkCacheDBHelper(app);
		cache.insertApkCache(Arrays.asList(apk("Notes", "/s/notes.apk"), apk("Notepad", "/s/old/notepad.apk"),
				apk("Weather", "/s/weather.apk")));
		IgnoreList.addToIgnoreList(app, "/s/old");
		// This loads the ignore list into ApkManager, which the queries below rely on.
		ApkManager.getApkList(app);

		// The keyword matches regardless of case, and Notepad drops out because it lies under the
		// ignored folder.
		assertEquals(1, cache.getApksByKeyword("NOTE").size());
		assertEquals("Notes", cache.getApksByKeyword("NOTE").get(0).getAppName());
		assertEquals(2, cache.getApksByKeyword("").size());
		assertEquals(2, cache.getCachedApkList().size());
		// fetchApkCache returns every stored row, including ignored ones.
		assertEquals(3, cache.fetchApkCache().size());

		cache.insertApkCache(Arrays.asList(apk("Chess", "/s/chess.apk")));
		assertEquals("Chess", cache.getCachedApkList().get(0).getAppName());
		// insertApkCache replaced the three earlier rows instead of adding to them.
		assertEquals(1, cache.fetchApkCache().size());
	}

	@Test
	public void ignoredPathsMatchAnywhereOnceLoaded() {
		IgnoreList.addToIgnoreList(app, "/s/old");
		// Before getApkList loads the stored list, the path is not yet treated as ignored.
		assertFalse(ApkManager.isIgnorePath("/s/old/a.apk"));
		ApkManager.getApkList(app);
		assertTrue(ApkManager.isIgnorePath("/s/old/a.apk"));
		// The match is on any part of the path: "/x/s/older.apk" contains "/s/old".
		assertTrue(ApkManager.isIgnorePath("/x/s/older.apk"));
		assertFalse(ApkManager.isIgnorePath("/s/new/a.apk"));
		assertFalse(ApkManager.isIgnorePath(null));
		assertFalse(ApkManager.removeApkFile(app, "/s/old/a.apk"));
	}

	@Test
	public void mountPointRules() throws Exception {
		MountInfoManager mounts = MountInfoManager.getInstance();
		List<MountInfoManager.MountInfo> list = mounts.getMountInfoList();
		// Clearing the returned list changes what the manager holds, so the mounts below replace
		// the real ones for the rest of this test.
		list.clear();
		list.add(mounts.new MountInfo("sdcard", "/mnt/sdcard", "auto"));
		list.add(mounts.new MountInfo("ext", "/mnt/sdcard/external_sd", "auto"));
		list.add(mounts.new MountInfo("sdcard2", "/mnt/sdcard2", "1"));
		mounts.getBadMountPointList().add("/mnt/sdcard/ext");

		List<String> outer = new ArrayList<String>();
		for (MountInfoManager.MountInfo info : mounts.getMountInfoListWithoutContains()) {
			outer.add(info.getMountPoint());
		}
		// /mnt/sdcard/external_sd lies inside /mnt/sdcard, so it is left out of the outer list.
		assertEquals(Arrays.asList("/mnt/sdcard", "/mnt/sdcard2"), outer);
		// A path maps to the deepest mount that holds it, here external_sd rather than
		// /mnt/sdcard.
		assertEquals("/mnt/sdcard/external_sd", mounts.getMountPointByPath("/mnt/sdcard/external_sd/a.apk").getMountPoint());
		assertEquals("/mnt/sdcard2", mounts.getMountPointByPath("/mnt/sdcard2/a.apk").getMountPoint());
		assertNull(mounts.getMountPointByPath("/data/a.apk"));
		// A bad mount point matches only whole folder names below it: "/mnt/sdcard/extra" does not
		// match, and neither does the mount point itself.
		assertTrue(mounts.isPathInBadMountPoint("/mnt/sdcard/ext/a.apk"));
		assertFalse(mounts.isPathInBadMountPoint("/mnt/sdcard/extra/a.apk"));
		assertFalse(mounts.isPathInBadMountPoint("/mnt/sdcard/ext"));

		Field proc = MountInfoManager.class.getDeclaredField("mProcMountList");
		proc.setAccessible(true);
		Method isMounted = MountInfoManager.class.getDeclaredMethod("isMounted", String.class);
		isMounted.setAccessible(true);
		proc.set(mounts, new ArrayList<String>());
		// With an empty mount table, any point counts as mounted.
		assertTrue((Boolean) isMounted.invoke(mounts, "/mnt/sdcard"));
		proc.set(mounts, Arrays.asList("/dev/block/vold/179:1 /mnt/sdcard vfat rw 0 0", "tmpfs /mnt/asec tmpfs rw 0 0"));
		// A trailing slash on the asked path still matches the table entry; /mnt/asec is listed
		// but still reads as not mounted.
		assertTrue((Boolean) isMounted.invoke(mounts, "/mnt/sdcard/"));
		assertFalse((Boolean) isMounted.invoke(mounts, "/mnt/sdcard2"));
		assertFalse((Boolean) isMounted.invoke(mounts, "/mnt/asec"));

		// 1536 is 1.5 × 1024, and 1610612736 is 1.5 × 1024³, so the sizes read 1.5KB and 1.5GB.
		assertEquals("1.5KB", MountInfoManager.formatSize(1536));
		assertEquals("1.0MB", MountInfoManager.formatSize(1024 * 1024));
		assertEquals("1.5GB", MountInfoManager.formatSize(1610612736L));
		// One decimal place is kept, and 1.25 gives "1.2".
		assertEquals("1.2", MountInfoManager.formatDecimal(1.25, 1));
	}
}

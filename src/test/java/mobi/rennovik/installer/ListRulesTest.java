/*
 * Checks ApkListAdapter and ApkInfo on their own, with no activity running. Each test fills the
 * adapter through add and reads the visible order back through names. The filter tests show that
 * filtering rebuilds from the full row set, so a row removed by path, removed as an object or
 * updated must stay that way after a later filter. The tests also cover the select-all toggle
 * results, Java serialization of an ApkInfo that carries a bitmap icon, and how the version text
 * is trimmed, prefixed and cut.
 */
package mobi.rennovik.installer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list's rules: sorting, filtering, the select-all cycle, and the version shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
	/**
	 * Starts empty. JUnit makes a new instance for each test method, so no rows carry over between
	 * tests.
	 */
	private final ApkListAdapter adapter = new ApkListAdapter(RuntimeEnvironment.getApplication(),
			new ArrayList<ApkInfo>(), R.layout.apk_list_item);

	/**
	 * The path comes from the name, so removing by path below must keep the name's case, as in
	 * "/sdcard/Notes.apk".
	 */
	private ApkInfo add(String name, long size, long date, boolean installed, boolean needUpdate) {
		ApkInfo info = new ApkInfo("pkg." + name, name, 1, "1.0", "/sdcard/" + name + ".apk", size, date, null);
		info.setAppInstalled(installed);
		info.setAppNeedUpdate(needUpdate);
		adapter.add(info);
		return info;
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((ApkInfo) adapter.getItem(i)).getAppName());
		}
		return names;
	}

	private void assertSorted(int sortType, String... expected) {
		adapter.sort(sortType);
		assertEquals(Arrays.asList(expected), names());
	}

	@Test
	public void sortsByEveryKeyAndAddsIntoTheCurrentOrder() {
		add("beta", 3, 10, true, false);
		add("Alpha", 1, 30, false, false);
		add("gamma", 2, 20, true, true);
		assertEquals(Arrays.asList("beta", "Alpha", "gamma"), names());

		// Name order ignores case: "Alpha" sorts before "beta", and later "beta" before "Bravo",
		// which a plain character order would reverse.
		assertSorted(ApkListAdapter.SORT_BY_NAME_ASC, "Alpha", "beta", "gamma");
		assertSorted(ApkListAdapter.SORT_BY_NAME_DESC, "gamma", "beta", "Alpha");
		// Sizes are Alpha 1, gamma 2, beta 3.
		assertSorted(ApkListAdapter.SORT_BY_SIZE_ASC, "Alpha", "gamma", "beta");
		assertSorted(ApkListAdapter.SORT_BY_SIZE_DESC, "beta", "gamma", "Alpha");
		// Dates are beta 10, gamma 20, Alpha 30.
		assertSorted(ApkListAdapter.SORT_BY_DATE_ASC, "beta", "gamma", "Alpha");
		assertSorted(ApkListAdapter.SORT_BY_DATE_DESC, "Alpha", "gamma", "beta");
		// Ascending puts Alpha (not installed) first, then gamma (installed, needs update), then
		// beta (installed and current).
		assertSorted(ApkListAdapter.SORT_BY_INSTALLATION_ASC, "Alpha", "gamma", "beta");
		assertSorted(ApkListAdapter.SORT_BY_INSTALLATION_DESC, "beta", "gamma", "Alpha");

		adapter.sort(ApkListAdapter.SORT_BY_NAME_ASC);
		// A row added after a sort goes into its sorted place, between "beta" and "gamma", not at
		// the end.
		add("Bravo", 5, 5, false, false);
		assertEquals(Arrays.asList("Alpha", "beta", "Bravo", "gamma"), names());
	}

	@Test
	public void filterRebuildsFromEveryRowButRemovedPaths() {
		add("Notes", 1, 1, false, false);
		add("Notepad", 1, 1, false, false);
		add("Weather", 1, 1, false, false);
		adapter.sort(ApkListAdapter.SORT_BY_NAME_ASC);

		// The keyword matches regardless of case, so "NOTE" keeps both Notepad and Notes.
		adapter.filter("NOTE");
		assertEquals(Arrays.asList("Notepad", "Notes"), names());
		adapter.filter("notes");
		assertEquals(Arrays.asList("Notes"), names());
		// Removed by path. The empty filter that follows brings back every other row but not this
		// one.
		adapter.remove("/sdcard/Notes.apk");
		adapter.filter("");
		assertEquals(Arrays.asList("Notepad", "Weather"), names());

		// A row removed as an object, as the long-press delete does, and a changed row stay so when
		// the rows are filtered again; the changed row takes its place in the order.
		adapter.remove((ApkInfo) adapter.getItem(0));
		add("Zulu", 1, 1, false, false);
		// The update finds its row by path: Weather's path with a new name turns the Weather row
		// into Clouds, which then sorts ahead of Zulu.
		adapter.update(new ApkInfo("pkg.Clouds", "Clouds", 2, "2.0", "/sdcard/Weather.apk", 1, 1, null));
		assertEquals(Arrays.asList("Clouds", "Zulu"), names());
		adapter.filter("");
		assertEquals(Arrays.asList("Clouds", "Zulu"), names());
	}

	@Test
	public void selectAllCycleEdges() {
		add("a", 1, 1, false, false);
		add("b", 1, 1, false, false);
		// Selecting the not-installed rows that happen to be all rows counts as all selected.
		assertEquals(ApkListAdapter.ALL_SELECTED, adapter.toggleAllItemsSelected());
		// The second press clears the selection.
		assertEquals(ApkListAdapter.NO_SELECTED, adapter.toggleAllItemsSelected());

		for (int i = 0; i < adapter.getCount(); i++) {
			((ApkInfo) adapter.getItem(i)).setAppInstalled(true);
		}
		// With nothing left to install, the first press selects every row.
		assertEquals(ApkListAdapter.ALL_SELECTED, adapter.toggleAllItemsSelected());
		// Both installed rows are now selected.
		assertEquals(2, adapter.getSelectedAppsCount());
	}

	@Test
	public void anApkInfoWithItsIconSerializes() throws Exception {
		// A 1×1 icon makes the object carry a bitmap while it goes through serialization; the
		// round trip must keep the path.
		ApkInfo info = new ApkInfo("pkg.a", "a", 1, "1.0", "/sdcard/a.apk", 1, 1, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(info);
		ApkInfo copy = (ApkInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("/sdcard/a.apk", copy.getPath());
	}

	@Test
	public void versionIsShownWithAVBeforeADigitAndCutTo20Characters() {
		ApkInfo info = add("a", 1, 1, false, false);
		// Version "1.0" starts with a digit, so it is shown as "v1.0".
		assertEquals("v1.0", info.getVersionName());
		info.setVersionName(" V2 ");
		// Surrounding spaces are trimmed, and no "v" is added because the text starts with a
		// letter.
		assertEquals("V2", info.getVersionName());
		info.setVersionName("beta");
		assertEquals("beta", info.getVersionName());
		info.setVersionName("");
		assertEquals("", info.getVersionName());
		// With an empty version, the name with version is just the name.
		assertEquals("a", info.getAppNameWithVersion());
		info.setVersionName("1.2.3-build-2026-12-17-long");
		// The raw version is cut to its first 20 characters before the "v" is added, so the shown
		// text is 21 characters long, while the name-with-version form uses the cut text without
		// the "v".
		assertEquals("v1.2.3-build-2026-12-", info.getVersionName());
		assertEquals("a 1.2.3-build-2026-12-", info.getAppNameWithVersion());
	}
}

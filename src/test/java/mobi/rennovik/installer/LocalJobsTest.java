/*
 * Runs each Local-tab job the way a user would on a simulated device. Each test places APK files
 * under the test storage folder, starts the activity, and acts through taps, long presses and
 * dialog buttons. Results are read from the list rows, the tab title, the install button, the
 * intents started, the files on disk and the APK cache database, so the screen and the stored
 * state are checked together. A second call to start stands for a later launch that lists the
 * cache and then rescans.
 */
package mobi.rennovik.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import mobi.rennovik.installer.splash.StartAdActivity;

/**
 * The jobs of the Local tab, each as a user runs it.
 */
public class LocalJobsTest extends AppTest {

	@Test
	public void startShowsToolbarTabsMenuPromptAndSplash() throws Exception {
		putApk("notes", "notes.apk");
		InstallerActivity activity = start();

		assertTrue(activity.getSupportActionBar() != null && activity.findViewById(R.id.topAppBar) instanceof Toolbar);
		// The tab title shows selected rows over listed rows.
		assertEquals("Local (0/1)", tabText(0));
		assertEquals("Find apps", tabText(1));
		// Menu item 1 is Settings and item 8 is Feedback; the screens tests open them by these
		// ids.
		assertEquals("Settings", shadowOf(activity).getOptionsMenu().findItem(1).getTitle());
		assertEquals("Feedback", shadowOf(activity).getOptionsMenu().findItem(8).getTitle());
		assertNotNull(nextStarted(StartAdActivity.class));

		// The all-files prompt is picked out by its title from every dialog shown so far.
		AlertDialog prompt = ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog)
				.map(d -> (AlertDialog) d).filter(d -> "Access to all files".contentEquals(shadowOf(d).getTitle()))
				.findFirst().get();
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the system's all-files access screen for this app, addressed
		// by a "package:" URI.
		Intent settings = nextStarted(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
	}

	@Test
	public void firstScanFindsApksWithinDepthOutsideHiddenFoldersAndFillsTheCache() throws Exception {
		putApk("notes", "notes.apk");
		putApk("weather", "Download/weather.apk");
		putApk("chess", ".hidden/chess.apk");
		// The hidden folder and the file six folders down are both left out, while
		// Download/weather.apk one folder down is found.
		putApk("chess", "a/b/c/d/e/f/chess.apk");
		start();

		assertEquals(Arrays.asList("Notes", "Weather"), rows());
		ApkInfo notes = (ApkInfo) list().getAdapter().getItem(0);
		// The row's version reads with a "v" prefix, and its size and date texts use the same
		// formatting helpers as the checks.
		assertEquals("v1.2", notes.getVersionName());
		assertEquals(Utils.formatSize(new File(storage, "notes.apk").length()), notes.getFileSizeStringValue());
		assertEquals(Utils.formatDate(new File(storage, "notes.apk").lastModified()), notes.getLastModifiedStringValue());
		// No scan footer is left once the scan is done.
		assertEquals(0, list().getFooterViewsCount());
		// The first scan stores exactly the two rows it listed.
		assertEquals(2, new ApkCacheDBHelper(app).getCachedApkList().size());

		// Closing the app lets go of its scan service.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void emptyStorageShowsTheNoApkPanelThatOpensFeaturedApps() throws Exception {
		start();
		View panel = controller.get().findViewById(R.id.error_and_feature);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(app.getString(R.string.no_apk_found),
				((TextView) controller.get().findViewById(R.id.error_text_view)).getText().toString());
		panel.performClick();
		assertNotNull(nextStarted(mobi.rennovik.common.FeaturedAppsActivity.class));
	}

	@Test
	public void laterStartListsTheCacheWithMarksThenRescanReportsChanges() throws Exception {
		File notes = putApk("notes", "notes.apk");
		putApk("weather", "weather.apk");
		File chess = putApk("chess", "chess.apk");
		start();
		// The version codes are chosen so that Notes later reads as needing an update and Weather
		// as up to date.
		install("com.example.notes", 2);
		install("com.example.weather", 20);

		assertTrue(notes.delete());
		// Notes moves to a new folder, and Chess is backdated by one minute, so on the next start
		// one file has a new path and one has a changed date.
		putApk("notes", "new/notes.apk");
		long changed = chess.lastModified() - 60000;
		assertTrue(chess.setLastModified(changed));
		start();

		// A changed file's row keeps its place in the order.
		assertEquals(Arrays.asList("Chess", "Notes", "Weather"), rows());
		assertEquals(changed, ((ApkInfo) list().getAdapter().getItem(0)).getLastModified());
		ApkInfo moved = (ApkInfo) list().getAdapter().getItem(1);
		// The moved file keeps the Notes row but with its new path.
		assertTrue(moved.getPath().endsWith("new/notes.apk"));
		assertTrue(moved.isAppInstalled() && moved.isAppNeedUpdate());
		ApkInfo weather = (ApkInfo) list().getAdapter().getItem(2);
		assertTrue(weather.isAppInstalled() && !weather.isAppNeedUpdate());
		// Three cache entries, not four: the moved file's entry replaced the old one.
		assertEquals(3, new ApkCacheDBHelper(app).getCachedApkList().size());

		// A rescan that only removes a file refreshes the counts too.
		assertTrue(chess.delete());
		start();
		// The count drops to two without any other change.
		assertEquals("Local (0/2)", tabText(0));
	}

	@Test
	public void selectingRowsAndTheSelectAllCycleShowCounts() throws Exception {
		putApk("notes", "notes.apk");
		putApk("weather", "weather.apk");
		putApk("chess", "chess.apk");
		// Chess is installed, so the first select-all press passes over it.
		install("com.example.chess", 7);
		start();

		// Row 1 is Notes; tapping it twice selects it and then clears it, and the button label
		// drops its count.
		tapRow(1);
		assertEquals("Local (1/3)", tabText(0));
		assertEquals("Install(1)", installButtonText());
		tapRow(1);
		assertEquals("Local (0/3)", tabText(0));
		assertEquals("Install", installButtonText());

		// The first press selects only the two not-installed rows (2/3, with Chess at row 0 left
		// out). The second press adds the rest (3/3), and the third press clears everything.
		click(R.id.select_all_button);
		assertEquals("Local (2/3)", tabText(0));
		assertFalse(((ApkInfo) list().getAdapter().getItem(0)).isSelected());
		click(R.id.select_all_button);
		assertEquals("Local (3/3)", tabText(0));
		click(R.id.select_all_button);
		assertEquals("Local (0/3)", tabText(0));
	}

	@Test
	public void installHandsTheFilesOverOneAfterAnother() throws Exception {
		putApk("notes", "notes.apk");
		putApk("weather", "weather.apk");
		start();
		tapRow(0);
		tapRow(1);
		// Two rows are selected, but only the first file is handed over right away.
		click(R.id.install_selected_apps_button);

		Intent first = nextStarted(Intent.ACTION_VIEW);
		// The file is passed through a content URI with a read grant and the APK MIME type.
		assertEquals("content", first.getData().getScheme());
		assertEquals("application/vnd.android.package-archive", first.getType());
		assertTrue(first.getData().getPath().endsWith("/notes.apk"));
		assertTrue((first.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// No second install starts while the first is still in the foreground.
		assertEquals(null, nextStarted(Intent.ACTION_VIEW));

		// Coming back to the activity hands over the next file.
		controller.pause().resume();
		assertTrue(nextStarted(Intent.ACTION_VIEW).getData().getPath().endsWith("/weather.apk"));
	}

	@Test
	public void deleteAsksThenRemovesFileRowAndCacheEntry() throws Exception {
		File notes = putApk("notes", "notes.apk");
		putApk("weather", "weather.apk");
		start();

		// Deleting with nothing selected only shows a notice.
		click(R.id.delete_select_button);
		assertEquals(app.getString(R.string.no_item_selected), shadowOf(latestDialog()).getMessage().toString());

		tapRow(0);
		click(R.id.delete_select_button);
		// The confirmation names the app with its version.
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("Notes 1.2"));
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		assertFalse(notes.exists());
		assertEquals(Arrays.asList("Weather"), rows());
		assertEquals("Local (0/1)", tabText(0));
		// The deleted file's cache entry goes too, not just its row.
		assertEquals(1, new ApkCacheDBHelper(app).getCachedApkList().size());
	}

	@Test
	public void longPressExcludesTheFolderNowAndInLaterScans() throws Exception {
		putApk("notes", "notes.apk");
		putApk("weather", "dl/weather.apk");
		putApk("chess", "dl/chess.apk");
		start();

		// The long-pressed row lies in dl, so ignoring its folder drops both dl rows.
		longPress(1);
		// The long-press menu has five actions; in this test and the next, item 1 ignores the
		// folder, item 2 deletes, item 3 sends and item 4 opens the store.
		assertEquals(5, shadowOf(latestDialog()).getItems().length);
		shadowOf(latestDialog()).clickOnItem(1);
		// The confirmation shows the folder with a trailing slash, while the stored entry below
		// has none.
		assertEquals(new File(storage, "dl").getPath() + "/", shadowOf(latestDialog()).getMessage().toString());
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Notes"), rows());
		assertArrayEquals(new String[]{new File(storage, "dl").getPath()}, IgnoreList.loadIgnoreList(app));

		start();
		// The saved ignore entry keeps dl out of the next launch too.
		assertEquals(Arrays.asList("Notes"), rows());
	}

	@Test
	public void longPressSendsOpensTheStoreAndDeletes() throws Exception {
		File notes = putApk("notes", "notes.apk");
		start();

		longPress(0);
		shadowOf(latestDialog()).clickOnItem(3);
		// Sending goes through a chooser wrapping an ACTION_SEND whose subject is name and
		// version, and whose stream is a content URI.
		Intent send = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Notes 1.2", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue(stream.getPath().endsWith("/notes.apk"));

		longPress(0);
		shadowOf(latestDialog()).clickOnItem(4);
		// Without the store app installed, the store page opens as a web URL.
		assertEquals(Uri.parse("http://market.android.com/details?id=com.example.notes"),
				nextStarted(Intent.ACTION_VIEW).getData());
		install("com.android.vending", 1);
		longPress(0);
		shadowOf(latestDialog()).clickOnItem(4);
		// Once com.android.vending is installed, the same action uses the market: scheme.
		assertEquals(Uri.parse("market://details?id=com.example.notes"), nextStarted(Intent.ACTION_VIEW).getData());

		longPress(0);
		shadowOf(latestDialog()).clickOnItem(2);
		// The delete action asks first; confirming removes the file, the row and the cache entry.
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(notes.exists());
		assertTrue(rows().isEmpty());
		assertTrue(new ApkCacheDBHelper(app).getCachedApkList().isEmpty());
	}
}

/*
 * Covers the screens opened from the installer: scan status, settings, and the feedback mail.
 * openSettings opens settings through menu item 1 and pauses the installer as a real screen change
 * would. It then builds SettingActivity from the captured intent, so a later controller.resume()
 * stands for returning to the installer. Scan state is set by hand on ApkScanService's static
 * fields and pushed with broadcasts, so the status screen is checked without a real scan.
 */
package mobi.rennovik.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The scan status screen, the settings screen and feedback.
 */
public class ScreensTest extends AppTest {

	private ActivityController<SettingActivity> openSettings() {
		shadowOf(controller.get()).clickMenuItem(1);
		Intent intent = nextStarted(SettingActivity.class);
		// Pausing here lets a later resume act as the return from settings, where changed settings
		// take effect.
		controller.pause();
		return Robolectric.buildActivity(SettingActivity.class, intent).setup();
	}

	private void clickPreference(SettingActivity settings, String key) throws InterruptedException {
		// Clicking a preference acts like a user tap and toggles or opens it; idling lets the work
		// it queues run.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		Device.idle(0);
	}

	@Test
	public void footerTapDuringAScanShowsItsFolderAndProgressUntilItEnds() throws Exception {
		start();
		// A scan is under way: the service's shared state says where it is.
		ApkScanService.isScanning = true;
		ApkScanService.currentScanDir = storage.getPath() + "/Download";
		ApkScanService.scanProgress = 2;
		// The footer is added by hand because the scan was only flagged, not started.
		InstallerActivity.localApkView.addListViewFoot();
		// A long press on the footer finds no file there and opens nothing.
		longPress(0);
		// The footer is the only row, at position 0, and a plain tap on it opens the status
		// screen.
		tapRow(0);
		Intent intent = nextStarted(ScanStatusActivity.class);
		assertNotNull(intent);

		ActivityController<ScanStatusActivity> status = Robolectric.buildActivity(ScanStatusActivity.class, intent).setup();
		TextView dir = status.get().findViewById(R.id.scan_dir_text_view);
		TextView progress = status.get().findViewById(R.id.scan_progress_text_view);
		assertEquals(storage.getPath() + "/Download", dir.getText().toString());
		assertEquals("Folders scanned: 2", progress.getText().toString());

		ApkScanService.currentScanDir = storage.getPath() + "/Music";
		ApkScanService.scanProgress = 3;
		// Each progress broadcast makes the open screen re-read the folder and count from the
		// service fields.
		app.sendBroadcast(new Intent(Constants.ACTION_SCAN_PROGRESS));
		Device.idle(0);
		assertEquals(storage.getPath() + "/Music", dir.getText().toString());
		assertEquals("Folders scanned: 3", progress.getText().toString());

		ApkScanService.isScanning = false;
		// Once the finished broadcast arrives with isScanning false, the status screen closes
		// itself.
		app.sendBroadcast(new Intent(Constants.ACTION_SCAN_FINISHED, Uri.parse("file:")));
		Device.idle(0);
		assertTrue(status.get().isFinishing());
	}

	@Test
	public void scanSettingsChangeWhatTheNextScanFinds() throws Exception {
		putApk("notes", ".hidden/notes.apk");
		putApk("weather", "a/b/weather.apk");
		start();
		// By default the hidden folder is skipped and two folders down is still in reach.
		assertEquals(Arrays.asList("Weather"), rows());

		SettingActivity settings = openSettings().get();
		clickPreference(settings, "scan_hidden_dirs");
		((ListPreference) settings.findPreference("max_scan_depth")).setValue("1");
		// This click turns display_path off, as the check below shows.
		clickPreference(settings, "display_path");
		assertTrue(SettingActivity.enableScanHiddenDirectories(app));
		assertEquals(1, SettingActivity.getMaxScanDepth(app));
		assertFalse(SettingActivity.enableDisplayPath(app));

		// Clearing the cache empties it at once, so the resume below lists only what a fresh scan
		// finds.
		clickPreference(settings, "clear_cache");
		assertTrue(new ApkCacheDBHelper(app).getCachedApkList().isEmpty());
		controller.resume();
		Device.waitForScan();
		assertEquals(Arrays.asList("Notes"), rows());
	}

	@Test
	public void removingAnIgnoredFolderAsksToReloadOnReturn() throws Exception {
		putApk("notes", "notes.apk");
		putApk("weather", "dl/weather.apk");
		start();
		IgnoreList.addToIgnoreList(app, storage.getPath() + "/dl");
		// The second entry names a folder with no files; the restart after it applies both
		// entries.
		IgnoreList.addToIgnoreList(app, storage.getPath() + "/old");
		start();
		assertEquals(Arrays.asList("Notes"), rows());

		SettingActivity settings = openSettings().get();
		clickPreference(settings, "ignored_folders");
		assertEquals(2, shadowOf(latestDialog()).getAdapter().getCount());
		// Item 0 is the dl entry; tapping it removes that entry and keeps "old".
		shadowOf(latestDialog()).clickOnItem(0);
		assertArrayEquals(new String[]{storage.getPath() + "/old"}, IgnoreList.loadIgnoreList(app));

		controller.resume();
		// On return the installer asks to reload; confirming rescans and brings Weather back.
		assertEquals(app.getString(R.string.ignore_path_change_desc), shadowOf(latestDialog()).getMessage().toString());
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Device.waitForScan();
		assertEquals(Arrays.asList("Notes", "Weather"), rows());
	}

	@Test
	public void notificationSettingShowsAndRemovesTheNotification() throws Exception {
		start();
		SettingActivity settings = openSettings().get();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		clickPreference(settings, "notification");
		// Turning the setting on posts one notification with a tap action, and turning it off
		// removes it.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		assertTrue(shadowOf(manager).getAllNotifications().get(0).contentIntent != null);
		clickPreference(settings, "notification");
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void feedbackMailsTheVersionDeviceAndMounts() throws Exception {
		start();
		// Menu item 8 sends a mail through a chooser.
		shadowOf(controller.get()).clickMenuItem(8);
		Intent mail = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.0"));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("Android"));
		// Each mount is listed as a line starting with "*", then its path, a space and an opening
		// parenthesis.
		assertTrue(text.contains("--mount list--\n*" + storage.getPath() + " ("));
		assertTrue(text.contains("--/proc/mounts--"));
	}
}

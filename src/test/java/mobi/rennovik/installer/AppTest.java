package mobi.rennovik.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * Runs the app the way a user starts it, on a storage folder of its own and the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected Application app;
	protected File storage;
	protected StubServer server;
	protected ActivityController<InstallerActivity> controller;

	@Before
	public void setUpDevice() throws Exception {
		// The app's own static state outlives a test in Robolectric's sandbox; a new process starts clean.
		MountInfoManager.sMountInfoManager = null;
		ApkScanService.isScanning = false;
		ApkScanService.scanProgress = 0;
		InstallerActivity.isClearCache = false;
		ApkManager.ignoreList = null;
		ApkManager.ignoreListChangedFlag = false;
		BillingClient.answerForTest(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);

		app = RuntimeEnvironment.getApplication();
		storage = temp.newFolder("sdcard");
		Device.mountStorage(storage);
		server = Device.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Puts a sample APK (notes, weather or chess) at the path under the storage. */
	protected File putApk(String sample, String path) throws Exception {
		File apk = new File(storage, path);
		apk.getParentFile().mkdirs();
		Files.copy(new File("target/samples/" + sample + ".apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return apk;
	}

	/** Starts the app from its launcher entry, as the user does, and lets its scan finish. */
	protected InstallerActivity start() throws Exception {
		if (controller != null) {
			Device.close(controller);
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(InstallerActivity.class, launch).setup();
		Device.waitForScan();
		return controller.get();
	}

	protected void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	protected ListView list() {
		return controller.get().findViewById(R.id.apks_listview);
	}

	/** The app names of the rows, in order. */
	protected List<String> rows() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount() - list().getFooterViewsCount(); i++) {
			names.add(((ApkInfo) list().getAdapter().getItem(i)).getAppName());
		}
		return names;
	}

	protected void tapRow(int index) {
		list().performItemClick(null, index, index);
	}

	protected void longPress(int index) {
		list().getOnItemLongClickListener().onItemLongClick(list(), null, index, index);
	}

	protected void click(int viewId) {
		controller.get().findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String tabText(int position) {
		TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
		return tabs.getTabAt(position).getText().toString();
	}

	protected String installButtonText() {
		return ((Button) controller.get().findViewById(R.id.install_selected_apps_button)).getText().toString();
	}

	/** Presses a dialog button, and lets the click reach its listener. */
	protected void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The next started activity's intent that matches, skipping the ones before it. */
	private Intent nextStarted(Predicate<Intent> matches) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (matches.test(intent)) {
				return intent;
			}
		}
		return null;
	}

	protected Intent nextStarted(Class<?> activity) {
		return nextStarted(intent -> intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(activity.getName()));
	}

	protected Intent nextStarted(String action) {
		return nextStarted(intent -> action.equals(intent.getAction()));
	}

	/** Lets the app run until the condition holds, for at most the given time. */
	protected static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Device.idle(20);
		}
	}
}

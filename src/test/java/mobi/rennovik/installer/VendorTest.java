/*
 * Drives the app against the stub vendor server through repeated starts and asserts what each
 * start leaves behind: the update dialog, saved settings and the downloaded icon, the
 * recommended-app popup, the featured-apps page and the billing-driven ad state. vendorData edits
 * the catalogue the server answers from, so a test can change the server's reply before or between
 * starts. Dialogs are found through Robolectric's list of shown dialogs, and started intents
 * through nextStarted.
 */
package mobi.rennovik.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.CheckUpdateTask;
import mobi.rennovik.common.FeaturedAppsActivity;
import mobi.rennovik.common.RecommendApp;
import mobi.rennovik.common.RennovikEventListener;

/**
 * The vendor's server and the ad state: update check, recommended app, featured
 * apps, billing.
 */
public class VendorTest extends AppTest {

	/**
	 * The catalogue entry the stub server returns for this package's featured_app_v2.php request;
	 * a change here applies to the next request.
	 */
	private JSONObject vendorData() throws Exception {
		return server.catalogue.getJSONObject("vendor").getJSONObject(app.getPackageName());
	}

	/**
	 * The app's own named preferences, as opposed to the default preferences that hold the
	 * recommend flag.
	 */
	private SharedPreferences settings() {
		return app.getSharedPreferences(Constants.SHAREDPREFERENCE_NAME, 0);
	}

	/** Runs the main thread until the checker has saved a recommendation. */
	private void waitForRecommendation() throws Exception {
		waitFor(10000, () -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("recommend", false));
		// Gives the main thread time to run what the checker posted after saving, such as showing
		// the dialog.
		Device.idle(100);
	}

	/**
	 * Returns the message of the first shown AlertDialog that starts with the update notice text,
	 * or null; any other dialog is skipped.
	 */
	private String updateDialogMessage() {
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
			if (message != null && message.toString().startsWith(app.getString(R.string.notice_update_msg))) {
				return message.toString();
			}
		}
		return null;
	}

	@Test
	public void laterStartsShowTheUpdateAndThenTheRecommendedApp() throws Exception {
		// The first start shows no update dialog yet, and with the billing stub's default
		// BILLING_UNAVAILABLE answer the purchase state is recorded as not removed.
		start();
		assertTrue(SettingActivity.isRemoveADIABStatusSetted(app));
		assertFalse(SettingActivity.isIABStatusADRemoved(app));
		assertNull(updateDialogMessage());

		// The second start runs the check: the dialog ends with the catalogue's update notes,
		// app_turbo is saved and the icon is downloaded.
		start();
		waitForRecommendation();
		assertTrue(updateDialogMessage().endsWith("What is new:\n\nFaster scans, and a search in the store."));
		assertTrue(settings().getBoolean("app_turbo", false));
		assertTrue(new File(app.getFilesDir(), "icon.png").length() > 0);

		// The third start opens the saved recommendation as a RecommendAppActivity, whose views
		// show the catalogue's title, description and a 48-pixel-wide icon.
		start();
		Intent intent = nextStarted(RecommendAppActivity.class);
		RecommendApp recommended = intent.getParcelableExtra("recommend_app");
		assertEquals("com.examplevendor.cleaner", recommended.getPackageName());
		ActivityController<RecommendAppActivity> popup = Robolectric.buildActivity(RecommendAppActivity.class, intent).setup();
		assertEquals("Storage Cleaner", ((TextView) popup.get().findViewById(R.id.app_title_textview)).getText().toString());
		assertEquals("Finds and removes files you no longer need.",
				((TextView) popup.get().findViewById(R.id.app_description_textview)).getText().toString());
		ImageView icon = popup.get().findViewById(R.id.app_icon_imageview);
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		// The positive button opens the download URL in a viewer and closes the popup.
		popup.get().findViewById(R.id.positive_button).performClick();
		assertEquals(Uri.parse("http://app.examplevendor.example/download/cleaner.apk"), nextStarted(Intent.ACTION_VIEW).getData());
		assertTrue(popup.get().isFinishing());
	}

	@Test
	public void noUpdateWhenTheServerHasNoNewerVersion() throws Exception {
		// With version_code 1 the server offers no newer version, so no dialog appears, but the
		// check still saves app_turbo.
		vendorData().put("version_code", 1);
		start();
		start();
		waitForRecommendation();
		assertTrue(settings().getBoolean("app_turbo", false));
		assertNull(updateDialogMessage());

		final List<String> answers = new ArrayList<String>();
		// Records the answer of each manual check in order; only the two update callbacks add
		// anything.
		RennovikEventListener listener = new RennovikEventListener() {
			public void onFetchedRecommendApp(RecommendApp recommendApp) {}
			public void onFetchedData(JSONObject data) {}
			public void noUpdateNotification() { answers.add("no update"); }
			public void hasUpdate(JSONObject json) { answers.add("update " + json.optString("update_info")); }
			public void onSavedRecommendAppData(List<? extends RecommendApp> appDataList) {}
			public void onPkgUpdateNotification(List<String> pkgList) {}
		};
		new CheckUpdateTask(controller.get(), listener, "Update", "Checking").execute();
		// One 10-second deadline covers both waits below, so a slow first check leaves less time
		// for the second.
		long end = System.currentTimeMillis() + 10000;
		while (answers.isEmpty() && System.currentTimeMillis() < end) {
			Device.idle(20);
		}
		// Raising the served version to 3 between the checks turns the second answer into an
		// update carrying update_info.
		vendorData().put("version_code", 3);
		new CheckUpdateTask(controller.get(), listener, "Update", "Checking").execute();
		while (answers.size() < 2 && System.currentTimeMillis() < end) {
			Device.idle(20);
		}
		assertEquals("no update", answers.get(0));
		assertEquals("update Faster scans, and a search in the store.", answers.get(1));
	}

	@Test
	public void withAutomaticUpdatesOffOnlyTheRecommendationIsFetched() throws Exception {
		// Set before the first start so the checker already sees automatic updates switched off.
		settings().edit().putBoolean("auto_update", false).apply();
		start();
		start();
		waitForRecommendation();
		assertTrue(new File(app.getFilesDir(), "icon.png").exists());
		assertNull(updateDialogMessage());
		// There is no update dialog and no app_turbo key, yet the icon exists, so only the
		// recommendation was fetched.
		assertFalse(settings().contains("app_turbo"));
	}

	@Test
	public void theProVersionStopsTheRecommendation() throws Exception {
		// This app and the pro package share one signature, the case in which the ad remover
		// reports true.
		Signature signature = new Signature("0102030405");
		PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
				| PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
		self.signatures = new Signature[]{signature};
		shadowOf(app.getPackageManager()).installPackage(self);
		PackageInfo pro = new PackageInfo();
		pro.packageName = Constants.PRO_VERSION_PACKAGE_NAME;
		pro.signatures = new Signature[]{signature};
		shadowOf(app.getPackageManager()).installPackage(pro);

		start();
		start();
		// The update dialog still appears; the extra 300 ms gives the checker time to save a
		// recommendation if it were going to.
		waitFor(10000, () -> updateDialogMessage() != null);
		Device.idle(300);
		assertNotNull(updateDialogMessage());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("recommend", false));
	}

	@Test
	public void billingThatAnswersLeavesThePurchaseStateUnrecorded() throws Exception {
		// Makes the stub's later connections answer OK instead of BILLING_UNAVAILABLE.
		BillingClient.answerForTest(BillingClient.BillingResponseCode.OK);
		start();
		start();
		Device.idle(500);
		// With OK the purchase state stays unset, unlike the default answer in the first test.
		assertFalse(SettingActivity.isRemoveADIABStatusSetted(app));
		assertNull(updateDialogMessage());
	}

	@Test
	public void featuredAppsShowsTheVendorPageWithItsBridge() throws Exception {
		start();
		// Shows the layout whose click opens the featured apps.
		InstallerActivity.localApkView.showErrorAndFeatureLayout();
		controller.get().findViewById(R.id.error_and_feature).performClick();
		Intent intent = nextStarted(FeaturedAppsActivity.class);
		FeaturedAppsActivity featured = Robolectric.buildActivity(FeaturedAppsActivity.class, intent).setup().get();
		WebView page = (WebView) shadowOf(featured).getContentView();
		// The page URL carries the package name and a lang parameter, whose value is left
		// unchecked.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(
				"http://app.examplevendor.example/featured_app_list_v4.php?package_name=mobi.rennovik.installer&lang="));

		// Registered under the name android, matching the javascript:android.gotoMarket links in
		// the stub server's page.
		Object bridge = shadowOf(page).getJavascriptInterface("android");
		// Each of these no-argument methods must carry the annotation, or the page's scripts could
		// not call them.
		for (String method : new String[]{"gotoMarketRENNOVIK", "getSystemVersionCode", "showAppFloodPanel"}) {
			assertTrue(method, bridge.getClass().getMethod(method).isAnnotationPresent(JavascriptInterface.class));
		}
		java.lang.reflect.Method gotoMarket = bridge.getClass().getMethod("gotoMarket", String.class);
		assertTrue(gotoMarket.isAnnotationPresent(JavascriptInterface.class));
		// setAccessible lets reflection call the method even if the bridge class is not public.
		gotoMarket.setAccessible(true);
		gotoMarket.invoke(bridge, "com.example.chess");
		// The market URL goes on after the id with further parameters, so only the prefix is
		// checked.
		assertTrue(nextStarted(Intent.ACTION_VIEW).getDataString().startsWith("http://market.android.com/details?id=com.example.chess&"));
	}
}

/*
 * Checks two rules through the real classes: how the version checker filters the vendor's app list
 * and when it reports a recommendation to its listener, and how the ad remover checks for a pro
 * package signed like this app. Listener callbacks are recorded as strings in one list, so each
 * test asserts on their exact order.
 */
package mobi.rennovik.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.RecommendApp;
import mobi.rennovik.common.RennovikEventListener;
import mobi.rennovik.common.VersionChecker;

/**
 * The rules of the update check and of ad removal.
 */
public class VendorRulesTest extends AppTest {
	/**
	 * Filled by the listener below in call order; its toString gives for example "[update, data]".
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Only four of the six callbacks record anything; the saved-data and package-update notices
	 * are ignored here.
	 */
	private final RennovikEventListener listener = new RennovikEventListener() {
		public void onFetchedRecommendApp(RecommendApp recommendApp) { events.add("recommend " + recommendApp.getPackageName()); }
		public void onFetchedData(JSONObject data) { events.add("data"); }
		public void noUpdateNotification() { events.add("no update"); }
		public void hasUpdate(JSONObject json) { events.add("update"); }
		public void onSavedRecommendAppData(List<? extends RecommendApp> appDataList) {}
		public void onPkgUpdateNotification(List<String> pkgList) {}
	};

	/**
	 * Builds one catalogue entry with the fields each app carries, using the package name as the
	 * title.
	 */
	private JSONObject app(String packageName) throws Exception {
		return new JSONObject().put("package_name", packageName).put("title", packageName).put("description", "")
				.put("icon_url", "http://app.examplevendor.example/icons/recommend.png").put("download_url", "");
	}

	@Test
	public void checkerWaitsOutItsIntervalAndSkipsAppsItCannotRecommend() throws Exception {
		install("com.example.installed", 1);
		// Of the three listed apps, one is already installed and one needs SDK 99, so only
		// com.example.fits is left to recommend.
		server.catalogue.getJSONObject("vendor").getJSONObject(app.getPackageName()).put("apps", new JSONArray()
				.put(app("com.example.installed")).put(app("com.example.future").put("min_sdk_version", 99))
				.put(app("com.example.fits").put("min_sdk_version", 21)));

		new VersionChecker(app, listener, false).checkUpdateinThread(true, true);
		// The checker works on its own thread, so the test waits until it has stored the recommend
		// flag.
		waitFor(10000, () -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("recommend", false));
		// The first check reports the update and the fetched data but no recommendation yet.
		assertEquals("[update, data]", events.toString());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("recommend_string", "").contains("com.example.fits"));

		// A second check is what delivers the saved recommendation; the 300 ms sleep lets its
		// thread reach the listener.
		new VersionChecker(app, listener, false).checkUpdateinThread(true, true);
		Thread.sleep(300);
		assertEquals("[update, data, recommend com.example.fits]", events.toString());
	}

	@Test
	public void adsGoOnlyForTheProPackageSignedLikeThisApp() throws Exception {
		AdRemover remover = new AdRemover(app, Constants.PRO_VERSION_PACKAGE_NAME);
		PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
				| PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
		self.signatures = new Signature[]{new Signature("0102")};
		shadowOf(app.getPackageManager()).installPackage(self);
		// Only this app is installed, signed 0102, so there is no pro package and the ads stay.
		assertFalse(remover.shouldRemoveAD());

		PackageInfo pro = new PackageInfo();
		pro.packageName = Constants.PRO_VERSION_PACKAGE_NAME;
		pro.signatures = new Signature[]{new Signature("0a0b")};
		shadowOf(app.getPackageManager()).installPackage(pro);
		// A pro package with a different signature does not count.
		assertFalse(remover.shouldRemoveAD());

		pro.signatures = new Signature[]{new Signature("0102")};
		// Installing again replaces the package, this time with the matching signature.
		shadowOf(app.getPackageManager()).installPackage(pro);
		assertTrue(remover.shouldRemoveAD());
	}
}

package mobi.rennovik.installer;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app from its launcher entry on a folder of .apk files (-Dapks, by default the
 * sample APKs in target/samples), lets the scan finish and writes target/screenshot.png.
 * Run with: mvn -Pstart test [-Dapks=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		File apks = new File(System.getProperty("apks", "target/samples")).getAbsoluteFile();
		Device.mountStorage(apks);
		Device.startServer();

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<?> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
		Device.waitForScan();

		File png = new File("target/screenshot.png").getAbsoluteFile();
		Device.screenshot(controller.get(), png);
		System.out.println("Scanned " + apks + ": " + InstallerActivity.localApkView.getAppsCount()
				+ " APK file(s) listed; screenshot in " + png);
	}
}

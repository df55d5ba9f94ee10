package mobi.rennovik.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import stubserver.StubServer;

/**
 * Plays the device's part for the app under Robolectric: the storage mounted at a folder, the stub
 * vendor and store server reached through the proxy settings, and time passing on the main thread.
 * A bound service is created, and its binder handed over, by Robolectric itself
 * (robolectric.bindRealServices, set in the pom).
 */
public final class Device {
	private static int sScansFinished;
	private static int sScansWaitedFor;

	public static void mountStorage(File folder) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
		ShadowEnvironment.addExternalDir(folder.getAbsolutePath());
		// Its size is that of the file system the folder is on.
		ShadowStatFs.registerStats(folder, (int) (folder.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (folder.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		// A newly installed app has no all-files access until the user grants it in the system settings.
		Application app = RuntimeEnvironment.getApplication();
		app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		// The registered receiver counts every finished scan from here on.
		sScansFinished = 0;
		sScansWaitedFor = 0;
		IntentFilter filter = new IntentFilter(Constants.ACTION_SCAN_FINISHED);
		filter.addDataScheme("file");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sScansFinished++;
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	public static StubServer startServer() throws Exception {
		StubServer server = new StubServer(new File("stubs/stubserver"), 0);
		server.useAsProxy();
		return server;
	}

	/** Lets the main thread run, and the app's background work go on, for a while. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the next scan has finished, if it has not already. */
	public static void waitForScan() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (sScansFinished == sScansWaitedFor && System.currentTimeMillis() < end) {
			idle(10);
		}
		if (sScansFinished == sScansWaitedFor) {
			throw new IllegalStateException("the scan did not finish");
		}
		sScansWaitedFor++;
		idle(50);
	}

	/**
	 * Closes the activity as the system does when the user leaves it: it is destroyed, and the
	 * service connections it left bound are unbound, so a bound-only service goes too.
	 */
	public static void close(ActivityController<?> controller) throws InterruptedException {
		controller.pause().stop().destroy();
		Application app = RuntimeEnvironment.getApplication();
		for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections())) {
			app.unbindService(connection);
		}
		idle(0);
	}

	/** Draws the activity's window into a PNG. */
	public static void screenshot(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

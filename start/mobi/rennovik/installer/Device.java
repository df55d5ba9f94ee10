package mobi.rennovik.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
		// The registered receiver sees every finished scan from here on.
		IntentFilter filter = new IntentFilter(Constants.ACTION_SCAN_FINISHED);
		filter.addDataScheme("file");
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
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

/*
 * Static helpers shared across the installer: icon bitmaps and their PNG bytes, size and date
 * formatting, intents that install an APK, share text or a file, or open the store, and the
 * ongoing notification. File paths reach other apps only as content URIs from the app's
 * FileProvider, with read permission granted on the intent. The Market object answers what this
 * build may do, and a static field caches one default icon bitmap.
 */
package mobi.rennovik.installer;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.rennovik.common.FeaturedAppsActivity;

public class Utils {
	public static final String TAG = "Installer";
	private static final String NOTIFICATION_CHANNEL = "installer";
	/**
	 * SettingActivity cancels this id when the notification switch is turned off;
	 * enableNotification posts under it, so a repeated post replaces the notification instead of
	 * adding another.
	 */
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Answers what this build may do; this is the Google Play build.
	 */
	public static class Market {
		public boolean enableSearchGoogleMarket() {
			return true;
		}

		public boolean shouldCheckUpdate() {
			return true;
		}

		public boolean shouldShowRecommendApps() {
			return true;
		}

		public boolean shouldShowFeaturedApps() {
			return true;
		}
	}

	public static final Market market = new Market();

	/**
	 * getDefaultIconBitmap fills this on first use and keeps it, so a context passed later never
	 * changes the cached size.
	 */
	private static Bitmap sDefaultIconBitmap = null;

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * PNG bytes of the bitmap; null stays null.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality value 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap byteArrayToBitmap(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// BitmapFactory returns null when the bytes do not decode to an image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Android's default application icon at the launcher icon size, made once and kept.
	 */
	public static Bitmap getDefaultIconBitmap(Context context) {
		if (sDefaultIconBitmap == null) {
			sDefaultIconBitmap = createIconBitmap(
					context.getResources().getDrawable(android.R.drawable.sym_def_app_icon), context);
		}
		return sDefaultIconBitmap;
	}

	public static Bitmap createIconBitmap(Drawable icon, Context context) {
		// The size is in pixels for this display; with a 96-pixel size, the drawable is stretched
		// onto a 96 by 96 bitmap.
		int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// setBounds changes the drawable that was passed in, so the caller's drawable keeps these
		// bounds afterwards.
		icon.setBounds(0, 0, size, size);
		icon.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static String formatSize(long size) {
		return MountInfoManager.formatSize(size);
	}

	public static String formatDate(long time) {
		// SimpleDateFormat is not thread-safe, so a fresh instance per call makes this usable from
		// any thread; time 0 gives "1970-01-01 00:00" when the device zone is UTC.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Null when the package is not installed.
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static Uri getFileUri(Context context, String path) {
		// The authority is the package name plus ".fileprovider" and must match the provider
		// declared for the app; getUriForFile throws IllegalArgumentException for a path outside
		// that provider's configured roots.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
	}

	public static void installApp(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getFileUri(context, path), "application/vnd.android.package-archive");
		// Without this grant, the package installer could not read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	/**
	 * Shares text, and the file at path when one is given.
	 */
	public static void send(Context context, String to, String subject, String text, String path, String type) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		// Only the empty string skips the recipient; any other value, null included, is put in as
		// a one-element array.
		if (!"".equals(to)) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (path != null) {
			intent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, path));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		context.startActivity(Intent.createChooser(intent, subject));
	}

	/**
	 * Opens the app's store page: in the store app when it is installed, else the web page.
	 */
	public static void gotoMarket(Context context, String packageName) {
		// The store app counts as present when the package com.android.vending is installed.
		String base = getPackageInfo(context, "com.android.vending") != null ? "market://details?id="
				: "http://market.android.com/details?id=";
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base + packageName)));
	}

	/**
	 * iconId -1 shows no icon.
	 */
	public static void alert(Context context, String title, String message, int iconId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null);
		if (iconId != -1) {
			builder.setIcon(iconId);
		}
		builder.show();
	}

	public static void showFeaturedApps(Context context) {
		context.startActivity(new Intent(context, FeaturedAppsActivity.class));
	}

	public static void sendFeedback(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		// When the package info is missing, the version is left empty and the feedback mail is
		// still sent.
		String version = info == null ? "" : info.versionName;
		String subject = context.getString(R.string.app_name) + " " + version + " "
				+ context.getString(R.string.setting_feedback);
		String text = "\n\n--app--\n" + context.getPackageName() + " " + version
				+ "\n--device--\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (" + Build.VERSION.SDK_INT + ")\n" + MountInfoManager.getInstance().getDebugInfo();
		// With no recipient and no attachment, the type message/rfc822 asks for apps that handle
		// mail.
		send(context, "", subject, text, null, "message/rfc822");
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isGEAndroidV16() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * A stored flag; this build has no way to set it.
	 */
	public static boolean isPromotionCodeValidated(Context context) {
		return SettingActivity.getPreferences(context).getBoolean("promotion_code_validated", false);
	}

	/**
	 * Applies the default locale; the app has no language setting of its own.
	 */
	public static void setLocale(Context context) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.setLocale(Locale.getDefault());
		// The changed configuration is written back so that later lookups through these resources
		// use the default locale.
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * An ongoing notification that opens the app.
	 */
	public static void enableNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android 8; creating a channel that already exists just updates
		// it, so repeated calls are harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// FLAG_IMMUTABLE is required when targeting Android 12 or later; the notification never
		// needs to fill in this intent.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				new Intent(context, InstallerActivity.class), PendingIntent.FLAG_IMMUTABLE);
		// The notification is ongoing, so the user cannot swipe it away; it goes only when
		// NOTIFICATION_ID is cancelled.
		manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notification_text))
				.setContentIntent(intent)
				.setOngoing(true)
				.build());
	}

	public static String getFileContent(File file) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line gets a trailing newline, the last one included, so "a\nb" comes back
				// as "a\nb\n".
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			// After a read error, the lines read so far are returned; a missing file gives an
			// empty string.
			e.printStackTrace();
		}
		return sb.toString();
	}
}

/*
 * Mirrors ApkScanService's static scan state on screen. The folder and progress are read in
 * onCreate and again on every status broadcast, and the screen closes on the finished broadcast or
 * at once when no scan is running.
 */
package mobi.rennovik.installer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the folder that the scan is in and how far it has got; closes when the scan finishes.
 */
public class ScanStatusActivity extends Activity {
	private TextView mScanDirTextView;
	private TextView mScanProgressTextView;

	/**
	 * One receiver serves both filters, so onReceive separates the finished action from the two
	 * status actions.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Constants.ACTION_SCAN_FINISHED.equals(intent.getAction())) {
				finish();
			} else {
				showStatus();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_status);
		mScanDirTextView = (TextView) findViewById(R.id.scan_dir_text_view);
		mScanProgressTextView = (TextView) findViewById(R.id.scan_progress_text_view);
		showStatus();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_SCAN_DIR_PATH_CHANGED);
		filter.addAction(Constants.ACTION_SCAN_PROGRESS);
		// The finished broadcast carries a file: URI, so it needs a filter with that scheme.
		IntentFilter finishedFilter = new IntentFilter(Constants.ACTION_SCAN_FINISHED);
		finishedFilter.addDataScheme("file");
		registerStatusReceiver(filter);
		registerStatusReceiver(finishedFilter);

		// The flag is checked after both receivers are registered, so a scan that ends in between
		// is still caught by its finished broadcast.
		if (!ApkScanService.isScanning) {
			finish();
		}
	}

	private void registerStatusReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// RECEIVER_NOT_EXPORTED, available from Android 13, keeps broadcasts from other apps
			// away from this receiver.
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	private void showStatus() {
		mScanDirTextView.setText(ApkScanService.currentScanDir);
		mScanProgressTextView.setText(getString(R.string.scan_progress, ApkScanService.scanProgress));
	}

	@Override
	protected void onDestroy() {
		// One unregister call covers both filters registered in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}

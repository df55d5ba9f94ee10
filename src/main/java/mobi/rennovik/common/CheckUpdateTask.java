/*
 * Runs a version check off the UI thread behind a cancelable progress dialog and reports the
 * outcome to the listener. onPreExecute shows the dialog, and doInBackground asks a VersionChecker
 * (built with test mode off) and maps needUpdate to 1 or 0. onPostExecute then dismisses the
 * dialog and calls either hasUpdate with the fetched data or noUpdateNotification. The checker's
 * result is kept in a field so the UI-thread step can read its data.
 */
package mobi.rennovik.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;

public class CheckUpdateTask extends AsyncTask<String, Integer, Integer> {
	private Context mContext = null;
	private VersionChecker mVersionChecker = null;
	private CheckerResult mResult = null;
	private ProgressDialog mProgressDialog = null;
	private RennovikEventListener listener = null;
	private CheckUpdateTask mCheckUpdateTask = null;
	private OnCancelListener cancelListener;
	private String dialogTitle = null;
	private String dialogContent = null;
	
	public CheckUpdateTask(Context context,
			RennovikEventListener listener, String dialogtitle, String dialogcontent) {
		mContext = context;
		mVersionChecker = new VersionChecker(context, listener, false);
		this.listener = listener;
		
		mCheckUpdateTask = this;
		
		// Cancelling the dialog cancels the task with interruption; AsyncTask then runs
		// onCancelled instead of onPostExecute, so neither listener callback fires.
		cancelListener = new OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				mCheckUpdateTask.cancel(true);
			}			
		};
		dialogTitle = dialogtitle;
		dialogContent = dialogcontent;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = ProgressDialog.show(mContext, dialogTitle, dialogContent, true, true, cancelListener);
	}

	@Override
	protected Integer doInBackground(String... keys) {
		// Kept in a field because onPostExecute only receives the 1/0 code but must pass the data
		// object on.
		mResult = mVersionChecker.checkUpdateWithdata();
		
		return mResult.needUpdate ? 1 : 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		mProgressDialog.dismiss();
		
		if (result.intValue() == 1)
			listener.hasUpdate(mResult.js);
		else {
			listener.noUpdateNotification();
		}
	}
}

/*
 * Shows the APKs found on storage as a selectable list and keeps that list in step with a
 * background scan service. The scan service's broadcasts and a worker thread's results are posted
 * to one Handler, so list and view changes run on the thread that built this object. Row taps,
 * long-click menus and buttons install, delete, share or exclude files. Several flows use shared
 * fields: a long-click stores the chosen entry in currentApkInfo for later messages, and a batch
 * install keeps a queue that checkIgnoreListChanged drains one APK per call. Callers must call
 * setCallBack before any list change and unregisterBroadcast when done.
 */
package mobi.rennovik.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import mobi.rennovik.common.VersionChecker;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mobi.rennovik.common.volume.Volume;
import mobi.rennovik.common.volume.VolumeManagerFactory;

/**
 * Implements the AdWhirl callback interface so the ad layout created in showAdDirectly can call
 * back into this view.
 */
public class LocalApkView implements AdWhirlLayout.AdWhirlInterface {

	/**
	 * Message codes for the handler below; the public ones may be posted by other classes. They
	 * must stay distinct because the handler's switch dispatches on them.
	 */
	public static final int BATCH_INSTALL_MSG_ID = 1048586;

	public static final int FILTER_APK_MSG_ID = 1048587;

	private static final int NOTICE_USER_TO_UPDATE_MSG_ID = 1048579;

	private static final int REMOVE_APK_FROM_LIST = 1048578;

	private static final int SCAN_APP_FINISHED_MSG_ID = 1048583;
	private static final int REMOVE_APKS_FROM_LIST_MSG_ID = 1048582;
	public static final int SORT_MSG_ID = 1048577;

	private static final int RELOAD_APP_LIST_MSG_ID = 1048584;

	private static final int NOTIFY_DATASET_CHANGE_MSG_ID = 1048588;

	private static final int INSTALL_CHECK_FINISHED = 1048589;
	
	private static final int  UPDATE_OR_REMOVE_FROM_APKLIST_ID = 1048590; 

	public static final int SCAN_APP_ID = 1048591;
	
	private View view;
	private Context mContext;
	private Button installSelectedAppsButton;
	private String installSelectedAppsButtonText;
	private ImageButton delete_select_button;
	private LinearLayout adLinearLayout;
	private ErrorAndFeatureLayout errorAndFeatureLayout;
	private ApkListAdapter apkListAdapter;
	private ListView apksListView;
	/**
	 * Entry that the last long-click or bulk delete worked on; the REMOVE_APK_FROM_LIST case
	 * removes exactly this object, so it must be set before that message is sent.
	 */
	private ApkInfo currentApkInfo;
	private List<ApkInfo> apkList;
	/**
	 * Adapter positions of files removed by the bulk delete, added from the highest to the lowest.
	 * Removing them in that order never shifts a position still waiting to be removed.
	 */
	private List<Integer> deletedApkPositionList;
	private ImageButton mSelectAllButton;

	/**
	 * Dereferenced without a null check in showSelectedAppsCount, so it must be set through
	 * setCallBack before any list change reaches that method.
	 */
	CallBacks mCallBack;
	/**
	 * Paths removed and entries updated by notify broadcasts are kept here so the
	 * UPDATE_OR_REMOVE_FROM_APKLIST_ID message can apply them again.
	 */
	private List<ApkInfo> updateList;
	private List<String> removeList;
	/**
	 * Queue of selected APKs for a batch install; installOneApp takes from the front until it is
	 * empty.
	 */
	List<ApkInfo> mInstallingList =null;
	private AdRemover mAdRemover = null;
	
	List<String> mIgnoreList = new ArrayList<String>();
	
	private AdWhirlLayout adWhirlLayout = null;
	
	/**
	 * Built with no Looper argument, so it is bound to the thread that constructs this view.
	 * Broadcasts, the install-check thread and dialog buttons all post here, so adapter and view
	 * changes happen on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {


			case NOTIFY_DATASET_CHANGE_MSG_ID:
				if (null != apkListAdapter) {
					apkListAdapter.notifyDataSetChanged();
				}
				break;
			// Sent by AppInstalledCheckThread once every entry's installation state has been
			// loaded.
			case INSTALL_CHECK_FINISHED: {
				if (null != apkListAdapter) {
					int type = SettingActivity.getDefaultSortType(mContext);
					// these sort types depend on the installation state
					if(type == ApkListAdapter.SORT_BY_INSTALLATION_ASC||type == ApkListAdapter.SORT_BY_INSTALLATION_DESC){
						apkListAdapter.sort(type);
					}
					apkListAdapter.notifyDataSetChanged();
				}
				break;
			}
			// The empty-list message is replaced only when storage is mounted; otherwise the
			// not-mounted message set in the constructor stays. The shared scanProgress is reset
			// so the next scan starts its bar from zero.
			case SCAN_APP_FINISHED_MSG_ID:

				removeListViewFoot();
				scanAppProgressBar.setProgress(0);
				if (apkListAdapter.getCount() == 0) {
					if (Utils.isExternalStorageMounted()) {
						setErrorAndFeatureLayoutErrorMessage(R.string.no_apk_found);
					}
					showErrorAndFeatureLayout();
				} else {
					hideErrorAndFeatureLayout();
				}
				ApkScanService.scanProgress = 0;
				break;

			// The new type is saved as the default only when that setting is enabled, but the list
			// is sorted either way.
			case SORT_MSG_ID:
				int sortType = msg.getData().getInt("SORT_TYPE");
				if (SettingActivity.enableSaveDefaultSortType(mContext)) {
					SettingActivity.setDefaultSortType(mContext, sortType);
				}
				if (apkListAdapter != null) {
					apkListAdapter.sort(sortType);
				}

				break;

			case REMOVE_APK_FROM_LIST:
				if (apkListAdapter != null) {
					apkListAdapter.remove(currentApkInfo);
					showSelectedAppsCount();
				}
				break;

			// Positions arrive in descending order, for example 7, 4, 1, so each removal leaves
			// the lower positions still valid.
			case REMOVE_APKS_FROM_LIST_MSG_ID:

				if (deletedApkPositionList != null && apkListAdapter != null) {
					for (Integer i : deletedApkPositionList) {
						apkListAdapter.remove(i.intValue());
					}
					showSelectedAppsCount();
				}
				break;
			// Only the first queued APK is installed here; each later call to
			// checkIgnoreListChanged installs the next one.
			case BATCH_INSTALL_MSG_ID:
				mInstallingList = (List<ApkInfo>) msg.obj;
				installOneApp();
				break;
			case FILTER_APK_MSG_ID:
				filterListItem((String) msg.obj);
				break;
			// Removals are applied before updates, and the counter is refreshed after each
			// removal.
			case UPDATE_OR_REMOVE_FROM_APKLIST_ID:
				for(int i=0;i<removeList.size();i++){
					apkListAdapter.remove(removeList.get(i));
					showSelectedAppsCount();
					}
				for(int i=0;i<updateList.size();i++){		
					apkListAdapter.update(updateList.get(i));
				}
				break;
			}
		}
	};
	View loadingAppProgressView = null;
	private ProgressBar scanAppProgressBar;
	/**
	 * Both intent filters in the constructor register this one receiver, so it tells the actions
	 * apart by name.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The scan-finished case is forwarded to the handler, and the return skips the other
			// action checks.
			if (action.equals(Constants.ACTION_SCAN_FINISHED)) {

				handler.obtainMessage(SCAN_APP_FINISHED_MSG_ID).sendToTarget();
				return;
			}

			// A removed path is taken out of the list now and also recorded in removeList for
			// later replay; a missing extra still refreshes the counter.
			if(action.equals(Constants.ACTION_NOTIFY_REMOVE)){
				String apkPath = 	intent.getStringExtra("apkPath");
				if(apkPath!=null){
					apkListAdapter.remove(apkPath);
					removeList.add(apkPath);
				}			 
				showSelectedAppsCount();
			}
			// The new file is read into an ApkInfo, and addToApkListAdapter sets its installed and
			// needs-update flags before adding it.
			if (action.equals(Constants.ACTION_NOTIFY_ADD)) {
				String apkPath = intent.getStringExtra("apkPath");
				ApkInfo apkInfo = ApkManager.loadApkInfo(context, new File(
						apkPath));
				addToApkListAdapter(apkInfo);
				hideErrorAndFeatureLayout();
				showSelectedAppsCount();
			}
			if(action.equals(Constants.ACTION_NOTIFY_UPDATE)){
				String apkPath = intent.getStringExtra("apkPath");
				ApkInfo apkInfo = ApkManager
						.loadApkInfo(context, new File(apkPath));
				apkListAdapter.update(apkInfo);
				updateList.add(apkInfo);
				showSelectedAppsCount();
			}

			// Progress is clamped to one below the maximum, so the bar never looks full before the
			// scan-finished broadcast. For example, with a maximum of 40, a progress of 45 shows
			// as 39. The maximum is recounted from the volume roots on each broadcast.
			if (action.equals(Constants.ACTION_SCAN_PROGRESS)) {
				int progress = ApkScanService.scanProgress;
				if (progress < getScanAppProgressBarMax() - 1) {
					scanAppProgressBar.setProgress(progress);
				} else {
					scanAppProgressBar
							.setProgress(getScanAppProgressBarMax() - 1);
				}

			}

		}
	};

	/***** AD ************************************************************************************************************************************************************************************************/
	public static final String KEYWORDS = "installer";
	
	
	/**
	 * initView runs first because it finds every view used below. The footer is added before
	 * setAdapter because older Android versions only accept footer views before an adapter is set.
	 */
	public LocalApkView(LayoutInflater inflater, Context context, AdRemover adRemover) {
		mContext = context;
		mAdRemover = adRemover;
		view = inflater.inflate(R.layout.local_view, null);
		initView();

		apkList = new ArrayList<ApkInfo>();

		apkListAdapter = new ApkListAdapter(mContext, apkList,R.layout.apk_list_item);

		addListViewFoot();
		
		apksListView.setAdapter(apkListAdapter);

		// Without mounted storage no scan results can arrive, so the loading footer is dropped and
		// the error layout is shown right away.
		if (!Utils.isExternalStorageMounted()) {
			errorAndFeatureLayout.setErrorMessage(R.string.sdcart_not_mounted);
			removeListViewFoot();
			errorAndFeatureLayout.show();
		} else {
			errorAndFeatureLayout.hide();
		}

		// This filter declares the "file" scheme, so it only matches intents that carry file data.
		// The notify filter below declares no scheme, so it only matches intents without data.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_SCAN_FINISHED);
		intentFilter.addAction(Constants.ACTION_RELOAD_APP_LIST);
		intentFilter.addDataScheme("file");

		IntentFilter notifyFilter = new IntentFilter();		
		notifyFilter.addAction(Constants.ACTION_NOTIFY_REMOVE);
		notifyFilter.addAction(Constants.ACTION_NOTIFY_ADD);
		notifyFilter.addAction(Constants.ACTION_NOTIFY_UPDATE);
		
		notifyFilter.addAction(Constants.ACTION_SCAN_PROGRESS);

		registerAppReceiver(notifyFilter);
		

		registerAppReceiver(intentFilter);

	}

	/**
	 * On Android 13 and later the receiver must state whether it is exported; it is registered as
	 * not exported, so broadcasts from other apps are not delivered to it.
	 */
	private void registerAppReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mBroadcastReceiver, filter);
		}
	}

	public View getView() {
		return view;
	}

	/***** Related Local View ********************************************************************************************************************************************************************************************/
	public void setCallBack(CallBacks callBacks) {
		mCallBack = callBacks;
	}

	/**
	 * Returns the first row whose package name matches, marks that row selected and redraws. If
	 * nothing matches it returns 0, which looks the same as a match in the first row.
	 */
	public int getLocateAppPosition(String appPackage) {
		int position = 0;
		for (int index = 0; index < apkListAdapter.getCount(); index++) {
			if (((ApkInfo) apkListAdapter.getItem(index)).getPackageName().equals(appPackage)) {
				position = index;
				((ApkInfo) apkListAdapter.getItem(index)).setSelected(true);
				apkListAdapter.notifyDataSetChanged();
				break;
			}
		}
		return position;
	}

	/**
	 * Posting defers the selection until pending layout has run. requestFocusFromTouch leaves
	 * touch mode so the selected row is shown highlighted.
	 */
	public void locateApp(final int position) {

		apksListView.clearFocus();
		apksListView.post(new Runnable() {

			public void run() {

				apksListView.requestFocusFromTouch();
				apksListView.setSelection(position);
				apksListView.requestFocus();
			}
		});
	}
	
	/**
	 * Same as locateApp but stays in touch mode, so the row is scrolled to without a visible
	 * highlight.
	 */
	public void locateAppInTouchMode(final int position) {

		apksListView.clearFocus();
		apksListView.post(new Runnable() {

			public void run() {
				apksListView.setSelection(position);
				apksListView.requestFocus();
			}
		});
	}
	/**
	 * Pops the front of the batch queue and launches its install. Returns false when there is no
	 * queue or it is empty, which checkIgnoreListChanged uses to decide whether to prompt instead.
	 */
	boolean installOneApp(){
		if(null!= mInstallingList && mInstallingList.size()>0){
			ApkInfo info = mInstallingList.get(0);
			mInstallingList.remove(0);
			Utils.installApp(mContext, info.getPath());
			
			return true;
		}else{
			return false;
		}
		
	}
	public void clearApkListAdapter() {
		if (apkListAdapter != null) {
			apkListAdapter.clear();
		}
	}

	/**
	 * An APK counts as installed when the system returns package info for its package name. It
	 * needs an update when the installed versionCode is lower: installed 5 with file 7 needs an
	 * update, while 7 with 7 does not.
	 */
	public void addToApkListAdapter(ApkInfo apkInfo) {
		PackageInfo info = Utils.getPackageInfo(mContext, apkInfo.getPackageName());
		if (info != null) {
			apkInfo.setAppInstalled(true);
			int installedCode = info.versionCode;
			int apkCode = apkInfo.getVersionCode();
			if (installedCode < apkCode) {
				apkInfo.setAppNeedUpdate(true);
			} else {
				apkInfo.setAppNeedUpdate(false);
			}
		} else {
			apkInfo.setAppInstalled(false);
		}
		apkListAdapter.add(apkInfo);
	}

	public void removeListViewFoot() {
			apksListView.removeFooterView(loadingAppProgressView);
	}

	public void addListViewFoot() {
		apksListView.addFooterView(loadingAppProgressView);
	}

	public int getCurrentSortType() {
		return SettingActivity.getDefaultSortType(mContext);
	}

	public void sortApkListAdapter() {
		int sortType = SettingActivity.getDefaultSortType(mContext);
		if (apkListAdapter != null) {
			apkListAdapter.sort(sortType);
		}
	}

	/**
	 * Sorting goes through the handler so it runs on the handler's thread and also updates the
	 * saved default sort type.
	 */
	public void setMenuSort(int type) {

		Message msg = handler.obtainMessage(SORT_MSG_ID);
		Bundle data = new Bundle();
		data.putInt("SORT_TYPE", type);
		msg.setData(data);
		msg.sendToTarget();
	}

	
	
	public int getSelectedAppsCount() {
		int selectedFilesCount = 0;
		if(apkListAdapter!=null){
			selectedFilesCount = apkListAdapter.getSelectedAppsCount();
		}
		return selectedFilesCount;
	}
	
	public int getAppsCount() {
		int count=0;
		if(apkListAdapter!=null){
			count = apkListAdapter.getCount();
		}
		return count;
	}

	public void hideErrorAndFeatureLayout() {
		errorAndFeatureLayout.hide();
	}

	public void showErrorAndFeatureLayout() {
		errorAndFeatureLayout.show();
	}

	public void setErrorAndFeatureLayoutErrorMessage(int msgId) {
		errorAndFeatureLayout.setErrorMessage(msgId);
	}

	/**
	 * Walks from the end so that removing row i never shifts rows not yet checked. The match is
	 * plain substring containment, so files in subfolders of the excluded directory are removed as
	 * well.
	 */
	void filterListItem(String filterItem) {
		if (null != apkListAdapter && null !=filterItem) {
			for(int i= apkListAdapter.getCount()-1;i>=0;i--){
				ApkInfo info = (ApkInfo) apkListAdapter.getItem(i);
				if (info.getPath().contains(filterItem)) {
					apkListAdapter.remove(i);
					
				}
			}
			apkListAdapter.notifyDataSetChanged();
			showSelectedAppsCount();
		}
	}


	/***** AD ************************************************************************************************************************************************************************************************/

	public void showAD(boolean isHomeMessageAd, VersionChecker versionChecker) {


		// No ad is shown when the remover says so or a promotion code was validated; the
		// home-message branch does nothing.
		if (mAdRemover.shouldRemoveAD() || Utils.isPromotionCodeValidated(mContext)) {
			return;
		}
		if (isHomeMessageAd) {
		} else {
			showAdDirectly(versionChecker);
		}
	}
 
	/**
	 * Returns early on older platforms or when there is no WebView database. Gender 0 targets
	 * female, 1 targets male, and any other value leaves gender unset. A positive age becomes a
	 * birth date that many years before today, for example age 30 gives today's date 30 years
	 * back. The config timeout is 1000 × 60 × 5 = 300000 ms. mContext is cast to Activity, so this
	 * view must be built with an Activity context.
	 */
	private void showAdDirectly( VersionChecker versionChecker) {

		if(!Utils.isGEAndroidV16()){
			return ;
		}
		
		if(WebViewDatabase.getInstance(mContext)==null){
			return ;
		}
		
		try {
			adLinearLayout.removeAllViewsInLayout();
		} catch (Exception e) {
		}

		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlManager.setUseSmartBanner(true);
		AdWhirlTargeting.setKeywords(KEYWORDS);
		if (versionChecker != null) {
			int gender = versionChecker.getGender();
			if(gender == 0) {
				AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.FEMALE);
			}else if(gender == 1) {
				AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.MALE);
			}
			int age = versionChecker.getAge();
			if(age > 0){
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.add(Calendar.YEAR, -age);
				AdWhirlTargeting.setBirthDate(calendar);
			}
		}

		adWhirlLayout = new AdWhirlLayout((Activity) mContext, "YOUR_ADWHIRL_KEY");

		adWhirlLayout.setAdWhirlInterface(this);

		adLinearLayout.setVisibility(View.VISIBLE);
		adLinearLayout.addView(adWhirlLayout);
		adLinearLayout.invalidate();
	}



	/***** OTHER UI CONTROLS ************************************************************************************************************************************************************************************************/

	private void deleteSelectApks() {
		// Builds an HTML list with one "*name<br>" line per selected entry; an empty string means
		// nothing is selected, and the user is told so instead. On confirmation, files are deleted
		// from the last row to the first. Each failure shows its own alert and leaves its row in
		// place, and only the rows deleted successfully are removed through the handler.
		String selectedApps = "";
		int selectedAppsCount =0;
		if (apkListAdapter != null) {
			int size = apkListAdapter.getCount();
			StringBuffer msgSb = new StringBuffer();
			for (int index = 0; index < size; index += 1) {
				ApkInfo apkInfo = (ApkInfo) apkListAdapter.getItem(index);
				if (apkInfo.isSelected()) {
					msgSb.append("*");
					msgSb.append(apkInfo.getAppNameWithVersion());
					msgSb.append("<br>" + "\n");
					selectedAppsCount++;
				}
			}
			selectedApps = msgSb.toString();
		}

		if (selectedApps.equals("")) {
			Utils.alert(mContext, mContext.getString(R.string.menu_delete), mContext.getString(R.string.no_item_selected), -1);
		} else {
			new AlertDialog.Builder(mContext).setTitle(R.string.delete_confirm).setMessage(mContext.getString(R.string.delete_selected_apk_confirm_msg) + "\n\n" + Html.fromHtml(selectedApps) + "\n" + mContext.getString(R.string.apps_count_to_delete, selectedAppsCount))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (apkListAdapter != null) {
								int size = apkListAdapter.getCount();
								if (deletedApkPositionList == null) {
									deletedApkPositionList = new ArrayList<Integer>();
								} else {
									deletedApkPositionList.clear();
								}
								for (int i = size - 1; i >= 0; i--) {
									ApkInfo apkInfo = (ApkInfo) apkListAdapter.getItem(i);
									if (apkInfo.isSelected()) {
										currentApkInfo = apkInfo;
										boolean deleted = ApkManager.removeApkFile(mContext, currentApkInfo.getPath());
										if (deleted) {
											deletedApkPositionList.add(Integer.valueOf(i));
										} else {
											Utils.alert(mContext, mContext.getString(R.string.error), mContext.getString(R.string.delete_apk_file_failed_msg) + "\n" + currentApkInfo.getPath(), android.R.drawable.stat_notify_error);
										}
									}
								}
								handler.obtainMessage(REMOVE_APKS_FROM_LIST_MSG_ID).sendToTarget();
								showSelectedAppsCount();
							}
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
	}

	private void toggleAllSelect() {
		if (null != apkListAdapter) {
			// The icons match setSelectAllButtonBg: none selected, all selected, and anything else
			// the partial icon.
			int selection = apkListAdapter.toggleAllItemsSelected();
			if (selection == ApkListAdapter.NO_SELECTED) {
				mSelectAllButton.setImageResource(R.drawable.select_all_button);
			} else if (selection == ApkListAdapter.ALL_SELECTED) {
				mSelectAllButton.setImageResource(R.drawable.select_all_button_selected);
			} else {
				mSelectAllButton.setImageResource(R.drawable.not_selected_all);
			}
		}
	}

	/**
	 * Shows the partial icon when 0 < selected < total and the all-selected icon when selected
	 * equals total. That includes an empty list, where 0 equals 0.
	 */
	public void setSelectAllButtonBg() {
		if (0 < apkListAdapter.getSelectedAppsCount()
				&& apkListAdapter.getSelectedAppsCount() < apkListAdapter
						.getCount()) {
			mSelectAllButton.setImageResource(R.drawable.not_selected_all);
		} else if (apkListAdapter.getSelectedAppsCount() == apkListAdapter
				.getCount()) {
			mSelectAllButton
					.setImageResource(R.drawable.select_all_button_selected);
		} else {
			mSelectAllButton.setImageResource(R.drawable.select_all_button);
		}
	}

	public  interface IgnoreListChangedEventListener {

		public abstract void onIgnoreListChanged();

	}

	/**
	 * Asks whether to act on the changed ignore paths; only the yes button calls the listener.
	 */
	public void popUserScanApp(final IgnoreListChangedEventListener listener){
		
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.ignore_path_change_title)
					.setMessage(R.string.ignore_path_change_desc)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									listener.onIgnoreListChanged();
								}
							})

					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
	}
	
	/**
	 * The immediate redraw shows the current state, and the background thread triggers a sort and
	 * a second redraw when it finishes.
	 */
	public void checkApkInstalled() {

		new AppInstalledCheckThread().start();

		apkListAdapter.notifyDataSetChanged();

	}

	/**
	 * Any queued batch install takes priority. Only once the queue is empty is the ignore-list
	 * flag checked, and it is cleared before the prompt so the user is asked only once per change.
	 */
	public void checkIgnoreListChanged(IgnoreListChangedEventListener listener) {
		if(!installOneApp()){
			if(ApkManager.GetIgnoreListFlagChangedBySetting()){
				ApkManager.SetIgnoreListFlagChangedBySetting(false);
				popUserScanApp(listener);
			}
		}
	}
	
	/**
	 * Loads installation state off the calling thread, then hands the result to the handler for
	 * sorting and redrawing.
	 */
	public class AppInstalledCheckThread extends Thread {
		
		@Override
		public void run() {

			if (apkListAdapter != null) {
				apkListAdapter.loadAppInstallationState();
				handler.obtainMessage(INSTALL_CHECK_FINISHED).sendToTarget();
				
			}

		}
	}

	/**
	 * Counts only the direct entries in each volume's mount point, without recursing. For example,
	 * roots with 12 and 30 entries give 42. Volumes whose listing returns null add nothing.
	 */
	private int getScanAppProgressBarMax() {

		List<Volume> volumes = VolumeManagerFactory.getInstance(mContext).getVolumeList();
		int fileCount = 0;
		if (volumes != null) {
			for (Volume volume : volumes) {
				String path = volume.getMountPoint();
				File[] files = new File(path).listFiles();
				if (files != null) {
					fileCount += files.length;
				}
			}
		}

		return fileCount;
	}

	/**
	 * Both intent filters share one receiver, so a single unregister call covers them both.
	 */
	public void unregisterBroadcast() {
		Log.d("receiver","unregister receiver" );
		try{
			mContext.unregisterReceiver(mBroadcastReceiver);
		}finally{
			Log.d("Installer", "unregister receiver failed");
		}
	}

	/**
	 * The update and remove lists are created here, before the constructor registers the receiver
	 * that fills them. The button's original label is saved so that counts can later be appended
	 * to it.
	 */
	private void initView() {
		updateList = new ArrayList<ApkInfo>();
		removeList = new ArrayList<String>();
		apksListView = ((ListView) view.findViewById(R.id.apks_listview));
		
		
		installSelectedAppsButton = (Button) (view.findViewById(R.id.install_selected_apps_button));
		installSelectedAppsButtonText = (String) installSelectedAppsButton.getText();
		delete_select_button = (ImageButton) view.findViewById(R.id.delete_select_button);
		mSelectAllButton = (ImageButton) view.findViewById(R.id.select_all_button);

		adLinearLayout = (LinearLayout) view.findViewById(R.id.ad_linearlayout);

		errorAndFeatureLayout = (ErrorAndFeatureLayout) view.findViewById(R.id.error_and_feature);

		LayoutInflater footInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingAppProgressView = footInflater.inflate(R.layout.load_apk_listview_footer, null);
		
		// Taps on the loading footer open the scan status screen, but only while a scan is
		// running.
		loadingAppProgressView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ApkScanService.isScanning) {
					Intent intent = new Intent(mContext, ScanStatusActivity.class);
					mContext.startActivity(intent);
				}

			}
		});

		scanAppProgressBar = (ProgressBar) loadingAppProgressView.findViewById(R.id.scan_app_progress_bar);
		scanAppProgressBar.setMax(getScanAppProgressBarMax());
		scanAppProgressBar.setProgress(ApkScanService.scanProgress);

		delete_select_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelectApks();
			}
		});

		mSelectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleAllSelect();
				showSelectedAppsCount();
			}

		});

		// The footer sits right after the last adapter row, so index == getCount() means the
		// footer was tapped. Any other index toggles that row's selection.
		apksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				if (index != apkListAdapter.getCount()) {
					ApkInfo apkinfo = (ApkInfo) apkListAdapter.getItem(index);
					apkinfo.setSelected(!apkinfo.isSelected());
					apkListAdapter.notifyDataSetChanged();
					showSelectedAppsCount();
					setSelectAllButtonBg();
				} else {
					if (ApkScanService.isScanning) {
						Intent intent = new Intent(mContext, ScanStatusActivity.class);
						mContext.startActivity(intent);
					}
				}

			}
		});

		apksListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				// The loading footer, after the last adapter row, is no file.
				if (index == apkListAdapter.getCount()) {
					return false;
				}

				// The entry is kept in a field because the dialog callbacks and the
				// REMOVE_APK_FROM_LIST message read it later.
				currentApkInfo = (ApkInfo) apkListAdapter.getItem(index);

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

				Drawable appIcon = new BitmapDrawable(currentApkInfo.getAppIcon());
				builder.setIcon(appIcon);
				builder.setTitle(currentApkInfo.getAppName());

				boolean searchGoogleMarketEnabled = Utils.market.enableSearchGoogleMarket();
				// The menu actions below are chosen by position 0–4, so they depend on the order
				// of items in the chosen array resource.
				int listDialogRes = searchGoogleMarketEnabled?R.array.long_click_item_list:R.array.long_click_item_list_no_google;
				
				builder.setItems(listDialogRes , new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							Utils.installApp(mContext, currentApkInfo.getPath());
							break;
						case 1:
							String apkPath = currentApkInfo.getPath();
							// The directory is the path before its last slash:
							// "/sdcard/apps/a.apk" gives "/sdcard/apps". It is added to the ignore
							// list and then filtered out of the list through the handler.
							final String dir = apkPath.substring(0, apkPath.lastIndexOf("/"));
							new AlertDialog.Builder(mContext).setTitle(R.string.exclude_this_path).setMessage(dir + "/")
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											IgnoreList.addToIgnoreList(mContext, dir);
											Message msg = handler.obtainMessage(FILTER_APK_MSG_ID, dir);
											handler.sendMessage(msg);
										}
									}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).show();
							break;

						case 2:
							new AlertDialog.Builder(mContext).setTitle(R.string.delete_confirm).setMessage(mContext.getString(R.string.delete_confirm_msg) + currentApkInfo.getPath())
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {

											boolean deleted = ApkManager.removeApkFile(mContext, currentApkInfo.getPath());

											if (deleted) {
												handler.obtainMessage(REMOVE_APK_FROM_LIST).sendToTarget();
											} else {
												Utils.alert(mContext, mContext.getString(R.string.error), mContext.getString(R.string.delete_apk_file_failed_msg) + "\n" + currentApkInfo.getPath(), android.R.drawable.stat_notify_error);
											}
										}
									}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).show();
							break;
						case 3:

							// The file path is passed as the attachment with a wildcard MIME type,
							// and the subject is the app name with version.
							Utils.send(mContext, "", currentApkInfo.getAppNameWithVersion(), mContext.getString(R.string.attached), currentApkInfo.getPath(), "*/*");

							break;
						case 4:

							Utils.gotoMarket(mContext, currentApkInfo.getPackageName());

							break;
						}

					}

				});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return true;
			}

		});

		// Collects the selected rows. A single APK is installed directly; two or more are queued
		// for batch install through the handler.
		installSelectedAppsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (apkListAdapter != null) {
					int count = apkListAdapter.getCount();
					List<ApkInfo> needInstalledList = new ArrayList<ApkInfo>();
					for(int i =0;i<count;i++){
						ApkInfo info = (ApkInfo) apkListAdapter.getItem(i);
						if (info.isSelected()) {
							needInstalledList.add(info);
						}
					}
				
					if(0>=needInstalledList.size()){
						return;
					}else if(needInstalledList.size() ==1){
						ApkInfo apkInfo = needInstalledList.get(0);
						Utils.installApp(mContext, apkInfo.getPath());
					}else{
						Message msg = handler.obtainMessage(BATCH_INSTALL_MSG_ID, needInstalledList);
						handler.sendMessage(msg);
					}
				}
			}
		});

	}

    /**
     * Reports selected and total counts through the callback and appends the selected count to the
     * saved label, for example "Install(3)"; with none selected the original label is restored.
     */
    public void showSelectedAppsCount() {
    	if(apkListAdapter!=null){
			int selectedAppsCount = apkListAdapter.getSelectedAppsCount();
			mCallBack.showAppsStatusInTabText(selectedAppsCount,apkListAdapter.getCount());
			if (selectedAppsCount != 0) {
				installSelectedAppsButton.setText(installSelectedAppsButtonText + "(" + selectedAppsCount + ")");
			} else {
				installSelectedAppsButton.setText(installSelectedAppsButtonText);
			}
		}
    }

	/**
	 * Generic callback from the ad layout; it does nothing here.
	 */
	@Override
	public void adWhirlGeneric() {
		
	}


}

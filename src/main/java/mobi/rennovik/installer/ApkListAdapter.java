/*
 * Backs a list view of APK entries with two lists: allApkList holds every entry, while apkList
 * holds only those whose app name contains the current filter text, in the current sort order.
 * filter() rebuilds apkList from allApkList and sorts it again. sort(int) stores the sort type and
 * reorders the list in place. add() inserts a new entry at its sorted slot, and the remove methods
 * drop entries from both lists. Selection flags live on each ApkInfo. The selection helpers scan
 * only the visible list, and notifyDataSetChanged() re-reads the display-path setting before every
 * redraw.
 */
package mobi.rennovik.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApkListAdapter extends BaseAdapter {
	public static final String TAG = "ApkListAdapter";
	private Object mLocker = new Object();
	public static final int UNKNOWN = -1;
	public static final int SORT_BY_NAME_ASC = 0;
	public static final int SORT_BY_NAME_DESC = 1;
	public static final int SORT_BY_SIZE_ASC = 2;
	public static final int SORT_BY_SIZE_DESC = 3;
	public static final int SORT_BY_DATE_ASC = 4;
	public static final int SORT_BY_DATE_DESC = 5;
	public static final int SORT_BY_INSTALLATION_ASC = 6;
	public static final int SORT_BY_INSTALLATION_DESC = 7;
	
	public static final int NO_SELECTED = 0;
	public static final int PART_SELECTED = 1;
	public static final int ALL_SELECTED = 2;
	
	/**
	 * The same list object the constructor receives, not a copy, so its contents change along with
	 * the adapter.
	 */
	private List<ApkInfo> apkList;
	/**
	 * Every loaded entry, whatever the filter; the constructor fills it with its own copy of the
	 * starting list.
	 */
	private List<ApkInfo> allApkList;
	private int resID;
	private LayoutInflater inflater;
    Context context;
	/**
	 * UNKNOWN means unsorted: sort() skips work and compare() answers false for every pair.
	 */
	private int currentSortType = UNKNOWN;
	/**
	 * Starts empty, and contains("") is true for every name, so nothing is hidden until filter()
	 * runs.
	 */
	private String currentFilterStr = "";
	private boolean displayPath = true;

	public ApkListAdapter(Context context, List<ApkInfo> apkList, int id) {
		this.apkList = apkList;
		allApkList = new ArrayList<ApkInfo>();
		allApkList.addAll(apkList);
		resID = id;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        displayPath = SettingActivity.enableDisplayPath(context);
	}
	
	/**
	 * Counts through getCount()/getItem(), so entries hidden by the filter are not counted even if
	 * selected.
	 */
	public int getSelectedAppsCount() {
		int selectedCount = 0;
        int len = getCount();
        for (int i = 0; i < len; i++) {
        	ApkInfo info = (ApkInfo) getItem(i);
    		if(info.isSelected()){
    			++selectedCount;
    		}
        }
        return selectedCount;
    }
	
    /**
     * Matching is a case-insensitive substring test on the app name; a null filterStr throws on
     * toLowerCase().
     */
    public void filter(String filterStr) {
    	synchronized (mLocker) {
    		apkList.clear();
    		apkList.addAll(allApkList);
    		
    		// Walks backwards so that removing index i never shifts an index still to be checked.
    		for(int i = apkList.size() -1 ; i >= 0; --i){
    			ApkInfo info = apkList.get(i);
    			if(!info.getAppName().toLowerCase().contains(filterStr.toLowerCase())){
    				apkList.remove(i);
    			}
    		}
		
    		sort();
    		notifyDataSetChanged();
			// Kept so add() applies the same filter to entries that arrive later.
			currentFilterStr = filterStr;
		}
    }

	public int getCurrentSortType() {
		return currentSortType;
	}
    
	/**
	 * Any value is stored; a value with no case in compare() makes every comparison false, leaving
	 * the order as it is.
	 */
	public void sort(int sortType) {
		currentSortType = sortType;
		sort();
        notifyDataSetChanged();
	}
	
	/**
	 * Bubble sort: pass i walks j from the end down to i and swaps each adjacent pair when
	 * compare() says the left one belongs after. Each pass leaves the first-ranked remaining entry
	 * at index i. For example, names [C, A, B] by NAME_ASC: pass 0 checks (A, B) with no swap,
	 * then (C, A) and swaps, giving [A, C, B]; pass 1 swaps (C, B), giving [A, B, C].
	 */
	private void sort() {
		if(currentSortType > UNKNOWN){
			synchronized (mLocker) {
				for(int i = 0; i < apkList.size() - 1; ++i){
					for(int j = apkList.size() - 2; j >= i; --j){
						if(compare(apkList.get(j), apkList.get(j + 1))){
							swap(apkList, j, j + 1);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The position is in the visible list, and an out-of-range value throws. The same entry is
	 * then taken from allApkList with List.remove(Object).
	 */
	public void remove(int position) {
		synchronized (mLocker) {
			ApkInfo info = apkList.remove(position);
			allApkList.remove(info);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Searches only the visible list and removes at most the first entry whose path matches. An
	 * entry hidden by the filter is not found here.
	 */
	public void remove(String filePath){
		synchronized (mLocker) {
			for (int i = 0; i < apkList.size(); ++i) {
				ApkInfo info = apkList.get(i);
				if (filePath.equals(info.getPath())) {
					apkList.remove(info);
					allApkList.remove(info);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	public void remove(ApkInfo info){
		synchronized (mLocker) {
	        apkList.remove(info);
			allApkList.remove(info);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Empties both lists but does not notify the view.
	 */
	public void clear(){
		if(apkList != null){
			apkList.clear();
		}
		if(allApkList != null){
			allApkList.clear();
		}
	}
	
	/**
	 * Inserts at the slot matching the current sort, and shows the entry only when its name passes
	 * the current filter. With UNKNOWN, compare() is always false, so
	 * the comparator always answers -1 and the entry goes to the end. allApkList just appends,
	 * because filter() sorts again.
	 */
	public void add(ApkInfo info){
		if(apkList == null){
			return;
		}
		Comparator<ApkInfo> cmp = new Comparator<ApkInfo>() {
			@Override
			public int compare(ApkInfo info1, ApkInfo info2) {
				return ApkListAdapter.this.compare(info1, info2) ? 1 : -1;
			}
		};
		// The comparator never returns 0, so the search never reports a match and always yields a
		// negative value. For example, -3 becomes insertion slot 2. This relies on apkList already
		// being in the current sort order.
		int index = Collections.binarySearch(apkList, info, cmp);
		if(index < 0){
			index = -(index + 1);
		}
		if(info.getAppName().toLowerCase().contains(currentFilterStr.toLowerCase())){
			apkList.add(index, info);
		}
		allApkList.add(info);
		notifyDataSetChanged();
	}
	
	/**
	 * Matches on path in allApkList. The old entry leaves both lists and add() places the new one
	 * by the current filter and sort. If no path matches, newInfo is not added.
	 */
	public void update(ApkInfo newInfo) {
		for (int i = 0; i < allApkList.size(); ++i) {
			ApkInfo oldInfo = allApkList.get(i);
			if (oldInfo.getPath().equals(newInfo.getPath())) {
				apkList.remove(oldInfo);
				allApkList.remove(oldInfo);
			    add(newInfo);
			    break;
			}
		}
	}
	
	/**
	 * True when info1 belongs after info2 under the current sort type. The descending types negate
	 * the ascending test, so equal values also answer true.
	 */
	private boolean compare(ApkInfo info1, ApkInfo info2) {
		boolean result = false;
		switch (currentSortType) {
		case SORT_BY_NAME_ASC:
		case SORT_BY_NAME_DESC:
			result = info1.getAppName().compareToIgnoreCase(info2.getAppName()) > 0;
			if (currentSortType == SORT_BY_NAME_DESC) {
				result = !result;
			}
			break;
		case SORT_BY_SIZE_ASC:
		case SORT_BY_SIZE_DESC:
			result = info1.getFileSize() > info2.getFileSize();
			if (currentSortType == SORT_BY_SIZE_DESC) {
				result = !result;
			}
			break;
		case SORT_BY_DATE_ASC:
		case SORT_BY_DATE_DESC:
			result = info1.getLastModified() > info2.getLastModified();
			if (currentSortType == SORT_BY_DATE_DESC) {
				result = !result;
			}
			break;
		case SORT_BY_INSTALLATION_ASC:
		case SORT_BY_INSTALLATION_DESC:
			// Installation rank: 0 not installed, 1 installed but needing an update, 2 installed
			// and current. The ascending order puts not-installed entries first.
			int state1 = 0;
			if (info1.isAppInstalled()){
				state1 = info1.isAppNeedUpdate() ? 1 : 2;
			}
			
			int state2 = 0;
			if (info2.isAppInstalled()){
				state2 = info2.isAppNeedUpdate() ?  1 : 2;
			}
			
			result = state1 > state2;
		    if(currentSortType == SORT_BY_INSTALLATION_DESC){
		    	result = !result;
		    }
			
			break;
		}
		return result;
	}

	
	private void swap(List list, int pos1, int pos2){
		Object tmp = list.get(pos1);
		list.set(pos1, list.get(pos2));
		list.set(pos2, tmp);
	}
	
	/**
	 * Visible (filtered) count; getTotallyCount() gives the unfiltered total.
	 */
	public int getCount() {
		return apkList.size();
	}
	
	public int getTotallyCount(){
		return allApkList.size();
	}

	public Object getItem(int position) {
		return apkList.get(position);
	}

	/**
	 * The id is just the position, so it changes whenever the list is filtered or re-sorted.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a row only when no recycled view is given. Every field is then set on each call,
	 * because a recycled row still shows the previous entry's values.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resID, null);
		}
		TextView appversion = (TextView) convertView
				.findViewById(R.id.apk_version);
		TextView appname = (TextView) convertView.findViewById(R.id.app_name);
		TextView appInstalled = (TextView) convertView.findViewById(R.id.app_installed);
		ImageView appicon = (ImageView) convertView.findViewById(R.id.app_icon);
		TextView apksize = (TextView) convertView.findViewById(R.id.apk_size);
		TextView apkPath = (TextView) convertView.findViewById(R.id.apk_file_path);
		TextView apkLastModified = (TextView) convertView
				.findViewById(R.id.apk_last_modified);
		LinearLayout selectBar = (LinearLayout) convertView
				.findViewById(R.id.app_selected_bar);
		CheckBox selectBox = (CheckBox) convertView
				.findViewById(R.id.apk_select);

		ApkInfo info = apkList.get(position);
		appicon.setImageBitmap(info.getAppIcon());
		appname.setText(info.getAppName());
		appversion.setText(info.getVersionName());
		apksize.setText(info.getFileSizeStringValue());
		apkPath.setText(info.getPath());
		apkLastModified.setText(info.getLastModifiedStringValue());
		selectBox.setChecked(info.isSelected());
		// Each visibility is set in both directions for the same recycling reason; INVISIBLE on
		// the select bar keeps its space in the row.
		apkPath.setVisibility(displayPath ? View.VISIBLE : View.GONE);
		appInstalled.setVisibility(info.isAppInstalled() ? View.VISIBLE : View.GONE);
		int tipId = info.isAppNeedUpdate() ? R.string.menu_update : R.string.installed;
		appInstalled.setText(tipId);
		selectBar.setVisibility(info.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		if(context != null){
		    displayPath =  SettingActivity.enableDisplayPath(context);
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Checks every entry in allApkList, including hidden ones, against the installed package of
	 * the same name. An entry needs an update when the installed versionCode is lower than the
	 * archive's. The view is not notified here.
	 */
	public void loadAppInstallationState() {
		synchronized (mLocker) {
			int size = allApkList.size();
			for (int i = 0; i < size; ++i) {
				ApkInfo info = allApkList.get(i);
				PackageInfo packageInfo = Utils.getPackageInfo(context,
						info.getPackageName());
				if (packageInfo != null) {
					info.setAppInstalled(true);

					
					Utils.log(packageInfo.packageName + ": " + packageInfo.versionCode + ", " + info.getVersionCode());
					if (packageInfo.versionCode < info.getVersionCode()) {
						info.setAppNeedUpdate(true);
					} else {
						info.setAppNeedUpdate(false);
					}
				} else {
					info.setAppInstalled(false);
				}
			}
		}
	}
	
	/**
	 * Three-way toggle over visible entries. If all are selected, it clears them and returns
	 * NO_SELECTED. If some are selected, it selects all and returns ALL_SELECTED. If none are, it
	 * selects only entries neither installed nor needing an update, returning PART_SELECTED.
	 */
	public int toggleAllItemsSelected() {
		boolean hasItem = haveItemSelected();
		boolean hasAll = haveAllItemsSelected();
		int result = -1;

		int len = getCount();
		for (int i = 0; i < len; i++) {
			ApkInfo item = (ApkInfo) getItem(i);
			if (hasAll) {
				item.setSelected(false);
				result = NO_SELECTED;
			} else if (hasItem) {
				item.setSelected(true);
				result = ALL_SELECTED;
			} else {
				if (!item.isAppInstalled() && !item.isAppNeedUpdate()) {
					item.setSelected(true);
					result = PART_SELECTED;
				}
			}
		}

		// PART_SELECTED becomes ALL_SELECTED if that picked every entry. If no entry qualified,
		// result is still -1 and everything gets selected. For an empty list,
		// haveAllItemsSelected() is true, no loop body runs, and ALL_SELECTED is returned.
		if (result == PART_SELECTED) {
			if (haveAllItemsSelected()) {
				result = ALL_SELECTED;
			}
		} else if (result == -1) {
			len = getCount();
			for (int i = 0; i < len; i++) {
				ApkInfo item = (ApkInfo) getItem(i);
				item.setSelected(true);
			}
			result = ALL_SELECTED;
		}
		notifyDataSetChanged();
		return result;
	}


	public boolean haveItemSelected() {

		int len = getCount();
		for (int i = 0; i < len; i++) {
			ApkInfo item = (ApkInfo) getItem(i);
			if (item.isSelected()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true for an empty list, since no entry fails the test.
	 */
	public boolean haveAllItemsSelected() {
		int len = getCount();
		for (int i = 0; i < len; i++) {
			ApkInfo item = (ApkInfo) getItem(i);
			if (!item.isSelected()) {
				return false;
			}
		}
		return true;
	}
}

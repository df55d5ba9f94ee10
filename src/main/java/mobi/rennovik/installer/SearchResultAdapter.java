/*
 * Feeds an ExpandableListView with two fixed groups, local and online, whose titles come from
 * string resources and whose children are ApkInfo rows taken from a list of lists indexed by
 * group. An empty group still reports one child, and getChildView shows a "no item" text for it,
 * because getChild returns null for that out-of-range position. getChildView looks up a row's
 * widgets into shared fields that initItem then fills, so initItem only works right after that
 * lookup for the same row. addToChild appends further results to the online group.
 */
package mobi.rennovik.installer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseExpandableListAdapter{
	
	/**
	 * Outer index 0 is the local group and 1 the online group; the caller's list is stored as
	 * passed, so its later changes show here.
	 */
	private List<List<ApkInfo>> childArray;
	private List<String> groupArray;
	private LayoutInflater inflater;
	private Context mContext;
	
	/**
	 * These widget fields hold the views of whichever row getChildView bound last and are only
	 * meaningful during that call and its initItem.
	 */
	private TextView apkVersion;
	private TextView appNameTextView;
	private ImageView appIconImageView;
	private TextView apkSizeTextView;
	private TextView apkLastModifiedTextView;
	private TextView noItemTextView;
	private LinearLayout apkItem;
	private RelativeLayout versionLayout;
	private TextView appInstalledTextView;
	
	public SearchResultAdapter(Context context, List<List<ApkInfo>> childApkInfos) {
		this.childArray = childApkInfos;
		this.mContext = context;
		groupArray = new ArrayList<String>();
		groupArray.add(mContext.getResources().getString(R.string.tab_local));
		groupArray.add(mContext.getResources().getString(R.string.online));
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * An out-of-range index yields null instead of throwing; for an empty group, getChildrenCount
	 * reports 1, get(0) on the empty list throws, and the null marks the placeholder row.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		try {
			return childArray.get(groupPosition).get(childPosition);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Returns null when the group index is past the outer list, otherwise the live inner list.
	 */
	public List<ApkInfo> getChilds(int groupPosition) {
		if (childArray.size() <= groupPosition)
			return null;
		else 
			return childArray.get(groupPosition);
	}
	
	/**
	 * Needs at least two inner lists, since index 1 is read without a size check.
	 */
	public void addToChild(List<ApkInfo> childApkInfos) {
		childArray.get(1).addAll(childApkInfos);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.search_result_apk_list_item, null);
		}
		apkVersion = (TextView) convertView.findViewById(R.id.apk_version);
		appNameTextView = (TextView) convertView.findViewById(R.id.app_name);
		appInstalledTextView = (TextView) convertView.findViewById(R.id.app_installed);
		appIconImageView = (ImageView) convertView.findViewById(R.id.app_icon);
		apkSizeTextView = (TextView) convertView.findViewById(R.id.apk_size);
		apkLastModifiedTextView = (TextView) convertView
				.findViewById(R.id.apk_last_modified);
		noItemTextView = (TextView) convertView.findViewById(R.id.no_item_textView);
		apkItem = (LinearLayout) convertView.findViewById(R.id.apk_item);
		versionLayout = (RelativeLayout) convertView.findViewById(R.id.version_layout);
		
		// The version row is shown only for the local group.
		if (groupPosition == 0)
			versionLayout.setVisibility(View.VISIBLE);
		else 
			versionLayout.setVisibility(View.GONE);
		
		// With exactly one child, the row may be the placeholder or a real item, so getChild
		// decides which to show.
		if (getChildrenCount(groupPosition) == 1) {
			if (getChild(groupPosition, childPosition) == null) {
				noItemTextView.setVisibility(View.VISIBLE);
				apkItem.setVisibility(View.INVISIBLE);
			} else {
				noItemTextView.setVisibility(View.INVISIBLE);
				apkItem.setVisibility(View.VISIBLE);
				initItem(convertView, groupPosition, childPosition);
			}
		} else {
			// GONE rather than INVISIBLE, so the hidden text takes no space in multi-item rows.
			noItemTextView.setVisibility(View.GONE);
			apkItem.setVisibility(View.VISIBLE);
			initItem(convertView, groupPosition, childPosition);
		}
		return convertView;
	}
		
	private View initItem(View convertView, int groupPosition, int childPosition) {
		ApkInfo apk = (ApkInfo) getChild(groupPosition, childPosition);
		
		appIconImageView.setImageBitmap(apk.getAppIcon());
		
		appNameTextView.setText(apk.getAppName());
		// Null values become empty text so a recycled row does not keep the previous item's
		// strings.
		if (apk.getVersionName() != null)
			apkVersion.setText(apk.getVersionName());
		else
			apkVersion.setText("");
		if (apk.getFileSizeStringValue() != null)
			apkSizeTextView.setText(apk.getFileSizeStringValue());
		else 
			apkSizeTextView.setText("");
		if (apk.getLastModifiedStringValue() != null)
			apkLastModifiedTextView.setText(apk.getLastModifiedStringValue());
		else
			apkLastModifiedTextView.setText("");
		
		// The flag is only ever set here, never cleared, when a package lookup succeeds.
		if (Utils.getPackageInfo(mContext, apk.getPackageName()) != null)
			apk.setAppInstalled(true);
		appInstalledTextView.setVisibility(apk.isAppInstalled() ? View.VISIBLE : View.GONE);
		// The label reads as an update prompt when the item needs an update, otherwise as
		// installed.
		appInstalledTextView.setText(apk.isAppNeedUpdate()?R.string.menu_update:R.string.installed);
		
		return convertView;
		
	}

	/**
	 * An empty group counts as 1 so a placeholder row exists; a group whose inner list is absent
	 * counts 0, e.g. with one inner list, group 1 has no rows.
	 */
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == 0) {
			if (childArray.size() > 0) {
				if (childArray.get(groupPosition).size() == 0)
					return 1;
				else
					return childArray.get(groupPosition).size();
			} else 
				return 0;
		} else if (groupPosition == 1) {
			if (childArray.size() > 1) {
				if (childArray.get(groupPosition).size() == 0)
					return 1;
				else
					return childArray.get(groupPosition).size();
			} else 
				return 0;
		} else {
			return 0;
		}	
	}

	public Object getGroup(int groupPosition) {
		return groupArray.get(groupPosition);
	}

	public int getGroupCount() {
		return groupArray.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Builds a fresh header each call; convertView is not reused.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		return getGenericView(groupArray.get(groupPosition));
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Builds a full-width group header whose height comes from a dimension resource, with the text
	 * left-aligned and centred vertically.
	 */
	private TextView getGenericView(String title) {
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				mContext.getResources().getDimensionPixelSize(
						R.dimen.search_result_label_height));

		TextView textView = new TextView(mContext);
		textView.setBackgroundColor(mContext.getResources().getColor(R.color.search_result_label_gb));
		textView.setTextAppearance(mContext, R.style.search_result_label);
		textView.setLayoutParams(lp);
		// Center the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// Set the text starting position
		textView.setPadding(20, 0, 0, 0);
		textView.setText(title);
		return textView;
	}


}

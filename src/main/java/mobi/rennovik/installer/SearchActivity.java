/*
 * Group 0 is filled from the cache database while onCreate runs. The store search then runs on a
 * new thread and hands its list to the adapter on the UI thread, so the second group shows empty
 * until the network answer arrives.
 */
package mobi.rennovik.installer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.appsearcher.AppSearchResultListener;
import mobi.rennovik.appsearcher.GooglePlayAppSearcher;

/**
 * Search results in two groups: the cached local files whose name matches the keyword, and the
 * store's results. A local file is located in the Local tab; a store app opens its store page.
 */
public class SearchActivity extends Activity {
	private SearchResultAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String keyword = getIntent().getStringExtra("keyword");

		List<List<ApkInfo>> groups = new ArrayList<List<ApkInfo>>();
		groups.add(new ApkCacheDBHelper(this).getApksByKeyword(keyword));
		// The store group starts empty so that group index 1 already exists for expandGroup and
		// for child clicks before any results arrive.
		groups.add(new ArrayList<ApkInfo>());
		mAdapter = new SearchResultAdapter(this, groups);

		ExpandableListView listView = new ExpandableListView(this);
		listView.setAdapter(mAdapter);
		listView.expandGroup(0);
		listView.expandGroup(1);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				ApkInfo apk = (ApkInfo) mAdapter.getChild(groupPosition, childPosition);
				// A null child is reported as unhandled, so the list's default click behaviour
				// applies.
				if (apk == null) {
					return false;
				}
				if (groupPosition == 0) {
					// The caller reads the package from the "locateAppPkgName" extra under this
					// result code.
					setResult(Constants.APP_LOCATE_RESULT_CODE, new Intent().putExtra("locateAppPkgName", apk.getPackageName()));
					finish();
				} else {
					Utils.gotoMarket(SearchActivity.this, apk.getPackageName());
				}
				return true;
			}
		});
		setContentView(listView);

		new Thread(new Runnable() {
			public void run() {
				new GooglePlayAppSearcher().search(keyword, new AppSearchResultListener() {
					@Override
					public void onAppSearchTipsResult(List<String> tips) {
					}

					@Override
					public void onAppSearchResult(final List<ApkInfo> apkList) {
						// The listener is called on the search thread, so the adapter is changed
						// and refreshed only through a post to the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								mAdapter.addToChild(apkList);
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				});
			}
		}).start();
	}
}

/*
 * Delivers a store search's keyword tips and its matching apps, each as one list.
 */
package mobi.rennovik.appsearcher;

import java.util.List;

import mobi.rennovik.installer.ApkInfo;

public interface AppSearchResultListener {
	public void onAppSearchTipsResult(List<String> tips);

	public void onAppSearchResult(List<ApkInfo> apkList);
}

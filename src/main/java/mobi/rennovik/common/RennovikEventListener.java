package mobi.rennovik.common;

import org.json.JSONObject;

import java.util.List;

/**
 * What VersionChecker reports. Calls may come from a background thread.
 */
public interface RennovikEventListener {
	public void onFetchedRecommendApp(RecommendApp recommendApp);

	public void onFetchedData(JSONObject data);

	public void noUpdateNotification();

	public void hasUpdate(JSONObject json);

	public void onSavedRecommendAppData(List<? extends RecommendApp> appDataList);

	public void onPkgUpdateNotification(List<String> pkgList);
}

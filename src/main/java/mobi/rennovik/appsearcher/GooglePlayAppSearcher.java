package mobi.rennovik.appsearcher;

import android.net.Uri;
import android.text.Html;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.rennovik.common.AndroidHttpClient;
import mobi.rennovik.common.VersionChecker;
import mobi.rennovik.installer.ApkInfo;

/**
 * Asks the store for keyword tips and for apps that match a keyword. Each call blocks, so callers
 * run it off the UI thread; the listener gets an empty list when the store can't be reached.
 */
public class GooglePlayAppSearcher {
	private static final String STORE_URL = "http://market.android.com";
	// A result's link to its details page, and the app's title as the link text.
	private static final Pattern APP_LINK = Pattern.compile("href=\"[^\"]*details\\?id=([\\w.]+)[^\"]*\"[^>]*>([^<]+)</a>");

	/**
	 * The tips come as a JSON array of {"s": tip}.
	 */
	public void getKeywordTips(String keyword, AppSearchResultListener listener) {
		List<String> tips = new ArrayList<String>();
		String body = get(STORE_URL + "/suggest/SuggRequest?json=1&c=3&query=" + Uri.encode(keyword));
		if (body != null) {
			try {
				JSONArray array = new JSONArray(body);
				for (int i = 0; i < array.length(); i++) {
					tips.add(array.getJSONObject(i).getString("s"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		listener.onAppSearchTipsResult(tips);
	}

	/**
	 * Reads the store's result page: each app there becomes a row with its package and title.
	 */
	public void search(String keyword, AppSearchResultListener listener) {
		List<ApkInfo> apps = new ArrayList<ApkInfo>();
		String body = get(STORE_URL + "/search?c=apps&q=" + Uri.encode(keyword));
		if (body != null) {
			Matcher matcher = APP_LINK.matcher(body);
			while (matcher.find()) {
				ApkInfo app = new ApkInfo();
				app.setPackageName(matcher.group(1));
				app.setAppName(Html.fromHtml(matcher.group(2)).toString());
				apps.add(app);
			}
		}
		listener.onAppSearchResult(apps);
	}

	private static String get(String url) {
		AndroidHttpClient client = AndroidHttpClient.newInstance(VersionChecker.getUserAgent());
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), "utf-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.close();
		}
		return null;
	}
}

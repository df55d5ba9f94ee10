/*
 * Shows a remote featured-apps page in a full-screen WebView, passing this package name and the
 * default locale as query parameters. Links with the same host and scheme as that page stay in the
 * WebView, and any other link goes to the system as an ACTION_VIEW intent. The page's JavaScript
 * gets an "android" object to open store details or searches, open URLs, ask whether a package is
 * installed and read the SDK level. Store links use the market: scheme when com.android.vending is
 * installed, else the web address.
 */
package mobi.rennovik.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class FeaturedAppsActivity extends Activity{
	public static final String TAG = "FeaturedAppsActivity";
	private WebView mFeaturedAppsWebView;
	private int count = 0;
	private String mFeaturedAppsURL = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this has to stay ahead of
		// setContentView below.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		// The locale is appended via toString, for example "en_US", with no further encoding.
		mFeaturedAppsURL = "http://app.examplevendor.example/featured_app_list_v4.php?" +
				"package_name="+getPackageName()+
				"&lang="+Locale.getDefault();
		
		Log.v(TAG, Locale.getDefault().toString());
		
		mFeaturedAppsWebView = new WebView(this);
		setContentView(mFeaturedAppsWebView);
		
		mFeaturedAppsWebView.getSettings().setJavaScriptEnabled(true);
		mFeaturedAppsWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); 
		mFeaturedAppsWebView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true below means the WebView never loads the link itself, so same-site
				// pages are loaded explicitly here.
				if (isFeaturedAppsPage(url)) {
					view.loadUrl(url);
				} else {
					openURL(url);
				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		
		mFeaturedAppsWebView.setWebChromeClient(new WebChromeClient(){
			public void onReceivedTitle(WebView view, String title) {
				FeaturedAppsActivity.this.setTitle(title);
			}

			public void onProgressChanged(WebView view, int progress) {
				// WebChromeClient reports 0 to 100 while the window progress bar spans 0 to 10000,
				// so 50 percent becomes 5000.
				FeaturedAppsActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
						progress * 100);
				super.onProgressChanged(view, progress);
			}		
		});
		
		// Methods exposed to the page's JavaScript as "android"
		class JsCallback {
			@JavascriptInterface
			public void gotoMarket(String package_name){
				showDetailsInGoogleMarket(package_name);
			}
			
			@JavascriptInterface
			public void gotoMarketRENNOVIK(){
				// The keyword is passed already percent-encoded and is appended to the search URL
				// unchanged.
				searchGoogleMarket("pub:%22Example%20Vendor%22");
			}
			
			@JavascriptInterface
			public void getURL(String url){
				openURL(url);
			}
			
			@JavascriptInterface
			public boolean isAppInstalled(String package_name){
				return checkAppInstalled(package_name);
			}
			
			@JavascriptInterface
			public int getSystemVersionCode(){
				// Build.VERSION.SDK is a string, so it is parsed here; a non-numeric value would
				// throw into the JavaScript call.
				return Integer.parseInt(Build.VERSION.SDK);
			}
			
			@JavascriptInterface
			public void showAppFloodPanel(){
			}
		}
		// The page reaches the methods above as window.android, for example
		// android.isAppInstalled(name).
		mFeaturedAppsWebView.addJavascriptInterface(new JsCallback(), "android");
		mFeaturedAppsWebView.loadUrl(mFeaturedAppsURL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Decides whether a link stays inside the WebView: null is always treated as external.
	 */
	private boolean isFeaturedAppsPage(String url){
		if (url == null) {
			return false;
		}
		Uri base = Uri.parse(mFeaturedAppsURL);
		Uri target = Uri.parse(url);
		// Host is compared case-insensitively and a null target host fails; with the base on http,
		// an https link to the same host still fails the scheme test and opens outside.
		return base.getHost() != null
				&& base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getScheme().equalsIgnoreCase(target.getScheme());
	}

	private void openURL(String url){
		try {
			// Any failure, such as no app handling the URI, is only printed, so JavaScript callers
			// get no error back.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
			startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void showDetailsInGoogleMarket(String package_name){
		if (isGoogleMarketInstalled()) {
			// The referrer carries this app's package name as its last value, appended to an
			// already encoded string.
			openURL("market://details?id="+ package_name + "&referrer=utm_source%3Dgoogle%26utm_medium%3Dfeature%26utm_term%3Dexamplevendor%26utm_campaign%3D"+getPackageName());  
		} else {
			openURL("http://market.android.com/details?id="+ package_name + "&referrer=utm_source%3Dgoogle%26utm_medium%3Dfeature%26utm_term%3Dexamplevendor%26utm_campaign%3D"+getPackageName());
		}
	}
	
	private void searchGoogleMarket(String keyword){
		if (isGoogleMarketInstalled()) {
			openURL("market://search?q="+ keyword);  
		} else {
			openURL("http://market.android.com/search?q="+ keyword);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
	 * to false.
	 */
	private boolean checkAppInstalled(String pkgname){
		boolean ret = false;
		PackageManager pm = this.getPackageManager();
		try {
			pm.getPackageInfo(pkgname, 0);
			ret = true;
		} catch (NameNotFoundException e) {
			ret = false;
		}
		return ret;
	}
	
	private boolean isGoogleMarketInstalled(){
		return checkAppInstalled("com.android.vending"); 
	}
}

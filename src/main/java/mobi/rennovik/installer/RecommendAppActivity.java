/*
 * Shows one recommended app, passed in the launching intent under "recommend_app", with its title,
 * its description and an icon decoded from a file path. The positive button opens the app's
 * download URL, or a store details page for its package name when that URL is null or at most two
 * characters long. Either way the activity then finishes. The decoded icon is kept in a field so
 * that onDestroy can recycle it.
 */
package mobi.rennovik.installer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.rennovik.common.RecommendApp;

public class RecommendAppActivity  extends Activity {
	private ImageView mAppIconImageView = null;
	private TextView mAppTitleTextView = null;
	private TextView mAppDescriptionTextView = null;
	private Button mPositiveButton = null;
	private Button mNegativeButton = null;
	private Bitmap mIconBmp = null;
	
	private RecommendApp mRecommendApp = null;
	
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_app);	
		setTitle(R.string.recommend_app);

		mRecommendApp = getIntent().getParcelableExtra("recommend_app");
		
		mAppIconImageView = (ImageView)findViewById(R.id.app_icon_imageview);
		mAppTitleTextView= (TextView)findViewById(R.id.app_title_textview);
		mAppDescriptionTextView= (TextView)findViewById(R.id.app_description_textview);
		mPositiveButton = (Button)findViewById(R.id.positive_button);
		mNegativeButton = (Button)findViewById(R.id.negative_button);
		mAppTitleTextView.setText(mRecommendApp.getTitle());
		mAppDescriptionTextView.setText(mRecommendApp.getDescription());
		// decodeFile returns null when the file is missing or cannot be decoded, and the image
		// view then keeps whatever its layout gives it.
		mIconBmp = BitmapFactory.decodeFile(mRecommendApp.getIconPath());
		if(mIconBmp!=null) {
			mAppIconImageView.setImageBitmap(mIconBmp);
		}
		
		mPositiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mRecommendApp!=null) {
				    String url = mRecommendApp.getDownloadPath();
					// A URL of length 0 to 2, such as "" or "-", falls back to the store page
					// built from the package name.
					if(url==null||url.length()<=2){
						showDetailsInGoogleMarket(mRecommendApp.getPackageName());
					} else {
						openURL(url);
					}

				}
				finish();
			}
			
		});
		
		mNegativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		// Only a bitmap that was decoded is recycled, because it is no longer shown once the
		// activity is destroyed.
		if(mIconBmp!=null) {
			mIconBmp.recycle();
		}
	}
	
	private void openURL(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}  
	
	
    /**
     * Show details in google market.
     * */
    private void showDetailsInGoogleMarket(String packageName) {
    	// The market: scheme is used only when the store package is installed. Otherwise the same
    	// query goes over http so that a browser can open it, and in both cases the campaign
    	// parameter carries this app's own package name.
    	if(isGoogleMarketInstalled()) {
	    	openURL("market://details?id="+packageName+"&referrer=utm_source%3Dgoogle%26utm_medium%3Drecommend%26utm_term%3Dinfolife%26utm_campaign%3D"+getPackageName());
    	} else {
    		openURL("http://market.android.com/details?id="+packageName+"&referrer=utm_source%3Dgoogle%26utm_medium%3Drecommend%26utm_term%3Dinfolife%26utm_campaign%3D"+getPackageName());
    	}
        	
    }
	
    private boolean checkAppInstalled(String pkgname) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // flags 0 asks for no extra details.
            pm.getPackageInfo(pkgname, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
          installed = false;
      }
      return installed;
    }
    
    private boolean isGoogleMarketInstalled() {
    	return checkAppInstalled("com.android.vending");
    }

}

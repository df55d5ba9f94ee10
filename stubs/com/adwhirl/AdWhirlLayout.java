package com.adwhirl;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the AdWhirl ad SDK's banner, which is not served here: a plain empty view.
 */
public class AdWhirlLayout extends View {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public AdWhirlLayout(Activity activity, String key) {
		super(activity);
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
	}
}

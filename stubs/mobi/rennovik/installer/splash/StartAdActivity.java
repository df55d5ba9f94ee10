package mobi.rennovik.installer.splash;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the splash ad, which is not rebuilt: it closes at once.
 */
public class StartAdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}

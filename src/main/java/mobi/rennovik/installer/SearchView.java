/*
 * Builds the search page: a text box with keyword tips, search and clear buttons, and an ad strip.
 * Once three or more trimmed characters are typed, a tip lookup is posted to a background
 * HandlerThread; its callback stores the tips in a field and sends message 2 to the main handler,
 * which installs them as the autocomplete adapter. Pressing the keyboard search action, picking a
 * tip or tapping the search button starts SearchActivity with the keyword as an extra. A layout
 * listener hides the ad strip while the visible frame is much shorter than the root view, and
 * showAD decides whether ads appear at all.
 */
package mobi.rennovik.installer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.rennovik.common.VersionChecker;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;

import java.util.GregorianCalendar;
import java.util.List;

import mobi.rennovik.appsearcher.AppSearchResultListener;
import mobi.rennovik.appsearcher.GooglePlayAppSearcher;

public class SearchView implements AdWhirlLayout.AdWhirlInterface {

	private View view;
	private Activity mActivity;
	private Context mContext;
	private AdRemover mAdRemover;
	private AutoCompleteTextView autoCompleteTextView;
	private LinearLayout adLinearLayout;
	private List<String> keywordTips = null;
	/**
	 * The thread is started in the constructor before its looper is read for the worker handler;
	 * getLooper needs a started thread.
	 */
	HandlerThread workerThread = new HandlerThread("worker thread");
	Handler worker;
	private ArrayAdapter<String> tipAdapter;

	/**
	 * A no-argument Handler binds to the looper of the thread constructing this object, so tips
	 * are applied there even though the worker thread writes keywordTips.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 2: keyword tips have been fetched
			if (msg.what == 2 && keywordTips != null) {
				tipAdapter = new ArrayAdapter<String>(mContext,
						R.layout.keyword_tip, keywordTips);
				autoCompleteTextView.setAdapter(tipAdapter);
			}
		}
	};

	public SearchView(LayoutInflater inflater, final Activity activity, AdRemover adRemover) {
		mActivity = activity;
		mContext = activity;
		this.mAdRemover = adRemover;
		workerThread.start();
		worker = new Handler(workerThread.getLooper());
		mAdRemover = new AdRemover(mContext, Constants.PRO_VERSION_PACKAGE_NAME);
		view = inflater.inflate(R.layout.view_pager_search, null);
		adLinearLayout = (LinearLayout) view.findViewById(R.id.ad_layout);
		final RelativeLayout fatherLayout = (RelativeLayout) view.findViewById(R.id.fatherLayout);
		// Height difference is root height minus the visible frame, e.g. 1920 - 1100 = 820 > 100
		// hides the ads, which fits a soft keyboard being open.
		fatherLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						fatherLayout.getWindowVisibleDisplayFrame(r);
						int screenHeight = fatherLayout.getRootView().getHeight();
						int heightDifference = screenHeight - (r.bottom - r.top);

						if (heightDifference > 100){
							adLinearLayout.setVisibility(View.GONE);
						} else {
							adLinearLayout.setVisibility(View.VISIBLE);
						}
					}
				});
		ImageButton searchButton = (ImageButton) view.findViewById(R.id.search);
		ImageButton cancelButton = (ImageButton) view.findViewById(R.id.search_cancel);
		autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.auto_complete_text_view);
		autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Only the search action is consumed; other actions return false so default
				// handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(autoCompleteTextView.getText().toString());
					return true;
				} else {
					return false;
				}
			}
		});
		autoCompleteTextView.addTextChangedListener(filterTextWatcher);
		// Picking a tip first puts its text in the box, so the search uses the chosen tip.
		autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				search(autoCompleteTextView.getText().toString());
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				autoCompleteTextView.setText("");
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search button ignores an empty box; the other two search paths do not check.
				String keyword = autoCompleteTextView.getText().toString();
				if (keyword == null || "".equals(keyword)) {
					return;
				}
				search(autoCompleteTextView.getText().toString());
			}
		});
		
	}

	public View getView() {
		return view;
	}

	private void search(String search) {
		Intent intent = new Intent(mActivity, SearchActivity.class);
		intent.putExtra("keyword", search);
		// Request code 0 is what the activity's result handling receives.
		mActivity.startActivityForResult(intent, 0);
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Every qualifying change posts a new lookup; they run one after another on the single
		// worker thread, and each result replaces keywordTips.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fetch keyword tips once at least 3 characters are typed
			final String keyword = s.toString().trim();
			if (keyword.length() >= 3) {
				worker.post(new Runnable() {

					public void run() {
						GooglePlayAppSearcher appSearcher = new GooglePlayAppSearcher();
						appSearcher.getKeywordTips(keyword, new AppSearchResultListener() {

							public void onAppSearchTipsResult(List<String> tips) {
								keywordTips = tips;
								Message msg = new Message();
								// The value 2 must match the check in handler.handleMessage.
								msg.what = 2;
								handler.sendMessage(msg);
							}

							@Override
							public void onAppSearchResult(List<ApkInfo> apkList) {
								
							}
						});
					}
				});
			}
		}
	};

	//ads
	public void showAD(boolean showTips, VersionChecker checker) {
		// No ad when the remover says so, a promotion code is validated, or showTips is true.
		if (mAdRemover.shouldRemoveAD() || Utils.isPromotionCodeValidated(mContext) ||showTips) {
			return;
		} else {
			showAdDirectly(checker);
		}
	}
	
	private void showAdDirectly(VersionChecker checker) {
		// Returns early whenever Utils.isGEAndroidV16 is false.
		if (!Utils.isGEAndroidV16()) {
			return;
		}

		WebViewDatabase db = WebViewDatabase.getInstance(mContext);
		if (db == null) {
			return;
		}

		// Clears any earlier ad before adding a new one; a failure here is ignored.
		try {
			adLinearLayout.removeAllViewsInLayout();
		} catch (Exception e) {
		}

		// 1000 * 60 * 5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlManager.setUseSmartBanner(true);
		if (checker != null) {
			int gender = checker.getGender();
			// Gender 0 targets female and 1 male; any other value leaves targeting unchanged.
			if (gender == 0) {
				AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.FEMALE);
			} else if (gender == 1) {
				AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.MALE);
			}

			if (checker.getAge() > 0) {
				// Birth date is today minus the age in years, e.g. age 30 gives the same day 30
				// years back.
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(GregorianCalendar.YEAR, -checker.getAge());

				AdWhirlTargeting.setBirthDate(gc);
			}
		}

		// mContext is the Activity passed to the constructor, so the cast holds.
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout((Activity) mContext,
				"YOUR_ADWHIRL_KEY");
		adWhirlLayout.setAdWhirlInterface(this);
		adLinearLayout.setVisibility(View.VISIBLE);
		adLinearLayout.addView(adWhirlLayout);
		adLinearLayout.invalidate();
	}
	
	/**
	 * Custom event callback from AdWhirl; nothing is done for it.
	 */
	@Override
	public void adWhirlGeneric() {
		
	}

}

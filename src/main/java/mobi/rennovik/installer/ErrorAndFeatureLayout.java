/*
 * A LinearLayout that shows an error message and, when tapped, opens featured apps if the market
 * allows it. The child views are looked up in onFinishInflate(). Until then, setErrorMessage() is
 * ignored by its null check.
 */
package mobi.rennovik.installer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErrorAndFeatureLayout extends LinearLayout implements View.OnClickListener {
	
	private TextView mErrorTextView;
	private TextView mFeatureLinkTextView;

	public ErrorAndFeatureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		initViews();
		super.onFinishInflate();
	}
	
	private void initViews() {
		mErrorTextView = (TextView)findViewById(R.id.error_text_view);
		mFeatureLinkTextView = (TextView)findViewById(R.id.feature_link_text_view);
		if (Utils.market.shouldShowFeaturedApps()) {
			mFeatureLinkTextView.setVisibility(View.GONE);
		} else {
			mFeatureLinkTextView.setVisibility(View.GONE);
		}
		
		setOnClickListener(this);
	}
	
	/**
	 * Takes a string resource id, not the text itself.
	 */
	public void setErrorMessage(int message) {
		if (mErrorTextView != null) mErrorTextView.setText(message);
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		Utils.log("error and feature on click");
		if (Utils.market.shouldShowFeaturedApps()) {
			Utils.showFeaturedApps(getContext());
		}
	}
	
}

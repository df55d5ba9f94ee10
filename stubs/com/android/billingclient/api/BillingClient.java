package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play Billing's BillingClient, which is not served here: only the members
 * MyBillingImpl calls. It reaches no store; every connection answers BILLING_UNAVAILABLE on the
 * main thread, so the app stays unpaid. Only a test's own call to answerForTest changes that.
 */
public class BillingClient {
	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int BILLING_UNAVAILABLE = 3;
	}

	private static int sAnswer = BillingResponseCode.BILLING_UNAVAILABLE;

	public static void answerForTest(int responseCode) {
		sAnswer = responseCode;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener listener) {
		final BillingResult result = new BillingResult(sAnswer);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onBillingSetupFinished(result);
			}
		});
	}

	public static final class Builder {
		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}
}

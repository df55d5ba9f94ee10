package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's Purchase (see BillingClient); no purchase is ever made.
 */
public class Purchase {
}

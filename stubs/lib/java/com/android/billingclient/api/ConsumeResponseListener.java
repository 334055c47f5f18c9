// Stand-in for Play Billing's ConsumeResponseListener: the listener of a consume.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}

// Stand-in for Play Billing's BillingClientStateListener: the listener of the client's connection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}

// Stand-in for Play Billing's BillingClient: a client of a store that sells nothing and where this user owns
// nothing (unpaid). It connects at once; product queries find no products, purchase queries find no
// purchases and a consume finds the item not owned. Answers arrive on the main thread, as Play Billing's do.
// Only a test's own call (e.g. handing its own Purchase to a PurchasesUpdatedListener) can report a purchase.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, new ArrayList<ProductDetails>());
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, new ArrayList<Purchase>());
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = result(ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build() accepts a null listener and no enablePendingPurchases call; Play Billing's
         * build() throws in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

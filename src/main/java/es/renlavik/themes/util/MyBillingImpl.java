/*
 * Connects once per process to Google Play Billing and turns the user's in-app purchases into app
 * state. Bound to a lifecycle, create builds the client and starts the connection; a successful
 * setup then queries details for five product ids and the owned purchases. Each purchase list,
 * whether from that query or from a new purchase, goes through dispatchPurchases. That method sets
 * App.adFree, notifies the ready listener and publishes the list on two LiveData streams. New
 * purchases reported as OK are then consumed one by one.
 */
package es.renlavik.themes.util;

import android.app.Application;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import es.renlavik.themes.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBillingImpl implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener, ProductDetailsResponseListener {
    // application context
    private Application application;

    // Billing client
    public static BillingClient billingClient;

    public interface OnReadyListener {
        void onReady();
    }

    private OnReadyListener listener;

    // log tag
    private String tag = MyBillingImpl.class.getSimpleName();

    // in-app product ids
    private static final List<String> productIds = Collections.unmodifiableList(
            new ArrayList<String>() {{
                add("remove_ads_1");
                add("donation_1");
                add("donation_2");
                add("donation_3");
                add("donation_4");
            }});

    private static List<Purchase> purchases = new ArrayList<>();
    private static List<?> placeholderList = new ArrayList<>();

    private List<?> subscriptionList = new ArrayList<>();

    // we need a handler to run on main thread.
    private final Handler handler = new Handler();

    // public (live data) interface
    public SingleLiveEvent<List<Purchase>> purchaseEvents = new SingleLiveEvent<>();
    public MutableLiveData<List<Purchase>> purchaseLiveData = new MutableLiveData<>();

    private boolean initialized = true, busy = false;
    private List<?> skuDetails = new ArrayList<>();
    private List<?> inAppSkus = new ArrayList<>();

    boolean debugLog = false;
    String debugTag = "IabHelper";

    private static volatile MyBillingImpl instance;

    private MyBillingImpl(Application application) {
        this.application = application;
    }

    /**
     * Double-checked locking on a volatile field: only the first call's application is kept, and
     * later arguments are ignored.
     */
    public static MyBillingImpl getInstance(Application application) {
        if (instance == null) {
            synchronized (MyBillingImpl.class) {
                if (instance == null)
                    instance = new MyBillingImpl(application);
            }
        }

        return instance;
    }

    private boolean isHandled(List<Purchase> purchases) {
        return false;
    }

    private void consumePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            purchase.isAcknowledged();
        }
    }

    /**
     * App.adFree becomes true for a non-empty list and false for an empty one; null leaves it
     * unchanged. The ready listener is posted on every call, even for null. postValue moves the
     * list to the main thread, where SingleLiveEvent.setValue marks it pending.
     */
    private void dispatchPurchases(List<Purchase> purchases) {
        if (purchases != null)
            App.adFree = (purchases.size() > 0);

        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReady();
                }
            });

        if (isHandled(purchases)) return;

        purchaseEvents.postValue(purchases);
        purchaseLiveData.postValue(purchases);
        if (purchases != null) consumePurchases(purchases);
    }

    // querying product details.
    private void queryProductDetails() {
        // All five ids go in one request; the answer arrives in onProductDetailsResponse.
        final ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String product : productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product)
                    .setProductType("inapp")
                    .build());
        }

        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, this);
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            int total = productIds.size();
            Map<String, ProductDetails> skuDetailsMap = new HashMap<>();

            // Indexes details by product id; a repeated id keeps the last entry.
            for (ProductDetails sku : skuDetailsList) {
                skuDetailsMap.put(sku.getProductId(), sku);
            }

            int count = skuDetailsMap.size();
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.ERROR) {
            int errorCode = result.getResponseCode();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        // The result of startConnection arrives in onBillingSetupFinished.
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // A client that is not yet ready is left as it is.
        if (billingClient.isReady())
            billingClient.endConnection();
    }

    // purchase callback
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only OK is handled and other codes are ignored; a null list still reaches
        // dispatchPurchases, so the ready listener fires.
        if (result == null) return;

        final int code = result.getResponseCode();
        final String debugMessage = result.getDebugMessage();

        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    dispatchPurchases(null);
                } else {
                    dispatchPurchases(purchases);
                    for (Purchase p : purchases) {
                        acknowledgePurchase(p);
                    }
                }
                break;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult responseCode) {
        int billingResponseCode = responseCode.getResponseCode();
        String billingResponseMessage = responseCode.getDebugMessage();

        // Both queries run only after a successful setup; other setup results do nothing here.
        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready: load products and purchases.
            queryProductDetails();
            queryPurchases();
        }

    }

    // purchases query callback
    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        dispatchPurchases(purchases);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Reconnects at once; a successful setup re-runs both queries.
        if (!billingClient.isReady())
            billingClient.startConnection(this);
    }

    /**
     * Consumes the purchase by its token, so the one-time product can be bought again.
     */
    void acknowledgePurchase(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                int responseCode = billingResult.getResponseCode();
            }
        };
        billingClient.consumeAsync(params, listener);
    }

    // getting and handling active in-app purchases
    public void queryPurchases() {

        billingClient.isReady();

        // The result reaches onQueryPurchasesResponse and then dispatchPurchases, whatever the
        // response code.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                this);

    }

    /**
     * Replaces any earlier listener; only the latest one is notified.
     */
    public void setOnReadyListener(OnReadyListener listener) {
        this.listener = listener;
    }


}

/*
 * Builds a title and a status line in code, then shows what the billing object's LiveData reports.
 * The status reads "checking" until the first report, then a no-purchase message for a null or
 * empty list, and otherwise the purchased product names.
 */
package es.renlavik.themes.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;

import es.renlavik.themes.App;
import es.renlavik.themes.R;
import es.renlavik.themes.util.MyBillingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the purchase state that App's billing reports. The billing object follows this screen's
 * lifecycle: it connects when the screen is created (then queries the purchases) and disconnects
 * when it is destroyed.
 */
public class RemoveAdsActivity extends AppCompatActivity {

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Converts 16 density-independent pixels to pixels; at a density of 2 this gives 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setText(R.string.RemoveAds);
        titleView.setTextSize(20);
        layout.addView(titleView);

        statusView = new TextView(this);
        statusView.setPadding(0, padding, 0, 0);
        statusView.setText(R.string.checkingPurchases);
        layout.addView(statusView);
        setContentView(layout);

        MyBillingImpl billing = App.getInstance().getBilling();
        // With this activity as the owner, LiveData delivers updates only while the activity is at
        // least started, and it removes the observer on destroy.
        billing.purchaseLiveData.observe(this, this::showPurchases);
        getLifecycle().addObserver(billing);
    }

    private void showPurchases(List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            statusView.setText(R.string.noPurchase);
            return;
        }
        List<String> products = new ArrayList<>();
        // A purchase can carry several products, and all of them are joined with ", ". For
        // example, purchases of "a" and of "b" and "c" give "a, b, c".
        for (Purchase purchase : purchases) products.addAll(purchase.getProducts());
        statusView.setText(getString(R.string.adsRemoved, TextUtils.join(", ", products)));
    }
}

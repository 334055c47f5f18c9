// Stand-in for Play Billing's Purchase: a purchase read from its JSON (keys purchaseToken, productId or
// productIds, acknowledged). The stand-in store makes none; only a test builds one.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        // Play Billing keeps the signature for getSignature; this drops it.
        this.json = new JSONObject(originalJson);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }
}

// Stand-in for Play Billing's ProductDetails: a product read from its JSON (key productId). The stand-in
// store sells nothing, so it makes none.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject json;

    ProductDetails(String jsonString) throws JSONException {
        this.json = new JSONObject(jsonString);
    }

    public String getProductId() {
        return json.optString("productId");
    }
}

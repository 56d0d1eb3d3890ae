/*
 * Turns Google Play's purchase data JSON into an order ID, a SKU and a purchase token. Inventory
 * keys owned purchases by getSku(). The raw text and the signature are kept exactly as received.
 */
package com.drarilio.tool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase data JSON that Google Play signs.
 */
public class Purchase {
    private String orderId;
    private String sku;
    private String token;
    private String originalJson;
    private String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Throws JSONException only when the text is not a JSON object.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing field, so absent fields never throw.
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getSku(){
        return sku;
    }

    public String getOrderId(){
        return orderId;
    }

    public String getToken(){
        return token;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson + " signature: " + signature;
    }
}

/*
 * Parses one SKU details JSON entry into a product ID, a price and a currency code, and Inventory
 * files the result under getSku().
 */
package com.drarilio.tool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product, read from a SKU details JSON entry.
 */
public class SkuDetails {
    private String sku;
    private String price;
    private String currencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Only malformed JSON throws, and each missing field becomes an empty string through
        // optString.
        JSONObject json = new JSONObject(jsonSkuDetails);
        this.sku = json.optString("productId");
        this.price = json.optString("price");
        this.currencyCode = json.optString("price_currency_code");
    }

    public String getSku(){
        return sku;
    }

    public String getPrice(){
        return price;
    }

    public String getCurrencyCode(){
        return currencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + price + " " + currencyCode;
    }
}

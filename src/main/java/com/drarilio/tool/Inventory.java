package com.drarilio.tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and SKU details, both keyed by SKU.
 */
public class Inventory {
    private Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();
    private Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();

    public List<String> getAllOwnedSkus(){
        return new ArrayList<String>(purchaseMap.keySet());
    }

    /**
     * null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku){
        return purchaseMap.get(sku);
    }

    /**
     * null when the store gave no details for the SKU.
     */
    public SkuDetails getSkuDetails(String sku){
        return skuMap.get(sku);
    }

    void addPurchase(Purchase purchase){
        purchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details){
        skuMap.put(details.getSku(), details);
    }

    @Override
    public String toString() {
        return "Inventory: owned " + purchaseMap.values() + " details " + skuMap.values();
    }
}

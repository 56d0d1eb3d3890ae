/*
 * Keeps purchase details in one shared object: getInstance returns it, and plain getter and setter
 * pairs read and write its string fields with no checks or conversions.
 */
package com.drarilio.payment;

/**
 * The third-party purchase in progress, shared through getInstance
 */
public class PaymentInfo{
    /**
     * Created on the first getInstance call and kept after that, so values set by one caller are
     * seen by every later caller.
     */
    private static PaymentInfo instance = null;

    /**
     * Each field starts null and stays null until its setter runs; nothing here clears them, so
     * values from one purchase remain until overwritten.
     */
    private String orderUrl;
    private String contentId;
    private String productPrice;
    private String orderId;
    private String webViewUrl;
    private String verifyUrl;
    private String serverId;
    private String roleId;
    private String productId;
    private String transactionId;

    public static PaymentInfo getInstance() {
        if (instance == null) {
            instance = new PaymentInfo();
        }
        return instance;
    }

    public String getOrderUrl() {
        return orderUrl;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }

    public void setVerifyUrl(String verifyUrl) {
        this.verifyUrl = verifyUrl;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}

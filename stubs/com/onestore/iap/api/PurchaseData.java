package com.onestore.iap.api;

/**
 * Stand-in for OneStore's purchase record: one purchase of the stand-in store.
 */
public class PurchaseData {
    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private String purchaseId;
    private String developerPayload;
    private int purchaseState;
    private int recurringState;

    public static Builder builder() {
        return new Builder();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public int getRecurringState() {
        return recurringState;
    }

    public static class Builder {
        private final PurchaseData data = new PurchaseData();

        public Builder orderId(String orderId) {
            data.orderId = orderId;
            return this;
        }

        public Builder packageName(String packageName) {
            data.packageName = packageName;
            return this;
        }

        public Builder productId(String productId) {
            data.productId = productId;
            return this;
        }

        public Builder purchaseTime(long purchaseTime) {
            data.purchaseTime = purchaseTime;
            return this;
        }

        public Builder purchaseId(String purchaseId) {
            data.purchaseId = purchaseId;
            return this;
        }

        public Builder developerPayload(String developerPayload) {
            data.developerPayload = developerPayload;
            return this;
        }

        public Builder purchaseState(int purchaseState) {
            data.purchaseState = purchaseState;
            return this;
        }

        public Builder recurringState(int recurringState) {
            data.recurringState = recurringState;
            return this;
        }

        public PurchaseData build() {
            return data;
        }
    }
}

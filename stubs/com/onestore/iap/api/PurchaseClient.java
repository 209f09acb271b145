/*
 * Every request is answered inside the call, before it returns, unlike OneStore's client, whose
 * Async methods answer later through the store's service.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for OneStore's in-app purchase client, a billing service that can't run here. Each
 * client is one small in-memory store: a catalog that starts empty (a test fills it), whether the
 * user has logged in, and the purchases owned, so each new client starts logged out with nothing
 * owned. Until a login has completed, every request but the login screen answers
 * RESULT_NEED_LOGIN without opening a screen. It answers unpaid: a purchase is recorded only when the purchase screen, opened
 * with startActivityForResult, is answered with RESULT_OK and its data reaches handlePurchaseData.
 */
public class PurchaseClient {
    public final List<ProductDetail> catalog = new ArrayList<>();
    /** Each owned purchase with its product type. */
    private final Map<PurchaseData, String> owned = new LinkedHashMap<>();
    private boolean loggedIn;
    private ServiceConnectionListener connectionListener;
    private LoginFlowListener loginFlowListener;
    private PurchaseFlowListener purchaseFlowListener;
    private PurchaseData.Builder askedPurchase;
    private String askedType;

    /**
     * The activity and public key are ignored, so no purchase is ever checked against the key,
     * unlike OneStore's client, which verifies purchase signatures with it.
     */
    public PurchaseClient(Activity activity, String publicKey) {
    }

    public void connect(ServiceConnectionListener listener) {
        connectionListener = listener;
        listener.onConnected();
    }

    public void terminate() {
        connectionListener.onDisconnected();
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        if (!needLogin(listener)) {
            listener.onSuccess();
        }
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        if (needLogin(listener)) {
            return;
        }
        List<PurchaseData> purchases = new ArrayList<>();
        for (Map.Entry<PurchaseData, String> entry : owned.entrySet()) {
            if (entry.getValue().equals(productType)) {
                purchases.add(entry.getKey());
            }
        }
        listener.onSuccess(purchases, productType);
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType,
                                   QueryProductsListener listener) {
        if (needLogin(listener)) {
            return;
        }
        List<ProductDetail> products = new ArrayList<>();
        for (ProductDetail product : catalog) {
            if (productIds.contains(product.getProductId()) && product.getType().equals(productType)) {
                products.add(product);
            }
        }
        listener.onSuccess(products);
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        loginFlowListener = listener;
        activity.startActivityForResult(new Intent("com.onestore.iap.api.LOGIN"), requestCode);
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable,
                                        PurchaseFlowListener listener) {
        if (needLogin(listener)) {
            return;
        }
        purchaseFlowListener = listener;
        askedType = productType;
        askedPurchase = PurchaseData.builder()
                .packageName(activity.getPackageName())
                .productId(productId)
                .developerPayload(developerPayload);
        activity.startActivityForResult(new Intent("com.onestore.iap.api.PURCHASE"), requestCode);
    }

    /**
     * Ignores the intent and always succeeds, where OneStore's client reads the login result from
     * it.
     */
    public void handleLoginData(Intent data) {
        loggedIn = true;
        loginFlowListener.onSuccess();
    }

    /**
     * Ignores the intent as well and builds the purchase from what launchPurchaseFlowAsync was
     * asked, where OneStore's client reads and verifies the purchase from the intent.
     */
    public void handlePurchaseData(Intent data) {
        PurchaseData purchase = askedPurchase
                .orderId(UUID.randomUUID().toString())
                .purchaseId(UUID.randomUUID().toString())
                .purchaseTime(System.currentTimeMillis())
                .purchaseState(0)
                .build();
        owned.put(purchase, askedType);
        purchaseFlowListener.onSuccess(purchase);
    }

    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        PurchaseData purchase = findOwned(purchaseData, listener);
        if (purchase != null) {
            owned.remove(purchase);
            listener.onSuccess(purchase);
        }
    }

    public void manageRecurringProductAsync(int apiVersion, PurchaseData purchaseData, String action,
                                            ManageRecurringProductListener listener) {
        PurchaseData purchase = findOwned(purchaseData, listener);
        if (purchase != null) {
            listener.onSuccess(purchase, action);
        }
    }

    private boolean needLogin(ErrorListener listener) {
        if (!loggedIn) {
            listener.onError(IapResult.RESULT_NEED_LOGIN);
        }
        return !loggedIn;
    }

    /** The owned purchase with the same order id, or null once the listener has had the error. */
    private PurchaseData findOwned(PurchaseData purchaseData, ErrorListener listener) {
        if (needLogin(listener)) {
            return null;
        }
        for (PurchaseData purchase : owned.keySet()) {
            if (purchase.getOrderId().equals(purchaseData.getOrderId())) {
                return purchase;
            }
        }
        listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
        return null;
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    /** The error callbacks that every request's listener has. */
    public interface ErrorListener {
        void onError(IapResult iapResult);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductDetail> productDetailList);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ManageRecurringProductListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData, String action);
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }
}

/*
 * Bridges Unity C# code to the OneStore in-app purchase client. Unity calls the public request
 * methods on the singleton, each of which stores its arguments and starts an async PurchaseClient
 * call. Each listener turns its callback into a UnitySendMessage to one game object, with the
 * listener's name as the method and a text result. Purchase and product records cross the bridge
 * as pipe-joined strings, built by the make methods and parsed back by the from methods. connect
 * must run first, because every request method except launchPurchaseFlow returns without any
 * callback while the client is null. When a request fails with a need-login result, its listener
 * records which request it was and launches a login through IapUnityPluginActivity; the login
 * listener then repeats that request with the saved arguments or reports the original error.
 */
package com.lorlarix.haeginmodule.onestore;

import android.content.Intent;
import android.util.Log;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class OneStoreNative {

    /**
     * Tag for the debug logs written by the two parse methods.
     */
    public static String TAG = "Unity";

    // Singleton
    private static OneStoreNative _instance;

    // gameobject name for I/O unity
    private static String gameObject = "LorlarixOneStoreIAP";
    /**
     * Used for logins started to recover a failed request, whatever version that request used,
     * and by IapUnityPluginActivity when its intent has no apiVersion.
     */
    static int defaultApiVersion = 5;
    /**
     * Which request a pending login is meant to recover, as one of the int constants below. -1
     * equals None and makes the login callbacks report to LoginFlowListener itself. Being static,
     * it keeps its value across dispose and a new instance.
     */
    private static int loginPurpose = -1;
    /**
     * Name of the Unity receiver method that gets loginPurposeErrorData if the recovery login
     * fails.
     */
    private static String loginPurposeTarget;
    /**
     * The exact message the failed listener would have sent, such as "onError" + code + "|" +
     * result text. It is kept so that a failed login reports the original error rather than its
     * own.
     */
    private static String loginPurposeErrorData;

    /**
     * Arguments of the latest request of each kind, written before the null-client check so a
     * login retry can replay them. Any new request overwrites _savedApiVersion, and
     * _savedProductType is shared by getPurchase, getProductDetails and launchPurchaseFlow.
     */
    private String _savedProductId;
    private String _savedProductType;
    private String _savedPayload;
    private String _savedGameUserId;
    private boolean _savedPromotionApplicable;
    /**
     * Shared by consumeItem and manageRecurringAuto, so whichever of the two ran last is the one
     * kept.
     */
    private String _savedStringData;
    private String _savedAction;
    private int _savedApiVersion;
    /**
     * Package-private, unlike the other saved fields; it holds the raw sku array for a
     * getProductDetails retry.
     */
    Object[] _savedProductItems;

    /**
     * Request kinds stored in loginPurpose. They can serve as switch case labels because they are
     * final and initialised with literals, which makes them constant variables.
     */
    private final int None = -1;
    private final int GetPurchases = 0;
    private final int BuyProduct = 1;
    private final int IsBillingSupported = 2;
    private final int ProductDetails = 3;
    private final int ConsumeProduct = 4;
    private final int RecurringProduct = 5;

    /**
     * Lazily creates the one shared instance. After dispose clears it, the next call builds a
     * fresh instance with no client, so connect must run again.
     */
    public static OneStoreNative getInstance() {
        if (_instance == null) {
            _instance = new OneStoreNative();
        }

        return _instance;
    }

    /**
     * Joins eight purchase fields with "|" in the order fromPurchaseDataStr reads them, and a null
     * field becomes the text "null". Example: order "A", package "p", product "gem", time 100, id
     * "X", payload "d", state 0 and recurring 1 give "A|p|gem|100|X|d|0|1".
     */
    public String makePurchaseData(PurchaseData purchaseData) {
        return ""
                + purchaseData.getOrderId()         + "|"
                + purchaseData.getPackageName()     + "|"
                + purchaseData.getProductId()       + "|"
                + purchaseData.getPurchaseTime()    + "|"
                + purchaseData.getPurchaseId()      + "|"
                + purchaseData.getDeveloperPayload()+ "|"
                + purchaseData.getPurchaseState()   + "|"
                + purchaseData.getRecurringState();
    }

    /**
     * Inverse of makePurchaseData. The string needs at least eight fields in that order, with the
     * time a long and the last two ints, or an index or NumberFormatException is thrown. split
     * drops trailing empty fields, so "…|0|" yields only seven fields and throws. No field may
     * contain a pipe.
     */
    public PurchaseData fromPurchaseDataStr(String strPurchaseData) {
        String[] fields = strPurchaseData.split("\\|");
        // Logs the input and then each split field, to show how the string was divided.
        Log.d(TAG, "ORIGINAL " + strPurchaseData);
        for (int i = 0; i < fields.length; i++) {
            Log.d(TAG, "[" + i + "] " + fields[i]);
        }
        return PurchaseData.builder()
            .orderId            (fields[0])
            .packageName        (fields[1])
            .productId          (fields[2])
            .purchaseTime       (Long.parseLong(fields[3]))
            .purchaseId         (fields[4])
            .developerPayload   (fields[5])
            .purchaseState      (Integer.parseInt(fields[6]))
            .recurringState     (Integer.parseInt(fields[7]))
            .build();
    }

    /**
     * Four fields joined by "|": id, type, price and title, matching fromProductDetailStr.
     * Example: id "gem", type "t", price "1000" and title "Gems" give "gem|t|1000|Gems".
     */
    public String makeProductDetail(ProductDetail productDetail) {
        return ""
                + productDetail.getProductId()  + "|"
                + productDetail.getType()       + "|"
                + productDetail.getPrice()      + "|"
                + productDetail.getTitle();
    }

    /**
     * Needs at least four fields. Any fields past the fourth are ignored, so a title containing
     * "|" is cut at its first pipe.
     */
    public ProductDetail fromProductDetailStr(String strProductDetail) {
        String[] fields = strProductDetail.split("\\|");
        Log.d(TAG, "ORIGINAL " + strProductDetail);
        for (int i = 0; i < fields.length; i++) {
            Log.d(TAG, "[" + i + "] " + fields[i]);
        }
        return ProductDetail.builder()
                .productId          (fields[0])
                .type               (fields[1])
                .price              (fields[2])
                .title              (fields[3])
                .build();
    }

    /**
     * Null until connect runs. It is package-private so IapUnityPluginActivity can launch flows
     * and hand their results back through it.
     */
    PurchaseClient mPurchaseClient = null;
    /**
     * Forwards each connection state to ServiceConnectionListener on the game object, using the
     * callback's name as the message.
     */
    PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        @Override
        public void onConnected() {
            UnityPlayer.UnitySendMessage(gameObject, "ServiceConnectionListener", "onConnected");
        }

        @Override
        public void onDisconnected() {
            UnityPlayer.UnitySendMessage(gameObject, "ServiceConnectionListener", "onDisconnected");
        }

        @Override
        public void onErrorNeedUpdateException() {
            UnityPlayer.UnitySendMessage(gameObject, "ServiceConnectionListener", "onErrorNeedUpdateException");
        }
    };

    /**
     * Builds a client on whichever activity Unity currently shows and binds it; the outcome
     * arrives in mServiceConnectionListener.
     */
    public void connect(String publicKey) {
        mPurchaseClient = new PurchaseClient(UnityPlayer.currentActivity, publicKey);
        mPurchaseClient.connect(mServiceConnectionListener);
    }

    /**
     * Every listener below follows one pattern. The exception callbacks send their own name, while
     * onError sends "onError" + code + "|" + result text; for example, a code of 3 gives
     * "onError3|" followed by the result's text.
     */
    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {

        @Override
        public void onSuccess() {
            UnityPlayer.UnitySendMessage(gameObject, "BillingSupportedListener", "onSuccess");
        }

        @Override
        public void onError(IapResult iapResult) {
            // A need-login result is not passed on to Unity. Instead, the request kind, its
            // listener name and the message it would have sent are stored, and a login starts at
            // defaultApiVersion whatever version the request used.
            if (iapResult.getCode() == IapResult.RESULT_NEED_LOGIN.getCode()) {
                loginPurpose = IsBillingSupported;
                loginPurposeTarget = "BillingSupportedListener";
                loginPurposeErrorData = "onError" + iapResult.getCode() + "|" + iapResult.toString();
                launchLoginFlow(defaultApiVersion);
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject, "BillingSupportedListener", "onError"+iapResult.getCode()+"|"+iapResult.toString());
            }
        }

        @Override
        public void onErrorRemoteException() {
            UnityPlayer.UnitySendMessage(gameObject, "BillingSupportedListener", "onErrorRemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            UnityPlayer.UnitySendMessage(gameObject, "BillingSupportedListener", "onErrorSecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            UnityPlayer.UnitySendMessage(gameObject, "BillingSupportedListener", "onErrorNeedUpdateException");
        }
    };

    public void isBillingSupported(int apiVersion) {
        // Stored even when the client is null, so a later login retry can replay it.
        _savedApiVersion = apiVersion;

        if (mPurchaseClient == null) return;
        mPurchaseClient.isBillingSupportedAsync(apiVersion, mBillingSupportedListener);
    }

    PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {

        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
            // After the count prefix, each purchase adds nine fields: the eight from
            // makePurchaseData plus productType. Example: two purchases give "onSuccess2|" then
            // nine fields, a "|", and nine more. An empty list gives "onSuccess0", the same text
            // the count path would build.
            if (purchaseDataList.size() > 0) {
                String message = "onSuccess" + purchaseDataList.size();
                for (PurchaseData purchaseData : purchaseDataList) {
                    message += "|" + makePurchaseData(purchaseData) +"|"+ productType;
                }
                UnityPlayer.UnitySendMessage(gameObject, "QueryPurchaseListener", message);
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject, "QueryPurchaseListener", "onSuccess0");
            }
        }

        @Override
        public void onErrorRemoteException() {
            UnityPlayer.UnitySendMessage(gameObject, "QueryPurchaseListener", "onErrorRemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            UnityPlayer.UnitySendMessage(gameObject, "QueryPurchaseListener", "onErrorSecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            UnityPlayer.UnitySendMessage(gameObject, "QueryPurchaseListener", "onErrorNeedUpdateException");
        }

        @Override
        public void onError(IapResult iapResult) {
            if (iapResult.getCode() == IapResult.RESULT_NEED_LOGIN.getCode()) {
                loginPurpose = GetPurchases;
                loginPurposeTarget = "QueryPurchaseListener";
                loginPurposeErrorData = "onError" + iapResult.getCode() + "|" + iapResult.toString();
                launchLoginFlow(defaultApiVersion);
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject, "QueryPurchaseListener", "onError" + iapResult.getCode() + "|" + iapResult.toString());
            }
        }
    };

    public void getPurchase(int apiVersion, String productType) {
        _savedApiVersion = apiVersion;
        _savedProductType = productType;

        if (mPurchaseClient == null) return;

        mPurchaseClient.queryPurchasesAsync(apiVersion, productType, mQueryPurchaseListener);
    }

    PurchaseClient.QueryProductsListener mQueryProductsListener = new PurchaseClient.QueryProductsListener() {

        @Override
        public void onSuccess(List<ProductDetail> productDetailList) {
            // No empty-list branch is needed here, because the count prefix alone already gives
            // "onSuccess0". Each product then adds four fields.
            String message = "onSuccess" + productDetailList.size();
            for (ProductDetail productDetail : productDetailList) {
                message += "|" + makeProductDetail(productDetail);
            }
            UnityPlayer.UnitySendMessage(gameObject, "QueryProductsListener", message);
        }

        @Override
        public void onErrorRemoteException() {
            UnityPlayer.UnitySendMessage(gameObject, "QueryProductsListener", "onErrorRemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            UnityPlayer.UnitySendMessage(gameObject, "QueryProductsListener", "onErrorSecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            UnityPlayer.UnitySendMessage(gameObject, "QueryProductsListener", "onErrorNeedUpdateException");
        }

        @Override
        public void onError(IapResult iapResult) {
            if (iapResult.getCode() == IapResult.RESULT_NEED_LOGIN.getCode()) {
                loginPurpose = ProductDetails;
                loginPurposeTarget = "QueryProductsListener";
                loginPurposeErrorData = "onError" + iapResult.getCode() + "|" + iapResult.toString();
                launchLoginFlow(defaultApiVersion);
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject, "QueryProductsListener", "onError"+iapResult.getCode()+"|"+iapResult.toString());
            }
        }
    };

    public void getProductDetails(int apiVersion, Object[] skuList, String productType) {
        _savedApiVersion = apiVersion;
        _savedProductItems = skuList;
        _savedProductType = productType;

        if (mPurchaseClient == null) return;

        // Converts each sku to its string form; null entries stay null in the list passed to
        // queryProductsAsync.
        ArrayList<String> list = new ArrayList<>();
        for (Object item: skuList) {
            list.add(item != null ? item.toString() : null);
        }
        mPurchaseClient.queryProductsAsync(apiVersion, list, productType, mQueryProductsListener);
    }

    /**
     * Wrapped by IapUnityPluginActivity, which closes itself on an error before passing it here.
     * Success sends "onSuccess" followed directly by the eight purchase fields, with no separator
     * after the prefix.
     */
    PurchaseClient.PurchaseFlowListener mPurchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            UnityPlayer.UnitySendMessage(gameObject, "PurchaseFlowListener", "onSuccess" + makePurchaseData(purchaseData));
        }

        @Override
        public void onErrorRemoteException() {
            UnityPlayer.UnitySendMessage(gameObject, "PurchaseFlowListener", "onErrorRemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            UnityPlayer.UnitySendMessage(gameObject, "PurchaseFlowListener", "onErrorSecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            UnityPlayer.UnitySendMessage(gameObject, "PurchaseFlowListener", "onErrorNeedUpdateException");
        }

        @Override
        public void onError(IapResult iapResult) {
            if (iapResult.getCode() == IapResult.RESULT_NEED_LOGIN.getCode()) {
                loginPurpose = BuyProduct;
                loginPurposeTarget = "PurchaseFlowListener";
                loginPurposeErrorData = "onError" + iapResult.getCode() + "|" + iapResult.toString();
                launchLoginFlow(defaultApiVersion);
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject, "PurchaseFlowListener", "onError"+iapResult.getCode()+"|"+iapResult.toString());
            }
        }
    };


    /**
     * Saves every argument for a login retry, then starts IapUnityPluginActivity. The activity
     * launches the purchase flow because productId and productType are present; if either were
     * empty, it would start a login instead.
     */
    public void launchPurchaseFlow(int apiVersion, String productId, String productType, String payload, String gameUserId, boolean promotionApplicable) {
        _savedApiVersion = apiVersion;
        _savedProductId = productId;
        _savedProductType = productType;
        _savedPayload = payload;
        _savedGameUserId = gameUserId;
        _savedPromotionApplicable = promotionApplicable;

        // The result reaches mPurchaseFlowListener through the activity's wrapper, not through a
        // listener passed here.
        Intent intent = new Intent(UnityPlayer.currentActivity, IapUnityPluginActivity.class);
        intent.putExtra("productId", productId);
        intent.putExtra("productType", productType);
        intent.putExtra("payload", payload);
        intent.putExtra("apiVersion", apiVersion);
        intent.putExtra("gameUserId", gameUserId);
        intent.putExtra("promotionApplicable", promotionApplicable);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Success reports the consumed purchase in the same eight-field form, right after "onSuccess".
     */
    PurchaseClient.ConsumeListener mConsumeListener = new PurchaseClient.ConsumeListener() {

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            UnityPlayer.UnitySendMessage(gameObject, "ConsumeListener", "onSuccess" + makePurchaseData(purchaseData));
        }

        @Override
        public void onErrorRemoteException() {
            UnityPlayer.UnitySendMessage(gameObject, "ConsumeListener", "onErrorRemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            UnityPlayer.UnitySendMessage(gameObject, "ConsumeListener", "onErrorSecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            UnityPlayer.UnitySendMessage(gameObject, "ConsumeListener", "onErrorNeedUpdateException");
        }

        @Override
        public void onError(IapResult iapResult) {
            if (iapResult.getCode() == IapResult.RESULT_NEED_LOGIN.getCode()) {
                loginPurpose = ConsumeProduct;
                loginPurposeTarget = "ConsumeListener";
                loginPurposeErrorData = "onError" + iapResult.getCode() + "|" + iapResult.toString();
                launchLoginFlow(defaultApiVersion);
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject, "ConsumeListener", "onError"+iapResult.getCode()+"|"+iapResult.toString());
            }
        }
    };

    /**
     * Parses the string back into PurchaseData, so a malformed string throws here and never
     * reaches mConsumeListener.
     */
    public void consumeItem(int apiVersion, String strPurchaseData) {
        _savedApiVersion = apiVersion;
        _savedStringData = strPurchaseData;

        if (mPurchaseClient == null) return;

        mPurchaseClient.consumeAsync(apiVersion, fromPurchaseDataStr(strPurchaseData), mConsumeListener);
    }

    PurchaseClient.ManageRecurringProductListener mManageRecurringProductListener = new PurchaseClient.ManageRecurringProductListener() {

        @Override
        public void onSuccess(PurchaseData purchaseData, String action) {
            // The action argument is left out of the message, which carries only "onSuccess" and
            // the eight fields.
            UnityPlayer.UnitySendMessage(gameObject, "ManageRecurringProductListener", "onSuccess"+makePurchaseData(purchaseData));
        }

        @Override
        public void onErrorRemoteException() {
            UnityPlayer.UnitySendMessage(gameObject, "ManageRecurringProductListener", "onErrorRemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            UnityPlayer.UnitySendMessage(gameObject, "ManageRecurringProductListener", "onErrorSecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            UnityPlayer.UnitySendMessage(gameObject, "ManageRecurringProductListener", "onErrorNeedUpdateException");
        }

        @Override
        public void onError(IapResult iapResult) {
            if (iapResult.getCode() == IapResult.RESULT_NEED_LOGIN.getCode()) {
                loginPurpose = RecurringProduct;
                loginPurposeTarget = "ManageRecurringProductListener";
                loginPurposeErrorData = "onError" + iapResult.getCode() + "|" + iapResult.toString();
                launchLoginFlow(defaultApiVersion);
            }
            else {
                UnityPlayer.UnitySendMessage(gameObject, "ManageRecurringProductListener", "onError"+iapResult.getCode()+"|"+iapResult.toString());
            }
        }
    };

    /**
     * Uses the same parse as consumeItem; action is passed to the client unchanged.
     */
    public void manageRecurringAuto(int apiVersion, String strPurchaseData, String action) {
        _savedApiVersion = apiVersion;
        _savedStringData = strPurchaseData;
        _savedAction = action;

        if (mPurchaseClient == null) return;

        mPurchaseClient.manageRecurringProductAsync(apiVersion, fromPurchaseDataStr(strPurchaseData), action, mManageRecurringProductListener);
    }

    /**
     * Receives the outcome of every login started by launchLoginFlow, forwarded through
     * IapUnityPluginActivity's wrapper.
     */
    PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {

        @Override
        public void onSuccess() {
            // Retry the request that failed because a login was needed
            switch (loginPurpose) {
                // Replays the request with its saved arguments. If the retry again needs a login,
                // its listener sets loginPurpose and starts another login.
                case GetPurchases:
                    getPurchase(_savedApiVersion, _savedProductType);
                    break;
                case IsBillingSupported:
                    isBillingSupported(_savedApiVersion);
                    break;
                case ProductDetails:
                    getProductDetails(_savedApiVersion, _savedProductItems, _savedProductType);
                    break;
                // Starts a new IapUnityPluginActivity for the purchase, using the saved arguments.
                case BuyProduct:
                    launchPurchaseFlow(_savedApiVersion, _savedProductId, _savedProductType, _savedPayload, _savedGameUserId, _savedPromotionApplicable);
                    break;
                case ConsumeProduct:
                    consumeItem(_savedApiVersion, _savedStringData);
                    break;
                case RecurringProduct:
                    manageRecurringAuto(_savedApiVersion, _savedStringData, _savedAction);
                    break;
                // Reached while loginPurpose is None, which means Unity started the login
                // directly.
                default:
                    UnityPlayer.UnitySendMessage(gameObject, "LoginFlowListener", "onSuccess");
                    break;
            }
        }

        @Override
        public void onErrorRemoteException() {
            // When a recovery login fails, Unity gets the original request's error on that
            // request's own listener, so the caller sees its request fail rather than a login
            // event. The same check repeats in the three error callbacks below.
            if (loginPurpose == GetPurchases      ||
                loginPurpose == IsBillingSupported||
                loginPurpose == ProductDetails    ||
                loginPurpose == BuyProduct        ||
                loginPurpose == ConsumeProduct    ||
                loginPurpose == RecurringProduct)
                UnityPlayer.UnitySendMessage(gameObject, loginPurposeTarget, loginPurposeErrorData);
            else
                UnityPlayer.UnitySendMessage(gameObject, "LoginFlowListener", "onErrorRemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            if (loginPurpose == GetPurchases      ||
                loginPurpose == IsBillingSupported||
                loginPurpose == ProductDetails    ||
                loginPurpose == BuyProduct        ||
                loginPurpose == ConsumeProduct    ||
                loginPurpose == RecurringProduct)
                UnityPlayer.UnitySendMessage(gameObject, loginPurposeTarget, loginPurposeErrorData);
            else
                UnityPlayer.UnitySendMessage(gameObject, "LoginFlowListener", "onErrorSecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            if (loginPurpose == GetPurchases      ||
                loginPurpose == IsBillingSupported||
                loginPurpose == ProductDetails    ||
                loginPurpose == BuyProduct        ||
                loginPurpose == ConsumeProduct    ||
                loginPurpose == RecurringProduct)
                UnityPlayer.UnitySendMessage(gameObject, loginPurposeTarget, loginPurposeErrorData);
            else
                UnityPlayer.UnitySendMessage(gameObject, "LoginFlowListener", "onErrorNeedUpdateException");
        }

        @Override
        public void onError(IapResult iapResult) {
            // The login's own IapResult is discarded here in favour of the stored error whenever a
            // recovery was pending.
            if (loginPurpose == GetPurchases      ||
                loginPurpose == IsBillingSupported||
                loginPurpose == ProductDetails    ||
                loginPurpose == BuyProduct        ||
                loginPurpose == ConsumeProduct    ||
                loginPurpose == RecurringProduct)
                UnityPlayer.UnitySendMessage(gameObject, loginPurposeTarget, loginPurposeErrorData);
            else
                UnityPlayer.UnitySendMessage(gameObject, "LoginFlowListener", "onError"+iapResult.getCode()+"|"+iapResult.toString());
        }
    };

    /**
     * Returns without any callback if connect has not run. Otherwise it starts
     * IapUnityPluginActivity with only apiVersion, which the activity treats as a login request.
     */
    public void launchLoginFlow(int apiVersion) {
        if (mPurchaseClient == null) return;

        Intent intent = new Intent(UnityPlayer.currentActivity, IapUnityPluginActivity.class);
        intent.putExtra("apiVersion", apiVersion);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Terminates the client and drops the singleton. Static fields such as loginPurpose and
     * defaultApiVersion keep their values for the next instance.
     */
    public void dispose() {
        if (mPurchaseClient != null) {
            mPurchaseClient.terminate();
        }

        _instance = null;
    }
}

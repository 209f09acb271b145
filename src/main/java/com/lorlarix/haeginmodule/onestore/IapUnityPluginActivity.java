package com.lorlarix.haeginmodule.onestore;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

/**
 * Hosts one OneStore login or purchase flow, since both deliver their result through
 * onActivityResult. It finishes itself once that result arrives, or once the launch fails without
 * opening a screen.
 */
public class IapUnityPluginActivity extends Activity {
    private static final int LOGIN_REQUEST_CODE = 1001;
    private static final int PURCHASE_REQUEST_CODE = 2001;

    /**
     * Static, so the guard is shared by every instance. It is set when a flow is launched and
     * cleared when that flow's result comes back or its launch fails.
     */
    private static boolean startedIntent = false;

    @Override
    protected void onStart() {
        super.onStart();

        // 한번만 호출되도록 한다.
        if (startedIntent) {
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        final String productId = intent.getStringExtra("productId");
        final String productType = intent.getStringExtra("productType");
        final String payload = intent.getStringExtra("payload");
        final int apiVersion = intent.getIntExtra("apiVersion", OneStoreNative.defaultApiVersion);
        final String gameUserId = intent.getStringExtra("gameUserId");
        final boolean promotionApplicable = intent.getBooleanExtra("promotionApplicable", false);

        // An intent without productId or productType is taken as a login request. launchLoginFlow
        // sends only apiVersion, so it always lands here.
        // The guard is set before the launch, since a failing launch may call back at once.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(productType)) {
            startedIntent = true;
            final PurchaseClient.LoginFlowListener listener = OneStoreNative.getInstance().mLoginFlowListener;
            OneStoreNative.getInstance().mPurchaseClient.launchLoginFlowAsync(
                    apiVersion, this, LOGIN_REQUEST_CODE,
                    new PurchaseClient.LoginFlowListener() {
                        @Override
                        public void onSuccess() {
                            listener.onSuccess();
                        }

                        @Override
                        public void onError(IapResult iapResult) {
                            launchFailed();
                            listener.onError(iapResult);
                        }

                        @Override
                        public void onErrorRemoteException() {
                            launchFailed();
                            listener.onErrorRemoteException();
                        }

                        @Override
                        public void onErrorSecurityException() {
                            launchFailed();
                            listener.onErrorSecurityException();
                        }

                        @Override
                        public void onErrorNeedUpdateException() {
                            launchFailed();
                            listener.onErrorNeedUpdateException();
                        }
                    }
            );
        } else {
            startedIntent = true;
            final PurchaseClient.PurchaseFlowListener listener = OneStoreNative.getInstance().mPurchaseFlowListener;
            OneStoreNative.getInstance().mPurchaseClient.launchPurchaseFlowAsync(
                    apiVersion, this, PURCHASE_REQUEST_CODE,
                    productId, "", productType, payload, gameUserId, promotionApplicable,
                    new PurchaseClient.PurchaseFlowListener() {
                        @Override
                        public void onSuccess(PurchaseData purchaseData) {
                            listener.onSuccess(purchaseData);
                        }

                        @Override
                        public void onError(IapResult iapResult) {
                            launchFailed();
                            listener.onError(iapResult);
                        }

                        @Override
                        public void onErrorRemoteException() {
                            launchFailed();
                            listener.onErrorRemoteException();
                        }

                        @Override
                        public void onErrorSecurityException() {
                            launchFailed();
                            listener.onErrorSecurityException();
                        }

                        @Override
                        public void onErrorNeedUpdateException() {
                            launchFailed();
                            listener.onErrorNeedUpdateException();
                        }
                    }
            );
        }
    }

    /**
     * Runs on each error. One that comes before the result means the launch opened no screen, so
     * no result will clear the guard or close this host. The guard is cleared first, since the
     * listener may launch a new flow.
     */
    private void launchFailed() {
        startedIntent = false;
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case LOGIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    OneStoreNative.getInstance().mPurchaseClient.handleLoginData(data);
                }
                // Cleared whatever the result code is, so the next launch can start a new flow.
                startedIntent = false;
                break;
            case PURCHASE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    OneStoreNative.getInstance().mPurchaseClient.handlePurchaseData(data);
                }
                startedIntent = false;
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
        this.finish();
    }
}

package com.lorlarix.haeginmodule.onestore;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Hosts one OneStore login or purchase flow, since both deliver their result through
 * onActivityResult. It finishes itself once that result arrives.
 */
public class IapUnityPluginActivity extends Activity {
    private static final int LOGIN_REQUEST_CODE = 1001;
    private static final int PURCHASE_REQUEST_CODE = 2001;

    /**
     * Static, so the guard is shared by every instance. It is set when a flow is launched and
     * cleared only when that flow's result comes back.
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
        // Defaults to 5 when the extra is absent, the same value as defaultApiVersion in
        // OneStoreNative.
        final int apiVersion = intent.getIntExtra("apiVersion", 5);
        final String gameUserId = intent.getStringExtra("gameUserId");
        final boolean promotionApplicable = intent.getBooleanExtra("promotionApplicable", false);

        // An intent without productId or productType is taken as a login request. launchLoginFlow
        // sends only apiVersion, so it always lands here.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(productType)) {
            OneStoreNative.getInstance().mPurchaseClient.launchLoginFlowAsync(
                    apiVersion, this, LOGIN_REQUEST_CODE,
                    OneStoreNative.getInstance().mLoginFlowListener
            );
            startedIntent = true;
        } else {
            OneStoreNative.getInstance().mPurchaseClient.launchPurchaseFlowAsync(
                    apiVersion, this, PURCHASE_REQUEST_CODE,
                    productId, "", productType, payload, gameUserId, promotionApplicable,
                    OneStoreNative.getInstance().mPurchaseFlowListener
            );
            startedIntent = true;
        }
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

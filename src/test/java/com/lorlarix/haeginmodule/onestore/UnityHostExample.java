package com.lorlarix.haeginmodule.onestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example, not a test: it plays Unity's part, calling OneStoreNative as a game's script
 * would, does Android's part wherever IapUnityPluginActivity is started, and prints every message
 * that reached Unity's GameObject.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Activity unity;

    @Test
    public void run() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        OneStoreNative store = OneStoreNative.getInstance();
        store.connect("example-public-key");
        store.launchLoginFlow(5);
        answerStoreScreen(Activity.RESULT_OK); // the user logs in
        store.isBillingSupported(5);
        store.getProductDetails(5, new Object[]{"gem10", "gem50"}, "inapp");
        store.getPurchase(5, "inapp");
        store.launchPurchaseFlow(5, "gem10", "inapp", "payload", "player1", false);
        answerStoreScreen(Activity.RESULT_CANCELED); // the user leaves without buying
        // Fields in the order OneStoreNative reads them: order id, package, product, time,
        // purchase id, payload, state, recurring state.
        String purchase = "ORDER1|" + unity.getPackageName() + "|gem10|" + System.currentTimeMillis() + "|P1|payload|0|0";
        store.consumeItem(5, purchase);
        store.manageRecurringAuto(5, purchase, "cancel");
        store.dispose();

        // A new client starts logged out: the request opens the login screen and is replayed after it.
        store = OneStoreNative.getInstance();
        store.connect("example-public-key");
        store.getPurchase(5, "inapp");
        answerStoreScreen(Activity.RESULT_OK);
        store.dispose();

        // Each printed line still starts with the GameObject name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println(item.msg);
        }
    }

    private void answerStoreScreen(int resultCode) {
        Intent started = shadowOf(unity).getNextStartedActivity();
        // Takes the oldest started intent, so each call answers the next plug-in activity in
        // order.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(IapUnityPluginActivity.class, started).setup().get());
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, new Intent());
    }
}

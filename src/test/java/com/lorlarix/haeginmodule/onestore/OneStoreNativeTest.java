package com.lorlarix.haeginmodule.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OneStoreNativeTest {
    private Activity unity;
    /**
     * The singleton under test, taken only after currentActivity is set.
     */
    private OneStoreNative store;

    @Before
    public void setUp() throws Exception {
        // Static state outlives dispose(), so each test starts it clean.
        setStatic(OneStoreNative.class, "_instance", null);
        setStatic(OneStoreNative.class, "loginPurpose", -1);
        setStatic(IapUnityPluginActivity.class, "startedIntent", false);
        // setup() takes the activity through create, start and resume, so it can start other
        // activities the way Unity's would.
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before getInstance, because OneStoreNative starts its plug-in activity from this
        // activity, and the tests read the started intents back from it.
        UnityPlayer.currentActivity = unity;
        store = OneStoreNative.getInstance();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField throws NoSuchFieldException if a field is renamed, which fails every
        // test here in setUp.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** What reached Unity's GameObject so far, as "method message". */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Cuts the GameObject name and its space off by length only, without checking them;
            // UnitySendMessage is logged as "gameObject methodName message", so
            // "ServiceConnectionListener onConnected" is the method name and then the message.
            messages.add(item.msg.substring("LorlarixOneStoreIAP ".length()));
        }
        return messages;
    }

    private static String lastSent() {
        List<String> messages = sent();
        // Throws IndexOutOfBoundsException when nothing has reached Unity yet.
        return messages.get(messages.size() - 1);
    }

    /** Starts IapUnityPluginActivity from the intent OneStoreNative started. */
    private ActivityController<IapUnityPluginActivity> startPluginActivity() {
        // Removes the oldest intent Unity's activity started, so successive calls walk the starts
        // in order; with no start left, the activity gets a null intent.
        Intent started = shadowOf(unity).getNextStartedActivity();
        // The store screen is read from the activity only after setup, so the plug-in must have
        // opened it while starting.
        return Robolectric.buildActivity(IapUnityPluginActivity.class, started).setup();
    }

    /** Answers the store's screen that the plug-in activity opened, checking which screen it was. */
    private static void answer(IapUnityPluginActivity activity, int requestCode, int resultCode) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        // receiveResult delivers onActivityResult with the screen's request code and the given
        // result code, and with an empty data intent.
        shadowOf(activity).receiveResult(screen.intent, resultCode, new Intent());
    }

    /**
     * Leaves the client connected and logged in and empties the log, so a test sees only the
     * messages sent after this point.
     */
    private void connectAndLogIn() {
        store.connect("key");
        store.launchLoginFlow(5);
        answer(startPluginActivity().get(), 1001, Activity.RESULT_OK);
        ShadowLog.clear();
    }

    /** Buys one product through the purchase screen and returns the purchase as Unity got it. */
    private String buy(String productId, String productType) {
        store.launchPurchaseFlow(5, productId, productType, "pl", "user1", false);
        answer(startPluginActivity().get(), 2001, Activity.RESULT_OK);
        // Assumes the purchase success was the last message; what remains is the purchase string
        // as Unity would hand it back,
        // orderId|package|productId|time|purchaseId|payload|state|recurring.
        return lastSent().substring("PurchaseFlowListener onSuccess".length());
    }

    @Test
    public void connectReportsConnected() {
        store.connect("key");

        assertEquals(Arrays.asList("ServiceConnectionListener onConnected"), sent());
    }

    @Test
    public void launchLoginFlowLogsInAndFinishes() {
        store.connect("key");
        store.launchLoginFlow(5);
        Intent started = shadowOf(unity).peekNextStartedActivity();
        // A login start carries no productId extra, while a purchase start does.
        assertNull(started.getStringExtra("productId"));
        IapUnityPluginActivity activity = startPluginActivity().get();

        answer(activity, 1001, Activity.RESULT_OK);

        assertEquals("LoginFlowListener onSuccess", lastSent());
        // The plug-in activity finishes itself once its one screen has been answered.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestThatNeedsLoginIsReplayedAfterIt() {
        store.connect("key");
        store.isBillingSupported(5);
        answer(startPluginActivity().get(), 1001, Activity.RESULT_OK);

        assertEquals(Arrays.asList("ServiceConnectionListener onConnected", "BillingSupportedListener onSuccess"),
                sent());
    }

    @Test
    public void getProductDetailsSendsTheAskedProductsOfTheType() {
        connectAndLogIn();
        store.mPurchaseClient.catalog.add(ProductDetail.builder().productId("gem10").type("inapp").price("1500").title("Gems").build());
        store.mPurchaseClient.catalog.add(ProductDetail.builder().productId("gem50").type("inapp").price("5500").title("Big gems").build());
        store.mPurchaseClient.catalog.add(ProductDetail.builder().productId("vip").type("inapp").price("9900").title("VIP").build());

        // The null id and the unasked "vip" are left out; the reply is the count, then id, type,
        // price and title of each product in catalog order, all joined by "|".
        store.getProductDetails(5, new Object[]{"gem10", null, "gem50"}, "inapp");

        assertEquals(Arrays.asList("QueryProductsListener onSuccess2|gem10|inapp|1500|Gems|gem50|inapp|5500|Big gems"),
                sent());
    }

    @Test
    public void launchPurchaseFlowBuysWithTheAskedProductAndPayload() {
        store.connect("key");
        // Every argument but the first listener reaches the plug-in as an extra of the started
        // intent, the API version 5 as "apiVersion".
        store.launchPurchaseFlow(5, "gem10", "inapp", "pl", "user1", true);
        Intent started = shadowOf(unity).peekNextStartedActivity();
        assertEquals("gem10", started.getStringExtra("productId"));
        assertEquals("inapp", started.getStringExtra("productType"));
        assertEquals("pl", started.getStringExtra("payload"));
        assertEquals(5, started.getIntExtra("apiVersion", 0));
        assertEquals("user1", started.getStringExtra("gameUserId"));
        assertTrue(started.getBooleanExtra("promotionApplicable", false));

        // Not logged in: the launch fails with no screen, and a new activity hosts the login.
        assertTrue(startPluginActivity().get().isFinishing());
        // The second plug-in activity hosts the login (1001), and the third the purchase replayed
        // after it (2001).
        answer(startPluginActivity().get(), 1001, Activity.RESULT_OK);
        answer(startPluginActivity().get(), 2001, Activity.RESULT_OK);

        String prefix = "PurchaseFlowListener onSuccess[^|]+\\|" + unity.getPackageName();
        // The order id and purchase id are random and the time is the clock's, so only their shape
        // is matched; the state and recurring state both come back as 0.
        assertTrue(lastSent(), lastSent().matches(prefix + "\\|gem10\\|\\d+\\|[^|]+\\|pl\\|0\\|0"));
    }

    @Test
    public void cancelledPurchaseSendsNothingAndOwnsNothing() {
        connectAndLogIn();
        store.launchPurchaseFlow(5, "gem10", "inapp", "pl", "user1", false);
        answer(startPluginActivity().get(), 2001, Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList(), sent());

        store.getPurchase(5, "inapp");

        // The reply starts with the count of owned purchases, here 0 and nothing after it.
        assertEquals(Arrays.asList("QueryPurchaseListener onSuccess0"), sent());
    }

    @Test
    public void getPurchaseSendsTheOwnedPurchasesWithTheirType() {
        connectAndLogIn();
        String purchase = buy("gem10", "inapp");

        store.getPurchase(5, "inapp");

        // Each purchase in the reply is followed by its product type: "1|<purchase>|inapp".
        assertEquals("QueryPurchaseListener onSuccess1|" + purchase + "|inapp", lastSent());
    }

    @Test
    public void consumeItemConsumesThePurchaseUnityGot() {
        connectAndLogIn();
        String purchase = buy("gem10", "inapp");

        store.consumeItem(5, purchase);
        assertEquals("ConsumeListener onSuccess" + purchase, lastSent());

        store.getPurchase(5, "inapp");
        // The consumed purchase is no longer owned.
        assertEquals("QueryPurchaseListener onSuccess0", lastSent());
    }

    @Test
    public void manageRecurringAutoAnswersWithThePurchase() {
        connectAndLogIn();
        String purchase = buy("monthly", "auto");

        store.manageRecurringAuto(5, purchase, "cancel");

        // The reply carries the purchase only; the action "cancel" is not part of the message.
        assertEquals("ManageRecurringProductListener onSuccess" + purchase, lastSent());
    }

    @Test
    public void disposeTerminatesAndTheNextInstanceWaitsForConnect() {
        store.connect("key");

        // dispose terminates the client, which sends onDisconnected.
        store.dispose();
        OneStoreNative next = OneStoreNative.getInstance();
        // Before the next connect none of these three calls sends a message or starts an activity.
        next.isBillingSupported(5);
        next.getPurchase(5, "inapp");
        next.launchLoginFlow(5);

        assertNotSame(store, next);
        assertEquals(Arrays.asList("ServiceConnectionListener onConnected", "ServiceConnectionListener onDisconnected"),
                sent());
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void failedRecoveryLoginSendsTheOriginalNeedLoginError() {
        store.connect("key");
        // Not logged in, so this starts a login to recover; clearing the log drops onConnected.
        store.getPurchase(5, "inapp");
        ShadowLog.clear();

        store.mLoginFlowListener.onErrorRemoteException();
        // Both login failures come out as the waiting request's own RESULT_NEED_LOGIN error, as
        // "code|name".
        store.mLoginFlowListener.onError(IapResult.RESULT_ITEM_NOT_OWNED);

        String needLogin = "QueryPurchaseListener onError" + IapResult.RESULT_NEED_LOGIN.getCode() + "|RESULT_NEED_LOGIN";
        assertEquals(Arrays.asList(needLogin, needLogin), sent());
    }

    @Test
    public void failedDirectLoginSendsItsOwnError() {
        // With no request waiting for the login, each failure is reported as the login's own: the
        // remote exception with no code, and onError as "code|name".
        store.mLoginFlowListener.onErrorRemoteException();
        store.mLoginFlowListener.onError(IapResult.RESULT_ITEM_NOT_OWNED);

        assertEquals(Arrays.asList("LoginFlowListener onErrorRemoteException",
                "LoginFlowListener onError" + IapResult.RESULT_ITEM_NOT_OWNED.getCode() + "|RESULT_ITEM_NOT_OWNED"), sent());
    }

    @Test
    public void otherErrorsReachTheListenerWithCodeAndName() {
        connectAndLogIn();

        // Nothing is owned after a fresh login, so order id "A1" is not found.
        store.consumeItem(5, "A1|com.app|gem10|1500|P7|pl|0|0");

        assertEquals(Arrays.asList("ConsumeListener onError" + IapResult.RESULT_ITEM_NOT_OWNED.getCode()
                + "|RESULT_ITEM_NOT_OWNED"), sent());
    }

    @Test
    public void purchaseAndProductStringsReadBackAndRejectMalformedOnes() {
        String purchase = "A1|com.app|gem10|1500|P7|pl|0|1";
        // Parsing a string and writing it back gives the same string, with all eight purchase
        // fields and four product fields in order.
        assertEquals(purchase, store.makePurchaseData(store.fromPurchaseDataStr(purchase)));
        String product = "gem10|inapp|1500|Gems";
        assertEquals(product, store.makeProductDetail(store.fromProductDetailStr(product)));

        // Seven fields instead of eight, a purchase time that is not a number, and three product
        // fields instead of four all throw and are not caught.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> store.fromPurchaseDataStr("A1|com.app|gem10|1500|P7|pl|0"));
        assertThrows(NumberFormatException.class, () -> store.fromPurchaseDataStr("A1|com.app|gem10|soon|P7|pl|0|1"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> store.fromProductDetailStr("gem10|inapp|1500"));
    }

    @Test
    public void pluginActivityOpensOneScreenUntilItsResult() {
        store.connect("key");
        store.launchLoginFlow(5);
        ActivityController<IapUnityPluginActivity> controller = startPluginActivity();
        IapUnityPluginActivity activity = controller.get();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();

        // Pausing, stopping and restarting the plug-in activity must not open the login screen a
        // second time.
        controller.pause().stop().restart();
        // Robolectric lists every start; the newest is still the one that opened this activity.
        assertEquals(-1, shadowOf(activity).peekNextStartedActivityForResult().requestCode);

        // The cancelled login sends no success, and the next launchLoginFlow starts a new plug-in
        // activity that opens login (1001) again.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
        store.launchLoginFlow(5);
        IapUnityPluginActivity next = startPluginActivity().get();
        assertEquals(1001, shadowOf(next).getNextStartedActivityForResult().requestCode);
        assertFalse(sent().contains("LoginFlowListener onSuccess"));
    }
}

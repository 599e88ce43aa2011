/*
 * Tests the in-app store of NavigationActivity against products and purchases added through static
 * calls on e_2 before the activity starts. start serves the public half of the shared RSA key pair
 * and the inapp and subs SKU lists, then builds the activity. buy signs each purchase's JSON with
 * SHA1withRSA, and the tests expect only purchases signed by the served key to count. e_2.reset
 * runs after each test because those additions are static.
 */
package com.lorvara.likes.views;

import static com.lorvara.likes.views.TestSupport.channel;
import static com.lorvara.likes.views.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.lorvara.likes.views.ui.activity.NavigationActivity;
import com.lorvara.likes.views.ui.activity.WidgetConfigurationActivity;
import com.lorvara.likes.views.ui.view.ProductsListView;

import app.tracker.common.core.api.ApiClientHolder;
import app.tracker.common.core.api.ChannelApi;
import c.a.a.a.e_2;
import c.a.a.a.p;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Shared by every test; its public key is what start serves, so purchases signed with it are
     * expected to be accepted.
     */
    static final KeyPair keys = newKeys();
    NavigationActivity activity;

    @After
    public void reset() {
        e_2.reset();
    }

    static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wraps the checked exceptions so the static field initializer can call this method.
            throw new IllegalStateException(e);
        }
    }

    /** Adds a purchase of the SKU to the billing stand-in, signed with the given key pair. */
    static void buy(String type, String sku, KeyPair signer) throws Exception {
        // The signature covers the exact UTF-8 bytes of this string, so the JSON must not change
        // after signing.
        String json = "{\"productId\":\"" + sku + "\",\"purchaseState\":0}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        // The signature is Base64 without line breaks, the same encoding start uses for the key.
        e_2.addPurchase(type, new p(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
    }

    void start() throws Exception {
        // getEncoded gives the standard X.509 encoding of the RSA public key, served under
        // "publicKey".
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        TestSupport.serve(channel("UC1", "Cooking", "a@x", "10", false), "\"publicKey\":\"" + key
                + "\",\"skus\":{\"inapp\":[\"remove_ads\"],\"subs\":[\"pro\",\"plus\"]},");
        // Products are added before setup, so the first details query finds them.
        e_2.addProduct("inapp", "remove_ads", "No ads", "Hides the ads", "$1");
        e_2.addProduct("subs", "pro", "Pro", "Monthly", "$2");
        e_2.addProduct("subs", "plus", "Plus", "Yearly", "$3");
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    static String text(ProductsListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void storeListsDetailsMarksOwnedAndTapStartsUnpaidFlow() throws Exception {
        buy("subs", "pro", keys);
        start();
        // One inapp row and two subs rows, matching the served SKU lists.
        idleUntil(() -> activity.productsList.getChildCount() == 1
                && activity.subscriptionsList.getChildCount() == 2);
        shadowOf(activity).clickMenuItem(R.id.action_store);
        assertEquals(View.VISIBLE, activity.store.getVisibility());
        assertEquals("No ads", text(activity.productsList, 0, R.id.product_title));
        assertEquals("Hides the ads", text(activity.productsList, 0, R.id.product_description));
        assertEquals("$1", text(activity.productsList, 0, R.id.product_price));
        // The owned pro subscription shows the owned text in place of its price, while plus keeps
        // $3.
        assertEquals(activity.getString(R.string.owned), text(activity.subscriptionsList, 0, R.id.product_price));
        assertEquals("$3", text(activity.subscriptionsList, 1, R.id.product_price));
        // The tap launches the remove_ads flow, but with no payment ownedSkus stays at pro alone
        // and ads stay on.
        activity.productsList.getChildAt(0).performClick();
        assertEquals("remove_ads", e_2.lastLaunchedSku);
        assertEquals(Collections.singletonList("pro"), activity.ownedSkus);
        assertFalse(activity.isAdFree());
    }

    @Test
    public void failedDetailsQueryAddsNoRows() throws Exception {
        // With detailsResponseCode 6, the test expects no rows even after billing connects, the
        // SKU lists load and no request is pending.
        e_2.detailsResponseCode = 6;
        start();
        idleUntil(() -> activity.billingConnected && activity.pendingBillingRequests.isEmpty()
                && !activity.inAppSkus.isEmpty() && !activity.subscriptionSkus.isEmpty());
        assertEquals(0, activity.productsList.getChildCount() + activity.subscriptionsList.getChildCount());
    }

    @Test
    public void afterDisconnectionPurchaseFlowWaits() throws Exception {
        start();
        idleUntil(() -> activity.productsList.getChildCount() == 1);
        ((e_2) activity.billingClient).disconnect();
        assertFalse(activity.billingConnected);
        activity.productsList.getChildAt(0).performClick();
        assertNull(e_2.lastLaunchedSku);
    }

    @Test
    public void signedRemoveAdsPurchaseHidesTheAds() throws Exception {
        buy("inapp", "remove_ads", keys);
        start();
        // A correctly signed remove_ads purchase makes isAdFree true, which hides the AdView in
        // the search dialog and in WidgetConfigurationActivity.
        idleUntil(activity::isAdFree);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.adView).getVisibility());
        WidgetConfigurationActivity widget =
                Robolectric.buildActivity(WidgetConfigurationActivity.class).setup().get();
        idleUntil(() -> widget.adView.getVisibility() == View.GONE);
    }

    @Test
    public void purchaseWithBadSignatureIsIgnored() throws Exception {
        // remove_ads is signed with a fresh key pair that does not match the served key, so only
        // pro counts as owned.
        buy("inapp", "remove_ads", newKeys());
        buy("subs", "pro", keys);
        start();
        idleUntil(() -> activity.ownedSkus.contains("pro"));
        assertEquals(Arrays.asList("pro"), activity.ownedSkus);
        assertFalse(activity.isAdFree());
    }

    @Test
    public void dataRequestsCarryACachedKeyAndWithoutOneAreRefused() throws Exception {
        start();
        SharedPreferences prefs = activity.getSharedPreferences("keys", 0);
        idleUntil(() -> prefs.getString("keys", null) != null);
        // The cached value is the served apiKeys list, wrapped as {"data":[…]}.
        assertEquals("{\"data\":[\"test-key\"]}", prefs.getString("keys", null));
        // A request through ApiClientHolder.retrofit succeeds while the key is cached, and gets
        // 403 once the key is removed.
        ChannelApi api = ApiClientHolder.retrofit.a(ChannelApi.class);
        assertEquals("10", api.getChannel("UC1").execute().body().getItems().get(0).getStatistics().getSubscriberCount());
        prefs.edit().remove("keys").commit();
        assertEquals(403, api.getChannel("UC1").execute().code());
    }
}

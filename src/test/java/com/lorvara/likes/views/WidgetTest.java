/*
 * Robolectric tests of the home-screen widget: the configuration activity that picks a favourite
 * channel, update broadcasts to the widget provider, the refresh button, the tap through to
 * NavigationActivity, and whether that activity loads ads. Each test first seeds channel data
 * through serve or TestSupport.serve and writes the key and favourites preferences. It then
 * creates widgets through the shadow AppWidgetManager, binding a channel in widget_prefs when one
 * is given. Work finishes on other threads, so results are awaited with idleUntil or filled before
 * any assertion. Purchases added to e_2 are static, so reset clears them after every test.
 */
package com.lorvara.likes.views;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static com.lorvara.likes.views.TestSupport.channel;
import static com.lorvara.likes.views.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tracker.common.core.api.ApiClientHolder;
import c.a.a.a.e_2;
import c.a.a.a.p;
import com.lorvara.likes.views.ui.activity.NavigationActivity;
import com.lorvara.likes.views.ui.activity.WidgetConfigurationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.Base64;

/**
 * Registering PartialUpdates here replaces Robolectric's AppWidgetManager shadow for every test in
 * the class, so partial updates from the provider reach the views that host.getViewFor returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest {

    /** The host's part of a partial update, which Robolectric lacks: the views shown take the actions. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
            // Reapplying onto the view already shown runs only the new actions and keeps what
            // earlier updates set; inflating fresh views would lose those.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    /**
     * A single channel entry; its fourth argument, 1234, is the subscriber count the widget must
     * show, and updateAndRefreshFillEachWidget swaps it for 2000 to simulate a changed count.
     */
    private static final String UC1 = channel("UC1", "UC1", "a@x", "1234", false);
    /**
     * Here statistics is a bare string, and every test that loads this channel expects the failure
     * text or toast.
     */
    private static final String BAD = "{\"id\":\"UCbad\",\"statistics\":\"down\"}";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(ctx));

    @After
    public void reset() {
        e_2.reset();
    }

    @Test
    public void configurePicksFavouriteAndFillsWidget() throws Exception {
        // One favourite, UC1, is stored, so the list tapped below has a single row.
        serve(UC1, "{\"UC1\":" + chan("UC1") + "}");
        int id = widget(null);
        Activity activity = configure(id);
        // A host adds the widget only when its configuration activity returns RESULT_OK with the
        // widget id; both are asserted after the activity finishes.
        tapRow(activity, 0);
        idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, 0));
        // The chosen channel is stored under the widget id, as the exact JSON that chan builds.
        assertEquals(chan("UC1"), ctx.getSharedPreferences("widget_prefs", 0).getString("" + id, null));
        assertEquals("UC1", ((TextView) host.getViewFor(id).findViewById(R.id.title)).getText().toString());
        // The count uses the default locale's grouping, for example 1234 shown as "1,234" in an
        // English locale, at the normal size.
        assertShows(id, count(1234), R.dimen.widget_subscriber);
    }

    @Test
    public void configureStaysOpenOnEmptyOrFailure() throws Exception {
        // With no favourites stored, the hint appears instead of rows.
        serve(UC1, null);
        assertEquals(View.VISIBLE, configure(1).findViewById(R.id.textView_favoritesHintWidget).getVisibility());
        // Two favourites, while the server lists only UCbad: the first row names a channel the
        // server does not list, and the second names the broken one.
        serve(BAD, "{\"UC0\":" + chan("UC0") + ",\"UCbad\":" + chan("UCbad") + "}");
        Activity activity = configure(widget(null));
        tapRow(activity, 0);
        tapRow(activity, 1);
        // Waits for every call on the shared HTTP client to end, then drains the main looper so
        // that their callbacks and the toast have run.
        idleUntil(() -> ApiClientHolder.httpClient.client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(ctx.getString(R.string.network_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsLoadUnlessVerifiedRemoveAds() throws Exception {
        // A fresh RSA key signs the purchase JSON with SHA1withRSA, and its Base64 public key is
        // served in the fragment below.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        String json = "{\"productId\":\"remove_ads\"}";
        signer.update(json.getBytes());
        Base64.Encoder b64 = Base64.getEncoder();
        String signature = b64.encodeToString(signer.sign());
        // The second argument is a JSON fragment carrying the public key; serve in this class
        // passes an empty one.
        TestSupport.serve(UC1, "\"publicKey\":\"" + b64.encodeToString(keys.getPublic().getEncoded()) + "\",");
        // The first four Base64 characters of the signature are replaced, so the signature does
        // not match and ads must still load.
        e_2.addPurchase("inapp", new p(json, "AAAA" + signature.substring(4)));
        WidgetConfigurationActivity unpaid = configure(1);
        idleUntil(() -> unpaid.billingReady);
        assertEquals(View.VISIBLE, unpaid.adView.getVisibility());
        assertFalse(unpaid.adView.request == null);
        // e_2 now lists both purchases, and the test expects the single valid one to be enough to
        // hide the ad view.
        e_2.addPurchase("inapp", new p(json, signature));
        WidgetConfigurationActivity paid = configure(1);
        idleUntil(() -> paid.adView.getVisibility() == View.GONE);
    }

    @Test
    public void updateSkipsUnconfiguredAndShowsFailure() throws Exception {
        serve(BAD, null);
        // bad is bound to UCbad in widget_prefs, while blank has no stored channel.
        int bad = widget("UCbad"), blank = widget(null);
        // blank comes first, so a provider that stopped at an unconfigured widget would leave bad
        // empty, and filled would time out.
        update(blank, bad);
        filled(bad);
        assertShows(bad, ctx.getString(R.string.widget_network_failed), R.dimen.widget_subscriber_error);
        // The unconfigured widget's subscriber text stays empty.
        assertEquals(0, sub(blank).length());
    }

    @Test
    public void updateAndRefreshFillEachWidget() throws Exception {
        // Two channels with counts 1234 and 99.
        serve(UC1 + "," + channel("UC2", "UC2", "b@x", "99", false), null);
        int a = widget("UC1"), b = widget("UC2");
        update(a, b);
        filled(a, b);
        // New counts of 2000 and 500 are served before the refresh tap.
        serve(UC1.replace("1234", "2000") + "," + channel("UC2", "UC2", "b@x", "500", false), null);
        // As a real host does, a full update replaces the widget's views.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        // Refresh is clicked on a only; b still shows 99 afterwards even though 500 is now served.
        host.getViewFor(a).findViewById(R.id.refresh).performClick();
        idleUntil(() -> sub(a).getText().toString().equals(count(2000)));
        // The title survives the full update even though the views are recreated.
        assertEquals("UC1", ((TextView) host.getViewFor(a).findViewById(R.id.title)).getText().toString());
        assertShows(b, count(99), R.dimen.widget_subscriber);
    }

    @Test
    public void tapOpensChannelLiveScreen() throws Exception {
        serve(UC1, null);
        int id = widget("UC1");
        update(id);
        filled(id);
        // Clicking the widget root fires its pending intent; Robolectric records the started
        // activity, which is then built to check that it opens on UC1.
        host.getViewFor(id).performClick();
        Intent tap = shadowOf(ctx).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(NavigationActivity.class, tap).setup().get();
        assertEquals("UC1", ((TextView) activity.findViewById(R.id.channelTitle)).getText().toString());
    }

    private static String chan(String id) {
        // Minimal channel JSON with the id reused as its title, in the form stored in widget_prefs
        // and the favourites map.
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"url\":\"https://www.googleapis.com/images/" + id + ".png\"}";
    }

    private void serve(String channels, String favs) throws Exception {
        // Sends an empty extra fragment; favs may be null, and putString treats a null value as
        // removing the key.
        TestSupport.serve(channels, "");
        ctx.getSharedPreferences("keys", 0).edit().putString("keys", "{\"data\":[\"test-key\"]}").commit();
        ctx.getSharedPreferences("favs", 0).edit().putString("favs", favs).commit();
    }

    private WidgetConfigurationActivity configure(int id) {
        // Starts the activity as a host would, with the widget id extra; setup runs it through
        // resume.
        Intent add = new Intent(ctx, WidgetConfigurationActivity.class).putExtra(EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(WidgetConfigurationActivity.class, add).setup().get();
    }

    private static void tapRow(Activity activity, int row) {
        // Idling lets the list bind and lay out its rows; getChildAt sees only rows that are on
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(row).performClick();
    }

    private int widget(String channelId) {
        // Creates a widget with the provider's layout; given a channel id, it also stores that
        // channel the way configuration does.
        int id = host.createWidget(YouTubeRTAppWidgetProvider.class, R.layout.widget_channel);
        if (channelId != null) ctx.getSharedPreferences("widget_prefs", 0).edit().putString("" + id, chan(channelId)).commit();
        return id;
    }

    private void update(int... ids) {
        // The broadcast goes to the provider class alone and lists the ids in the order given.
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(ctx, YouTubeRTAppWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    private void filled(int... ids) throws Exception {
        // An empty subscriber text marks an unfilled widget, so each widget is awaited until the
        // text is non-empty.
        for (int id : ids) idleUntil(() -> sub(id).length() > 0);
    }

    private TextView sub(int widget) {
        return host.getViewFor(widget).findViewById(R.id.subscriber);
    }

    private static String count(long n) {
        // Uses the default locale, matching the format the widget is expected to show.
        return NumberFormat.getInstance().format(n);
    }

    private void assertShows(int widget, String text, int size) {
        assertEquals(text, sub(widget).getText().toString());
        // The expected size comes from a dimension resource in pixels, compared with a small
        // tolerance for floats.
        assertEquals(ctx.getResources().getDimension(size), sub(widget).getTextSize(), 0.01);
    }
}

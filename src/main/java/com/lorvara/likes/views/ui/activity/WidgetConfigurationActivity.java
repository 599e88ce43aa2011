/*
 * Lets the user pick one of the saved favorite channels for a home-screen widget, and applies
 * verified ad-removal purchases. onCreate builds or reuses two static API clients, shows the ad
 * banner, requests a public key, reads the widget id from the launching intent and lists the
 * favorites. configureWidget builds the widget views and fetches the channel's subscriber count.
 * Only on a usable response does it push the views, store the channel JSON and finish with
 * RESULT_OK. Purchases reach processPurchase either through queryPurchases, which waits for
 * billingReady via BillingSetupListener, or through the a(int, List) callback.
 */
package com.lorvara.likes.views.ui.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import c.a.a.a.p;
import c.a.a.a.q;
import c.c.c.f.r.a.u0;
import com.squareup.picasso.Picasso;

import com.google.android.gms.ads.AdView;
import com.lorvara.likes.views.R;
import com.lorvara.likes.views.YouTubeRTAppWidgetProvider;
import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.model.api.ChannelsResponse;

import app.favorites.FavoritesStore;
import app.favorites.widget.ChannelAdapter;
import app.tracker.common.core.api.ApiClientHolder;
import app.tracker.common.core.api.ApiInterceptor;
import app.tracker.common.core.api.ChannelApi;
import app.tracker.common.core.api.RealtimeApi;
import app.tracker.common.core.api.RealtimeApiHolder;
import app.favorites.billing.WidgetPublicKeyCallback;

import i.l0.c_2;
import i.y;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import k.j_2;
import k.x;
import k.z;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementing q is what routes purchase updates into a(int, List) below.
 */
public class WidgetConfigurationActivity extends AppCompatActivity implements q {

    public Toolbar toolbar;
    public AdView adView;
    /**
     * Null when the launching intent has no extras. Otherwise it holds the EXTRA_APPWIDGET_ID
     * value, or INVALID_APPWIDGET_ID when that key is absent. It is unboxed in configureWidget.
     */
    public Integer appWidgetId;
    public RecyclerView recyclerView;
    public TextView favoritesHint;

    public RealtimeApi realtimeApi;
    public ChannelApi googleApi;

    public c.a.a.a.b_2 billingClient;
    /**
     * Passed to u0.a together with each purchase's a and b fields; a purchase for which that call
     * returns false is skipped.
     */
    public String licenseKey;
    /**
     * onCreate resets this to false on every create, so the banner is shown and loaded until
     * processPurchase sees a verified remove_ads purchase.
     */
    public boolean adsRemoved;
    /**
     * Gets the a() value of each verified remove_ads purchase; as a plain list it keeps
     * duplicates.
     */
    public List<String> purchasedSkus;
    /**
     * Written only by BillingSetupListener; queryPurchases reads it to choose between running at
     * once and waiting for setup.
     */
    public boolean billingReady;

    public static void queryPurchasesFor(WidgetConfigurationActivity activity) {
        activity.queryPurchases();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_configuration);

        toolbar = findViewById(R.id.toolbar);
        adView = findViewById(R.id.adView);
        recyclerView = findViewById(R.id.recyclerView);
        favoritesHint = findViewById(R.id.textView_favoritesHintWidget);

        // Shared HTTP client and Retrofit instance for the backend, built once with 60-second timeouts
        if (RealtimeApiHolder.httpClient == null) {
            y defaultClient = new y();
            y.b_2 clientBuilder = new y.b_2(defaultClient);
            long timeout = 60;
            clientBuilder.y_2 = c_2.a("timeout", timeout, TimeUnit.SECONDS);
            clientBuilder.z = c_2.a("timeout", timeout, TimeUnit.SECONDS);
            clientBuilder.A = c_2.a("timeout", timeout, TimeUnit.SECONDS);
            // Because of the null checks, the first activity instance in the process fixes these
            // client settings, and later instances reuse them.
            RealtimeApiHolder.httpClient = new y(clientBuilder);
        }
        if (RealtimeApiHolder.retrofit == null) {
            x.b_2 retrofitBuilder = new x.b_2();
            retrofitBuilder.a("https://backend.example");
            y client = RealtimeApiHolder.httpClient;
            z.a(client, "client == null");
            z.a(client, "factory == null");
            retrofitBuilder.b = client;
            k.a0.a.a_2 converterFactory = k.a0.a.a_2.b();
            List<j_2.a_2> converterFactories = retrofitBuilder.d;
            z.a(converterFactory, "factory == null");
            converterFactories.add(converterFactory);
            RealtimeApiHolder.retrofit = retrofitBuilder.a();
        }
        realtimeApi = RealtimeApiHolder.retrofit.a(RealtimeApi.class);

        // Same for the Google APIs client, which also gets the request interceptor
        if (ApiClientHolder.httpClient == null) {
            y defaultClient = new y();
            y.b_2 clientBuilder = new y.b_2(defaultClient);
            long timeout = 60;
            clientBuilder.y_2 = c_2.a("timeout", timeout, TimeUnit.SECONDS);
            clientBuilder.z = c_2.a("timeout", timeout, TimeUnit.SECONDS);
            clientBuilder.A = c_2.a("timeout", timeout, TimeUnit.SECONDS);
            ApiInterceptor interceptor = ApiInterceptor.INSTANCE;
            // Added only to this second client, so googleApi requests pass through ApiInterceptor
            // and realtimeApi requests do not.
            clientBuilder.e.add(interceptor);
            ApiClientHolder.httpClient = new y(clientBuilder);
        }
        if (ApiClientHolder.retrofit == null) {
            x.b_2 retrofitBuilder = new x.b_2();
            retrofitBuilder.a("https://www.googleapis.com");
            y client = ApiClientHolder.httpClient;
            z.a(client, "client == null");
            z.a(client, "factory == null");
            retrofitBuilder.b = client;
            k.a0.a.a_2 converterFactory = k.a0.a.a_2.b();
            List<j_2.a_2> converterFactories = retrofitBuilder.d;
            z.a(converterFactory, "factory == null");
            converterFactories.add(converterFactory);
            ApiClientHolder.retrofit = retrofitBuilder.a();
        }
        googleApi = ApiClientHolder.retrofit.a(ChannelApi.class);

        adsRemoved = false;
        if (adsRemoved) {
            runOnUiThread(() -> {
                adView.setEnabled(false);
                adView.setVisibility(View.GONE);
            });
        } else {
            runOnUiThread(() -> {
                c.c.b.a.a.d_2 adRequest = new c.c.b.a.a.d_2.a_2().a();
                adView.setEnabled(true);
                adView.setVisibility(View.VISIBLE);
                adView.a(adRequest);
            });
        }

        // Created before any purchase can be processed, since processPurchase appends to it.
        purchasedSkus = new ArrayList<>();
        // The key request is asynchronous: onCreate continues without waiting, and
        // WidgetPublicKeyCallback, which receives this activity, handles the reply.
        realtimeApi.getPublicKey().enqueue(new WidgetPublicKeyCallback(this));

        toolbar.setTitle(R.string.widget_configuration_title);

        Intent callingIntent = getIntent();
        Bundle extras = callingIntent.getExtras();
        if (extras != null) {
            // A missing id key yields INVALID_APPWIDGET_ID; with no extras at all, appWidgetId
            // stays null.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Visible by default and hidden below only when at least one favorite exists, so a null or
        // empty store leaves the hint over an empty list.
        favoritesHint.setVisibility(View.VISIBLE);

        Map<String, Channel> favoritesMap = new FavoritesStore(this).loadFavorites();
        final List<Channel> channels = new ArrayList<>();

        if (favoritesMap != null && favoritesMap.size() != 0) {
            favoritesHint.setVisibility(View.GONE);
            // List order follows the map's values() iteration order.
            channels.addAll(favoritesMap.values());
        }

        // The adapter is attached even when the list is empty.
        ChannelAdapter adapter = new ChannelAdapter(channels);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only code 0 from billingClient.a counts as supported; any other code is logged under
     * WidgetConAct and gives false.
     */
    public boolean areSubscriptionsSupported() {
        int responseCode = billingClient.a("subscriptions");
        if (responseCode != 0) {
            Log.w("WidgetConAct", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    public final void queryPurchases() {
        // Inapp purchases are queried first. Subscription results are merged into the same list
        // only when subscriptions are supported and their own code is 0. If the inapp code is
        // nonzero, nothing is processed, including any merged subscriptions.
        Runnable queryToExecute = () -> {
            p.a_2 purchasesResult = billingClient.b("inapp");

            if (areSubscriptionsSupported()) {
                p.a_2 subscriptionResult
                        = billingClient.b("subs");

                if (subscriptionResult.b == 0) {
                    purchasesResult.a.addAll(subscriptionResult.a);
                }
            }

            if (purchasesResult.b == 0) {
                for (p purchase : purchasesResult.a) {
                    processPurchase(purchase);
                }
            }
        };

        // When billing is not ready, the query goes to runWithBillingSetup. BillingSetupListener
        // runs it only when setup reports 0; any other setup code means the query never runs.
        if (billingReady) {
            queryToExecute.run();
        } else {
            runWithBillingSetup(queryToExecute);
        }
    }

    /**
     * Example: a purchase that passes the u0.a check and whose a() is "remove_ads" hides the
     * banner on the UI thread and adds "remove_ads" to purchasedSkus. One whose a() is "premium"
     * passes the check but changes nothing.
     */
    public final void processPurchase(p purchase) {
        String base64Json = purchase.a;
        String signature = purchase.b;
        if (!u0.a(licenseKey, base64Json, signature)) {
            Log.i("WidgetConAct", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        // contains is a substring match, so any SKU text that includes remove_ads qualifies, e.g.
        // "remove_ads_2".
        if (purchase.a().contains("remove_ads")) {
            adsRemoved = true;
            if (adsRemoved) {
                runOnUiThread(() -> {
                    adView.setEnabled(false);
                    adView.setVisibility(View.GONE);
                });
            } else {
                runOnUiThread(() -> {
                    c.c.b.a.a.d_2 adRequest = new c.c.b.a.a.d_2.a_2().a();
                    adView.setEnabled(true);
                    adView.setVisibility(View.VISIBLE);
                    adView.a(adRequest);
                });
            }
            purchasedSkus.add(purchase.a());
        }
    }

    /**
     * The views are committed only after the subscriber lookup returns at least one item.
     * appWidgetId must be non-null here, because it is unboxed for the Picasso target array and
     * for updateAppWidget.
     */
    public void configureWidget(Channel channel) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // Serialized once and reused both as the click intent extra and as the widget_prefs value.
        String json = gson.toJson(channel);

        final Context context = this;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_channel);
        // Picasso loads the thumbnail asynchronously into the RemoteViews for this widget id.
        Picasso.get().load(channel.getUrl()).into(views, R.id.thumbnail, new int[]{appWidgetId});
        views.setTextViewText(R.id.title, channel.getTitle());

        // One draw per PendingIntent below, each a request code from 0 to 100000 inclusive.
        Random rand = new Random();

        // The refresh action carries the widget id so the provider knows which widget to update
        Intent refreshIntent = new Intent(context, YouTubeRTAppWidgetProvider.class);
        // Example: widget id 12 gives the action channelWidgetRefreshClicked12.
        refreshIntent.setAction("channelWidgetRefreshClicked" + appWidgetId);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, rand.nextInt(100001), refreshIntent, 0);
        views.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent);

        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("channel", json);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, rand.nextInt(100001), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.layout, pendingIntent);

        Call<ChannelsResponse> channelCall = googleApi.getChannel(channel.getId());
        channelCall.enqueue(new Callback<ChannelsResponse>() {
            @Override
            public void onResponse(Call<ChannelsResponse> call, Response<ChannelsResponse> response) {
                if (response.isSuccessful()) {
                    ChannelsResponse channelsResponse = response.body();
                    // An empty items list ends the callback silently: no widget update, no result,
                    // and the activity stays open.
                    if (channelsResponse.getItems().size() > 0) {
                        // The count arrives as text and is parsed to a Long. NumberFormat uses the
                        // default locale, so 1234567 shows as 1,234,567 in a US locale.
                        Long subscribers = Long.parseLong(channelsResponse.getItems().get(0).getStatistics().getSubscriberCount());
                        views.setTextViewText(R.id.subscriber, NumberFormat.getInstance().format(subscribers));
                        views.setTextViewTextSize(R.id.subscriber, TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.widget_subscriber));
                        // Pushed only after the subscriber text and size are set, so the widget
                        // first appears with its count and click targets.
                        appWidgetManager.updateAppWidget(appWidgetId, views);

                        // Keyed by the widget id as text, e.g. "12", with the channel JSON as the
                        // value.
                        SharedPreferences.Editor editor = getSharedPreferences("widget_prefs", MODE_PRIVATE).edit();
                        editor.putString(appWidgetId.toString(), json);
                        editor.apply();

                        // The widget host reads RESULT_OK with EXTRA_APPWIDGET_ID as a completed
                        // configuration; if this line is never reached, the activity keeps its
                        // default RESULT_CANCELED.
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        setResult(RESULT_OK, resultValue);
                        Toast.makeText(context, getString(R.string.widget_add_success), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<ChannelsResponse> call, Throwable t) {
                // A failed request shows a short toast and leaves the activity open.
                Toast.makeText(WidgetConfigurationActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hands billingClient.a a BillingSetupListener that holds this activity and the runnable, so
     * the runnable runs only after a code-0 result.
     */
    public final void runWithBillingSetup(Runnable runnable) {
        billingClient.a(new BillingSetupListener(this, runnable));
    }

    /**
     * Purchase updates delivered here get the same check as queried ones; a nonzero code is
     * ignored.
     */
    @Override
    public void a(int responseCode, List<p> purchases) {
        if (responseCode == 0) {
            for (p purchase : purchases) {
                processPurchase(purchase);
            }
        }
    }

}

/*
 * Hosts the app's screens and billing state. onCreate binds the views, builds the backend client
 * once into the static RealtimeApiHolder, and starts four backend requests whose callbacks receive
 * this activity. Top-level screens replace the fragment container with no back-stack entry, while
 * showLive pushes a Live screen and remembers its channel and origin so that back and the
 * remaining navigation item can return to them. Billing calls wait in pendingBillingRequests until
 * billingConnected is true, and queryPurchasesFor runs them after processing owned purchases. a
 * keeps only purchases whose signatures verify against licenseKey.
 */
package com.lorvara.likes.views.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.lorvara.likes.views.R;
import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.ui.fragment.FavoritesFragment;
import com.lorvara.likes.views.ui.fragment.MyChannelFragment;
import com.lorvara.likes.views.ui.fragment.SearchFragment;
import com.lorvara.likes.views.ui.view.ProductsListView;

import app.favorites.billing.InappResponseCallback;
import app.favorites.billing.KeysResponseCallback;
import app.favorites.billing.PublicKeyResponseCallback;
import app.favorites.billing.SubsResponseCallback;
import app.live.LiveFragment;
import app.tracker.common.core.api.RealtimeApi;
import app.tracker.common.core.api.RealtimeApiHolder;

import c.a.a.a.p;
import c.a.a.a.q;
import c.a.a.a.s;
import c.c.c.f.r.a.u0;

import i.y;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import k.x;

/**
 * The start of the app: a toolbar, the screens under a bottom navigation, the store, and the
 * billing state that purchases change.
 */
public class NavigationActivity extends AppCompatActivity implements q {

    public Toolbar toolbar;
    public BottomNavigationView navigation;
    /**
     * fragmentContainer and store are shown alternately: showFragments and showStore each make one
     * visible and the other gone.
     */
    public View fragmentContainer;
    public View store;
    public ProductsListView productsList;
    public ProductsListView subscriptionsList;

    public List<String> inAppSkus = new ArrayList<>();
    public List<String> subscriptionSkus = new ArrayList<>();
    /**
     * Gains a SKU for each purchase that passes the check in a. Nothing here removes entries, and
     * a repeated purchase list adds the same SKU again.
     */
    public List<String> ownedSkus = new ArrayList<>();
    public boolean billingConnected;
    /**
     * Nothing in this class sets it back to false. It stays false until a verified purchase whose
     * SKU contains remove_ads arrives.
     */
    public boolean adFree;
    /**
     * Used by u0.a; while it is null or empty, every purchase fails verification and is skipped.
     */
    public String licenseKey;
    /**
     * queryPurchasesFor and every queued request dereference it, so it must be assigned before
     * either runs.
     */
    public c.a.a.a.b_2 billingClient;
    /** Billing requests made before the billing client was connected. */
    public List<Runnable> pendingBillingRequests = new ArrayList<>();

    /**
     * lastChannel lets the navigation reopen the last Live screen, and returnScreen is the item
     * rechecked when the back stack empties; it starts on Search.
     */
    public Channel lastChannel;
    public int returnScreen = R.id.searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        navigation = findViewById(R.id.navigation);
        fragmentContainer = findViewById(R.id.fragment_container);
        store = findViewById(R.id.store);
        productsList = findViewById(R.id.productsList);
        subscriptionsList = findViewById(R.id.subscriptionsList);

        navigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
        // An empty back stack means Live was popped, so the item it was opened from is checked
        // again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                navigation.getMenu().findItem(returnScreen).setChecked(true);
            }
        });

        // The static holders outlive this activity, so a recreated activity reuses the client and
        // retrofit instead of building new ones.
        if (RealtimeApiHolder.httpClient == null) {
            RealtimeApiHolder.httpClient = new y(new y().b().a(60, TimeUnit.SECONDS)
                    .b(60, TimeUnit.SECONDS).c(60, TimeUnit.SECONDS));
        }
        if (RealtimeApiHolder.retrofit == null) {
            x.b_2 retrofitBuilder = new x.b_2().a("https://backend.example")
                    .a(RealtimeApiHolder.httpClient);
            retrofitBuilder.d.add(k.a0.a.a_2.b());
            RealtimeApiHolder.retrofit = retrofitBuilder.a();
        }
        // All four requests start on every onCreate, including after a configuration change, and
        // each callback is given this activity.
        RealtimeApi realtimeApi = RealtimeApiHolder.retrofit.a(RealtimeApi.class);
        realtimeApi.getKeys().enqueue(new KeysResponseCallback(this));
        realtimeApi.getPublicKey().enqueue(new PublicKeyResponseCallback(this));
        realtimeApi.getSkus("inapp").enqueue(new InappResponseCallback(this));
        realtimeApi.getSkus("subs").enqueue(new SubsResponseCallback(this));

        // Only on a fresh start. After recreation the FragmentManager restores the fragments
        // itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            showScreen(new SearchFragment(), "search");
            // A caller can pass a channel as a Gson JSON extra named channel to open its Live
            // screen at once; Search sits beneath it, so back lands there.
            String channelJson = getIntent().getStringExtra("channel");
            if (channelJson != null) {
                showLive(new Gson().fromJson(channelJson, Channel.class), R.id.searchFragment);
            }
        }
    }

    public boolean onNavigationItemSelected(MenuItem item) {
        // Clears the whole back stack first (null with POP_BACK_STACK_INCLUSIVE pops every entry),
        // so a Live screen is removed before the chosen screen replaces the container.
        getSupportFragmentManager().popBackStackImmediate(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        int id = item.getItemId();
        if (id == R.id.searchFragment) {
            showScreen(new SearchFragment(), "search");
        } else if (id == R.id.favoritesFragment) {
            showScreen(new FavoritesFragment(), "favorites");
        } else if (id == R.id.myChannelFragment) {
            showScreen(new MyChannelFragment(), "myChannel");
        } else if (lastChannel != null) {
            showLive(lastChannel, returnScreen);
        } else {
            return false;
        }
        return true;
    }

    public void showScreen(Fragment fragment, String tag) {
        showFragments();
        toolbar.setTitle(R.string.app_name);
        // No addToBackStack here, so top-level screens never pile up; back from one of them with
        // an empty stack leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag).commit();
    }

    /** Opens the channel's Live screen; back returns to the screen it was opened from. */
    public void showLive(Channel channel, int fromScreen) {
        // Live goes on the back stack, so back returns to the screen it replaced, and its tag lets
        // it be found with findFragmentByTag.
        showFragments();
        lastChannel = channel;
        returnScreen = fromScreen;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        LiveFragment.newInstance(channel.getId(), channel.getTitle(), channel.getUrl()),
                        "live")
                .addToBackStack(null).commit();
    }

    public void showFragments() {
        store.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
    }

    public void showStore() {
        fragmentContainer.setVisibility(View.GONE);
        store.setVisibility(View.VISIBLE);
        // The store replaces the app name in the title; showScreen puts the app name back, but
        // showLive leaves the title unchanged.
        toolbar.setTitle(R.string.action_store);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_store) {
            showStore();
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tints the action bar with the Live screen's colours. */
    public void applyColors(int background, int text) {
        // Sets only the toolbar; showScreen later resets the title text but not these colours.
        toolbar.setBackgroundColor(background);
        toolbar.setTitleTextColor(text);
    }

    public void selectNavigationItem(int index) {
        // index is a position in the menu counted from 0, unlike the item ids used everywhere else
        // in this class.
        navigation.getMenu().getItem(index).setChecked(true);
    }

    /** After a favourite toggles: the favourites on the search and favourites screens. */
    public void refreshFavorites() {
        // The getView check skips fragments that the manager holds but whose views are not created
        // or are already destroyed, so their refresh methods never touch missing views.
        Fragment search = getSupportFragmentManager().findFragmentByTag("search");
        if (search != null && search.getView() != null) ((SearchFragment) search).refreshFavorites();
        Fragment favorites = getSupportFragmentManager().findFragmentByTag("favorites");
        if (favorites != null && favorites.getView() != null) ((FavoritesFragment) favorites).loadFavorites();
    }

    /** Called off the main thread by the token fetch: asks the user through the given intent. */
    public void handleRecoverableAuthException(UserRecoverableAuthException e) {
        // startActivity must run on the main thread, so the call hops there; the exception's
        // intent lets the user grant the access that was needed.
        runOnUiThread(() -> startActivity(e.getIntent()));
    }

    public boolean isAdFree() {
        return adFree;
    }

    /** Runs a billing request now, or once the billing client has connected. */
    public void runWhenBillingConnected(Runnable request) {
        // Queued requests keep their order and run in that order when queryPurchasesFor empties
        // the list.
        if (billingConnected) request.run();
        else pendingBillingRequests.add(request);
    }

    public void querySkuDetails(String type, List<String> skus, s listener) {
        // The lambda captures type, skus and listener, so the call runs later with the same
        // arguments.
        runWhenBillingConnected(() -> billingClient.a(type, skus, listener));
    }

    public static void launchPurchaseFlow(NavigationActivity activity, String sku, String type) {
        // Static, with the activity passed in, but it still goes through the same queue as
        // querySkuDetails.
        activity.runWhenBillingConnected(() -> activity.billingClient.a(activity, sku, type));
    }

    /** Processes the owned purchases, then the billing requests that waited for the connection. */
    public static void queryPurchasesFor(NavigationActivity activity) {
        // Reads inapp results first. Only when billingClient.a("subscriptions") returns 0 are subs
        // read, and they are merged into the same list only when their result code is 0.
        p.a_2 purchasesResult = activity.billingClient.b("inapp");
        if (activity.billingClient.a("subscriptions") == 0) {
            p.a_2 subscriptionResult = activity.billingClient.b("subs");
            if (subscriptionResult.b == 0) purchasesResult.a.addAll(subscriptionResult.a);
        }
        // The merged list gets the same signature check as a purchase update, under the inapp
        // result code.
        activity.a(purchasesResult.b, purchasesResult.a);
        // Copies and clears before running, so a request that adds to the queue cannot disturb the
        // loop; anything it adds waits for the next call.
        List<Runnable> pending = new ArrayList<>(activity.pendingBillingRequests);
        activity.pendingBillingRequests.clear();
        for (Runnable request : pending) request.run();
    }

    /** Purchases updated: each one counts only when its signature checks against the licence key. */
    @Override
    public void a(int responseCode, List<p> purchases) {
        // A non-zero code or a null list changes nothing, so earlier owned SKUs and adFree are
        // kept.
        if (responseCode != 0 || purchases == null) return;
        for (p purchase : purchases) {
            // Passes the purchase's a and b fields as signed data and signature; u0.a also returns
            // false on empty inputs or any key or signature exception.
            if (!u0.a(licenseKey, purchase.a, purchase.b)) continue;
            ownedSkus.add(purchase.a());
            // Matches by substring, so any SKU containing remove_ads, such as remove_ads_forever,
            // sets adFree.
            if (purchase.a().contains("remove_ads")) adFree = true;
        }
    }
}

/*
 * Drives the whole app under Robolectric with native graphics and prints the visible text of each
 * screen. StubServer is started on the sample data, Picasso's provider is created, an account is
 * signed in if one is given, and e_2 is given four products. walk then takes NavigationActivity
 * through search, the Live screen, favourites, my channels, settings, the store and back to
 * search. After each step it calls waitFor, because replies arrive on other threads. The signed-in
 * user and billing data are static, so they are cleared in a finally block even when a step times
 * out.
 */
package com.lorvara.likes.views;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.lorvara.likes.views.ui.activity.NavigationActivity;
import com.lorvara.likes.views.ui.activity.SettingsActivity;
import com.robinhood.ticker.TickerView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import app.live.LiveFragment;
import c.a.a.a.e_2;
import stub.server.StubServer;

/**
 * The start example (README): the stand-in server on the sample data, then NavigationActivity
 * walked as a user would, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Set by walk and read by listed and live, so those helpers work only once the activity has
     * been built.
     */
    private NavigationActivity activity;

    @Test
    public void walkThroughTheScreens() throws Exception {
        StubServer.ensureStarted("stubs/sample-data.json");
        // Creates Picasso's provider under this authority, so Picasso has a context before any
        // screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorvara.likes.views.com.squareup.picasso");
        // Set with -Dstart.account; when it is left empty, no user is signed in and My channel is
        // expected to show its hint.
        String account = System.getProperty("start.account", "");
        if (!account.isEmpty()) FirebaseAuth.getInstance().signIn(account);
        // Two in-app products and two subscriptions: walk waits for exactly four rows across the
        // store's two lists.
        e_2.addProduct("inapp", "remove_ads", "Remove ads", "No ads", "1.99 EUR");
        e_2.addProduct("inapp", "coins_100", "100 coins", "Coins", "0.99 EUR");
        e_2.addProduct("subs", "pro_monthly", "Pro monthly", "Monthly", "2.49 EUR");
        e_2.addProduct("subs", "pro_yearly", "Pro yearly", "Yearly", "19.99 EUR");
        try {
            walk(account);
        } finally {
            // Runs even when walk times out, so later tests in the same JVM start signed out and
            // with no products.
            FirebaseAuth.getInstance().signOut();
            e_2.reset();
        }
    }

    private void walk(String account) throws Exception {
        // setup runs the activity through resume, which lets its backend requests start.
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Ready once the key list is stored and every product has a row.
        waitFor("the backend's replies", () -> activity.getSharedPreferences("keys", 0).contains("keys")
                && activity.productsList.getChildCount() + activity.subscriptionsList.getChildCount() == 4);
        print("Search", activity.fragmentContainer);
        View root = activity.getWindow().getDecorView();
        // Draws the whole window into a bitmap and saves it as a PNG; native graphics mode makes
        // the pixels real, and the sizes come from the layout done by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The floating button opens the keyword dialog, and its positive button runs the search.
        activity.findViewById(R.id.fab).performClick();
        waitFor("the search dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_keyword)).setText("daily");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // NO_ID matches no view, so this waits for result rows only.
        waitFor("search results", () -> listed(View.NO_ID));
        print("Search \"daily\"", activity.fragmentContainer);

        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The Live fragment is found by its tag; its progress bar hides once the statistics have
        // arrived.
        waitFor("the Live screen's statistics", () -> live() != null
                && live().progressBar.getVisibility() == View.GONE);
        print("Live", activity.fragmentContainer);
        activity.findViewById(R.id.favorite).performClick();
        // The tap toggles the state, so the word printed depends on whether the channel was
        // already a favourite.
        System.out.println("  (favourite tapped: " + (live().isFavorite ? "added)" : "removed)"));

        activity.navigation.setSelectedItemId(R.id.favoritesFragment);
        waitFor("favourites", () -> listed(R.id.textView_favoritesHint));
        print("Favourites", activity.fragmentContainer);

        activity.navigation.setSelectedItemId(R.id.myChannelFragment);
        // With an account signed in, rows are expected; without one, the hint.
        waitFor("my channels", () -> listed(account.isEmpty() ? R.id.textView_myChannelHint : View.NO_ID));
        print("My channel" + (account.isEmpty() ? "" : " (" + account + ")"), activity.fragmentContainer);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings is opened through an intent, so it is built from the intent the shadow
        // recorded.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Only the first preference is printed, title then summary.
        Preference interval = settings.getPreferenceScreen().getPreference(0);
        System.out.println("== Settings ==\n  " + interval.getTitle() + "\n  " + interval.getSummary());

        shadowOf(activity).clickMenuItem(R.id.action_store);
        // The store is a view inside this activity, not a new screen.
        waitFor("the store", () -> activity.store.isShown());
        print("Store", activity.store);

        activity.navigation.setSelectedItemId(R.id.searchFragment);
        // Returning to search should show its hint, since no keyword is entered on this visit.
        waitFor("the search screen", () -> listed(R.id.textView_searchHint));
        print("Search (back again)", activity.fragmentContainer);
    }

    /** The screen's list has rows, or its hint is shown. */
    private boolean listed(int hint) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View shown = activity.findViewById(hint);
        // A missing list means the screen is not in place yet, so this counts as not listed.
        return list != null && (list.getChildCount() > 0 || shown != null && shown.isShown());
    }

    private LiveFragment live() {
        // Null until the Live screen has been added under the tag "live".
        return (LiveFragment) activity.getSupportFragmentManager().findFragmentByTag("live");
    }

    private static void print(String screen, View view) {
        System.out.println("== " + screen + " ==");
        printTexts(view);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) return;
        // TickerView is checked apart because it is not a TextView.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof TickerView ? ((TickerView) view).getText() : null;
        if (text != null && text.length() > 0) System.out.println("  " + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    /** Runs the main looper until the condition holds (replies come from other threads). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A 15-second wall-clock limit, since replies come on real threads; each round drains the
        // main looper, checks the condition, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}

/*
 * Tests the search, paging and favorites lists of NavigationActivity. start serves channel data
 * plus optional extra JSON such as pageSize and stores favorites in the "favs" preferences. It
 * then builds the activity and waits until the "keys" preference is filled. openDialog taps the
 * fab and returns the keyword dialog; submit types text and presses its positive button. search
 * and fragment idle the looper before looking a fragment up by tag. Tests that replace
 * ApiClientHolder.httpClient depend on reset clearing it and the cached retrofit afterwards.
 */
package com.lorvara.likes.views;

import static com.lorvara.likes.views.TestSupport.channel;
import static com.lorvara.likes.views.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.ads.AdView;
import com.lorvara.likes.views.ui.activity.NavigationActivity;
import com.lorvara.likes.views.ui.fragment.FavoritesFragment;
import com.lorvara.likes.views.ui.fragment.SearchFragment;
import app.live.LiveFragment;
import app.tracker.common.core.api.ApiClientHolder;
import app.tracker.common.core.api.ApiInterceptor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Two of the three titles contain "cooking" in a different case and position, so the search
     * for " cooking " below expects Cooking Daily and Cooking with Bob, in server order.
     */
    private static final String CHANNELS = channel("UC1", "Cooking Daily", "a", "10", false) + ","
            + channel("UC2", "Daily Tech", "a", "10", false) + ","
            + channel("UC3", "Cooking with Bob", "a", "10", false);
    /**
     * Favorites are one JSON object keyed by channel id; Zulu comes before Alpha, and the lists
     * below expect that stored order rather than alphabetical order.
     */
    private static final String FAVS = "{" + fav("UC9", "Zulu") + "," + fav("UC8", "Alpha") + "}";

    private ActivityController<NavigationActivity> controller;
    private NavigationActivity a;

    @After
    public void reset() {
        ApiClientHolder.httpClient = null;
        ApiClientHolder.retrofit = null;
    }

    @Test
    public void searchListsMatchingChannels() throws Exception {
        start(CHANNELS, "", FAVS);
        AlertDialog d = openDialog();
        // With ads enabled, the dialog's AdView has already been given a request.
        assertNotNull(((AdView) d.findViewById(R.id.adView)).request);
        submit(d, " cooking ");
        SearchFragment f = search();
        // favoritesShown turns false once search results replace the favorites.
        idleUntil(() -> !f.favoritesShown);
        assertEquals(asList("Cooking Daily", "Cooking with Bob"), titles(f.recyclerView));
        // Row 1 is Cooking with Bob, whose icon loads asynchronously. idleMillis always returns
        // true, so each poll below also moves the looper clock 50 ms before checking the drawable.
        ImageView icon = f.recyclerView.getChildAt(1).findViewById(R.id.imageView_icon);
        // Picasso hands finished images over in batches, 200 ms apart on the looper clock.
        idleUntil(() -> TestSupport.idleMillis(50) && icon.getDrawable() != null);
        assertEquals(View.GONE, f.favoritesTitle.getVisibility());
        // Refreshing favorites while results are shown must leave the results in place.
        a.refreshFavorites();
        assertEquals(asList("Cooking Daily", "Cooking with Bob"), titles(f.recyclerView));
    }

    @Test
    public void blankInputAndFailedRequest() throws Exception {
        // The interceptor added here throws for every request, and the client built from it is
        // installed before the activity starts, so the search fails with the network toast.
        i.y.b_2 failing = new i.y().b();
        failing.e.add(chain -> { throw new IOException("offline"); });
        ApiClientHolder.httpClient = new i.y(failing);
        start(CHANNELS, "", null);
        // Setting adFree before the dialog opens hides its AdView.
        a.adFree = true;
        AlertDialog d = openDialog();
        assertEquals(View.GONE, d.findViewById(R.id.adView).getVisibility());
        // Both empty and whitespace-only input count as blank: the dialog stays open, the field
        // shows the empty-field error, and no call is made.
        for (String text : new String[] {"", "   "}) {
            submit(d, text);
            assertTrue(d.isShowing());
            EditText field = d.findViewById(R.id.editText_keyword);
            assertEquals(a.getString(R.string.error_field_empty), field.getError());
        }
        // call is still null because neither blank submit reached the network.
        assertNull(search().call);
        submit(d, "cooking");
        toast(R.string.network_failed);
        // After the failure the progress bar is hidden again.
        assertEquals(View.GONE, search().progressBar.getVisibility());
    }

    @Test
    public void noMatchKeepsFavorites() throws Exception {
        start(CHANNELS, "", FAVS);
        submit(openDialog(), "nothing");
        toast(R.string.toast_not_found);
        SearchFragment f = search();
        assertEquals(asList("Zulu", "Alpha"), titles(f.recyclerView));
        assertEquals(View.VISIBLE, f.favoritesTitle.getVisibility());
        assertNull(f.query);
    }

    @Test
    public void scrollToEndLoadsNextPage() throws Exception {
        // Ten channels with pageSize 8 give a full first page of 8 and a second page of 2.
        start(channels(10), "\"pageSize\":8,", null);
        submit(openDialog(), "chan");
        SearchFragment f = search();
        idleUntil(() -> f.channels.size() == 8);
        String token = f.nextPageToken;
        // Scrolling to the end appends a null placeholder at index 8 while the next page loads.
        // The new call repeats q and sends the nextPageToken from the first reply.
        f.recyclerView.scrollBy(0, 10_000);
        assertNull(f.channels.get(8));
        okhttp3.HttpUrl url = f.call.request().url();
        assertEquals("chan", url.queryParameter("q"));
        assertEquals(token, url.queryParameter("pageToken"));
        idleUntil(() -> !f.adapter.loading);
        assertEquals("Chan 9", f.channels.get(9).getTitle());
        // Once all ten rows are loaded, another scroll to the end must not start a load, and the
        // list stays at 10.
        f.recyclerView.scrollBy(0, 10_000);
        assertFalse(f.adapter.loading);
        assertEquals(10, f.channels.size());
        // A fresh search with the same keyword replaces the list with its first page rather than
        // appending to it.
        submit(openDialog(), "chan");
        idleUntil(() -> f.channels.size() == 8);
        assertEquals("Chan 0", titles(f.recyclerView).get(0));
    }

    @Test
    public void failedOrEmptyPageLetsPagingGoOn() throws Exception {
        // offline switches the second interceptor between throwing and passing the request on, so
        // paging can be made to fail and then recover without rebuilding the client.
        AtomicBoolean offline = new AtomicBoolean();
        i.y.b_2 client = new i.y().b();
        client.e.add(ApiInterceptor.INSTANCE);
        client.e.add(chain -> {
            if (offline.get()) throw new IOException("offline");
            return chain.proceed(chain.request());
        });
        ApiClientHolder.httpClient = new i.y(client);
        start(channels(10), "\"pageSize\":8,", null);
        submit(openDialog(), "chan");
        SearchFragment f = search();
        idleUntil(() -> f.channels.size() == 8);
        offline.set(true);
        // A failed page shows the network toast, keeps the 8 loaded rows with no placeholder, and
        // clears loading, so a later scroll can retry.
        f.recyclerView.scrollBy(0, 10_000);
        toast(R.string.network_failed);
        assertEquals(8, f.channels.size());
        assertFalse(f.adapter.loading);
        offline.set(false);
        // The list shrank on the server: the next page is empty.
        TestSupport.serve(channels(8), "\"pageSize\":8,");
        // Scrolling up and then down again triggers the end-of-list load once more.
        f.recyclerView.scrollBy(0, -100);
        f.recyclerView.scrollBy(0, 10_000);
        // An empty page shows not-found and still clears loading.
        idleUntil(() -> a.getString(R.string.toast_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(f.adapter.loading);
        // With ten channels served again, the retry appends the last two.
        TestSupport.serve(channels(10), "\"pageSize\":8,");
        f.recyclerView.scrollBy(0, -100);
        f.recyclerView.scrollBy(0, 10_000);
        idleUntil(() -> f.channels.size() == 10 && !f.adapter.loading);
    }

    @Test
    public void searchStateSurvivesRecreation() throws Exception {
        start(channels(10), "\"pageSize\":8,", FAVS);
        submit(openDialog(), "chan");
        idleUntil(() -> search().channels.size() == 8);
        String token = search().nextPageToken;
        // recreate destroys and rebuilds the activity; query, nextPageToken and favoritesShown
        // must come back from saved state.
        controller.recreate();
        a = controller.get();
        SearchFragment f = search();
        assertEquals("chan", f.query);
        assertEquals(token, f.nextPageToken);
        assertFalse(f.favoritesShown);
        List<Integer> inserted = new ArrayList<>();
        // The observer records where rows are inserted. The next-page placeholder must go in at 8,
        // directly after the restored rows, which shows that all 8 were restored.
        f.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        f.recyclerView.scrollBy(0, 10_000);
        assertEquals(asList(8), inserted);
        idleUntil(() -> f.channels.size() == 10 && !f.adapter.loading);
    }

    @Test
    public void favoritesListedAndRefreshed() throws Exception {
        start(CHANNELS, "", FAVS);
        // Before any search, the search screen lists the stored favorites under a visible title.
        SearchFragment s = search();
        assertEquals(asList("Zulu", "Alpha"), titles(s.recyclerView));
        assertEquals(View.VISIBLE, s.favoritesTitle.getVisibility());
        // After the stored favorites change, refreshFavorites must update the list shown, here
        // down to Alpha alone.
        storeFavs("{" + fav("UC8", "Alpha") + "}");
        a.refreshFavorites();
        assertEquals(asList("Alpha"), titles(s.recyclerView));
        storeFavs(FAVS);
        a.navigation.setSelectedItemId(R.id.favoritesFragment);
        FavoritesFragment f = (FavoritesFragment) fragment("favorites");
        assertEquals(asList("Zulu", "Alpha"), titles(f.recyclerView));
        assertEquals(View.GONE, f.hintView.getVisibility());
        // An empty favorites object leaves no rows and shows the hint instead.
        storeFavs("{}");
        a.refreshFavorites();
        assertEquals(0, titles(f.recyclerView).size());
        assertEquals(View.VISIBLE, f.hintView.getVisibility());
    }

    @Test
    public void rowTapOpensLive() throws Exception {
        // Favorites row 1 is Alpha with id UC8, which reaches the live fragment as its channelId
        // argument.
        start(CHANNELS, "", FAVS);
        a.navigation.setSelectedItemId(R.id.favoritesFragment);
        ((FavoritesFragment) fragment("favorites")).recyclerView.getChildAt(1).performClick();
        assertEquals("UC8", ((LiveFragment) fragment("live")).getArguments().getString("channelId"));
    }

    /**
     * Waiting for the "keys" preference keeps each test from acting before the startup key fetch
     * has been stored.
     */
    private void start(String channels, String extra, String favs) throws Exception {
        TestSupport.serve(channels, extra);
        if (favs != null) storeFavs(favs);
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        a = controller.get();
        idleUntil(() -> a.getSharedPreferences("keys", 0).getString("keys", null) != null);
    }

    /**
     * commit writes synchronously, unlike apply, so the activity reads the new value at once.
     */
    private static void storeFavs(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("favs", 0).edit().putString("favs", json).commit();
    }

    /**
     * Builds one member of the favorites object, keyed by the same id it contains.
     */
    private static String fav(String id, String title) {
        return "\"" + id + "\":{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"url\":\"https://www.googleapis.com/images/f.png\"}";
    }

    /**
     * Produces n channels with ids UC0, UC1, … and titles Chan 0, Chan 1, …, all with owner "a"
     * and 10 subscribers.
     */
    private static String channels(int n) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(channel("UC" + i, "Chan " + i, "a", "10", false));
        return String.join(",", out);
    }

    private AlertDialog openDialog() {
        a.findViewById(R.id.fab).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Does not idle; each caller waits for its own outcome.
     */
    private static void submit(AlertDialog d, String text) {
        ((EditText) d.findViewById(R.id.editText_keyword)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Object fragment(String tag) {
        idle();
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private SearchFragment search() {
        return (SearchFragment) fragment("search");
    }

    /**
     * Waits for any toast, then requires the latest one to match the given string.
     */
    private void toast(int id) throws InterruptedException {
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Titles come from the child views currently laid out, so only rows on screen are counted.
     */
    private static List<String> titles(RecyclerView list) {
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_title)).getText().toString());
        }
        return out;
    }
}

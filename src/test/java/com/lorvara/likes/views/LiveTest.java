/*
 * Robolectric tests of the Live screen reached through NavigationActivity.showLive, as a list row
 * does. Each test hands TestSupport a canned channel reply before the activity starts, waits for
 * the keys preference and the first poll, then advances the shared looper clock to drive later
 * polls, image loading and dialogs. Assertions read the fragment's public views and handler, the
 * activity's toolbar and shared preferences, logged analytics events, toasts, dialogs and started
 * intents.
 */
package com.lorvara.likes.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.palette.graphics.Palette;

import com.google.gson.Gson;
import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import app.live.LiveFragment;
import app.tracker.common.core.api.ApiClientHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.text.NumberFormat;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    ActivityController<NavigationActivity> controller;
    NavigationActivity activity;

    /**
     * Every reply served is for channel UC1 titled Cooking, whatever id a test opens; only the
     * subscriber count and the hidden flag vary.
     */
    static void serve(String subscribers, boolean hidden) throws Exception {
        TestSupport.serve(TestSupport.channel("UC1", "Cooking", "a@x", subscribers, hidden), "");
    }

    /**
     * Formats with the default locale's grouping, as the screen is expected to; in an English
     * locale, 1500 becomes 1,500.
     */
    static String num(long n) {
        return NumberFormat.getInstance().format(n);
    }

    /** Events reach the analytics stand-in, which logs them. */
    static boolean logged(String event) {
        // Matches the exact event name or the name followed by a space and more text, so
        // live_subsHelp does not match live_subsHelpX.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals(event) || log.msg.startsWith(event + " "));
    }

    /**
     * Serves a new count, advances the clock by the poll interval, then waits for the screen:
     * seconds 10 with 1600 waits for 1,600.
     */
    static void nextPoll(LiveFragment live, int seconds, long subscribers) throws Exception {
        serve(String.valueOf(subscribers), false);
        TestSupport.idleMillis(seconds * 1000);
        TestSupport.idleUntil(() -> live.subscriberCountView.getText().equals(num(subscribers)));
    }

    // Opens Live as a list row does; waits for the first poll.
    LiveFragment open(String id, String subscribers, boolean hidden) throws Exception {
        // The reply must be served before setup, because the first poll may start as soon as Live
        // opens.
        serve(subscribers, hidden);
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = controller.get();
        // Waits for the keys preference, so ApiInterceptor already finds keys to add when the
        // first data request goes out.
        TestSupport.idleUntil(() -> activity.getSharedPreferences("keys", 0).getString("keys", null) != null);
        activity.showLive(new Channel(id, "Cooking", "https://www.googleapis.com/images/" + id + ".png"), R.id.searchFragment);
        // A gone progress bar is taken as the sign that the first poll's reply has been handled.
        TestSupport.idleUntil(() -> live() != null && live().progressBar.getVisibility() == View.GONE);
        return live();
    }

    LiveFragment live() {
        return (LiveFragment) activity.getSupportFragmentManager().findFragmentByTag("live");
    }

    int bar() {
        // The cast holds once applyColors has run, because setBackgroundColor leaves a
        // ColorDrawable as the background.
        return ((ColorDrawable) activity.toolbar.getBackground()).getColor();
    }

    static int icon(LiveFragment live) {
        // Identifies the favourite icon by the resource id its drawable was created from.
        return shadowOf(live.favoriteButton.getDrawable()).getCreatedFromResId();
    }

    String favs() {
        // Gson parses into an insertion-ordered map, so the printed key order shows which id was
        // added last.
        return new Gson().fromJson(activity.getSharedPreferences("favs", 0).getString("favs", null), Map.class).keySet().toString();
    }

    /**
     * Counts appear on the first poll, a malformed reply toasts without stopping polling, and
     * pausing removes the pending poll.
     */
    @Test
    public void statisticsPolledNowThenEveryIntervalUntilPause() throws Exception {
        LiveFragment live = open("UC1", "1500", false);
        assertEquals(num(1500), live.subscriberCountView.getText());
        assertEquals(num(2000), live.viewCountView.getText());
        assertEquals(num(30), live.commentCountView.getText());
        assertEquals(num(4), live.videoCountView.getText());
        // A marker: if later polls leave 7 in place, the view count view was not rewritten.
        live.viewCountView.setText("7");
        // statistics as a string instead of an object makes parsing fail, which must surface as
        // the network_failed toast.
        TestSupport.serve("{\"id\":\"UC1\",\"statistics\":\"broken\"}", "");
        TestSupport.idleMillis(10_000);
        TestSupport.idleUntil(() -> activity.getString(R.string.network_failed).equals(ShadowToast.getTextOfLatestToast()));
        nextPoll(live, 10, 1600);
        assertEquals("7", live.viewCountView.getText());
        // A reply without a comment count still updates the other counts.
        TestSupport.serve(TestSupport.channel("UC1", "Cooking", "a@x", "1700", false).replace("\"commentCount\":\"30\",", ""), "");
        TestSupport.idleMillis(10_000);
        TestSupport.idleUntil(() -> live.subscriberCountView.getText().equals(num(1700)));
        // A missing comment count leaves the earlier 30 on screen instead of clearing it.
        assertEquals(num(30), live.commentCountView.getText());
        controller.pause();
        // After pause the fragment's handler must hold no pending pollTask.
        assertFalse(live.handler.hasCallbacks(live.pollTask));
    }

    @Test
    public void helpIconsForHiddenAndAbbreviatedCounts() throws Exception {
        // A hidden count of 0 makes the help icon open the hidden-count dialog first.
        LiveFragment live = open("UC1", "0", true);
        live.subscriberHelpIcon.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(logged("live_subsHelp"));
        ShadowDialog.getLatestDialog().dismiss();
        nextPoll(live, 10, 1500);
        live.subscriberHelpIcon.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button records in miscs that the abbreviation dialog has been shown.
        assertTrue(activity.getSharedPreferences("miscs", 0).getBoolean("has_shown_abbreviation_dialog", false));
        assertTrue(logged("live_subsAbbreviationHelp"));
        nextPoll(live, 10, 1501);
        // Once the flag is stored, the next poll hides the help icon.
        assertEquals(View.GONE, live.subscriberHelpIcon.getVisibility());
    }

    // Legacy graphics keep pixels only through an identity resize: 320 px fit the 320x80 banner.
    @Test
    @Config(qualifiers = "w160dp-h480dp-xhdpi")
    public void bannerAndRoundThumbnailTintTheScreen() throws Exception {
        LiveFragment live = open("UC1", "10", false);
        // Picasso batches replies 200 ms apart on the shared clock.
        TestSupport.idleUntil(() -> TestSupport.idleMillis(250) && bar() != activity.getColor(R.color.colorPrimary));
        Palette.Swatch swatch = Palette.from(((BitmapDrawable) live.banner.getDrawable()).getBitmap()).generate().getDominantSwatch();
        // The toolbar takes the banner's dominant swatch colour, and the title, border and
        // favourite tint all derive from the same swatch.
        assertEquals(swatch.getRgb(), bar());
        assertEquals(swatch.getTitleTextColor(), live.channelTitleView.getCurrentTextColor());
        assertEquals(swatch.getBodyTextColor(), ((ColorDrawable) live.border4.getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(swatch.getTitleTextColor(), PorterDuff.Mode.SRC_IN), live.favoriteButton.getColorFilter());
        // The background layout is checked only after another 1000 ms on the clock, as its colour
        // takes time to reach the swatch.
        TestSupport.idleMillis(1000);
        assertEquals(swatch.getRgb(), ((ColorDrawable) live.backgroundLayout.getBackground()).getColor());
        TestSupport.idleUntil(() -> live.thumbnail.getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(((RoundedBitmapDrawable) live.thumbnail.getDrawable()).isCircular());
    }

    @Test
    public void unknownChannelChangesNothing() throws Exception {
        LiveFragment live = open("UCnone", "10", false);
        // Waits until the data client's dispatcher has no running calls, so every reply for the
        // unknown id is handled before checking.
        TestSupport.idleUntil(() -> ApiClientHolder.httpClient.client.dispatcher().runningCallsCount() == 0);
        TestSupport.idleMillis(1000);
        assertNull(live.banner.getDrawable());
        // The served reply is for UC1, so with UCnone no banner is set and the count shows 0.
        assertEquals(num(0), live.subscriberCountView.getText());
    }

    @Test
    public void favouriteToggleStoresMapWithSnackbar() throws Exception {
        LiveFragment live = open("UC1", "10", false);
        // Seeded after opening, so the toggle must read the stored map at click time; the result
        // [UCa, UC1] keeps the old entry and appends the new one.
        activity.getSharedPreferences("favs", 0).edit().putString("favs", "{\"UCa\":{}}").commit();
        live.favoriteButton.performClick();
        // Idling lets the snackbar appear before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_favorite_white_36px, icon(live));
        assertEquals("[UCa, UC1]", favs());
        assertTrue(logged("channel_favorite") && !logged("channel_unfavorite"));
        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.added_to_favorites, "Cooking"), snack.getText().toString());
        live.favoriteButton.performClick();
        assertEquals(R.drawable.ic_favorite_border_white_36px, icon(live));
        assertEquals("[UCa]", favs());
        assertTrue(logged("channel_unfavorite"));
    }

    @Test
    public void openChannelAndLongPressHints() throws Exception {
        LiveFragment live = open("UC1", "10", false);
        // With checkActivities on, startActivity fails when nothing resolves the intent, so the
        // first subscribe tap ends in the no_browser toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        live.subscribeButton.performClick();
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        // The channel URL with sub_confirmation=1 is the intent that both the thumbnail and the
        // subscribe button are expected to open.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UC1?sub_confirmation=1"));
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addResolveInfoForIntent(web, handler("browser"));
        live.thumbnail.performClick();
        assertTrue(web.filterEquals(shadowOf(activity).getNextStartedActivity()));
        // Once a handler exists for the same intent limited to the YouTube app package, subscribe
        // opens that instead of the browser form.
        Intent app = new Intent(web).setPackage("com.google.android.youtube");
        pm.addResolveInfoForIntent(app, handler("yt"));
        live.subscribeButton.performClick();
        assertTrue(app.filterEquals(shadowOf(activity).getNextStartedActivity()));
        // hints[i] is the toast expected after a long press on views[i], so both arrays must stay
        // in the same order.
        int[] hints = {R.string.subscribe_hint, R.string.total_views, R.string.total_comments, R.string.total_videos};
        View[] views = {live.subscribeButton, live.viewIcon, live.commentIcon, live.videoIcon};
        for (int i = 0; i < views.length; i++) {
            assertTrue(views[i].performLongClick());
            assertEquals(activity.getString(hints[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * One string serves as both package and activity name; resolution only needs some activity to
     * answer the intent.
     */
    static ResolveInfo handler(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = pkg;
        return info;
    }
}

/*
 * Tests the my-channel screen of NavigationActivity under Robolectric. Each test serves channel
 * data through TestSupport.serve, may sign an account into FirebaseAuth, builds the activity and
 * switches the bottom navigation to the fragment tagged "myChannel". The test then runs the main
 * looper with idleUntil until the fetch settles. Finally it reads the fragment's fields directly:
 * channels, hintView, channelCall and toast.
 */
package com.lorvara.likes.views;

import static com.lorvara.likes.views.TestSupport.channel;
import static com.lorvara.likes.views.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.lorvara.likes.views.ui.activity.NavigationActivity;
import com.lorvara.likes.views.ui.fragment.MyChannelFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyChannelTest {

    /**
     * Set by open; tests use it for strings, the fragment manager and the shadow's started
     * activities.
     */
    NavigationActivity activity;

    /**
     * FirebaseAuth's signed-in account and the consentIntent static outlive a single test, so both
     * are cleared here; otherwise the next test would start signed in or would take the consent
     * path.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        c.c.b.a.b.a_2.consentIntent = null;
    }

    /**
     * Data is served and the account signed in before setup, so the first fetch already sees both;
     * a null account leaves FirebaseAuth signed out. executePendingTransactions commits the
     * navigation change at once, so the fragment can be found by its tag.
     */
    MyChannelFragment open(String account, String channels) throws Exception {
        TestSupport.serve(channels, "");
        if (account != null) FirebaseAuth.getInstance().signIn(account);
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        activity.navigation.setSelectedItemId(R.id.myChannelFragment);
        activity.getSupportFragmentManager().executePendingTransactions();
        return (MyChannelFragment) activity.getSupportFragmentManager().findFragmentByTag("myChannel");
    }

    String hint(MyChannelFragment f) {
        return f.hintView.getText().toString();
    }

    @Test
    public void signedInAccountSeesItsChannelsAndOpensOne() throws Exception {
        MyChannelFragment f = open("a@x", channel("UC1", "Mine", "a@x", "10", false) + ","
                + channel("UC2", "Other", "b@x", "20", false));
        // Read before any idling, while the request is still in flight, so the hint still shows
        // the loading text.
        assertEquals(activity.getString(R.string.textView_myChannelHint_loading), hint(f));
        // Two channels are served but only UC1 has owner a@x, so exactly one row is expected once
        // the reply is applied and the hint is hidden and reset to its normal text.
        idleUntil(() -> f.channels.size() == 1 && f.hintView.getVisibility() == View.GONE
                && hint(f).equals(activity.getString(R.string.textView_myChannelHint)));
        // The bearer value is derived from the signed-in account, here token-for-a@x.
        assertEquals("Bearer token-for-a@x", f.channelCall.request().header("Authorization"));
        assertEquals("Mine", f.channels.get(0).getTitle());
        // Robolectric does not lay the list out by itself; without this layout getChildAt(0) would
        // return null.
        f.recyclerView.layout(0, 0, 480, 800);
        f.recyclerView.getChildAt(0).performClick();
        // The row click commits a fragment transaction; flushing it lets the live fragment be
        // found and its isAdded checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("UC1", activity.lastChannel.getId());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("live").isAdded());
    }

    @Test
    public void channelIdIsListedOnceWithinAndAcrossResponses() throws Exception {
        String mine = channel("UC1", "Mine", "a@x", "10", false);
        MyChannelFragment f = open("a@x", mine + "," + mine);
        idleUntil(() -> f.channels.size() == 1);
        TestSupport.serve(mine + "," + channel("UC3", "Second", "a@x", "5", false), "");
        f.fetchChannel();
        idleUntil(() -> f.channels.size() == 2);
        assertEquals("UC3", f.channels.get(1).getId());
        // After the merge the adapter must report the same count as the channels list.
        assertEquals(f.channels.size(), f.adapter.getItemCount());
    }

    @Test
    public void withoutAccountNothingIsFetched() throws Exception {
        MyChannelFragment f = open(null, channel("UC1", "Mine", "a@x", "10", false));
        assertEquals(activity.getString(R.string.textView_myChannelHint), hint(f));
        assertNull(f.channelCall);
        assertEquals(View.VISIBLE, f.hintView.getVisibility());
    }

    @Test
    public void recoverableSignInErrorStartsItsIntent() throws Exception {
        // With consentIntent set before open, the fetch starts that intent instead of sending a
        // request, which is why channelCall stays null.
        c.c.b.a.b.a_2.consentIntent = new Intent("consent");
        MyChannelFragment f = open("a@x", channel("UC1", "Mine", "a@x", "10", false));
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // read it below.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                && hint(f).equals(activity.getString(R.string.textView_myChannelHint)));
        assertEquals("consent", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(f.channelCall);
    }

    @Test
    public void failedRequestToastsAfterCancellingThePreviousToast() throws Exception {
        // OkHttp refuses a header value with a non-ASCII character: the call fails unsent.
        MyChannelFragment f = open("zo\u00eb@x", channel("UC1", "Mine", "a@x", "10", false));
        // The first failure sets toast. The second fetchChannel fails the same way and must cancel
        // that toast before showing its own, so the test waits for a different Toast instance.
        idleUntil(() -> f.toast != null);
        Toast first = f.toast;
        f.fetchChannel();
        idleUntil(() -> f.toast != first);
        assertTrue(shadowOf(first).isCancelled());
        assertEquals(activity.getString(R.string.network_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(f.channels.isEmpty());
    }
}

/*
 * Keeps the activity's billingConnected flag in step with the billing connection, and after a
 * setup that succeeds runs an optional follow-up action.
 */
package app.favorites.billing;

import c.a.a.a.m;

import com.lorvara.likes.views.ui.activity.NavigationActivity;

public class NavigationBillingListener implements m {

    public final NavigationActivity activity;
    public final Runnable purchaseRunnable;

    public NavigationBillingListener(NavigationActivity activity, Runnable purchaseRunnable) {
        this.activity = activity;
        this.purchaseRunnable = purchaseRunnable;
    }

    // billing setup finished
    @Override
    public void a(int resultCode) {
        // A nonzero code leaves the flag as it was and skips the runnable.
        if (resultCode == 0) {
            activity.billingConnected = true;
            // purchaseRunnable may be null, in which case setup only sets the flag.
            if (purchaseRunnable != null) purchaseRunnable.run();
        }
    }

    // billing service disconnected
    @Override
    public void a() {
        activity.billingConnected = false;
    }
}

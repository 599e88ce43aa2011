/*
 * Relays a result code into WidgetConfigurationActivity: code 0 sets billingReady and runs the
 * pending runnable, while the no-argument a() clears the flag.
 */
package com.lorvara.likes.views.ui.activity;

import c.a.a.a.m;

public class BillingSetupListener implements m {

    public final WidgetConfigurationActivity activity;
    public final Runnable runnable;

    public BillingSetupListener(WidgetConfigurationActivity bact, Runnable runn) {
        activity = bact;
        runnable = runn;
    }

    @Override
    public void a(int resultCode) {
        if (resultCode == 0) {
            activity.billingReady = true;
            // A null runnable is allowed; readiness is still recorded.
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    @Override
    public void a() {
        activity.billingReady = false;
    }

}

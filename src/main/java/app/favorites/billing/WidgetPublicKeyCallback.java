/*
 * Does for WidgetConfigurationActivity what the navigation key callback does. It stores the
 * returned key in licenseKey and builds a billing client with the activity as context and
 * purchases listener. It then connects that client with a BillingSetupListener that is given a
 * runnable calling WidgetConfigurationActivity.queryPurchasesFor.
 */
package app.favorites.billing;

import c.a.a.a.e_2;

import com.lorvara.likes.views.model.api.B64pkResponse;
import com.lorvara.likes.views.ui.activity.WidgetConfigurationActivity;
import com.lorvara.likes.views.ui.activity.BillingSetupListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WidgetPublicKeyCallback implements Callback<B64pkResponse> {

    public final WidgetConfigurationActivity activity;

    public WidgetPublicKeyCallback(WidgetConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<B64pkResponse> call, Response<B64pkResponse> response) {
        // Unsuccessful responses and network failures leave licenseKey and billingClient
        // unchanged, so no connection is attempted.
        if (response.isSuccessful()) {
            activity.licenseKey = response.body().getData();
            WidgetConfigurationActivity listener = activity;
            WidgetConfigurationActivity application = activity;
            // Both guards test the same reference, so only a null activity trips them, and it
            // always hits the Context message first.
            if (application == null)
                throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            activity.billingClient = new e_2(application, 0, 0, listener);
            WidgetConfigurationActivity billingListener = activity;
            Runnable runnable = () -> WidgetConfigurationActivity.queryPurchasesFor(activity);
            billingListener.billingClient.a(new BillingSetupListener(billingListener, runnable));
        }
    }

    @Override
    public void onFailure(Call<B64pkResponse> call, Throwable t) { }
}

/*
 * Handles the server's list of subscription ids in the same way as in-app ids, but with type
 * "subs" and the subscriptionsList. A successful response replaces activity.subscriptionSkus and
 * queries details for those ids. Each detail becomes a clickable row that launches the purchase
 * flow. Rows whose id is already in activity.ownedSkus are marked owned, and since marking happens
 * only when a row is created, ownedSkus must be filled before the details arrive.
 */
package app.favorites.billing;

import android.view.View;

import c.a.a.a.r;

import com.lorvara.likes.views.model.api.SkusResponse;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubsResponseCallback implements Callback<SkusResponse> {

    public final NavigationActivity activity;

    public SubsResponseCallback(NavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<SkusResponse> call, Response<SkusResponse> response) {
        if (response.isSuccessful()) {
            SkusResponse skusResponse = response.body();
            // Each successful response starts a fresh id list; a null body leaves it empty, and
            // then no query runs.
            activity.subscriptionSkus = new ArrayList<>();

            if (skusResponse != null) {
                activity.subscriptionSkus.addAll(skusResponse.getData());
            }

            if (activity.subscriptionSkus.size() != 0) {
                NavigationActivity navigationActivity = activity;
                navigationActivity.querySkuDetails("subs", navigationActivity.subscriptionSkus,
                        (resultCode, skuDetailsList) -> {
                            // Only result code 0 with a non-null list adds rows; other codes add
                            // nothing and report nothing.
                            if (resultCode == 0) {
                                if (skuDetailsList != null) {
                                    for (r skuDetails : skuDetailsList) {
                                        // addItem returns the row view, which is kept so the owned
                                        // check below can pass it to markOwned.
                                        View view = activity.subscriptionsList.addItem(skuDetails.a(),
                                                skuDetails.b.optString("title"),
                                                skuDetails.b.optString("description"),
                                                skuDetails.b.optString("price"),
                                                v -> NavigationActivity.launchPurchaseFlow(activity, skuDetails.a(), skuDetails.b())
                                        );

                                        // highlight subscriptions the user already owns
                                        if (activity.ownedSkus.contains(skuDetails.a()))
                                            activity.subscriptionsList.markOwned(view);
                                    }
                                }
                            }
                        });
            }

        }
    }

    @Override
    public void onFailure(Call<SkusResponse> call, Throwable t) { }
}

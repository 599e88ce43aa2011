/*
 * Handles the server's list of in-app product ids. A successful response replaces the activity's
 * inAppSkus with the returned ids and asks the activity for their details through querySkuDetails
 * with type "inapp". Each returned detail then becomes a row in productsList, and clicking a row
 * starts a purchase flow for that id. Unsuccessful responses and network failures do nothing.
 */
package app.favorites.billing;

import c.a.a.a.r;

import com.lorvara.likes.views.model.api.SkusResponse;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InappResponseCallback implements Callback<SkusResponse> {

    public final NavigationActivity activity;

    public InappResponseCallback(NavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<SkusResponse> call, Response<SkusResponse> response) {
        if (response.isSuccessful()) {
            SkusResponse skusResponse = response.body();
            // A fresh list is made on each successful response, so ids from an earlier call are
            // dropped rather than merged.
            activity.inAppSkus = new ArrayList<>();

            if (skusResponse != null) {
                activity.inAppSkus.addAll(skusResponse.getData());
            }

            // With no ids, for example a null body, the details query is skipped and productsList
            // stays unchanged.
            if (activity.inAppSkus.size() != 0) {
                NavigationActivity navigationActivity = activity;
                navigationActivity.querySkuDetails("inapp", navigationActivity.inAppSkus,
                        (resultCode, skuDetailsList) -> {
                            // Rows are added only when the result code is 0 and the list is
                            // non-null; any other result adds nothing and reports nothing.
                            if (resultCode == 0) {
                                if (skuDetailsList != null) {
                                    for (r skuDetails : skuDetailsList) {
                                        activity.productsList.addItem(skuDetails.a(),
                                                skuDetails.b.optString("title"),
                                                skuDetails.b.optString("description"),
                                                skuDetails.b.optString("price"),
                                                v -> NavigationActivity.launchPurchaseFlow(activity, skuDetails.a(), skuDetails.b())
                                        );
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

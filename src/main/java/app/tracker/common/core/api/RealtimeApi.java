package app.tracker.common.core.api;

import com.lorvara.likes.views.model.api.B64pkResponse;
import com.lorvara.likes.views.model.api.GapiResponse;
import com.lorvara.likes.views.model.api.SkusResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The app's own backend: licence public key, SKU ids by type ("inapp" or "subs"), API keys.
 */
public interface RealtimeApi {

    @GET("publicKey")
    Call<B64pkResponse> getPublicKey();

    @GET("skus/{type}")
    Call<SkusResponse> getSkus(@Path("type") String type);

    @GET("keys")
    Call<GapiResponse> getKeys();
}

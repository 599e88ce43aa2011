/*
 * Reads and parses the cached key list again on every request, so keys stored after the client was
 * built take effect at once. The shared INSTANCE carries the Random used for the pick.
 */
package app.tracker.common.core.api;

import com.google.gson.Gson;
import com.lorvara.likes.views.Application;
import com.lorvara.likes.views.model.api.GapiResponse;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds one of the API keys cached under "keys" to each data API request; with none cached the
 * request goes as it is.
 */
public class ApiInterceptor implements Interceptor {

    public static final ApiInterceptor INSTANCE = new ApiInterceptor();

    public final Random random = new Random();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A missing preference gives null JSON, which Gson turns into a null object, so the
        // request then goes out unmodified.
        String json = Application.instance.getContext().getSharedPreferences("keys", 0)
                .getString("keys", null);
        GapiResponse keys = new Gson().fromJson(json, GapiResponse.class);
        List<String> data = keys == null ? null : keys.getData();
        if (data != null && !data.isEmpty()) {
            // Picks uniformly: with three keys, nextInt(3) returns 0, 1 or 2 with equal chance, so
            // successive requests may use different keys.
            String key = data.get(random.nextInt(data.size()));
            // Request is immutable, so a new one is built with key appended to the existing query
            // parameters.
            request = request.newBuilder()
                    .url(request.url().newBuilder().addQueryParameter("key", key).build()).build();
        }
        return chain.proceed(request);
    }
}

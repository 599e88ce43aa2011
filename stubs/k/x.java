// Stand-in for Retrofit under its shrunk name: builds a real retrofit2.Retrofit.
package k;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import i.y;
import retrofit2.Retrofit;

public final class x {

    public final Retrofit retrofit;

    public x(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    /** create */
    public <T> T a(Class<T> service) {
        return retrofit.create(service);
    }

    /** Builder: base URL, client {@code b}, converter factories {@code d}. */
    public static final class b_2 {
        public String baseUrl;
        public y b;
        public final List<j_2.a_2> d = new ArrayList<>();

        public b_2 a(String url) {
            baseUrl = url;
            return this;
        }

        public b_2 a(y client) {
            b = z.a(client, "client == null");
            return this;
        }

        /** build; callbacks run on the main thread, as Retrofit does on Android */
        public x a() {
            Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post);
            if (b != null) builder.client(b.client);
            for (j_2.a_2 factory : d) builder.addConverterFactory(factory);
            return new x(builder.build());
        }
    }
}
